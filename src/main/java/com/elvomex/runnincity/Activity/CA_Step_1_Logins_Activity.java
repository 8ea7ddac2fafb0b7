/*
 * Runs the first step of email account creation: it collects an email and password, creates the
 * Firebase Authentication account, records a profile and moves on to the identity step. Values
 * from the launching intent's extras (email, password, names, phone) are kept in fields and
 * forwarded in the extras of whichever screen comes next. Any signed-in Firebase user is signed
 * out in onCreate, so createUser starts without a session. The main button checks the email, then
 * the password, then calls createUser, whose success handler saves the User singleton before
 * starting CA_Step_2_Identity_Activity. The secondary link opens the sign-in screen for a result,
 * and a result code of 200 closes this screen.
 */
package com.elvomex.runnincity.Activity;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Context;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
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
import com.elvomex.runnincity.Util.FontStyle;
import com.elvomex.runnincity.Util.RequestCodeUtils;
import com.elvomex.runnincity.Util.TypefaceUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CA_Step_1_Logins_Activity extends AppCompatActivity {

    //Variable devant persister entre activités
    private String password, email, firstname, lastname, phone;
    private ObjectAnimator progressAnimator;
    private TextInputLayout passwordInputLayout, emailInputLayout;

    //Variables d'UI a recuperer
    private TextView TXT_CreateAccountPasswordTitle,
            TXT_CreateAccountMailTitle,
            TXT_CreateAccountMailCancel,
            TXT_CreateAccountMailNext,
            TXT_Create_Connect_AccountMail;

    private AppCompatEditText TXT_CreateAccountMail,
            TXT_CreateAccountPassword;

    private TextInputLayout TXT_CreateAccountMailLayout;
    private View TXT_CreateAccountConfirmPasswordLayout;
    private ActivityManager mngr;
    private Button BTN_Create_Connect_AccountMail;

    //Variales
    private int connexion_account;
    /**
     * Set by checkFlagCreation: true whenever the main button's label differs from the
     * Connexion_Account string.
     */
    private Boolean flagCreation;
    /**
     * The pattern pads day and month to two digits, so the fifth day of the third month is written
     * 05/03 followed by the four-digit year.
     */
    private SimpleDateFormat dateFormatterFirebaseStorage;

    private Toolbar TB_CreateAccountMail;
    private ConstraintLayout CST_CreateAccountMail;
    private ProgressBar PB_CreateAccountMail;

    // FIREBASE
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ca_logins);

        TXT_CreateAccountPasswordTitle = findViewById(R.id.TXT_CreateAccountPasswordTitle);
        TXT_CreateAccountPassword = findViewById(R.id.TXT_CreateAccountPassword);
        TXT_CreateAccountConfirmPasswordLayout = findViewById(R.id.TXT_CreateAccountConfirmPasswordLayout);
        emailInputLayout = findViewById(R.id.TXT_CreateAccountConnectionLayout);
        // Both layout fields found here are the same views as
        // TXT_CreateAccountConfirmPasswordLayout and TXT_CreateAccountMailLayout, since they use
        // the same ids; they are typed TextInputLayout so setTypeface can be called on them below.
        passwordInputLayout = findViewById(R.id.TXT_CreateAccountConfirmPasswordLayout);

        TXT_CreateAccountMailTitle = findViewById(R.id.TXT_CreateAccountConnectionTitle);
        TXT_CreateAccountMail = findViewById(R.id.TXT_CreateAccountMail);
        TXT_CreateAccountMailLayout = findViewById(R.id.TXT_CreateAccountConnectionLayout);

        TB_CreateAccountMail = findViewById(R.id.TB_CreateAccountConnection);
        CST_CreateAccountMail = findViewById(R.id.CST_CreateAccountMail);

        PB_CreateAccountMail = findViewById(R.id.PB_CreateAccountConnection);
        PB_CreateAccountMail.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The animator drives the bar's progress property from 0 to 20 over 1000 ms, filling the
        // first share of the bar for this first step.
        progressAnimator = ObjectAnimator.ofInt(PB_CreateAccountMail, "progress", 0, 20);
        progressAnimator.setDuration(1000);
        progressAnimator.start();

        TextView etape_textview = findViewById(R.id.step_toolbar_textview);
        // The STEP string is a format pattern that takes the step number; 1 marks this screen as
        // the first step.
        etape_textview.setText(String.format(getString(R.string.STEP), 1));

        TXT_Create_Connect_AccountMail = findViewById(R.id.TXT_Create_Connect_AccountMail);
        BTN_Create_Connect_AccountMail = findViewById(R.id.BTN_Create_Connect_AccountMail);

        dateFormatterFirebaseStorage = new SimpleDateFormat("dd/MM/yyyy");

        passwordInputLayout.setTypeface(TypefaceUtils.getGothamFont(FontStyle.medium, this));
        emailInputLayout.setTypeface(TypefaceUtils.getGothamFont(FontStyle.medium, this));
        TXT_CreateAccountPassword.setTypeface(TypefaceUtils.getGothamFont(FontStyle.medium, this));
        TXT_CreateAccountMail.setTypeface(TypefaceUtils.getGothamFont(FontStyle.medium, this));

        // getStringExtra yields null for any missing extra; the email field then shows empty, and
        // the null names and phone are passed on as null extras.
        email = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("password");
        firstname = getIntent().getStringExtra("firstname");
        lastname = getIntent().getStringExtra("lastname");
        phone = getIntent().getStringExtra("phone");

        TXT_CreateAccountMail.setText(email);

        // UI Setting
        setSupportActionBar(TB_CreateAccountMail);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // FIREBASE INIT
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Le user est instanciée donc il faut deco;
        mAuth.signOut();

        // Clicklistener
        CST_CreateAccountMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the background container dismisses the soft keyboard.
                hideKeyboard();
            }
        });

        TB_CreateAccountMail.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up arrow only finishes this screen, without the slide animation
                // that onBackPressed adds.
                finish();
            }
        });

        BTN_Create_Connect_AccountMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The && order matters: the password is checked, and account creation started,
                // only when the email passes; with a bad email the password field keeps whatever
                // error state it had.
                if (checkInputMail()) {
                    checkInputPassword();
                }
            }
        });

        TXT_Create_Connect_AccountMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads both fields again and trims them, so the sign-in screen gets what is typed
                // now even if validation never ran; names and phone pass through unchanged from
                // this screen's extras.
                password = TXT_CreateAccountPassword.getText().toString().trim();
                email = TXT_CreateAccountMail.getText().toString().trim();

                Intent goToConnexion = new Intent(CA_Step_1_Logins_Activity.this, CA_Step_SignIn_Activity.class);
                // If a CA_Step_SignIn_Activity already sits in the back stack, CLEAR_TOP closes
                // the activities above it and brings that one to the top instead of stacking a
                // second copy.
                goToConnexion.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goToConnexion.putExtra("email", email);
                goToConnexion.putExtra("password", password);
                goToConnexion.putExtra("firstname", firstname);
                goToConnexion.putExtra("lastname", lastname);
                goToConnexion.putExtra("phone", phone);
                // onActivityResult below does not compare this request code and reacts only to the
                // result code.
                startActivityForResult(goToConnexion, RequestCodeUtils.Companion.getSIGN_IN_SUCCESSFUL());
            }
        });
    }

    /**
     * Underlines every occurrence of toUnderlined in the view's text, overlapping ones included,
     * by searching again from one past each match; the view is only re-set when at least one match
     * is found.
     */
    public void setUnderLineText(TextView textView, String toUnderlined) {

        String ChangedText = textView.getText().toString();
        int debut = ChangedText.indexOf(toUnderlined, 0);
        SpannableString spannableString = new SpannableString(textView.getText());


        int i = 0;

        // Example: text "abab ab" with "ab" gives spans 0–2, 2–4 and 5–7, then the search from
        // index 6 returns -1 and the loop breaks.
        while ((i < ChangedText.length()) && (debut != -1)) {

            debut = ChangedText.indexOf(toUnderlined, i);
            if (debut == -1)

                break;
            spannableString.setSpan(new UnderlineSpan(), debut, debut + (toUnderlined).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableString, TextView.BufferType.SPANNABLE);

            i = debut + 1;
        }
    }

    /**
     * The label decides the mode: after screenAdapter(true) the button reads Connexion_Account and
     * the flag becomes false, while any other label, such as Create_Account, makes it true.
     */
    private void checkFlagCreation() {
        if (!BTN_Create_Connect_AccountMail.getText().toString().equals(getResources().getString(R.string.Connexion_Account))) {
            flagCreation = true;
        } else {
            flagCreation = false;
        }
    }

    /**
     * true puts the sign-in texts on the title, main button and secondary link, false the account
     * creation texts; the button label set here is what checkFlagCreation later reads.
     */
    private void screenAdapter(Boolean isConnexion) {
        if (isConnexion) {
            //Titre
            TXT_CreateAccountMailTitle.setText(R.string.Connexion_Account);
            BTN_Create_Connect_AccountMail.setText(R.string.Connexion_Account);
            TXT_Create_Connect_AccountMail.setText(R.string.Creation_INFO_QUESTION);

            isConnexion = false;
        } else {

            //Titre
            TXT_CreateAccountMailTitle.setText(R.string.CreateAccountMailTitle);
            BTN_Create_Connect_AccountMail.setText(R.string.Create_Account);
            TXT_Create_Connect_AccountMail.setText(R.string.Login_INFO_QUESTION);

            isConnexion = true;
        }
    }

    /**
     * An empty field gets ERR_MAIL and a malformed one gets ERROR_INVALID_EMAIL. On success, the
     * raw untrimmed text is stored in email; it is trimmed when checked, created and saved.
     */
    private boolean checkInputMail() {

        boolean flagChkMail = false;

        // A field holding only spaces passes this empty test, is trimmed to nothing and then fails
        // isEmailValid, so it gets ERROR_INVALID_EMAIL rather than ERR_MAIL.
        if ((TXT_CreateAccountMail.getText().toString() != null) && (!TXT_CreateAccountMail.getText().toString().equals(""))) {
            if (!isEmailValid(TXT_CreateAccountMail.getText().toString().trim())) {
                TXT_CreateAccountMail.setError(getResources().getString(R.string.ERROR_INVALID_EMAIL));
            } else {
                flagChkMail = true;
                email = TXT_CreateAccountMail.getText().toString();
            }
        } else {
            TXT_CreateAccountMail.setError(getResources().getString(R.string.ERR_MAIL));
        }

        return flagChkMail;
    }

    /**
     * Any non-empty password, spaces included, passes here, and strength is left to Firebase,
     * whose ERROR_WEAK_PASSWORD comes back through createUser's failure listener. The next-step
     * intent is built before creation so createUser can start it only once the account exists. The
     * return value reports only this local check, not the asynchronous creation.
     */
    private boolean checkInputPassword() {

        password = TXT_CreateAccountPassword.getText().toString();
        boolean flagChkPassword = false;

        // On vérifie la structure du password
        if (password == null || password.equals("")) {
            TXT_CreateAccountPassword.setError(getResources().getString(R.string.ERR_PASSWORD_EMPTY));
        } else {
            // Clears an error left by an earlier attempt, including one set by createUser's
            // failure listener.
            TXT_CreateAccountPassword.setError(null);
            flagChkPassword = true;
        }

        if (flagChkPassword == true) {

            // On envoi la requete d'inscription à FIREBASE
            Intent goToInscription = new Intent(this, CA_Step_2_Identity_Activity.class);

            // email is the untrimmed text stored by checkInputMail, so the next step receives it
            // as typed.
            goToInscription.putExtra("email", email );
            goToInscription.putExtra("password", password);
            goToInscription.putExtra("firstname", firstname);
            goToInscription.putExtra("lastname", lastname);
            goToInscription.putExtra("phone", phone);

            createUser(email, password, goToInscription);
        }
        return flagChkPassword;
    }

    /**
     * Only the email is trimmed; the password is sent as typed. On success it goes straight to
     * MainActivity, and failures are mapped from the Firebase error code to a localized message
     * shown in a toast.
     */
    private void logInSimple(String email, String pass) {
        email = email.trim();

        mAuth.signInWithEmailAndPassword(email, pass).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {

                    goToApp();
                }
            }

        }).addOnFailureListener(this, new OnFailureListener() {

            @Override
            public void onFailure(@NonNull Exception e) {

                String errorText = "";

                // Unlisted auth codes get the generic server message through the default case; an
                // exception that is neither an auth nor a network error keeps errorText as the
                // empty string it started with.
                if (e instanceof FirebaseAuthException) {
                    String errorCode = ((FirebaseAuthException) e).getErrorCode();

                    switch (errorCode) {
                        case "ERROR_WRONG_PASSWORD":
                            errorText = getResources().getString(R.string.ERROR_INVALID_PASSWORD);
                            break;
                        case "ERROR_USER_NOT_FOUND":
                            errorText = getResources().getString(R.string.ERROR_UNKNOWN_EMAIL);
                            break;
                        case "ERROR_INVALID_EMAIL":
                            errorText = getResources().getString(R.string.ERROR_INVALID_EMAIL);
                            break;
                        default:
                            errorText = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                            break;
                    }
                } else if (e instanceof FirebaseNetworkException) {

                    errorText = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                }

                AlertCreator.createToast(errorText, CA_Step_1_Logins_Activity.this).show();
            }
        });
    }

    private void hideKeyboard() {
        View view = findViewById(R.id.CST_CreateAccountMail);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the root container's window token; flags 0 hides the keyboard however it was
        // opened.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void goToApp() {

        Intent intentToApp = new Intent(CA_Step_1_Logins_Activity.this, MainActivity.class);

        startActivity(intentToApp);
        // finish removes this screen, so pressing back in MainActivity does not return to the
        // login form.
        finish();
    }

    /**
     * Trims the email but not the password. Both listeners are bound to this activity, so the
     * Tasks API drops them if it stops before the task completes. On success the profile is saved
     * first, then the prepared intent starts with a right-in, left-out slide, and this screen
     * stays in the back stack.
     */
    private void createUser(String startMail, String startPassword, final Intent intent) {

        mAuth.createUserWithEmailAndPassword(startMail.trim(), startPassword)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        // An unsuccessful task only prints a line here; the message the user sees
                        // comes from the failure listener.
                        if (!task.isSuccessful()) {
                            System.out.print("Authentification Error");
                        } else {
                            saveUsersInformations();

                            CA_Step_1_Logins_Activity.this.startActivity(intent);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);

                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        String errorText = "";

                        // Known codes map to localized texts; unknown codes and other exceptions,
                        // network errors included, get the generic server message, which is shown
                        // as the error on the password field.
                        if (e instanceof FirebaseAuthException) {
                            String errorCode = ((FirebaseAuthException) e).getErrorCode();

                            switch (errorCode) {
                                case "ERROR_USER_NOT_FOUND":
                                    errorText = getResources().getString(R.string.ERROR_UNKNOWN_EMAIL);
                                    break;
                                case "ERROR_INVALID_EMAIL":
                                    errorText = getResources().getString(R.string.ERROR_INVALID_EMAIL);
                                    break;
                                case "ERROR_WRONG_PASSWORD":
                                    errorText = getResources().getString(R.string.ERROR_INVALID_PASSWORD);
                                    break;
                                case "ERROR_WEAK_PASSWORD":
                                    errorText = getResources().getString(R.string.ERROR_WEAK_MDP);
                                    break;
                                case "ERROR_EMAIL_ALREADY_IN_USE":
                                    errorText = getResources().getString(R.string.ERROR_EMAIL_TAKEN);
                                    break;
                                default:
                                    errorText = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                            }
                        } else {
                            errorText = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                        }
                        TXT_CreateAccountPassword.setError(errorText);
                    }
                });
    }

    private void goBackToCreateWithToast(String errorText) {

        // Opens LoginProvidersActivity and leaves this screen in place beneath it.
        Intent intentToApp = new Intent(CA_Step_1_Logins_Activity.this, LoginProvidersActivity.class);

        startActivity(intentToApp);
    }

    private void saveUsersInformations() {

        // Clears the shared User profile first, then sets only the trimmed email and today's date
        // as dd/MM/yyyy before saveUser.
        Calendar dateToDay = Calendar.getInstance();
        String formattedDate = dateFormatterFirebaseStorage.format(dateToDay.getTime());

        User currentUser = User.getInstance();
        currentUser.clearProfile();
        currentUser.setMail(email.trim());
        currentUser.setDateOfCreation(formattedDate);
        currentUser.saveUser();
    }



    public static boolean isEmailValid(String email) {
        String expression = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only result code 200 closes this screen, whatever the request code; a cancel or any
        // other code keeps it open.
        if (resultCode == 200) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The left-in, right-out slide mirrors the right-in, left-out transition used when moving
        // forward to the identity step.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
