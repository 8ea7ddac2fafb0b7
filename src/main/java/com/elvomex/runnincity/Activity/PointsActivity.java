/*
 * Shows the user's points total and a list of the points entries they were awarded. The screen
 * opens with the content hidden and a spinner showing, then asks Points.fetchData to initialize.
 * When that reports success, buildListView asks the shared User instance for its awarded points,
 * sums them, and chooses between the list and an empty-state container. The request is made from
 * onCreate and again from onResume, so it also runs each time the screen comes back to the
 * foreground. Two buttons, info and earn, both open AchievementsActivity.
 */
package com.elvomex.runnincity.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvomex.runnincity.Adapters.ArrayAdapters.PointsAdapter;
import com.elvomex.runnincity.Interfaces.OnPointsEnumInitialized;
import com.elvomex.runnincity.Interfaces.OnPointsRetrievedListener;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.Model.Point.UserPoints;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.FirebaseRequestError;

import java.util.ArrayList;

public class PointsActivity extends AppCompatActivity {

    private TextView LB_TotalPoints;
    private ImageView BTN_InfoPointsList;

    /**
     * List bound to R.id.activity_points that shows one row per UserPoints entry through
     * PointsAdapter.
     */
    private ListView listView;

    private TextView numberPointsTextView;
    private Button earnPointsButton;
    private View noPointsViewContainer;
    private View contentView;
    /**
     * Spinner shown while the points are loading, hidden once buildListView receives a result or
     * an error.
     */
    private ProgressBar progressView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points);


        Toolbar toolbar = (Toolbar)findViewById(R.id.TOOLBAR_POINTS);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        listView = (ListView) findViewById(R.id.activity_points);
        BTN_InfoPointsList = (ImageView) findViewById(R.id.BTN_InfoPointsList);



        numberPointsTextView = (TextView) findViewById(R.id.number_points_title_textview);
        earnPointsButton = (Button) findViewById(R.id.earn_points_button);
        noPointsViewContainer = findViewById(R.id.no_points_container);
        contentView = findViewById(R.id.view_content);
        progressView = (ProgressBar) findViewById(R.id.view_progress);
        // Initial loading state: content invisible, spinner visible, empty-state container removed
        // from layout until a result decides between it and the list.
        contentView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        noPointsViewContainer.setVisibility(View.GONE);

        Points.fetchData(new OnPointsEnumInitialized() {
            @Override
            public void onSuccess(Boolean success) {
                Log.i("Points","Activity alerted");

                // A false result leaves the views as set above, with the spinner still showing.
                if (success) {
                    buildListView();
                }

            }
        });




        BTN_InfoPointsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent achievementsActivity = new Intent(PointsActivity.this, AchievementsActivity.class);
                startActivity(achievementsActivity);

            }
        });

        earnPointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same destination as the info button, so both entry points lead to the
                // achievements screen.
                Intent myPointsList = new Intent(PointsActivity.this, AchievementsActivity.class);
                startActivity(myPointsList);
            }
        });
    }




    private void buildListView() {
        User.getInstance().fetchAttributedPointList(new OnPointsRetrievedListener() {
            @Override
            public void onCompletion(ArrayList<UserPoints> userPoints) {

                // Null entries and entries without a Points object add nothing; for example
                // entries worth 10, null and 5 give a total of 15.
                int pointsTotal = 0;
                for (UserPoints up : userPoints) {
                    if (up != null && up.getPoints() != null)
                        pointsTotal += up.getPoints().getNumberOfPoints();
                }

                // A zero total hides the list and info button and shows the empty-state container;
                // the total label is not updated in this branch.
                if (pointsTotal == 0) {
                    listView.setVisibility(View.INVISIBLE);
                    BTN_InfoPointsList.setVisibility(View.INVISIBLE);
                    noPointsViewContainer.setVisibility(View.VISIBLE);

                } else {
                    BTN_InfoPointsList.setVisibility(View.VISIBLE);
                    noPointsViewContainer.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    // With a total of 15 the label reads the MY_POINTS string followed by " : 15".
                    numberPointsTextView.setText(getResources().getString(R.string.MY_POINTS) + " : " + String.valueOf(pointsTotal));
                    // A new adapter is built on every successful fetch, replacing any list shown
                    // earlier.
                    PointsAdapter pa = new PointsAdapter(PointsActivity.this, userPoints);
                    listView.setAdapter(pa);
                }
                // Both branches end by revealing the content and hiding the spinner.
                contentView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }

            // On error the spinner gives way to the content; onResume requests the points again.
            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {
                contentView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same request and callback as in onCreate; on first start onResume follows onCreate, so
        // the fetch and list build run from both.
        Points.fetchData(new OnPointsEnumInitialized() {
            @Override
            public void onSuccess(Boolean success) {
                Log.i("Points","Activity alerted");

                if (success) {
                    buildListView();
                }

            }
        });
    }



}
