/*
 * Runs a sign-in screen that offers email and password login, a three-panel email sign-up
 * (credentials, basic profile, emergency contact), and Facebook or Twitter sign-in, all through
 * Firebase Authentication. Panels are swapped by FlipAnimation on a shared container. Most steps
 * work as a relay: a handler sets animationCode, registers this activity as the flip's listener,
 * and onAnimationEnd then runs the call or transition that code names. Provider sign-ins without
 * an email fetch one, attach it to the Firebase user and reuse the profile panels, or else remove
 * the new account again. Profiles end in the User singleton and under User/<uid>, and successful
 * sign-ins and saves finish in goToApp.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.Animation.FlipAnimation;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.wangjie.wheelview.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AnimationListener so that onAnimationEnd receives the end of every flip that was
 * given setAnimationListener(this). Flips started without a listener only change panels. It also
 * implements OnItemSelectedListener for both spinners, which are told apart by the parent view id.
 */
public class LogInActivity extends AppCompatActivity implements Animation.AnimationListener, AdapterView.OnItemSelectedListener {
    private TextView TXT_BirthDateSignUp;
    private EditText TXT_FirstnameSignUp,TXT_LastNameSignUp,TXT_CityChoiceSignUp;
    private EditText TXT_SignUp_Email,TXT_SignUp_Confirm_mdp,TXT_SignUp_mdp,TXT_WeightSignUp,TXT_HeightSignUp,TXT_Login_Email,TXT_Login_mdp;
    private TextView TXT_ContactNameSignUp,TXT_PhoneNumberSignUp;
    private DatePickerDialog toDatePickerDialog;
    private TextView LB_Languages_Selected;
    private SimpleDateFormat dateFormatterHumanReading,dateFormatterFirebaseStorage;
    private Spinner SPIN_Level,SPIN_Sexe;
    private TextView BTN_SkipLogin;
    private TextView BTN_PasswordForgotten;
    private ImageButton BTN_Create, BTN_LogIn,BTN_Invalidate_LogIn_mdp,BTN_Invalidate_Create,BTN_Validate_Create,BTN_Validate_LogIn_mdp,BTN_Facebook_Login,BTN_Twitter_Login;
    private ImageButton BTN_Validate_Information,BTN_Validate_Emergency,BTN_Invalidate_Information,BTN_Invalidate_Emergency;
    private ImageButton BTN_SelectLanguages;
    private ImageView IMG_Facebook_Logged,IMG_Twitter_Logged, IMG_Problem_Facebook,IMG_Problem_Twitter;
    private View VIEW_Container_LogIn,VIEW_Create,VIEW_LogIn, VIEW_Log_Or_Create,VIEW_LogIn_Loading,VIEW_Facebook, VIEW_Twitter,VIEW_InformationsBasics,VIEW_EmergencyContact;
    private ProgressBar PRB_LoadingFacebook,PRB_LoadingTwitter,PRB_LoadingActivity;
    private CallbackManager callbackManager;
    private TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();
    private FirebaseAuth mAuth;
    private TwitterSession myTwitterSession;
    private DatabaseReference mDatabase;
    /**
     * animationCode is the step onAnimationEnd runs next; "DEFAULT" and "" match no case, so they
     * end the relay. AnimationAsked holds the warning code to apply once a problem icon has
     * flipped back. email keeps the address fetched from Facebook or Twitter for the
     * existing-account alert and the Twitter form. dateOfBirthFirebase stays null until the date
     * picker or the Facebook data sets it.
     */
    private String animationCode = "",email = "",dateOfBirthFirebase,AnimationAsked = "";
    /**
     * Replaced in onCreate by the "idCaller" intent extra, so it is null when the extra is absent,
     * and goToApp treats null as a plain finish.
     */
    private String idCaller = "";
    /**
     * Both handlers are created with the activity on the main thread, so Runnables posted from the
     * Timer threads in ComeBackfacebook and ComeBacktwitter run where views may be touched.
     */
    final Handler handlerTimerAnimationFB = new Handler();
    final Handler handlerTimerAnimationTW = new Handler();
    /**
     * userLevelInt is the level spinner position as text, starting at "0". userSexeInt is "" while
     * the first sex entry is selected, and position minus one otherwise, so position 2 is stored
     * as "1".
     */
    private String userLevelInt = "0",userSexeInt = "";
    /**
     * Request code for the contact picker, matched in onActivityResult. The permission request
     * also uses 1, but that result arrives in onRequestPermissionsResult, so the two do not meet.
     */
    static final int PICK_CONTACT=1;
    private static final int RC_SIGN_IN = 9001;
    static final String TAG = "Login";
    /**
     * Index into the phone list picked in the wheel dialog, already corrected for the wheel's
     * offset of 2.
     */
    private int selectedPhoneIndex = 0;
    /**
     * Selects the sign-up path: 0 for the email form, 1 once a Facebook email is attached, 2 once
     * a Twitter email is attached. BTN_Validate_Create skips the credential checks and
     * ASK_FOR_CREATION skips createUser when it is not 0.
     */
    private int caseforLogin = 0;

    private GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before any listener is attached, because every handler below reads
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //Linking user layout
        VIEW_Container_LogIn = findViewById(R.id.VIEW_LogIn_Container);
        VIEW_LogIn = findViewById(R.id.VIEW_LogIn);
        VIEW_Create = findViewById(R.id.VIEW_Create_RITC_Account);
        VIEW_Log_Or_Create = findViewById(R.id.VIEW_Log_Or_Create);
        VIEW_LogIn_Loading = findViewById(R.id.VIEW_LogIn_Loading);
        VIEW_Facebook = findViewById(R.id.VIEW_Facebook_Share);
        VIEW_Twitter = findViewById(R.id.VIEW_Twitter_Share);
        VIEW_InformationsBasics = findViewById(R.id.VIEW_LogIn_BasicInformations);
        VIEW_EmergencyContact = findViewById(R.id.VIEW_LogIn_Emergency);

        BTN_LogIn = findViewById(R.id.BTN_LogIn);
        BTN_Create = findViewById(R.id.BTN_Create);
        BTN_Invalidate_LogIn_mdp = findViewById(R.id.BTN_Invalidate_Login);
        BTN_Invalidate_Create = findViewById(R.id.BTN_Invalidate_SignUp_MDP);
        BTN_Validate_Create = findViewById(R.id.BTN_Validate_SignUp_MDP);
        BTN_Validate_LogIn_mdp = findViewById(R.id.BTN_Validate_Login);
        BTN_Facebook_Login = findViewById(R.id.BTN_Facebook_Connect_logIN);
        BTN_Twitter_Login = findViewById(R.id.BTN_Twitter_Connect_logIN);
        IMG_Facebook_Logged = findViewById(R.id.IMG_Facebook_Connected);
        IMG_Twitter_Logged = findViewById(R.id.IMG_Twitter_Connected);

        BTN_Validate_Information = findViewById(R.id.BTN_Validate_Login_Basic);
        BTN_Invalidate_Information = findViewById(R.id.BTN_Invalidate_Login_Basic);
        BTN_Validate_Emergency = findViewById(R.id.BTN_Validate_Login_Emergency);
        BTN_Invalidate_Emergency = findViewById(R.id.BTN_Invalidate_Login_Emergency);

        BTN_PasswordForgotten = findViewById(R.id.BTN_ForgetPassword_LogIn);
        BTN_SkipLogin = findViewById(R.id.BTN_Skip_Login);

        BTN_SelectLanguages = findViewById(R.id.BTN_Languages_SignUp);

        PRB_LoadingActivity = findViewById(R.id.PRB_LogIn_Loading);
        PRB_LoadingFacebook = findViewById(R.id.PRB_Facebook_Loading);
        PRB_LoadingTwitter = findViewById(R.id.PRB_Twitter_Loading);
        // MULTIPLY tints the spinner's indeterminate drawable with the app colour while keeping
        // its shape.
        PRB_LoadingActivity.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.MainColorLight), android.graphics.PorterDuff.Mode.MULTIPLY);

        //Linking user data
        TXT_SignUp_Email = findViewById(R.id.TXT_EmailSignUp);
        TXT_SignUp_mdp = findViewById(R.id.TXT_PasswordSignUp);
        TXT_Login_Email = findViewById(R.id.TXT_EmailLogin);
        TXT_Login_mdp = findViewById(R.id.TXT_PasswordLogin);
        TXT_FirstnameSignUp = findViewById(R.id.TXT_FirstnameSignUp);
        TXT_LastNameSignUp = findViewById(R.id.TXT_LastnameSignUp);
        TXT_CityChoiceSignUp = findViewById(R.id.TXT_CitySignUp);
        TXT_WeightSignUp = findViewById(R.id.TXT_WeightSignUp);
        TXT_HeightSignUp = findViewById(R.id.TXT_HeightSignUp);
        TXT_BirthDateSignUp = findViewById(R.id.TXT_BirthDateSignUp);
        TXT_ContactNameSignUp = findViewById(R.id.TXT_ContactNameSignUp);
        LB_Languages_Selected = findViewById(R.id.LB_LanguagesSelected_SignUp);
        TXT_PhoneNumberSignUp = findViewById(R.id.TXT_PhoneNumberContactSignUp);
        TXT_SignUp_Confirm_mdp = findViewById(R.id.TXT_PasswordConfirmSignUp);
        IMG_Problem_Facebook = findViewById(R.id.IMG_Problem_Connect_Facebook);
        IMG_Problem_Twitter = findViewById(R.id.IMG_Problem_Connect_Twitter);

        SPIN_Level = findViewById(R.id.userLevel_Spinner_SignUp);
        SPIN_Sexe = findViewById(R.id.userSexe_Spinner_SignUp);

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // The login and create panels start hidden; a FlipAnimation from VIEW_Log_Or_Create makes
        // one of them visible.
        VIEW_LogIn.setVisibility(View.INVISIBLE);
        VIEW_Create.setVisibility(View.INVISIBLE);
        PRB_LoadingFacebook.setVisibility(View.INVISIBLE);
        PRB_LoadingTwitter.setVisibility(View.INVISIBLE);
        PRB_LoadingFacebook.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.MainColorLight), android.graphics.PorterDuff.Mode.MULTIPLY);
        PRB_LoadingTwitter.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.MainColorLight), android.graphics.PorterDuff.Mode.MULTIPLY);
        PRB_LoadingActivity.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.MainColorLight), android.graphics.PorterDuff.Mode.MULTIPLY);

        // getStringExtra returns null when the extra is missing; goToApp relies on that to choose
        // a plain finish.
        idCaller = getIntent().getStringExtra("idCaller");

        //Hide Text
        TXT_Login_mdp.setTransformationMethod(new PasswordTransformationMethod());
        TXT_SignUp_mdp.setTransformationMethod(new PasswordTransformationMethod());
        TXT_SignUp_Confirm_mdp.setTransformationMethod(new PasswordTransformationMethod());

        // The first pattern is for display and uses the default locale's month names; the second
        // is the stored form. The 1st of January 1980 becomes "01 January 1980" in an English
        // locale and "01/01/1980".
        dateFormatterHumanReading = new SimpleDateFormat("dd MMMM yyyy");
        dateFormatterFirebaseStorage = new SimpleDateFormat("dd/MM/yyyy");
        // TYPE_NULL keeps the soft keyboard from opening for the birth date, so it can only be
        // filled through the date picker dialog.
        TXT_BirthDateSignUp.setInputType(InputType.TYPE_NULL);
        // Focus is requested before setDateTimeField attaches the focus listener, so this call
        // does not open the date dialog at startup.
        TXT_BirthDateSignUp.requestFocus();

        // Calendar Picker initialization. Set the TextBox value to the chosen date
        setDateTimeField();

        //Spinner Level Initialization
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.userLevel_array, R.layout.item_spinner);

        // Dropdown rows use their own layout while the closed spinner uses item_spinner. The
        // selected position is turned into userLevelInt by onItemSelected.
        adapter.setDropDownViewResource(R.layout.spin_dropdown);
        SPIN_Level.setAdapter(adapter);
        SPIN_Level.setOnItemSelectedListener(this);

        //Spinner Sexe Initialization
        ArrayAdapter<CharSequence> adapterSexe = ArrayAdapter.createFromResource(
                this, R.array.userSexe_array, R.layout.item_spinner);

        adapterSexe.setDropDownViewResource(R.layout.spin_dropdown);
        SPIN_Sexe.setAdapter(adapterSexe);
        SPIN_Sexe.setOnItemSelectedListener(this);

        // No listener is set on this flip, and "DEFAULT" matches no case in onAnimationEnd, so it
        // only shows the login panel.
        BTN_LogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipAnimation flip = new FlipAnimation(VIEW_Log_Or_Create, VIEW_LogIn);
                VIEW_Container_LogIn.startAnimation(flip);
                animationCode = "DEFAULT";
            }
        });

        BTN_Create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the form and setting caseforLogin to 0 here means a new email sign-up
                // never keeps values or the provider path left by an earlier attempt.
                initializationEditTextForCreation();
                caseforLogin = 0;
                FlipAnimation flip = new FlipAnimation(VIEW_Log_Or_Create, VIEW_Create);
                VIEW_Container_LogIn.startAnimation(flip);
            }
        });

        BTN_Invalidate_LogIn_mdp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipAnimation flip = new FlipAnimation(VIEW_Log_Or_Create, VIEW_LogIn);
                flip.reverse();
                VIEW_Container_LogIn.startAnimation(flip);
                animationCode = "DEFAULT";
            }
        });

        // Empty email or password only shows a toast. Otherwise the sign-in is deferred: the code
        // and listener are set before the flip starts, and onAnimationEnd calls logInSimple once
        // the loading panel is showing.
        BTN_Validate_LogIn_mdp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TXT_Login_Email.getText().toString().equals("") || TXT_Login_mdp.getText().toString().equals(""))
                {
                    hideKeyboard();
                    AlertCreator.createToast(getResources().getString(R.string.ERROR_AUTHENTIFICATION), LogInActivity.this).show();
                }
                else
                {
                    FlipAnimation flip = new FlipAnimation(VIEW_LogIn, VIEW_LogIn_Loading);
                    flip.setAnimationListener(LogInActivity.this);
                    animationCode = "ASK_FOR_LOGIN";
                    VIEW_Container_LogIn.startAnimation(flip);
                    hideKeyboard();
                }
            }
        });

        BTN_Invalidate_Create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipAnimation flip = new FlipAnimation(VIEW_Log_Or_Create, VIEW_Create);
                flip.reverse();
                VIEW_Container_LogIn.startAnimation(flip);
                animationCode = "DEFAULT";
            }
        });
        // With caseforLogin at 0 the email and password must be non-empty, match the confirmation
        // and pass checkPassword before the profile panel opens. With 1 or 2 a provider account
        // already exists, so the panel opens without checks. For example, "run123" typed twice
        // passes, while "run123" and "run124" give the confirmation error.
        BTN_Validate_Create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(caseforLogin == 0)
                {
                    final String confirmationPassword = TXT_SignUp_Confirm_mdp.getText().toString();
                    if (TXT_SignUp_Email.getText().toString().equals("") || TXT_SignUp_mdp.getText().toString().equals("")) {
                        hideKeyboard();
                        AlertCreator.createToast(getResources().getString(R.string.ERROR_MISSING_EMAIL_PASS), LogInActivity.this).show();
                    } else {
                        if(TXT_SignUp_mdp.getText().toString().equals(confirmationPassword))
                        {
                            String MDP = TXT_SignUp_mdp.getText().toString();
                            if(!checkPassword(MDP))
                            {
                                AlertCreator.createToast(getResources().getString(R.string.ERROR_WEAK_MDP), LogInActivity.this).show();
                            }
                            else
                            {
                                FlipAnimation flip = new FlipAnimation(VIEW_Create, VIEW_InformationsBasics);
                                animationCode = "ASK_FOR_BASIC_INFORMATIONS";
                                flip.setAnimationListener(LogInActivity.this);
                                VIEW_Container_LogIn.startAnimation(flip);
                                hideKeyboard();
                            }
                        }
                        else
                        {
                            AlertCreator.createToast(getResources().getString(R.string.ERROR_CONFIRMATION_PASSWORD), LogInActivity.this).show();
                        }
                    }
                }
                else
                {
                    FlipAnimation flip = new FlipAnimation(VIEW_Create, VIEW_InformationsBasics);
                    animationCode = "ASK_FOR_BASIC_INFORMATIONS";
                    flip.setAnimationListener(LogInActivity.this);
                    VIEW_Container_LogIn.startAnimation(flip);
                    hideKeyboard();
                }
            }
        });


        // Opens the Facebook login with these read permissions. The result comes back through
        // onActivityResult into callbackManager and then to the callback registered below.
        BTN_Facebook_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PRB_LoadingFacebook.setVisibility(View.VISIBLE);
                //Retrieve basics informations facebook
                LoginManager.getInstance().logInWithReadPermissions(LogInActivity.this, Arrays.asList("public_profile", "email","user_birthday","user_location"));
            }
        });

        BTN_Twitter_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner shows until goBackToTwitterLoginFromLoading hides it or the success
                // path in logToTwitter does.
                PRB_LoadingTwitter.setVisibility(View.VISIBLE);
                logToTwitter();
            }
        });

        // No listener is set, so no step runs here; the profile fields are read later in
        // saveUsersInformations.
        BTN_Validate_Information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipAnimation flip = new FlipAnimation(VIEW_InformationsBasics, VIEW_EmergencyContact);
                VIEW_Container_LogIn.startAnimation(flip);
                hideKeyboard();
            }
        });

        BTN_Invalidate_Information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipAnimation flip = new FlipAnimation(VIEW_Create, VIEW_InformationsBasics);
                flip.reverse();
                VIEW_Container_LogIn.startAnimation(flip);
                hideKeyboard();
            }
        });

        // ASK_FOR_CREATION makes onAnimationEnd create the account or save the profile once the
        // loading panel is in view, chosen by caseforLogin.
        BTN_Validate_Emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipAnimation flip = new FlipAnimation(VIEW_EmergencyContact, VIEW_LogIn_Loading);
                flip.setAnimationListener(LogInActivity.this);
                animationCode = "ASK_FOR_CREATION";
                VIEW_Container_LogIn.startAnimation(flip);
                hideKeyboard();
            }
        });

        BTN_Invalidate_Emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipAnimation flip = new FlipAnimation(VIEW_InformationsBasics, VIEW_EmergencyContact);
                flip.reverse();
                VIEW_Container_LogIn.startAnimation(flip);
                hideKeyboard();
            }
        });


        BTN_SkipLogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                goToApp();
            }
        });

        // An empty address sends nothing. Otherwise the trimmed address gets a Firebase reset
        // email; any failure shows the internet connection message, whatever its cause.
        BTN_PasswordForgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity.this);
                final EditText input = new EditText(LogInActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                builder.setTitle(LogInActivity.this.getResources().getString(R.string.RESET_PASSWORD));
                builder.setMessage(LogInActivity.this.getResources().getString(R.string.ASK_RESET_PASSWORD_LOGIN));
                builder.setView(input);
                builder.setPositiveButton(LogInActivity.this.getResources().getString(R.string.VALIDATE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String emailAddress = input.getText().toString();
                        if(!emailAddress.equals("")) {
                            FirebaseAuth.getInstance().sendPasswordResetEmail(emailAddress.trim())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            AlertCreator.createToast(LogInActivity.this.getResources().getString(R.string.SENT_EMAIL_PASSWORD), LogInActivity.this).show();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            AlertCreator.createToast(LogInActivity.this.getResources().getString(R.string.ERROR_INTERNET_CONNECTION), LogInActivity.this).show();
                                        }
                                    });
                        }

                    }
                });
                builder.setNegativeButton(LogInActivity.this.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        // Touching the root layout hides the keyboard when it is open, and returning true consumes
        // the touch.
        View myView = findViewById(R.id.Layout_Login);
        myView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) LogInActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) {
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
                    }
                }
                return true;
            }
        });

        // The chosen languages are shown again by onResume when this activity comes back to the
        // front.
        BTN_SelectLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(LogInActivity.this, LanguagePreferenceActivity.class);
                startActivity(mIntent);
            }
        });


        // Facebook results reach this callback only after onActivityResult passes them to
        // callbackManager.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Without the email permission no email can be fetched for the Firebase user, so
                // the Facebook session is closed and the warning runs through the problem-icon
                // flip.
                if (loginResult.getAccessToken().getDeclinedPermissions().contains("email")) {
                    LoginManager.getInstance().logOut();
                    goBackToFacebookLoginFromLoading("WARN_USER_FACEBOOK_PERMISSION");
                }
                else
                {
                    AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                    mAuth.signInWithCredential(credential)
                            .addOnCompleteListener(LogInActivity.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        FirebaseAnalytics.getInstance(LogInActivity.this).logEvent("account_created",null);
                                        // A Firebase user without an email is completed by
                                        // checkEmailForCrendentialFacebook. One that already has
                                        // an email flips to the logged icon, and GO_TO_CITYCHOICE
                                        // then leaves through goToApp.
                                        if (mAuth.getCurrentUser().getEmail() == null) {
                                            checkEmailForCrendentialFacebook();
                                        } else {
                                            PRB_LoadingFacebook.setVisibility(View.INVISIBLE);
                                            FlipAnimation flip = new FlipAnimation(BTN_Facebook_Login, IMG_Facebook_Logged);
                                            flip.setAnimationListener(LogInActivity.this);
                                            VIEW_Facebook.startAnimation(flip);
                                            animationCode = "GO_TO_CITYCHOICE";
                                        }
                                    }
                                }
                            }).addOnFailureListener(LogInActivity.this, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    goBackToFacebookLoginFromLoading("WARN_USER_CONNECTION_ERROR");
                                }
                            });
                }
            }

            @Override
            public void onCancel() {
                System.out.print("cancel");
                // The empty code means that, after the problem icon flips back, onAnimationEnd
                // matches no case and shows no warning.
                goBackToFacebookLoginFromLoading("");
            }

            @Override
            public void onError(FacebookException e) {
                System.out.print(e);
                goBackToFacebookLoginFromLoading("WARN_USER_CONNECTION_ERROR");
            }
        });

        // Both emergency contact fields start the same permission check, and one contact pick can
        // fill both.
        TXT_ContactNameSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkContactPermission();
            }
        });

        TXT_PhoneNumberSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkContactPermission();
            }
        });



        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        // The options request an ID token for the configured server client id plus the user's
        // email, and the built client is kept in mGoogleSignInClient.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the label after LanguagePreferenceActivity may have changed the singleton's
        // language preferences.
        LB_Languages_Selected.setText(User.getInstance().getLanguagePreferencesDescription());
    }


    /**
     * Signs in with the trimmed email. Success sets up the User singleton and leaves through
     * goToApp. Failure maps known Firebase error codes to messages, so "ERROR_WRONG_PASSWORD"
     * shows the invalid password text. A network error gets the server message and any other
     * exception leaves it empty. The flip back to the login panel uses "DEFAULT", so no further
     * step runs.
     */
    private void logInSimple(String mail, String password)
    {
        final String emailF =  mail.trim();
        mAuth.signInWithEmailAndPassword(emailF,password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseAnalytics.getInstance(LogInActivity.this).logEvent("account_created",null);
                            User.getInstance().configure(LogInActivity.this.getApplicationContext());
                            goToApp();

                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                String msgError = "";
                if(e instanceof FirebaseAuthException) {
                    switch (((FirebaseAuthException) e).getErrorCode()) {
                        case "ERROR_USER_NOT_FOUND":
                            msgError = getResources().getString(R.string.ERROR_UNKNOWN_EMAIL);
                            break;
                        case "ERROR_INVALID_EMAIL":
                            msgError = getResources().getString(R.string.ERROR_INVALID_EMAIL);
                            break;
                        case "ERROR_WRONG_PASSWORD":
                            msgError = getResources().getString(R.string.ERROR_INVALID_PASSWORD);
                            break;
                        default:
                            msgError = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                            break;
                    }
                }else if(e instanceof FirebaseNetworkException)
                {
                    msgError = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                }
                //Come back to the log Section
                FlipAnimation flip = new FlipAnimation(VIEW_LogIn, VIEW_LogIn_Loading);
                flip.reverse();
                animationCode = "DEFAULT";
                VIEW_Container_LogIn.startAnimation(flip);
                AlertCreator.createToast(msgError, LogInActivity.this).show();
            }
        });
    }

    /**
     * Success sets up the User singleton and then writes the profile through
     * saveUsersInformations. Failure maps Firebase error codes, such as an email already in use,
     * to a message and returns to the credentials panel. Other exception types leave the message
     * empty.
     */
    private  void createUser(String email, String password)
    {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            User.getInstance().configure(LogInActivity.this.getApplicationContext());

                            // Save informations user
                            saveUsersInformations();

                        } else {
                            System.out.print("nn");
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                //From the wrong authentification user has to choose a new authentification method
                String msgError = "";
                if(e instanceof FirebaseAuthException) {
                    switch (((FirebaseAuthException) e).getErrorCode()) {
                        case "ERROR_USER_NOT_FOUND":
                            msgError = getResources().getString(R.string.ERROR_UNKNOWN_EMAIL);
                            break;
                        case "ERROR_INVALID_EMAIL":
                            msgError = getResources().getString(R.string.ERROR_INVALID_EMAIL);
                            break;
                        case "ERROR_WRONG_PASSWORD":
                            msgError = getResources().getString(R.string.ERROR_INVALID_PASSWORD);
                            break;
                        case "ERROR_WEAK_PASSWORD":
                            msgError = getResources().getString(R.string.ERROR_WEAK_MDP);
                            break;
                        case "ERROR_EMAIL_ALREADY_IN_USE":
                            msgError = getResources().getString(R.string.ERROR_EMAIL_TAKEN);
                            break;
                        default:
                            msgError = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                            break;
                    }
                }
                //Come back to the create Section
                goBackToCreateWithToast(msgError);
            }
        });
    }

    /**
     * Reverses the flip from the credentials panel to the loading panel. "DEFAULT" stops
     * onAnimationEnd from acting when it finishes.
     */
    private void goBackToCreateWithToast(String msgError)
    {
        FlipAnimation flip = new FlipAnimation(VIEW_Create, VIEW_LogIn_Loading);
        flip.reverse();
        animationCode = "DEFAULT";
        VIEW_Container_LogIn.startAnimation(flip);
        AlertCreator.createToast(msgError, LogInActivity.this).show();
    }

    /**
     * Requires a signed-in Firebase user. For a Facebook entry the back buttons are hidden, the
     * form is filled from the Graph API and the credentials panel is skipped. For a Twitter entry
     * the credential fields and back button are hidden while the create panel is shown, so
     * Validate with caseforLogin 2 goes straight on. A "password" entry changes nothing.
     */
    private void showCreationViewDependingProviders()
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        FlipAnimation flip;
        // Each matching entry starts its own flip, so the order of the provider list decides which
        // flip is started last.
        for (UserInfo profile : user.getProviderData()) {
            String providerId = profile.getProviderId();
            if(profile.getProviderId().equals("facebook.com"))
            {
                BTN_Invalidate_Create.setVisibility(View.INVISIBLE);
                BTN_Invalidate_Information.setVisibility(View.INVISIBLE);
                returnUserDataFacebook();
                flip = new FlipAnimation(VIEW_Log_Or_Create, VIEW_InformationsBasics);
                VIEW_Container_LogIn.startAnimation(flip);
            }
            else if(profile.getProviderId().equals("password"))
            {

            }
            else if(profile.getProviderId().equals("twitter.com"))
            {
                // The form was cleared just before: the address fetched from Twitter goes back in.
                TXT_SignUp_Email.setText(email);
                TXT_SignUp_Email.setVisibility(View.INVISIBLE);
                TXT_SignUp_mdp.setVisibility(View.INVISIBLE);
                TXT_SignUp_Confirm_mdp.setVisibility(View.INVISIBLE);
                BTN_Invalidate_Create.setVisibility(View.INVISIBLE);
                BTN_Invalidate_Information.setVisibility(View.VISIBLE);
                flip = new FlipAnimation(VIEW_Log_Or_Create, VIEW_Create);
                VIEW_Container_LogIn.startAnimation(flip);
            }
        }
    }

    private void saveUsersInformations()
    {
        // The creation date uses the stored "dd/MM/yyyy" pattern and the device's current time.
        String created = dateFormatterFirebaseStorage.format(Calendar.getInstance().getTime());
        //Refresh copy User information
        User user = User.getInstance();

        //Check information to update
        user.setMail(TXT_SignUp_Email.getText().toString().trim());
        user.setFirstname(TXT_FirstnameSignUp.getText().toString());
        user.setLastname(TXT_LastNameSignUp.getText().toString());
        user.setLivingCity(TXT_CityChoiceSignUp.getText().toString());
        user.setWeight(TXT_WeightSignUp.getText().toString());
        user.setHeight(TXT_HeightSignUp.getText().toString());
        // Null when no birth date was picked and no Facebook birthday was converted.
        user.setDateOfBirth(dateOfBirthFirebase);
        user.setDateOfCreation(created);
        user.setEmergencyContactName(TXT_ContactNameSignUp.getText().toString());
        user.setEmergencyContactPhoneNumber(TXT_PhoneNumberSignUp.getText().toString());
        user.setLevel(userLevelInt);
        user.setPhoneLanguage(getResources().getString(R.string.LOCALISATION));
        user.setSexe(userSexeInt);
        //Push all user informations
        DatabaseReference userObject = mDatabase.child("User/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
        // updateChildren writes only the keys in this map, so other children already under the
        // user node stay as they are.
        Map<String, Object> updatePost = user.toMap();
        updatePost.put("FCMToken", FirebaseInstanceId.getInstance().getToken());
        // Milliseconds since the epoch, stored next to the text date so that creation times can be
        // compared as numbers.
        updatePost.put("DateCreation_timeStamp", new Date().getTime());

        userObject.updateChildren(updatePost).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Points are awarded without waiting: both callbacks are empty and goToApp runs
                // straight after the request is made.
                User.getInstance().givePoints(Points.create_profile, new onFirebaseRequestComplete() {
                    @Override
                    public void onCompletion(Boolean success) {

                    }

                    @Override
                    public void onFirebaseError(FirebaseRequestError.Error e) {

                    }
                });
                goToApp();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                goBackToCreateWithToast(getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER));
            }
        });
    }

    /**
     * True only when the password has at least 6 characters and at least one digit. "run123"
     * passes, "runner" fails for lack of a digit, "12345" fails at 5 characters, and the empty
     * string returns false straight away.
     */
    private boolean checkPassword(String password)
    {
        boolean containNumber = false;
        ArrayList<Character> mdp = new ArrayList<Character>();
        char[] charsPassword = password.toCharArray();
        //put original char array to arraylist
        for(char c: charsPassword) {
            mdp.add(c);
        }
        //check whether mdp is empty or not
        if(mdp.isEmpty())
        {
            return false;
        }
        //Check contain number
        for(Character c: mdp){
            if (Character.isDigit(c)){
                containNumber = true;
            }
        }
        //Check length of password
        if (containNumber == true && mdp.size() >= 6){
            return true;
        }
        return false;
    }
    /**
     * Only the text fields are reset; the birth date label, dateOfBirthFirebase and both spinner
     * selections keep their values.
     */
    private void initializationEditTextForCreation()
    {
        TXT_SignUp_Email.setText("");
        TXT_FirstnameSignUp.setText("");
        TXT_LastNameSignUp.setText("");
        TXT_CityChoiceSignUp.setText("");
        TXT_WeightSignUp.setText("");
        TXT_HeightSignUp.setText("");
        TXT_ContactNameSignUp.setText("");
        TXT_SignUp_mdp.setText("");
        TXT_SignUp_Confirm_mdp.setText("");
        TXT_PhoneNumberSignUp.setText("");
    }
    //***************** FACEBOOK *****************//

    private void goBackToFacebookLoginFromLoading(String codeAnimation)
    {
        // The warning code waits in AnimationAsked: showWrongfacebook flips in the problem icon,
        // ComeBackfacebook flips it back after a second, and only then does onAnimationEnd run the
        // warning case.
        PRB_LoadingFacebook.setVisibility(View.INVISIBLE);
        AnimationAsked = codeAnimation;
        showWrongfacebook();
    }

    /**
     * Used when Facebook sign-in produced a Firebase user without an email. A Graph "me" request
     * asks for the email field only. A null object or a missing email closes the Facebook session
     * with an error toast. A fetched email is set on the Firebase user; if Firebase refuses it,
     * the new account is removed with the existing-account warning.
     */
    private void checkEmailForCrendentialFacebook() {
        //Retrieve the email of the facebook user to link the two account credentials
        GraphRequest request;
        request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        if (object == null) {
                            // No data returned by the request
                            LoginManager.getInstance().logOut();
                            AlertCreator.createToast(getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER), LogInActivity.this).show();
                            return;
                        }
                        try {
                            email =  object.getString("email");
                            //Link facebook email to the current firebase user
                            mAuth.getCurrentUser().updateEmail(email).addOnCompleteListener(LogInActivity.this, new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful())
                                    {
                                        //New email accepted we can continue to create the user informations
                                        FlipAnimation flip = new FlipAnimation(BTN_Facebook_Login, IMG_Facebook_Logged);
                                        flip.setAnimationListener(LogInActivity.this);
                                        VIEW_Facebook.startAnimation(flip);
                                        animationCode = "GO_TO_INFORMATIONS";
                                        // caseforLogin 1 lets the create panel and
                                        // ASK_FOR_CREATION skip the password checks and
                                        // createUser, because the Facebook account already exists.
                                        caseforLogin = 1;
                                        User.getInstance().configure(LogInActivity.this.getApplicationContext());
                                    }
                                }
                            }).addOnFailureListener(LogInActivity.this, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    //Supress account firebase created from credential
                                    supressFirebaseAccountProcess("WARN_USER_EXISTING_ACCOUNT", "FACEBOOK");
                                }
                            });
                        } catch (JSONException e) {
                            LoginManager.getInstance().logOut();
                            AlertCreator.createToast(getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER), LogInActivity.this).show();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    //***************** TWITTER *****************//

    private void goBackToTwitterLoginFromLoading(String codeAnimation)
    {
        // Works like goBackToFacebookLoginFromLoading, using the Twitter spinner, icons and
        // handler.
        PRB_LoadingTwitter.setVisibility(View.INVISIBLE);
        AnimationAsked = codeAnimation;
        showWrongtwitter();
    }
    /**
     * The Twitter result arrives through onActivityResult, which passes it to mTwitterAuthClient.
     * The session's token and secret become a Firebase credential. A user without an email goes on
     * to checkEmailForCrendentialTwitter; one with an email flips to the logged icon and leaves
     * through GO_TO_CITYCHOICE.
     */
    private void logToTwitter()
    {
        mTwitterAuthClient.authorize(this, new Callback<TwitterSession>()
        {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                AuthCredential credential = TwitterAuthProvider.getCredential(twitterSessionResult.data.getAuthToken().token, twitterSessionResult.data.getAuthToken().secret);
                // Kept so that checkEmailForCrendentialTwitter can ask for the email and
                // supressFirebaseAccountProcess can rebuild the credential later.
                myTwitterSession = twitterSessionResult.data;
                mAuth.signInWithCredential(credential).addOnCompleteListener(LogInActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseAnalytics.getInstance(LogInActivity.this).logEvent("account_created",null);
                            User.getInstance().configure(LogInActivity.this.getApplicationContext());
                            if (mAuth.getCurrentUser().getEmail() == null) {
                                checkEmailForCrendentialTwitter();
                            } else {
                                PRB_LoadingTwitter.setVisibility(View.INVISIBLE);
                                FlipAnimation flip = new FlipAnimation(BTN_Twitter_Login, IMG_Twitter_Logged);
                                flip.setAnimationListener(LogInActivity.this);
                                VIEW_Twitter.startAnimation(flip);
                                animationCode = "GO_TO_CITYCHOICE";
                            }
                        }
                    }
                }).addOnFailureListener(LogInActivity.this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        goBackToTwitterLoginFromLoading("WARN_USER_CONNECTION_ERROR");
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
                //Generate a toast message for the connection error
                goBackToTwitterLoginFromLoading("WARN_USER_CONNECTION_ERROR");
            }
        });
    }

    /**
     * Asks Twitter for the session's email. A refused email removes the new Firebase account with
     * the existing-account warning. A failed request removes it with the connection warning.
     */
    private void checkEmailForCrendentialTwitter()
    {
        //Retrieve the email of the twitter user to link the two account credentials
        mTwitterAuthClient.requestEmail(myTwitterSession, new Callback<String>() {
            @Override
            public void success(Result<String> result) {
                //Link twitter email to the current firebase user
                email = result.data;
                mAuth.getCurrentUser().updateEmail(result.data).addOnCompleteListener(LogInActivity.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            TXT_SignUp_Email.setText(email);
                            //New email accepted we can continue to create the user informations
                            FlipAnimation flip = new FlipAnimation(BTN_Twitter_Login, IMG_Twitter_Logged);
                            flip.setAnimationListener(LogInActivity.this);
                            VIEW_Twitter.startAnimation(flip);
                            animationCode = "GO_TO_INFORMATIONS";
                            // caseforLogin 2 makes the create panel's Validate and
                            // ASK_FOR_CREATION skip the password checks and go straight to
                            // saveUsersInformations.
                            caseforLogin = 2;
                        }
                    }
                }).addOnFailureListener(LogInActivity.this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        //Supress account firebase created from credential
                        supressFirebaseAccountProcess("WARN_USER_EXISTING_ACCOUNT","TWITTER");
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
                supressFirebaseAccountProcess("WARN_USER_CONNECTION_ERROR","TWITTER");
            }
        });

    }

    /**
     * Rebuilds the credential from the provider's current token so that the signed-in Firebase
     * user can be reauthenticated before deletion. Any provider name other than "FACEBOOK" or
     * "TWITTER" does nothing.
     */
    private void supressFirebaseAccountProcess(String warningMessageForUser,String providerName)
    {
        AuthCredential credentialToDelete;
        if(providerName.equals("FACEBOOK"))
        {
            credentialToDelete = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken());
            reauthenticateFirebase(warningMessageForUser, credentialToDelete, providerName);
        }
        else if(providerName.equals("TWITTER"))
        {
            credentialToDelete = TwitterAuthProvider.getCredential(((TwitterAuthToken)myTwitterSession.getAuthToken()).token,((TwitterAuthToken)myTwitterSession.getAuthToken()).secret);
            reauthenticateFirebase(warningMessageForUser,credentialToDelete,providerName);
        }
    }
    private void reauthenticateFirebase(final String warningMessageForUserF, AuthCredential credentialToDeleteF, final String providerNameF)
    {
        // Success goes on to delete the account; the failure listener unlinks the provider from
        // it.
        mAuth.getCurrentUser().reauthenticate(credentialToDeleteF)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Deletion is only tried after reauthentication has completed
                        // successfully.
                        if (task.isSuccessful()) {
                            deleteFirebaseAccountfromCredential(warningMessageForUserF,providerNameF);
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                //Unlink
                if(providerNameF.equals("FACEBOOK"))
                {
                    unLinkFirebaseAccountfromCredential(warningMessageForUserF,"facebook.com",providerNameF);
                }
                else if(providerNameF.equals("TWITTER"))
                {
                    unLinkFirebaseAccountfromCredential(warningMessageForUserF,"twitter.com",providerNameF);
                }
            }
        });
    }

    /**
     * On both success and failure the provider SDK is logged out and the screen goes back to the
     * provider button with the warning. The completion listener returns early on failure because
     * the failure listener handles that case, so the reset is not done twice.
     */
    private void unLinkFirebaseAccountfromCredential(final String warningMessageForUserF, String idProvider, final String providerNameF)
    {
        mAuth.getCurrentUser().unlink(idProvider).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) { return; }
                if(providerNameF.equals("FACEBOOK"))
                {
                    LoginManager.getInstance().logOut();
                    goBackToFacebookLoginFromLoading(warningMessageForUserF);
                }
                else  if(providerNameF.equals("TWITTER"))
                {
                    Twitter.logOut();
                    goBackToTwitterLoginFromLoading(warningMessageForUserF);
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(providerNameF.equals("FACEBOOK"))
                {
                    LoginManager.getInstance().logOut();
                    goBackToFacebookLoginFromLoading(warningMessageForUserF);
                }
                else if(providerNameF.equals("TWITTER"))
                {
                    Twitter.logOut();
                    goBackToTwitterLoginFromLoading(warningMessageForUserF);
                }

            }
        });
    }

    /**
     * Success logs out of the provider and shows the warning. If the deletion fails, unlinking the
     * provider is tried instead. As in the unlink method, the completion listener ignores failed
     * tasks so that only the failure listener reacts to them.
     */
    private void deleteFirebaseAccountfromCredential(final String warningMessageForUserF, final String providerNameF)
    {
        mAuth.getCurrentUser().delete().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) { return; }
                if(providerNameF.equals("FACEBOOK"))
                {
                    LoginManager.getInstance().logOut();
                    goBackToFacebookLoginFromLoading(warningMessageForUserF);
                }
                else  if(providerNameF.equals("TWITTER"))
                {
                    Twitter.logOut();
                    goBackToTwitterLoginFromLoading(warningMessageForUserF);
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                //Unlink
                if(providerNameF.equals("FACEBOOK"))
                {
                    unLinkFirebaseAccountfromCredential(warningMessageForUserF,"facebook.com",providerNameF);
                }
                else if(providerNameF.equals("TWITTER"))
                {
                    Twitter.logOut();
                    unLinkFirebaseAccountfromCredential(warningMessageForUserF,"twitter.com",providerNameF);
                }

            }
        });
    }
	
    //Redirect User
    @Override
    public void onAnimationEnd(Animation animation) {
        // Central dispatch for flips registered with this listener: the value of animationCode set
        // before the flip picks the action. "DEFAULT", "" and unknown codes do nothing.
        switch (animationCode)
        {
            case "ASK_FOR_LOGIN":
                // The email is trimmed before sign-in; the password is passed as typed.
                logInSimple(TXT_Login_Email.getText().toString().trim(),TXT_Login_mdp.getText().toString());
                break;
            // Path 0 checks the password again and then creates the Firebase account, which saves
            // the profile on success. Paths 1 and 2 already have a provider account, so only the
            // profile is saved.
            case "ASK_FOR_CREATION":
                switch (caseforLogin)
                {
                    case 0:
                        //Classic create account
                        String password = TXT_SignUp_mdp.getText().toString();
                        if (checkPassword(password)) {
                            //Password proper
                            createUser(TXT_SignUp_Email.getText().toString().trim(), password);
                        } else {
                            // The weak-password branch only shows a toast; no flip is started from
                            // here.
                            AlertCreator.createToast(getResources().getString(R.string.ERROR_WEAK_MDP), LogInActivity.this).show();
                        }
                        break;
                    case 1:
                        saveUsersInformations();
                        break;
                    case 2:
                        saveUsersInformations();
                        break;
                }
                break;
            // Reached when a provider sign-in returned a user that already has an email, so no
            // profile panels are needed.
            case "GO_TO_CITYCHOICE":
                goToApp();
                break;
            case "WARN_USER_CONNECTION_ERROR":
                // Resets which icon is visible so the next successful flip on either button shows
                // the logged icon rather than the problem one.
                IMG_Problem_Twitter.setVisibility(View.INVISIBLE);
                IMG_Twitter_Logged.setVisibility(View.VISIBLE);
                IMG_Problem_Facebook.setVisibility(View.INVISIBLE);
                IMG_Facebook_Logged.setVisibility(View.VISIBLE);
                //Generate a toast message a warning message
                AlertCreator.createToast(getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER), LogInActivity.this).show();
                break;
            case "WARN_USER_EXISTING_ACCOUNT":
                IMG_Problem_Twitter.setVisibility(View.INVISIBLE);
                IMG_Twitter_Logged.setVisibility(View.VISIBLE);
                IMG_Problem_Facebook.setVisibility(View.INVISIBLE);
                IMG_Facebook_Logged.setVisibility(View.VISIBLE);
                //Pop up account already existing
                AlertCreator.createAlert(getResources().getString(R.string.ERROR), getResources().getString(R.string.EXISTING_ACCOUNT,email), "OK", LogInActivity.this).show();
                break;
            case "WARN_USER_FACEBOOK_PERMISSION":
                IMG_Problem_Facebook.setVisibility(View.INVISIBLE);
                IMG_Facebook_Logged.setVisibility(View.VISIBLE);
                AlertCreator.createToast(getResources().getString(R.string.ERROR_FACEBOOK_EMAIL_PERMISSION), LogInActivity.this).show();
                break;
            case "WRONG_FACEBOOK":
            {
               // The problem icon has just finished flipping in; this schedules the flip back that
               // then applies AnimationAsked.
               ComeBackfacebook();
            }
            break;
            case "WRONG_TWITTER":
            {
                ComeBacktwitter();
            }
                break;
            case "GO_TO_INFORMATIONS":
                // The form is cleared before the provider-specific view fills or hides fields, so
                // no values from an earlier sign-up remain.
                initializationEditTextForCreation();
                showCreationViewDependingProviders();

                break;
            case "ASK_FOR_BASIC_INFORMATIONS":
                // Shows again the credential fields and back buttons that the provider paths hid,
                // once the flow has moved past the credentials panel.
                TXT_SignUp_Email.setVisibility(View.VISIBLE);
                TXT_SignUp_mdp.setVisibility(View.VISIBLE);
                TXT_SignUp_Confirm_mdp.setVisibility(View.VISIBLE);
                BTN_Invalidate_Create.setVisibility(View.VISIBLE);
                BTN_Invalidate_Information.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * The problem icon is made visible and the logged icon hidden before the flip, so the flip
     * ends on the problem icon. animationCode is set after startAnimation, which is still before
     * the flip ends, so onAnimationEnd reads "WRONG_FACEBOOK".
     */
    private void showWrongfacebook()
    {
        IMG_Problem_Facebook.setVisibility(View.VISIBLE);
        IMG_Facebook_Logged.setVisibility(View.INVISIBLE);
        FlipAnimation flip = new FlipAnimation(BTN_Facebook_Login, IMG_Problem_Facebook);
        flip.setAnimationListener(LogInActivity.this);
        VIEW_Facebook.startAnimation(flip);
        animationCode = "WRONG_FACEBOOK";
    }
    /**
     * The Timer waits 1000 ms on its own thread. The work is posted to the main-thread handler,
     * and the timer is cancelled there. animationCode is set to AnimationAsked before the reverse
     * flip, so its end runs the stored warning.
     */
    private void ComeBackfacebook()
    {
        Timer timerEndFB = new Timer();
        timerEndFB.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerTimerAnimationFB.post(new Runnable() {
                    public void run() {
                        timerEndFB.cancel();
                        FlipAnimation flip = new FlipAnimation(BTN_Facebook_Login, IMG_Problem_Facebook);
                        flip.setAnimationListener(LogInActivity.this);
                        animationCode = AnimationAsked;
                        flip.reverse();
                        VIEW_Facebook.startAnimation(flip);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Same sequence as showWrongfacebook, using the Twitter button, problem icon and container.
     */
    private void showWrongtwitter()
    {
        IMG_Problem_Twitter.setVisibility(View.VISIBLE);
        IMG_Twitter_Logged.setVisibility(View.INVISIBLE);
        FlipAnimation flip = new FlipAnimation(BTN_Twitter_Login, IMG_Problem_Twitter);
        flip.setAnimationListener(LogInActivity.this);
        VIEW_Twitter.startAnimation(flip);
        animationCode = "WRONG_TWITTER";
    }
    /**
     * Same one-second delayed reverse flip as ComeBackfacebook, posted through the Twitter
     * handler.
     */
    private void ComeBacktwitter()
    {
        Timer timerEndTW = new Timer();
        timerEndTW.schedule(new TimerTask() {
            @Override
            public void run() {
                handlerTimerAnimationTW.post(new Runnable() {
                    public void run() {
                        timerEndTW.cancel();
                        FlipAnimation flip = new FlipAnimation(BTN_Twitter_Login, IMG_Problem_Twitter);
                        flip.setAnimationListener(LogInActivity.this);
                        animationCode = AnimationAsked;
                        flip.reverse();
                        VIEW_Twitter.startAnimation(flip);
                    }
                });
            }
        }, 1000);
    }
    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }


    private   void goToApp()
    {
        // idCaller comes from the "idCaller" extra. Missing means finish. CALL_FROM_SPLASH starts
        // MainActivity without finishing this screen. CALL_FROM_NAVIGATION returns RESULT_OK to
        // the caller. CALL_FROM_CAROUSSEL (IntroSliderActivity) and CALL_FROM_OTHER finish. Any
        // other value does nothing, and the screen stays open.
        if (idCaller != null)
        {
            switch (idCaller)
            {
                case "CALL_FROM_SPLASH":
                    startActivity(new Intent(LogInActivity.this, MainActivity.class));
                    break;
                case "CALL_FROM_NAVIGATION":
                    setResult(Activity.RESULT_OK, new Intent(LogInActivity.this,NavigationActivity.class));
                    finish();
                    break;
                case "CALL_FROM_CAROUSSEL":
                case "CALL_FROM_OTHER":
                    finish();
                    break;
                default:
                    break;
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to both the Facebook and the Twitter handler before the
        // contact-picker case is checked here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Pass the activity result to the Twitter login button.
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only a confirmed pick is read. For each row of the picked contact with
            // HAS_PHONE_NUMBER "1", its numbers are queried by contact id. The display name goes
            // to the name field, and the collected numbers go to openPickerPhone.
            case (PICK_CONTACT) :
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> phones = new ArrayList<String>();
                    Uri contactData = data.getData();
                    Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                    while (c.moveToNext()) {
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        if (hasPhone.equalsIgnoreCase("1")){
                            Cursor phones2 = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{id}, null);
                            while (phones2.moveToNext()) {
                                String number = phones2.getString(phones2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Repeated numbers are dropped, so a contact holding A, A and B
                                // offers only A and B.
                                if(!phones.contains(number)) {
                                    phones.add(number);
                                }
                            }
                            phones2.close();
                        }
                        String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        TXT_ContactNameSignUp.setText(name);
                    }
                    c.close();
                    openPickerPhone(phones);
                }
                break;
        }
    }

    /**
     * Uses the root layout's window token, so the keyboard is hidden whichever field has focus.
     */
    private void hideKeyboard()
    {
        View myView = findViewById(R.id.Layout_Login);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
    }
    /**
     * Click and focus both open the same dialog. The picked date is written twice: as display text
     * in the field and in the stored pattern in dateOfBirthFirebase. Picking 14 March 1990 gives
     * monthOfYear 2, "14 March 1990" in an English locale and "14/03/1990".
     */
    private void setDateTimeField() {
        //On click listener to display the Calendar Dialog.
        TXT_BirthDateSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If the kind is click, call the calendar dialog and hide the keyboard
                if(v == TXT_BirthDateSignUp){
                    hideKeyboard();
                    toDatePickerDialog.show();
                }
            }
        });

        //On focus listener to display the Calendar Dialog.
        TXT_BirthDateSignUp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    hideKeyboard();
                    toDatePickerDialog.show();
                }
            }
        });
        Calendar newCalendar = Calendar.getInstance();
        //Calendar is initialized at the current date
        toDatePickerDialog = new DatePickerDialog(this,R.style.CustomDatePicker, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                //Return date chosen by the user
                newDate.set(year, monthOfYear, dayOfMonth);
                TXT_BirthDateSignUp.setText(dateFormatterHumanReading.format(newDate.getTime()));
                dateOfBirthFirebase = dateFormatterFirebaseStorage.format(newDate.getTime());
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        // DatePicker months count from zero, so 0 opens the dialog at 1 January 1980 instead of
        // today.
        toDatePickerDialog.updateDate(1980,0,1);
        // Caps the picker at the current moment, so birth dates in the future cannot be chosen.
        toDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
    }

    /**
     * Strings shorter than 9 characters return "01/01/2000" directly and leave dateOfBirthFirebase
     * unchanged. Longer strings swap characters 0-1 with 3-4, so "03/14/1990" becomes
     * "14/03/1990". That result is stored in dateOfBirthFirebase, reformatted to "14 March 1990"
     * for display, or "" if parsing fails.
     */
    private String adaptFacebookDateStyle(String dateFacebook)
    {
        if(dateFacebook.length()<9)
        {
            return "01/01/2000";
        }
        ArrayList<Character> mdp = new ArrayList<Character>();
        char[] charsPassword = dateFacebook.toCharArray();
        //put original char array to arraylist
        for(char c: charsPassword) {
            mdp.add(c);
        }
        //retrieve the day and month value to switch them
        Character firstValue = mdp.get(0);
        Character secondValue = mdp.get(1);
        Character firstValueBis = mdp.get(3);
        Character secondValueBis = mdp.get(4);

        mdp.set(0,firstValueBis);
        mdp.set(1,secondValueBis);
        mdp.set(3,firstValue);
        mdp.set(4,secondValue);

        Iterator itr=mdp.iterator();
        StringBuilder sb = new StringBuilder();
        while(itr.hasNext()) {
            sb.append(itr.next());
        }
         dateOfBirthFirebase = sb.toString();
        String stringAdapted = "";
        try {
            stringAdapted = dateFormatterHumanReading.format(dateFormatterFirebaseStorage.parse(dateOfBirthFirebase));
        } catch (ParseException e) {

        }
        return stringAdapted;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The two spinners share this listener and are told apart by view id. A sex selection at
        // position 0 stores "", position 1 stores "0" and position 2 stores "1".
        if(parent.getId() == R.id.userLevel_Spinner_SignUp)
        {
            userLevelInt = String.valueOf(position);
        }
        else if(parent.getId() == R.id.userSexe_Spinner_SignUp)
        {
            if(position == 0 )
            {
                userSexeInt = "";
            }
            else
            {
                userSexeInt =String.valueOf(position -1);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The picked contact's URI comes back to onActivityResult under PICK_CONTACT.
     */
    public void openContact()
    {
        // Create intent to Open Contact Schema
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
        // Start Intent
        startActivityForResult(contactPickerIntent, PICK_CONTACT);
    }

    public void checkContactPermission()
    {
        // With READ_CONTACTS already granted the picker opens at once. Otherwise the request uses
        // code 1, and the picker is opened from onRequestPermissionsResult.
        int sendSmsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        // If permission not granted then ask for permission real time.
        if (sendSmsPermission == PackageManager.PERMISSION_GRANTED) {
            // Call Method
            openContact();

        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {

                // Only a grant opens the picker. A denial, or an empty result from a cancelled
                // request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Call Mehod
                    openContact();

                }
                return;
            }

        }
    }

    /**
     * No numbers leaves the field as it is, and one number is set directly. With more, a wheel
     * dialog is shown. Each scroll writes the item into the field at once, so Cancel keeps the
     * last number scrolled to, while OK writes the number at selectedPhoneIndex.
     */
    private void openPickerPhone(final ArrayList<String> phoneList)
    {
        if(phoneList.isEmpty())
        {
            return;
        }
        else if(phoneList.size() == 1)
        {
            TXT_PhoneNumberSignUp.setText(phoneList.get(0));
        }
        else
        {
            View outerView = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
            WheelView wv = (WheelView) outerView.findViewById(R.id.main_wv);
            wv.setOffset(2);
            wv.setItems(phoneList);
            wv.setSeletion(0);
            selectedPhoneIndex = 0;
            wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                @Override
                public void onSelected(int selectedIndex, String item) {
                    TXT_PhoneNumberSignUp.setText(item);
                    // The code subtracts the wheel offset of 2 from the index it reports. A
                    // reported 3 is list entry 1; smaller values go negative and OK maps them to
                    // 0.
                    selectedPhoneIndex = selectedIndex-2;
                }
            });

            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle("Choose the country")
                    .setView(outerView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // An index below the first real entry falls back to the first number.
                            // selectedPhoneIndex is reset to 0 each time the dialog is built.
                            if(selectedPhoneIndex < 0)
                            {
                                selectedPhoneIndex = 0;
                            }
                            TXT_PhoneNumberSignUp.setText(phoneList.get(selectedPhoneIndex));

                        }
                    })
                    .setNegativeButton("CANCEL", null)
                    .show();
        }
    }

    /**
     * Requests the listed profile fields and fills the form in order. A missing field throws
     * JSONException and stops the remaining fields, so without "location" the city, names, birth
     * date and sex stay unfilled. A null response changes nothing.
     */
    private void returnUserDataFacebook()
    {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object == null) { return; }
                        try {
                            TXT_SignUp_Email.setText(object.getString("email"));
                            // The location is a nested object; only its "name" value is used as
                            // the city.
                            TXT_CityChoiceSignUp.setText(object.getJSONObject("location").getString("name"));
                            TXT_FirstnameSignUp.setText(object.getString("first_name"));
                            TXT_LastNameSignUp.setText(object.getString("last_name"));
                            TXT_BirthDateSignUp.setText(adaptFacebookDateStyle(object.getString("birthday")));
                            // "male" selects spinner position 2 and any other value position 1,
                            // which onItemSelected stores as "1" and "0".
                            if (object.getString("gender").equals("male")) {
                                SPIN_Sexe.setSelection(2);
                            }
                            else {
                                SPIN_Sexe.setSelection(1);
                            }
                        }
                        catch (JSONException e)
                        {
                            System.out.print("wrong");
                        }

                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email, first_name, last_name, age_range, gender, birthday, location");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
