/*
 * Second account-creation screen: it takes the email and password from the launching intent,
 * pre-fills the first and last name fields from optional extras, and checks both names when Next
 * is pressed. When both names are present, it writes email, names and a creation date onto the
 * User instance and calls saveUser, then starts step 3 with email, password and both names as
 * extras. Back presses and toolbar navigation do nothing here. A progress bar animates from 20 to
 * 40 to show where the screen sits in the flow.
 */
package com.elvomex.runnincity.Activity;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import timber.log.Timber;

public class CA_Step_2_Identity_Activity extends AppCompatActivity {

    /**
     * Layout items
     */
    private ConstraintLayout CST_CreateAccountName;
    private AppCompatEditText TXT_CreateAccountFirstname;
    private AppCompatEditText TXT_CreateAccountLastname;
    private TextInputLayout TXT_CreateAccountFirstnameLayout;
    private TextInputLayout TXT_CreateAccountLastnameLayout;
    private TextView TXT_CreateAccountNameCancel;
    private Toolbar TB_CreateAccountName;
    private ProgressBar PB_CreateAccountName;
    private ObjectAnimator progressAnimator;
    private Button IBTN_CreateAccountInfoNext;

    /**
     * Date formatter
     */
    private SimpleDateFormat dateFormatterFirebaseStorage;

    /**
     * Saved user details
     */
    private String email;
    /**
     * Only forwarded to step 3 as an extra; this screen never writes it onto User.
     */
    private String password;
    private String firstname;
    private String lastname;
    private String phone;
    private String sex;

    private Object birthdate;

    private String name;

    /**
     * Activity manager
     */
    private ActivityManager mngr;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ca_identity);
        // FIND VIEWS
        TXT_CreateAccountFirstname = (AppCompatEditText) findViewById(R.id.TXT_CreateAccountFirstname);
        TXT_CreateAccountLastname = (AppCompatEditText) findViewById(R.id.TXT_CreateAccountLastname);
        TXT_CreateAccountFirstnameLayout = (TextInputLayout) findViewById(R.id.TXT_CreateAccountFirstnameLayout);
        TXT_CreateAccountLastnameLayout = (TextInputLayout) findViewById(R.id.TXT_CreateAccountLastnameLayout);
        IBTN_CreateAccountInfoNext = (Button) findViewById(R.id.IBTN_CreateAccountInfoNext);
        TB_CreateAccountName = (Toolbar) findViewById(R.id.TB_CreateAccountName);
        CST_CreateAccountName = (ConstraintLayout) findViewById(R.id.CST_CreateAccountName);
        PB_CreateAccountName = (ProgressBar) findViewById(R.id.PB_CreateAccountName);
        // SRC_IN keeps the drawable's shape and alpha but paints it white.
        PB_CreateAccountName.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Animate Progressbar
        progressAnimator = ObjectAnimator.ofInt(PB_CreateAccountName, "progress", 20, 40);
        // ObjectAnimator drives the "progress" property by calling setProgress, so the property
        // name must match that setter; the bar moves from 20 to 40 over one second.
        progressAnimator.setDuration(1000);
        progressAnimator.start();
        // DATEFORMATTER
        dateFormatterFirebaseStorage = new SimpleDateFormat("dd/MM/yyyy");
        // GET THE USERS DETAILS CHOOSEN BEFORE
        email = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("password");
        // PUT USERS DETAILS IN EDITTEXT IF PRESENT
        firstname = getIntent().getStringExtra("firstname");
        // Name extras are optional; a missing one comes back null, and setText(null) leaves the
        // field empty.
        lastname = getIntent().getStringExtra("lastname");
        sex = getIntent().getStringExtra("sex");
        birthdate = getIntent().getStringExtra("birthdate");
        TXT_CreateAccountFirstname.setText(firstname);
        TXT_CreateAccountLastname.setText(lastname);
        // CLOSE VIRTUAL KEYBOARD IF TOUCHSCREEN IS TOUCHED
        CST_CreateAccountName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        // CHECK DATA
        IBTN_CreateAccountInfoNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check first and last name
                checkInput();
            }
        });

        // TOOLBAR
        setSupportActionBar(TB_CreateAccountName);
        // Valid only after setSupportActionBar, otherwise getSupportActionBar returns null; home
        // and up are both turned off so no up arrow is drawn.
        getSupportActionBar().setHomeButtonEnabled(false); // disable the button
        getSupportActionBar().setDisplayHomeAsUpEnabled(false); // remove the left caret
        getSupportActionBar().setTitle(R.string.INSCRIPTION);
        // SAVE ACTIVITYMANAGER
        mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Toolbar navigation does nothing on this step
        TB_CreateAccountName.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        /**
         * SET THE PROPER STEP IN EACH STEP BUTTON
         */
        TextView stepTextView = (TextView) findViewById(R.id.step_toolbar_textview);
        // STEP is a format string; filling it with 2 gives this screen's step label in the
        // toolbar.
        String textWithStepNb = String.format(getString(R.string.STEP), 2);
        stepTextView.setText(textWithStepNb);
    }

    // Back navigation is disabled on this step
    @Override
    public void onBackPressed() {
    }

    /**
     * Reads both fields, then sets or clears each field's error on its own, so both messages can
     * show at once; only when both names are non-empty does it save and move on. Example: first
     * "Ana" and last "" clears the first-name error, shows ERR_LASTNAME and stays here. A field
     * holding only spaces counts as non-empty.
     */
    private void checkInput() {

        firstname = TXT_CreateAccountFirstname.getText().toString();
        lastname = TXT_CreateAccountLastname.getText().toString();
        boolean isFirstnameOk = false;
        boolean isLastnameOk = false;

        if (firstname == null || firstname.equals("")) {
            isFirstnameOk = false;
            TXT_CreateAccountFirstname.setError(getResources().getString(R.string.ERR_FIRSTNAME));
        } else {
            isFirstnameOk = true;
            TXT_CreateAccountFirstname.setError(null);
        }
        if (lastname == null || lastname.equals("")) {
            isLastnameOk = false;
            TXT_CreateAccountLastname.setError(getResources().getString(R.string.ERR_LASTNAME));
        } else {
            isLastnameOk = true;
            TXT_CreateAccountLastname.setError(null);
        }
        // all check fine ?
        if (isFirstnameOk && isLastnameOk) {
            // Launch next activity
            final Intent intent = new Intent(CA_Step_2_Identity_Activity.this, CA_Step_3_Details_Activity.class);
            // These keys must match the getStringExtra keys read by step 3: email, password,
            // firstname, lastname.
            intent.putExtra("email", email);
            intent.putExtra("password", password);
            intent.putExtra("firstname", firstname);
            intent.putExtra("lastname", lastname);
            // SAVE INFORMATIONS
            saveUsersInformations();
            // Saving runs before the new screen starts, and since saveUsersInformations catches
            // and logs its own exceptions, a failed save still lets the user continue.
            startActivity(intent);
            // Called right after startActivity so the right_in/left_out pair replaces the default
            // transition.
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }


    /**
     * Sets the trimmed email, both names and today's date as dd/MM/yyyy (day and month padded to
     * two digits) on User.getInstance(), then calls saveUser. Any exception in that block,
     * including a null email when the extra was missing, is logged with Timber and swallowed.
     */
    private void saveUsersInformations() {

        // Get date
        Calendar calendar = Calendar.getInstance();
        String dateOfCreation = dateFormatterFirebaseStorage.format(calendar.getTime());
        User user = User.getInstance();
        try {
            user.setMail(email.trim());
            user.setDateOfCreation(dateOfCreation);
            user.setFirstname(firstname);
            user.setLastname(lastname);
            user.saveUser();
        } catch (Exception exc) {
            Timber.e(exc.getLocalizedMessage());
        }
    }

    private void hideKeyboard() {
        View view = findViewById(R.id.CST_CreateAccountName);
        // Any view in the window gives the needed token; flag 0 hides the keyboard even if it was
        // shown explicitly.
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
