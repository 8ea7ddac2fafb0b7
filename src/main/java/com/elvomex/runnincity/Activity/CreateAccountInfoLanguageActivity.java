/*
 * Shows the language-preference part of account creation. A button opens
 * LanguagePreferenceActivity, and onResume reloads the User singleton and shows its language
 * description in a label, so edits made there appear when the user comes back. Next moves straight
 * on to the emergency-contact step without writing anything to the User. The screen also animates
 * a progress bar and sets up a toolbar with an up button.
 */
package com.elvomex.runnincity.Activity;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;

import java.util.ArrayList;

public class CreateAccountInfoLanguageActivity extends AppCompatActivity   {

    //Layout Elements
    private ImageButton         IBTN_CreateAccountInfoNext, BTN_SelectLanguages;
    private TextView            LB_Languages_Selected;

    //Other
    private ProgressBar         PB_CreateAccountInfo;
    private ObjectAnimator      progressAnimator;
    private Toolbar             TB_CreateAccountInfo;
    private ActivityManager     mngr;
    private static final String TAG = "CreateAccountInfoCityA";
    private ConstraintLayout    CST_CreateAccountPassword;
    private String firstname;
    private ArrayList <Language>        preferredLanguages;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_info_language);
        // Reads the first name passed by the previous step; it is null if the extra is missing.
        // The same extra is read again further down.
        this.firstname = getIntent().getStringExtra("firstname");

        /********************************************************/
        /******  Next Button Actions**********************/
        /********************************************************/
        IBTN_CreateAccountInfoNext = findViewById(R.id.IBTN_CreateAccountInfoNext);
        // Unlike the city screen, nothing is saved here before the next step starts, and no extras
        // are forwarded.
        IBTN_CreateAccountInfoNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(CreateAccountInfoLanguageActivity.this, CA_Step_5_Emergency_Activity.class);
                startActivity(intent);
            }
        });

        /********************************************************/
        /******  Progress Bar View Configuration**********************/
        /********************************************************/

        PB_CreateAccountInfo =  findViewById(R.id.PB_CreateAccountInfo);
        //We Define the specific color of the progress bar
        PB_CreateAccountInfo.getProgressDrawable().setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);
        // Animates the progress bar from 50 to 75 over one second.
        progressAnimator = ObjectAnimator.ofInt(PB_CreateAccountInfo, "progress", 50, 75);
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        /********************************************************/
        /******  Getting Firstname of the person**/
        /********************************************************/
        this.firstname = getIntent().getStringExtra("firstname");

        /********************************************************/
        /******   Setting up Toolbar *************************/
        /********************************************************/
        TB_CreateAccountInfo = (Toolbar) findViewById(R.id.toolbar_languages);
        // The toolbar must become the support action bar before the three getSupportActionBar
        // calls configure it.
        setSupportActionBar(TB_CreateAccountInfo);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.INSCRIPTION);
        mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        /********************************************************/
        /******  Languages Button Configuration  *****************/
        /********************************************************/
        BTN_SelectLanguages =  findViewById(R.id.BTN_Languages_SignUp);

        // Language choices are stored by the picker screen through the User singleton, not
        // returned through this intent.
        BTN_SelectLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CreateAccountInfoLanguageActivity.this, LanguagePreferenceActivity.class);
                startActivity(intent);
            }
        });

        /********************************************************/
        /******  Languages Display and Setup of the list *****************/
        /********************************************************/
        LB_Languages_Selected = (TextView) findViewById(R.id.LB_LanguagesSelected_SignUp);

    }

    /**
     * Runs after onCreate and on every return to this screen, which keeps the label in step with
     * changes made in the picker.
     */
    protected  void onResume(){
        super.onResume();

        /********************************************************/
        /******  /** We retrieve the singleton for the user and set the text to be displayed **************/
        /********************************************************/
        User.getInstance().configure(getApplicationContext());
        // The singleton is configured with the application context first, then asked for a text
        // description of the chosen languages.
        LB_Languages_Selected.setText(User.getInstance().getLanguagePreferencesDescription());

    }

    /**
     * Hides the soft keyboard, using the window token of the view with id
     * CST_CreateAccountPassword.
     */
    private void hideKeyboard() {
        //hides keyboard
        View view = this.findViewById(R.id.CST_CreateAccountPassword);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
