/*
 * Shows every value returned by Points.values() as a list under a toolbar whose navigation button
 * goes back. onCreate inflates the layout, sets the toolbar as the action bar with the up arrow,
 * then finds the ListView before calling buildListView, which needs that field set to attach its
 * adapter.
 */
package com.elvomex.runnincity.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.elvomex.runnincity.Adapters.ArrayAdapters.AchievementsAdapter;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.R;

import java.util.Arrays;

public class AchievementsActivity extends AppCompatActivity{

    private ListView listView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements);

        Toolbar toolbarAchievements = findViewById(R.id.TOOLBAR_POINTS);
        setSupportActionBar(toolbarAchievements);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarAchievements.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the superclass back handling, closing this screen as the system
                // back key would.
                AchievementsActivity.super.onBackPressed();
            }
        });

        // Init ListView
        listView = findViewById(R.id.Listview_AllPoints);
        buildListView();

    }

    // Creates the listView adapter from all Points values
    public void buildListView(){
        // Arrays.asList wraps the array in a fixed-size list, so the adapter gets one row per
        // value, in the order values() returns them.
        AchievementsAdapter adapter = new AchievementsAdapter(this, Arrays.asList(Points.values()));
        listView.setAdapter(adapter);
    }
}
