/*
 * Hosts a languages list fragment inside a toolbar screen and receives that fragment's callbacks
 * through OnListFragmentInteractionListener. onCreate wires the back image and toolbar navigation
 * to close the activity, then records the container id and places a new LanguagesFragment into it.
 * Because the fragment transaction reads the stored container id, that id has to be set before any
 * fragment replacement runs. Each resume configures the shared User instance with the application
 * context.
 */
package com.elvomex.runnincity.Activity;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvomex.runnincity.Fragment.LanguagesFragment.LanguagesFragment;
import com.elvomex.runnincity.Interfaces.OnListFragmentInteractionListener;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;

public class LanguagePreferenceActivity_withFragment extends AppCompatActivity implements OnListFragmentInteractionListener {



    private TextView LB_Languages_Selected;
    private Animation animRightToLeft, animLeftToRight;
    private ImageView imgFBack;
    /**
     * Container view id used by replaceFragment; it is 0 until onCreate assigns the frame layout
     * id.
     */
    private int id_defaultdynamic_fragment_layout;
    private ObjectAnimator progressAnimator;
    /**
     * Last fragment handed to replaceFragment, stored before the transaction is committed.
     */
    private Fragment defaultFragment;
    private ActivityManager mngr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_reorder_layout_with_fragment);




        imgFBack = (ImageView)findViewById(R.id.imgFBack);
        // Both this image and the toolbar navigation icon call finish() directly instead of going
        // through onBackPressed.
        imgFBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Toolbar toolbar = (Toolbar)findViewById(R.id.Language_tapbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        LanguagesFragment languagesFragment = new LanguagesFragment();
        // Must come before setDefaultFragment, since the replace transaction reads this id.
        id_defaultdynamic_fragment_layout = R.id.fragment_frame_layout;
        setDefaultFragment(languagesFragment);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the first display right after onCreate, and again each time the screen returns
        // to the foreground.
        User.getInstance().configure(getApplicationContext());

    }

    private void setDefaultFragment(Fragment defaultFragment)
    {
        replaceFragment(defaultFragment);
    }
    public void replaceFragment(Fragment fragment) {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Replace removes whatever fragment the container currently holds and adds the given one;
        // commit schedules the transaction rather than running it at once.
        ft.replace(id_defaultdynamic_fragment_layout, fragment);
        defaultFragment = fragment;
        ft.commit();
    }

    @Override
    public void onListFragmentInteraction(Language item) {
        // Only logs the selected language; selection changes nothing on this screen.
        Log.d(getLocalClassName(), "Log1::This language is :" + item);

    }

    @Override
    public void onPremierItemInteraction(Object object) {

    }

    @Override
    public void onClickFragmentInteraction(boolean LanguagesAreReorder) {


        // A false flag does nothing; only a true one logs and shows the short toast.
        if (LanguagesAreReorder == true)
        {
            Log.d("debug", "onClickFragmentInteraction");
            Toast.makeText(getApplicationContext(), "Animation animRightToLeft OnClick",Toast.LENGTH_SHORT).show();
        }

    }

}
