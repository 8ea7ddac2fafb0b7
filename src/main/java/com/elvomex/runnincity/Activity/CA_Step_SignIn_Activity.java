/*
 * Signs in an existing user with email and password through Firebase Authentication. onCreate
 * prefills the email from intent extras, signs out any current user, and wires the screen's
 * controls. The connect button runs the email check, then the password check, which starts
 * logInSimple. A successful sign-in opens MainActivity in a fresh task, and a failure shows a
 * toast mapped from the Firebase error code. Other controls open a password-reset dialog, hand the
 * typed email and password to the account-creation screen, or go back to the providers screen.
 */
package com.elvomex.runnincity.Activity;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CA_Step_SignIn_Activity extends AppCompatActivity {

    static final String TAG = "Login";
    private TextView BTN_PasswordForgotten;
    private TextView TXT_CreateAccountConnectionTitle;
    private AppCompatEditText TXT_CreateAccountPassword;
    private AppCompatEditText TXT_CreateAccountConnectionMail;
    private TextInputLayout TXT_CreateAccountConnectionLayout;
    private Toolbar TB_CreateAccountConnection;
    private ConstraintLayout CST_CreateAccountConnection;
    private TextView TXT_Create_Connect_AccountMail;
    private Button BTN_Create_Connect_AccountMail;


    /**
     * Root reference of the Firebase Realtime Database, set in onCreate.
     */
    private DatabaseReference mDatabase;

    /**
     * These start from intent extras in onCreate. email and password are later replaced by what
     * the user types, while firstname, lastname and phone keep the received values and stay null
     * when an extra is absent.
     */
    private String email, password, firstname, lastname, phone;
    private int connexion_account;
    private Boolean flagCreation;
    /**
     * Runs once in onCreate, moving the bar's progress from 0 to 50 over 1000 ms.
     */
    private ObjectAnimator progressAnimator;
    private ProgressBar PB_CreateAccountConnection;

    /**
     * Pattern is two-digit day, two-digit month and four-digit year separated by slashes.
     * saveUsersInformations uses it to stamp the creation date.
     */
    private SimpleDateFormat dateFormatterFirebaseStorage;
    private ActivityManager mngr;



    /**
     * Shared by onCreate, logInSimple and createUser. It is signed out in onCreate before any
     * sign-in attempt.
     */
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ca_login_already_user);

        TXT_CreateAccountPassword = findViewById(R.id.TXT_CreateAccountPassword);
        BTN_PasswordForgotten = findViewById(R.id.BTN_ForgetPassword_LogIn);
        TXT_CreateAccountConnectionTitle = findViewById(R.id.TXT_CreateAccountConnectionTitle);
        TXT_CreateAccountConnectionMail = findViewById(R.id.TXT_CreateAccountConnectionMail);
        TXT_CreateAccountConnectionLayout = findViewById(R.id.TXT_CreateAccountConnectionLayout);
        TB_CreateAccountConnection = findViewById(R.id.TB_CreateAccountConnection);
        CST_CreateAccountConnection = findViewById(R.id.CST_CreateAccountConnection);
        PB_CreateAccountConnection = findViewById(R.id.PB_CreateAccountConnection);
        // SRC_IN keeps the drawable's alpha but replaces its colour, so the whole bar draws in
        // white.
        PB_CreateAccountConnection.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        TXT_Create_Connect_AccountMail = findViewById(R.id.TXT_Create_Connect_AccountMail);
        BTN_Create_Connect_AccountMail = findViewById(R.id.BTN_Create_Connect_AccountMail);




        progressAnimator = ObjectAnimator.ofInt(PB_CreateAccountConnection, "progress", 0,50);
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        dateFormatterFirebaseStorage = new SimpleDateFormat("dd/MM/yyyy");

        TXT_CreateAccountConnectionTitle.setText(getResources().getString(R.string.CREATE_ACCOUNT_MAIL, firstname));
        TXT_CreateAccountConnectionTitle.setText(R.string.Connexion_Account);
        BTN_Create_Connect_AccountMail.setText(getString(R.string.Connexion_Account));
        TXT_Create_Connect_AccountMail.setText(getString(R.string.Creation_INFO_QUESTION));
        flagCreation = false;
        firstname="";
        // getStringExtra returns null for a missing key, so every one of these fields may be null
        // at this point.
        email = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("password");
        firstname = getIntent().getStringExtra("firstname");
        lastname = getIntent().getStringExtra("lastname");
        phone = getIntent().getStringExtra("phone");
        // Prefills the field so the user only has to type the password.
        TXT_CreateAccountConnectionMail.setText(email);

        // The toolbar becomes the action bar with an up arrow; its clicks are handled by the
        // navigation listener below.
        setSupportActionBar(TB_CreateAccountConnection);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mngr = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Clears any session left from before, so a later current user can only come from the
        // sign-in started on this screen.
        mAuth.signOut();
        CST_CreateAccountConnection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // FLAG_ACTIVITY_CLEAR_TOP brings an existing LoginProvidersActivity in this task forward
        // and finishes the activities above it, including this one.
        TB_CreateAccountConnection.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(CA_Step_SignIn_Activity.this, LoginProvidersActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        BTN_Create_Connect_AccountMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The password is checked only when the email passes. checkInputPassword also
                // starts the sign-in, so its return value is not needed here.
                Boolean flagEmail = checkInputMail();
                if(flagEmail){
                    checkInputPassword();
                }

            }

        });

        TXT_Create_Connect_AccountMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The password is trimmed but the email is not; both are handed over so the
                // creation screen starts with what was typed here.
                password = TXT_CreateAccountPassword.getText().toString().trim();
                email = TXT_CreateAccountConnectionMail.getText().toString();
                Intent intent = new Intent(CA_Step_SignIn_Activity.this, CA_Step_1_Logins_Activity.class);
                intent.putExtra("email", email);
                intent.putExtra("password", password);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        BTN_PasswordForgotten.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(CA_Step_SignIn_Activity.this);
                // The dialog's own field is prefilled with the current email. The reset goes to
                // whatever address it holds on Validate, not to the screen's field.
                final EditText input = new EditText(CA_Step_SignIn_Activity.this);
                input.setText(TXT_CreateAccountConnectionMail.getText().toString());

                input.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                ));
                builder.setTitle(getResources().getString(R.string.RESET_PASSWORD));
                builder.setMessage(getResources().getString(R.string.ASK_RESET_PASSWORD_LOGIN));
                builder.setView(input);

                builder.setPositiveButton(getResources().getString(R.string.VALIDATE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String mailString = input.getText().toString();
                        // An empty field closes the dialog without a request. Text of only spaces
                        // passes this test and is sent trimmed.
                        if (!mailString.equals("")) {
                            FirebaseAuth auth = FirebaseAuth.getInstance();
                            auth.sendPasswordResetEmail(mailString.trim()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    AlertCreator.createToast(getResources().getString(R.string.SENT_EMAIL_PASSWORD), CA_Step_SignIn_Activity.this).show();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Every failure shows the connection-error message, whatever
                                    // its cause.
                                    AlertCreator.createToast(getResources().getString(R.string.ERROR_INTERNET_CONNECTION), CA_Step_SignIn_Activity.this).show();
                                }
                            });

                        }
                    }
                });
                // No action is needed here; the dialog closes on either button.
                builder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();

            }

        });

    }

    /**
     * Underlines every occurrence of textToUnderline, searching again one character after each
     * match start. For "ab ab" and "ab", it finds 0 and underlines 0–2, then searches from 1 and
     * finds 3, underlines 3–5, then finds nothing from 4 and stops. For "aaa" and "aa", the spans
     * at 0 and 1 overlap. The view's text is replaced only when at least one match exists.
     */
    public void setUnderLineText(TextView textView, String textToUnderline) {
        int FinalLineIndice = 0;
        int LinesIndiceStart = 0;
        int accuStart = 0;
        String totalText = textView.getText().toString();
        FinalLineIndice = totalText.indexOf(textToUnderline, LinesIndiceStart);

        SpannableString mText = new SpannableString(textView.getText());

        while (true) {

            // accuStart guards an empty textToUnderline, where indexOf returns the start index
            // itself. For a three-letter text, zero-length spans are set at 0, 1 and 2, then
            // accuStart reaches 3 and the loop ends.
            if (accuStart < totalText.length() && FinalLineIndice != -1) {
                LinesIndiceStart = FinalLineIndice;
                FinalLineIndice = totalText.indexOf(textToUnderline, LinesIndiceStart);
                if (FinalLineIndice == -1) {
                    break;
                }
                // Each occurrence needs its own span object, a reused span would only be moved
                mText.setSpan(new UnderlineSpan(), FinalLineIndice, FinalLineIndice + textToUnderline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(mText, TextView.BufferType.SPANNABLE);
                FinalLineIndice = FinalLineIndice + 1;
                accuStart = FinalLineIndice;
            } else {
                break;
            }

        }
    }

    /**
     * Returns false and sets an error on the field when it is empty or fails isEmailValid on its
     * trimmed text. Otherwise it stores the untrimmed text in email; logInSimple trims it later.
     */
    private boolean checkInputMail() {
        boolean flag = true;
        if (TXT_CreateAccountConnectionMail.getText().toString() == null || TXT_CreateAccountConnectionMail.getText().toString().equals("")) {
            TXT_CreateAccountConnectionMail.setError(getResources().getString(R.string.ERR_MAIL));
            flag = false;
        }else if(!isEmailValid(TXT_CreateAccountConnectionMail.getText().toString().trim())){
            TXT_CreateAccountConnectionMail.setError(getResources().getString(R.string.ERROR_INVALID_EMAIL));
            flag = false;
        }
        else {
            email = TXT_CreateAccountConnectionMail.getText().toString();
        }

        return flag;
    }

    /**
     * Any non-empty password, even one of only spaces, clears the field's error and leads to a
     * sign-in attempt.
     */
    private boolean checkInputPassword() {
        boolean flag = true;
        // The password is sent to sign-in as typed, as it was when the account was created.
        password = TXT_CreateAccountPassword.getText().toString();

        if (password == null || password.equals("")) {
            TXT_CreateAccountPassword.setError(getResources().getString(R.string.ERR_PASSWORD_EMPTY));
            flag = false;
        }else{
            TXT_CreateAccountPassword.setError(null);
        }

        if (flag==true){
            Intent intentRunActivity = new Intent(CA_Step_SignIn_Activity.this, CA_Step_2_Identity_Activity.class);
            intentRunActivity.putExtra("email",email);
            intentRunActivity.putExtra("password",password);
            intentRunActivity.putExtra("firstname",firstname);
            intentRunActivity.putExtra("lastname",lastname);
            intentRunActivity.putExtra("phone",phone);
            // email is non-null here because the click handler calls this only after
            // checkInputMail has stored it.
            logInSimple(email.trim(),password);
        }
        return flag;
    }

    /**
     * Sign-in runs asynchronously. Both listeners are tied to this activity, so Firebase removes
     * them when the activity stops. On success, NEW_TASK with CLEAR_TASK discards the whole
     * current task, so Back from MainActivity cannot return to this screen.
     */
    private void logInSimple(String mail, String password){
        final Intent intentCreateAccountNameActivity = new Intent(CA_Step_SignIn_Activity.this, MainActivity.class);
        mail = mail.trim();
        mAuth.signInWithEmailAndPassword(mail, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                    // An unsuccessful task does nothing here; the failure listener on the same
                    // task reports it.
                    if(task.isSuccessful()){
                        intentCreateAccountNameActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentCreateAccountNameActivity);
                    }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Known Firebase codes map to specific messages; for example, ERROR_WRONG_PASSWORD
                // becomes ERROR_INVALID_PASSWORD. An exception that is neither an auth nor a
                // network exception leaves the message empty, and an empty toast is still shown.
                String errorMessage="";
                if (e instanceof FirebaseAuthException) {
                    switch (((FirebaseAuthException) e).getErrorCode()) {
                        case "ERROR_USER_NOT_FOUND":
                            errorMessage = getResources().getString((R.string.ERROR_UNKNOWN_EMAIL));
                            break;
                        case "ERROR_INVALID_EMAIL":
                            errorMessage = getResources().getString((R.string.ERROR_INVALID_EMAIL));
                            break;
                        case "ERROR_WRONG_PASSWORD":
                            errorMessage = getResources().getString((R.string.ERROR_INVALID_PASSWORD));
                            break;
                        default:
                            errorMessage = getResources().getString((R.string.ERROR_AUTHENTIFICATION_SERVER));
                    }
                }
                else if(e instanceof FirebaseNetworkException){
                    errorMessage = getResources().getString((R.string.ERROR_AUTHENTIFICATION_SERVER));
                }
                AlertCreator.createToast(errorMessage,CA_Step_SignIn_Activity.this).show();
            }

        });
    }


    /**
     * The root layout's window token identifies the window whose soft keyboard should close; flag
     * 0 requests no special hide behaviour.
     */
    private void hideKeyboard() {
        View view = this.findViewById(R.id.CST_CreateAccountConnection);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * finish() removes this screen so Back from MainActivity does not return to it.
     */
    private void goToApp() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Creates the account and, on success, stores the user record before opening the given intent.
     * On failure, it shows a message mapped from the error code, including weak-password and
     * email-in-use cases, then opens the providers screen.
     */
    private void createUser(String mail, String password, final Intent intentCreateAccountNameActivity) {

        mAuth.createUserWithEmailAndPassword(mail, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // The failure listener reports the error to the user; this branch writes only to
                // standard output.
                if (!task.isSuccessful()) {
                    // there was an error
                    System.out.print("Authentification Error");
                } else {
                    // The record is saved before the next screen starts, so it reads the email
                    // held by this activity.
                    saveUsersInformations();
                    startActivity(intentCreateAccountNameActivity);

                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                String errorMessage="";
                if (e instanceof FirebaseAuthException) {
                    switch (((FirebaseAuthException) e).getErrorCode()) {
                        case "ERROR_USER_NOT_FOUND":
                            errorMessage = getResources().getString((R.string.ERROR_UNKNOWN_EMAIL));
                            break;
                        case "ERROR_INVALID_EMAIL":
                            errorMessage = getResources().getString((R.string.ERROR_INVALID_EMAIL));
                            break;
                        case "ERROR_WRONG_PASSWORD":
                            errorMessage = getResources().getString((R.string.ERROR_INVALID_PASSWORD));
                            break;

                        case "ERROR_WEAK_PASSWORD":
                            errorMessage = getResources().getString((R.string.ERROR_WEAK_MDP));
                            break;
                        case "ERROR_EMAIL_ALREADY_IN_USE":
                            errorMessage = getResources().getString((R.string.ERROR_EMAIL_TAKEN));
                            break;
                        default:
                            errorMessage = getResources().getString((R.string.ERROR_AUTHENTIFICATION_SERVER));
                    }
                }
                AlertCreator.createToast(errorMessage,CA_Step_SignIn_Activity.this).show();
                // The toast is shown one line above, so the next screen opens with the message
                // already visible.
                goBackToCreateWithToast(errorMessage);
            }

        });
    }

    /**
     * Starts LoginProvidersActivity with no flags, so it is pushed on top of this activity.
     */
    private void goBackToCreateWithToast(String text) {
        startActivity(new Intent(this, LoginProvidersActivity.class));
    }

    /**
     * Fills the shared User instance with the trimmed email and today's date in the dd/MM/yyyy
     * form, then calls saveUser. email must be non-null here or trim() throws.
     */
    private void saveUsersInformations(){
        //Prepare DATE
        Calendar calendar = Calendar.getInstance();
        String date = dateFormatterFirebaseStorage.format(calendar.getTime());

        User user = User.getInstance();
        user.setMail(email.trim());
        user.setDateOfCreation(date);


        user.saveUser();
    }

    /**
     * The whole string must match. Before the @ it needs one or more word characters, dots, pluses
     * or hyphens. After it come one or more labels of word characters or hyphens, each ending in a
     * dot, then a final run of two or more letters. CASE_INSENSITIVE lets lowercase letters pass
     * [A-Z]. A value with no dot after the @ fails, and so does one whose last part has a single
     * letter or any digit.
     */
    public static boolean isEmailValid(String email) {
        String regExn =
                "^[\\w\\.+-]+@"
                        + "([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        // The pattern is compiled again on each call; a null argument would throw from matcher,
        // but the callers pass field text.
        Pattern pattern = Pattern.compile(regExn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        return matcher.matches();
    }
}
