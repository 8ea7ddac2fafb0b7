/*
 * Step 4 of account creation: it hosts a language-list fragment, advances the shared progress bar
 * and sends the user on to the emergency-contact step. onCreate builds everything in one pass. The
 * fragment reports back through the OnListFragmentInteractionListener callbacks, and a true click
 * state there slides the Next button. The activity is also the listener for both of its button
 * animations, whose callbacks only log. The User singleton is reconfigured on every resume, and
 * forward and back navigation use mirrored slide transitions.
 */
package com.elvomex.runnincity.Activity;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvomex.runnincity.Fragment.LanguagesFragment.LanguagesFragment;
import com.elvomex.runnincity.Interfaces.OnListFragmentInteractionListener;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;

import java.util.Calendar;

public class CA_Step_4_Languages_Activity extends AppCompatActivity implements OnListFragmentInteractionListener, Animation.AnimationListener {

    private static final String TAG = "LanguageActivity";

    private ActivityManager mngr;
    private Toolbar mToolbar;
    private Fragment defaultFragment;
    /**
     * Container id that every fragment transaction targets; onCreate assigns it before
     * setDefaultFragment because replaceFragment reads it.
     */
    private int id_defaultdynamic_fragment_layout;

    private Button IBTN_CreateAccountInfoNext;
    private TextView LB_Languages_Selected;
    private ObjectAnimator progressAnimator;
    private ProgressBar PB_CreateAccountInfo;
    private Animation animRightToLeft, animLeftToRight;
    private String firstname;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ca_languages);

        
        // Create new fragment and transaction
        LanguagesFragment languagesFragment = new LanguagesFragment();
        // Define default fragment
        id_defaultdynamic_fragment_layout = R.id.fragment_frame_layout;
        //  Add the fragment to the 'fragment_frame_layout'
        setDefaultFragment(languagesFragment);

        IBTN_CreateAccountInfoNext = (Button) findViewById(R.id.IBTN_CreateAccountInfoNext);
        IBTN_CreateAccountInfoNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are put on this intent, and this activity is not finished, so pressing
                // back in step 5 returns here.
                Intent i = new Intent(CA_Step_4_Languages_Activity.this, CA_Step_5_Emergency_Activity.class);
                CA_Step_4_Languages_Activity.this.startActivity(i);
                CA_Step_4_Languages_Activity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        // animRightToLeft is only assigned further down in onCreate, but focus changes are
        // delivered after onCreate returns, so the field is set by then.
        IBTN_CreateAccountInfoNext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focus) {
                if (focus) {
                    IBTN_CreateAccountInfoNext.startAnimation(animRightToLeft);
                }
            }
        });
        /****************************************************/
        // make an animation to the progressBar from 60 to 80
        /****************************************************/
        PB_CreateAccountInfo = (ProgressBar) findViewById(R.id.PB_CreateAccountInfo);
        // SRC_IN keeps the drawable's shape and paints it white.
        PB_CreateAccountInfo.getProgressDrawable().setColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_IN);
        // ObjectAnimator calls setProgress through the "progress" property name, stepping the int
        // over 1000 ms.
        progressAnimator = ObjectAnimator.ofInt(PB_CreateAccountInfo, "progress", 60, 80);
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        ////////////////////////////////
        // get the data from the previous activity
        ////////////////////////////////
        firstname = getIntent().getStringExtra("firstname");
        // toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar_languages);
        setSupportActionBar(mToolbar);

        // getSupportActionBar only returns the toolbar after setSupportActionBar above, so these
        // calls must stay after it.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.INSCRIPTION);

        mngr = (ActivityManager ) this.getSystemService(ACTIVITY_SERVICE);

        // Both animations share this activity as their listener, so the onAnimation callbacks
        // below fire for either one and cannot tell them apart except by the logged object.
        animRightToLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_right_to_left);
        animLeftToRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_left_to_right);
        animRightToLeft.setAnimationListener(this);
        animLeftToRight.setAnimationListener(this);
        // Entry slide for the Next button, played once when the screen is created.
        IBTN_CreateAccountInfoNext.startAnimation(animLeftToRight);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow closes the step without the reverse slide that onBackPressed
                // adds.
                finish();
            }
        });

        TextView stepTV = (TextView) findViewById(R.id.step_toolbar_textview);
        // Fills the STEP format string's placeholder with this screen's number, 4.
        stepTV.setText(String.format(getString(R.string.STEP), 4));

    }

    private void setDefaultFragment(Fragment fragment)
    {
        this.replaceFragment(fragment);
    }

    public void replaceFragment(Fragment destFragment)
    {
        // First get FragmentManager object.
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Begin Fragment transaction.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Replace the layout holder with the required Fragment object.
        fragmentTransaction.replace(id_defaultdynamic_fragment_layout, destFragment);

        // The reference is stored even though commit only schedules the transaction, so the field
        // can point at a fragment that is not yet attached.
        this.defaultFragment = destFragment;

        // Commit the Fragment replace action.
        fragmentTransaction.commit();
    }

    @Override
    public void onPremierItemInteraction(Object item) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first display and again after every return to this screen, always
        // with the application context.
        User.getInstance().configure(this.getApplicationContext());
    }


    private void saveUsersInformations() {
        Calendar.getInstance();
        // Persists whatever the User singleton already holds; nothing is set on it here.
        User.getInstance().saveUser();
    }

    /**
     * Function to hide the keyboard
     */
    private void hideKeyboard() {
        // Requires a view with this id in the current layout, because its window token tells the
        // input method which window to hide the keyboard from.
        View view = findViewById(R.id.CST_CreateAccountPassword);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onListFragmentInteraction(Language item) {
        Log.d(this.getLocalClassName(), "Log1::This language is :" + item);
    }

    @Override
    public void onClickFragmentInteraction(boolean state) {
        // Only a true state reacts; false is ignored.
        if(state==true){
            Log.d("debug","onClickFragmentInteraction");
            Toast.makeText(getApplicationContext(), "Animation animRightToLeft OnClick", Toast.LENGTH_SHORT).show();
            IBTN_CreateAccountInfoNext.startAnimation(animRightToLeft); }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.d(this.getLocalClassName(), "Log2::This has Capture :" + hasCapture);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    Log.d("Debug ", "onAnimationStart, animation:" + animation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d("Debug ", "onAnimationEnd, animation:" + animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        Log.d("Debug ", "onAnimationRepeat, animation:" + animation);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that the reverse slide (enter from the left, exit to the right)
        // replaces the default finish animation.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
