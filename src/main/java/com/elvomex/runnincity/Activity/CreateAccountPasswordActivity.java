/*
 * Password step of account creation. It reads the first name, last name and email passed in by the
 * previous screen and asks for a password. When Next is tapped, checkInput rejects an empty
 * password with an inline error. Otherwise it forwards all four values as extras to
 * CA_Step_3_Details_Activity. Cancel opens LoginProvidersActivity, the toolbar's up arrow finishes
 * this screen, and a tap on the background layout hides the keyboard.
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
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvomex.runnincity.R;

public class CreateAccountPasswordActivity extends AppCompatActivity {

    //Layout Elements
    private Toolbar               TB_CreateAccountPassword;
    private TextView              TXT_CreateAccountPasswordCancel, TXT_CreateAccountPasswordNext, TXT_CreateAccountPasswordTitle;
    private ProgressBar           PB_CreateAccountPassword;
    private ConstraintLayout      CST_CreateAccountPassword;
    private AppCompatEditText     TXT_CreateAccountPassword, TXT_CreateAccountConfirmPassword;

    //Other Elements
    private String              firstname,lastname,email;
    private ObjectAnimator      progressAnimator;
    private ActivityManager     mngr;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_password);

        /********************************************************/
        /******   Defining elements *********************************/
        /********************************************************/
        TB_CreateAccountPassword            = findViewById(R.id.TB_CreateAccountPassword);
        // Also used as the tap target that hides the keyboard.
        CST_CreateAccountPassword           = findViewById(R.id.CST_CreateAccountPassword);
        PB_CreateAccountPassword            = findViewById(R.id.PB_CreateAccountPassword);
        TXT_CreateAccountPasswordCancel     = findViewById(R.id.TXT_CreateAccountPasswordCancel);
        TXT_CreateAccountPasswordNext       = findViewById(R.id.TXT_CreateAccountPasswordNext);
        TXT_CreateAccountPasswordTitle      = findViewById(R.id.TXT_CreateAccountPasswordTitle);
        TXT_CreateAccountPassword            = findViewById(R.id.TXT_CreateAccountPassword);

        /********************************************************/
        /******  Progress Bar View Configuration**********************/
        /********************************************************/
        //We Define the specific color of the progress bar and animate the progress
        PB_CreateAccountPassword.getProgressDrawable().setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);
        // Animates the password step's bar from 50 to 75 over 1000 ms.
        progressAnimator = ObjectAnimator.ofInt(PB_CreateAccountPassword, "progress", 50, 75);
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        /********************************************************/
        /******  Getting Firstname, Lastname and Email of the person**/
        /********************************************************/
        this.firstname  = getIntent().getStringExtra("firstname");
        // Each extra is null if the caller did not send it, and it is forwarded unchanged in
        // checkInput.
        this.lastname   = getIntent().getStringExtra("lastname");
        this.email      = getIntent().getStringExtra("email");

        /********************************************************/
        /***** Setting up Toolbar *****************************/
        /********************************************************/
        setSupportActionBar(TB_CreateAccountPassword);
        // These calls depend on setSupportActionBar having installed the toolbar just above.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.INSCRIPTION);
        mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        /********************************************************/
        /******  On Click Listerners on the various elements**********************/
        /********************************************************/
        CST_CreateAccountPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateAccountPasswordActivity.this.hideKeyboard();
            }
        });

        // Finishing pops this screen and goes back to the one that started it.
        TB_CreateAccountPassword.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //We dismiss this view to go back to the previous one
                CreateAccountPasswordActivity.this.finish();
            }
        });
        // LoginProvidersActivity is started on top; this activity is not finished, so it stays on
        // the back stack.
        TXT_CreateAccountPasswordCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(CreateAccountPasswordActivity.this, LoginProvidersActivity.class);
                CreateAccountPasswordActivity.this.startActivity(i);
            }
        });

        // Next does nothing more than validate; checkInput decides whether to move on.
        TXT_CreateAccountPasswordNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateAccountPasswordActivity.this.checkInput();
            }
        });
    }

    /**
     * Checks only that the password is not empty, shows or clears the error on the field, and on
     * success starts the details step with the collected values.
     */
    private void checkInput(){
        //Initializing the boolean
        boolean password            = false;
        String PasswordInput          = TXT_CreateAccountPassword.getText().toString();

        // Only emptiness is checked: "" is rejected and shows the ERR_PASSWORD_EMPTY message,
        // while "abc" or even a single space passes.
        if(PasswordInput == null || PasswordInput.equals("")) {
            TXT_CreateAccountPassword.setError(getResources().getString(R.string.ERR_PASSWORD_EMPTY));
            password = false;
        } else {
            // Clears an error left by an earlier empty attempt, so the field no longer shows it.
            TXT_CreateAccountPassword.setError(null);
            password = true;
        }
        if (password){
            // Passes the values on under the same key names this screen reads, plus "password" for
            // the new entry.
            Intent i = new Intent(this, CA_Step_3_Details_Activity.class);
            i.putExtra("firstname",firstname);
            i.putExtra("lastname",lastname);
            i.putExtra("email",email);
            i.putExtra("password",PasswordInput);
            CreateAccountPasswordActivity.this.startActivity(i);
        }

    }

    /**
     * Hides the soft keyboard, using the window token of the root layout found by id
     * CST_CreateAccountPassword.
     */
    private void hideKeyboard() {
        //hides keyboard
        View view = this.findViewById(R.id.CST_CreateAccountPassword);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
