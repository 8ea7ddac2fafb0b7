/*
 * Runs the app's sign-in screen: e-mail and password login, creation of an e-mail account over
 * several flipped form panels, and sign-in through Facebook, Twitter and Google, each turned into
 * a Firebase Auth credential. Nearly every step is a FlipAnimation between two views. Before or
 * right after starting one, the code stores a key in animationCode, and onAnimationEnd switches on
 * that key to run the next step, so the field acts as a small state machine. When a provider
 * e-mail cannot be attached, a chain of reauthenticate, delete and unlink calls undoes the
 * Firebase session. The provider button then flips to an error image and back. Each successful
 * path ends in goToApp, and profile data is written through the User singleton.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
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
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvomex.runnincity.Interfaces.onCompletionListener;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.Animation.FlipAnimation;
import com.twitter.sdk.android.Twitter;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the animation listener for every FlipAnimation that registers it, so onAnimationEnd is
 * the one place where the follow-up steps are dispatched. It also receives spinner selections. The
 * View.OnClickListener implementation has an empty body; each button gets its own anonymous
 * listener in onCreate.
 */
public class LogInActivity_google extends AppCompatActivity implements Animation.AnimationListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * VIEW_Container_LogIn is the view that runs every panel flip; the other VIEW_ fields are the
     * panels and provider tiles that the flips swap between.
     */
    private View VIEW_Container_LogIn, VIEW_LogIn, VIEW_Create, VIEW_Log_Or_Create, VIEW_LogIn_Loading, VIEW_Facebook, VIEW_Twitter,VIEW_Google;
    private View VIEW_InformationsBasics,VIEW_EmergencyContact;
    private ImageButton BTN_LogIn, BTN_Create, BTN_Validate_LogIn_mdp, BTN_Invalidate_LogIn_mdp, BTN_Validate_Create;
    private ImageButton BTN_Invalidate_Create,BTN_Validate_Information,BTN_Invalidate_Information,BTN_Validate_Emergency, BTN_Invalidate_Emergency, BTN_SelectLanguages;
    private ImageButton BTN_Facebook_Login,BTN_Twitter_Login,BTN_Google_Login;

    private ImageView IMG_Facebook_Logged,IMG_Twitter_Logged,IMG_Google_Logged;

    private ProgressBar PRB_LoadingActivity,PRB_LoadingFacebook,PRB_LoadingTwitter,PRB_LoadingGoogle;

    private EditText TXT_Login_Email, TXT_Login_mdp, TXT_SignUp_Confirm_mdp,TXT_CityChoiceSignUp, TXT_WeightSignUp, TXT_HeightSignUp;
    private TextView TXT_ContactNameSignUp, TXT_PhoneNumberSignUp,LB_Languages_Selected, BTN_PasswordForgotten,BTN_SkipLogin;
    private TextInputLayout TXT_FirstnameSinupLayout,TXT_LastnameSinupLayout,TXT_BirthDateSignUpLayout;
    private android.support.v7.widget.AppCompatEditText TXT_SignUp_Email,TXT_FirstnameSignUp,TXT_LastNameSignUp,TXT_BirthDateSignUp;
    private EditText TXT_SignUp_mdp;

    //Drop down menu variable
    private Spinner SPIN_Level, SPIN_Sexe;
    private PlaceAutocompleteFragment PLC_CityPicker;

    /**
     * Both handlers are built on the main thread when the activity is constructed. Timer callbacks
     * run on a background thread and post to these handlers so that the reverse flips start on the
     * UI thread. handlerTimerAnimationTW is shared by the Twitter and Google comeback timers.
     */
    final Handler handlerTimerAnimationFB = new Handler();
    final Handler handlerTimerAnimationTW = new Handler();


    // Authentification
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private GoogleSignInClient mGoogleSignInClient;
    private TwitterSession myTwitterSession;
    /**
     * Created with the activity. Its onActivityResult must be fed from this activity's
     * onActivityResult, or authorize and requestEmail never report back.
     */
    private TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();
    private CallbackManager callbackManager;
    private SignInButton signInGoogleButton;
    /**
     * Set by handleSignInResult. checkEmailForCrendentialGoogle reads it for the address, and
     * supressFirebaseAccountProcess reads it for the ID token when rebuilding a Google credential.
     */
    private GoogleSignInAccount googleSignInAccount;
    private GoogleAuthProvider googleAuthProvider;

    /**
     * Key read by onAnimationEnd once a listened-to flip finishes. The empty starting value
     * matches no case, so nothing runs.
     */
    private String animationCode = "";
    /**
     * Last address fetched from a provider. It prefills the sign-up e-mail field and is inserted
     * into the existing-account alert text.
     */
    private String email = "";
    /**
     * Follow-up key saved when a provider button shows its error image. ComeBackfacebook,
     * ComeBacktwitter and ComeBackgoogle copy it into animationCode before flipping back, so the
     * end of the return flip runs the matching warning case. An empty string or a key with no
     * case, such as WARN_USER_FACEBOOK_PERMISSION, runs nothing extra.
     */
    private String AnimationAsked = "";

    // DIsplay Case
    private String idCaller = "";
    static final String TAG = "Login";
    /**
     * Request code that onActivityResult uses to tell the Google sign-in result apart from the
     * contact-picker result.
     */
    static final int RC_SIGN_IN = 9001;

    //modal User
    private String userLevelInt = "0";
    /**
     * Empty while the first sex spinner item is selected; otherwise it holds position minus one as
     * text, so position 2 stores "1".
     */
    private String userSexeInt = "";

    //Picker phone
    private ImageView IMG_Problem_Facebook;
    private ImageView IMG_Problem_Twitter;
    private ImageView IMG_Problem_Google;
    /**
     * Request code for the contact picker. The same value 1 is used for the READ_CONTACTS
     * permission request, which arrives through onRequestPermissionsResult and not
     * onActivityResult, so the two never collide.
     */
    static final int PICK_CONTACT = 1;
    /**
     * Wheel index chosen in openPickerPhone, already shifted by the wheel offset; the OK button
     * reads it to pick from the phone list.
     */
    private int selectedPhoneIndex = 0;
    /**
     * Becomes 1, 2 or 3 only after the provider e-mail was attached to the Firebase user. Any
     * non-zero value makes Validate on the create panel skip the password checks, and makes
     * ASK_FOR_CREATION save the profile instead of creating a new Firebase user.
     */
    private int caseforLogin = 0; // 0: simple 1: facebook 2: twitter 3: google

    //Date picker
    private DatePickerDialog datePickerDialog;
    private SimpleDateFormat dateFormatterHumanReading;
    private SimpleDateFormat dateFormatterFirebaseStorage;
    /**
     * Birth date in storage format, set by the date picker or by the Facebook birthday prefill;
     * saveUsersInformations writes whatever value it holds at that moment.
     */
    private String dateOfBirthFirebase;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_google);

        // LOAD ALL VIEWS
        VIEW_Container_LogIn = findViewById(R.id.VIEW_LogIn_Container);
        VIEW_LogIn = findViewById(R.id.VIEW_LogIn);
        VIEW_Create = findViewById(R.id.VIEW_Create_RITC_Account);
        VIEW_Log_Or_Create = findViewById(R.id.VIEW_Log_Or_Create);
        VIEW_LogIn_Loading = findViewById(R.id.VIEW_LogIn_Loading);
        VIEW_Facebook = findViewById(R.id.VIEW_Facebook_Share);
        VIEW_Twitter = findViewById(R.id.VIEW_Twitter_Share);
        VIEW_Google = findViewById(R.id.VIEW_Google_Share);
        VIEW_InformationsBasics = findViewById(R.id.VIEW_LogIn_BasicInformations);
        VIEW_EmergencyContact = findViewById(R.id.VIEW_LogIn_Emergency);


        // LOAD ALL BUTTON
        BTN_LogIn = findViewById(R.id.BTN_LogIn);
        BTN_Create = findViewById(R.id.BTN_Create);
        BTN_Invalidate_LogIn_mdp = findViewById(R.id.BTN_Invalidate_Login);
        BTN_Invalidate_Create = findViewById(R.id.BTN_Invalidate_SignUp_MDP);
        BTN_Validate_Create = findViewById(R.id.BTN_Validate_SignUp_MDP);
        BTN_Validate_LogIn_mdp = findViewById(R.id.BTN_Validate_Login);
        BTN_Facebook_Login = findViewById(R.id.BTN_Facebook_Connect_logIN);
        BTN_Twitter_Login = findViewById(R.id.BTN_Twitter_Connect_logIN);
        BTN_Google_Login = findViewById(R.id.BTN_Google_Connect_logIN);

        IMG_Facebook_Logged = findViewById(R.id.IMG_Facebook_Connected);
        IMG_Twitter_Logged = findViewById(R.id.IMG_Twitter_Connected);
        IMG_Google_Logged = findViewById(R.id.IMG_Google_Connected);

        BTN_Validate_Information = findViewById(R.id.BTN_Validate_Login_Basic);
        BTN_Invalidate_Information = findViewById(R.id.BTN_Invalidate_Login_Basic);
        BTN_Invalidate_Emergency = findViewById(R.id.BTN_Invalidate_Login_Emergency);
        BTN_PasswordForgotten = findViewById(R.id.BTN_ForgetPassword_LogIn);
        BTN_SkipLogin = findViewById(R.id.BTN_Skip_Login);
        BTN_SelectLanguages = findViewById(R.id.BTN_Languages_SignUp);

        //LOAD ALL PROGRESS BAR
        PRB_LoadingActivity = (ProgressBar) findViewById(R.id.PRB_LogIn_Loading);
        PRB_LoadingFacebook = (ProgressBar) findViewById(R.id.PRB_Facebook_Loading);
        PRB_LoadingTwitter = (ProgressBar) findViewById(R.id.PRB_Twitter_Loading);
        PRB_LoadingGoogle = (ProgressBar) findViewById(R.id.PRB_Google_Loading);
        // Tints the indeterminate spinner with the app colour; the same is done for the three
        // provider spinners below.
        PRB_LoadingActivity.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.MainColorLight), PorterDuff.Mode.MULTIPLY);



        //LOAD ALL TEXT
        TXT_SignUp_Email = findViewById(R.id.TXT_EmailSignUp);
        TXT_SignUp_mdp = findViewById(R.id.TXT_PasswordSignUp);
        TXT_Login_Email = findViewById(R.id.TXT_EmailLogin);
        TXT_Login_mdp = findViewById(R.id.TXT_PasswordLogin);
        TXT_FirstnameSinupLayout = findViewById(R.id.TXT_FirstnameSinupLayout);
        TXT_FirstnameSignUp = findViewById(R.id.TXT_FirstnameSignUp);
        TXT_LastnameSinupLayout = findViewById(R.id.TXT_LastnameSinupLayout);
        TXT_LastNameSignUp = findViewById(R.id.TXT_LastnameSignUp);
        TXT_CityChoiceSignUp = findViewById(R.id.TXT_CitySignUp);
        TXT_WeightSignUp = findViewById(R.id.TXT_WeightSignUp);
        TXT_HeightSignUp = findViewById(R.id.TXT_HeightSignUp);
        TXT_BirthDateSignUp = findViewById(R.id.TXT_BirthDateSignUp);
        TXT_ContactNameSignUp = findViewById(R.id.TXT_ContactNameSignUp);
        LB_Languages_Selected = findViewById(R.id.LB_LanguagesSelected_SignUp);
        TXT_PhoneNumberSignUp = findViewById(R.id.TXT_PhoneNumberContactSignUp);
        TXT_SignUp_Confirm_mdp = findViewById(R.id.TXT_PasswordConfirmSignUp);

        // The place picker only accepts cities. A selected place is logged and nothing more; the
        // city value that gets saved comes from TXT_CityChoiceSignUp.
        PLC_CityPicker = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.PLC_CityPicker);
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build();
        PLC_CityPicker.setFilter(typeFilter);
        PLC_CityPicker.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i(TAG, "Place: " + place.getName());
            }

            @Override
            public void onError(Status status) {
                Log.i(TAG, "An error occurred: " + status);
            }
        });

        IMG_Problem_Facebook = findViewById(R.id.IMG_Problem_Connect_Facebook);
        IMG_Problem_Twitter = findViewById(R.id.IMG_Problem_Connect_Twitter);
        IMG_Problem_Google = findViewById(R.id.IMG_Problem_Connect_Google);





        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        //log out
        mAuth.signOut();

        // Only the log-or-create panel starts visible; the login and create panels are revealed by
        // flips, and the provider spinners appear when their button is tapped.
        VIEW_LogIn.setVisibility(View.INVISIBLE);
        VIEW_Create.setVisibility(View.INVISIBLE);
        PRB_LoadingFacebook.setVisibility(View.INVISIBLE);
        PRB_LoadingTwitter.setVisibility(View.INVISIBLE);
        PRB_LoadingGoogle.setVisibility(View.INVISIBLE);
        PRB_LoadingFacebook.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.MainColorLight), PorterDuff.Mode.MULTIPLY);
        PRB_LoadingTwitter.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.MainColorLight), PorterDuff.Mode.MULTIPLY);
        PRB_LoadingGoogle.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.MainColorLight), PorterDuff.Mode.MULTIPLY);
        PRB_LoadingActivity.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(),R.color.MainColorLight), PorterDuff.Mode.MULTIPLY);

        //Take the case of the page displayed
        idCaller = getIntent().getStringExtra("idCaller");


        //set password blinded
        TXT_Login_mdp.setTransformationMethod(new PasswordTransformationMethod());
        TXT_SignUp_mdp.setTransformationMethod(new PasswordTransformationMethod());
        TXT_SignUp_Confirm_mdp.setTransformationMethod(new PasswordTransformationMethod());

        //set date setting
        dateFormatterHumanReading = new SimpleDateFormat("dd MMMM yyyy");
        // Two formats for one date. For example, 5 March 1990 is shown as "05 March 1990" (month
        // name in the default locale) and stored as "05/03/1990".
        dateFormatterFirebaseStorage = new SimpleDateFormat("dd/MM/yyyy");
        // TYPE_NULL keeps the soft keyboard from editing the birth date; the text is set only by
        // the picker dialog or the Facebook prefill.
        TXT_BirthDateSignUp.setInputType(InputType.TYPE_NULL);
        TXT_BirthDateSignUp.requestFocus();
        setDateTimeField();

        //set drop down menus
        ArrayAdapter<CharSequence> adapterLevel = ArrayAdapter.createFromResource(this, R.array.userLevel_array, R.layout.spinner_item);
        adapterLevel.setDropDownViewResource (R.layout.spin_dropdown);

        // The sex spinner's selections reach onItemSelected, which turns the position into
        // userSexeInt.
        ArrayAdapter<CharSequence> adapterSexe = ArrayAdapter.createFromResource(this, R.array.userSexe_array, R.layout.spinner_item);
        adapterSexe.setDropDownViewResource (R.layout.spin_dropdown);
        SPIN_Sexe = findViewById(R.id.userSexe_Spinner_SignUp);
        SPIN_Sexe.setAdapter(adapterSexe);
        SPIN_Sexe.setOnItemSelectedListener(this);


        // This flip registers no listener, so onAnimationEnd is not called for it. Setting DEFAULT
        // only clears any stale key.
        BTN_LogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipAnimation myAnimation = new FlipAnimation(VIEW_Log_Or_Create, VIEW_LogIn);
                VIEW_Container_LogIn.startAnimation(myAnimation);
                animationCode = "DEFAULT";

            }
        });
        // Account creation opens LoginProvidersActivity instead of flipping to the create panel of
        // this screen.
        BTN_Create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(LogInActivity_google.this, LoginProvidersActivity.class);
                startActivity(mainIntent);
            }
        });
        BTN_Invalidate_LogIn_mdp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Return to main log in screen with an animation
                FlipAnimation myAnimation = new FlipAnimation(VIEW_Log_Or_Create, VIEW_LogIn);
                // reverse() plays the flip backwards, returning from the login panel to the
                // log-or-create panel.
                myAnimation.reverse();
                VIEW_Container_LogIn.startAnimation(myAnimation);
                animationCode = "DEFAULT";
            }
        });
        BTN_Validate_LogIn_mdp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here. Malformed addresses and wrong passwords are
                // reported by Firebase in logInSimple's failure listener.
                if (!TXT_Login_Email.getText().toString().equals("") && !TXT_Login_mdp.getText().toString().equals("")) {
                    FlipAnimation myAnimation = new FlipAnimation(VIEW_LogIn, VIEW_LogIn_Loading);
                    myAnimation.setAnimationListener(LogInActivity_google.this);
                    // The login itself starts only when the flip to the loading panel ends.
                    // onAnimationEnd then reads both fields again and calls logInSimple.
                    animationCode = "ASK_FOR_LOGIN";
                    VIEW_Container_LogIn.startAnimation(myAnimation);
                    hideKeyboard();
                } else {
                    hideKeyboard();
                    AlertCreator.createToast(getResources().getString(R.string.ERROR_AUTHENTIFICATION), LogInActivity_google.this).show();
                }
            }
        });
        BTN_Invalidate_Create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Return to main log in screen with an animation
                FlipAnimation myAnimation = new FlipAnimation(VIEW_Log_Or_Create, VIEW_Create);
                myAnimation.reverse();
                VIEW_Container_LogIn.startAnimation(myAnimation);
                animationCode = "DEFAULT";
            }
        });
        BTN_Validate_Create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail path requires both fields, a matching confirmation, and a password
                // that passes checkPassword. For example, "abc12" fails for length and "abc123"
                // passes, before the basic-information panel is shown.
                if(caseforLogin == 0) {
                    String confirmPass = TXT_SignUp_Confirm_mdp.getText().toString();
                    if (!TXT_SignUp_Email.getText().toString().equals("") && !TXT_SignUp_mdp.getText().toString().equals("")) {
                        if (TXT_SignUp_mdp.getText().toString().equals(confirmPass)) {
                            String pass = TXT_SignUp_mdp.getText().toString();
                            if (checkPassword(pass)) {
                                FlipAnimation myAnimation = new FlipAnimation(VIEW_Create, VIEW_InformationsBasics);
                                animationCode = "ASK_FOR_BASIC_INFORMATIONS";
                                myAnimation.setAnimationListener(LogInActivity_google.this);
                                VIEW_Container_LogIn.startAnimation(myAnimation);
                                hideKeyboard();
                            } else { //The password you entered is too weak.
                                AlertCreator.createToast(getResources().getString(R.string.ERROR_WEAK_MDP), LogInActivity_google.this).show();
                            }
                        } else {
                            AlertCreator.createToast(getResources().getString(R.string.ERROR_CONFIRMATION_PASSWORD), LogInActivity_google.this).show();
                        }
                    } else {
                        hideKeyboard();
                        AlertCreator.createToast(getResources().getString(R.string.ERROR_MISSING_EMAIL_PASS), LogInActivity_google.this).show();
                    }
                }else{
                        // Provider accounts already exist in Firebase with their e-mail set, so no
                        // password is checked before moving on.
                        FlipAnimation myAnimation = new FlipAnimation(VIEW_Create, VIEW_InformationsBasics);
                        animationCode = "ASK_FOR_BASIC_INFORMATIONS";
                        myAnimation.setAnimationListener(LogInActivity_google.this);
                        VIEW_Container_LogIn.startAnimation(myAnimation);
                        hideKeyboard();

                }

            }
        });
        // From the basic-information panel to the loading panel; the ASK_FOR_CREATION key makes
        // onAnimationEnd create or save according to caseforLogin.
        BTN_Validate_Information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipAnimation myAnimation = new FlipAnimation(VIEW_InformationsBasics, VIEW_LogIn_Loading);
                myAnimation.setAnimationListener(LogInActivity_google.this);
                animationCode = "ASK_FOR_CREATION";
                VIEW_Container_LogIn.startAnimation(myAnimation);
                hideKeyboard();
            }
        });
        BTN_Facebook_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Launch the facebook loading screen
                PRB_LoadingFacebook.setVisibility(View.VISIBLE);


                // The e-mail permission is checked in the callback registered below. The result
                // comes back through onActivityResult, which forwards it to callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(LogInActivity_google.this, Arrays.asList("public_profile", "email", "user_birthday", "user_location"));
            }
        });

        BTN_Google_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PRB_LoadingGoogle.setVisibility(View.VISIBLE);
                // Starts the Google account chooser; the result returns to onActivityResult under
                // RC_SIGN_IN.
                signInGoogle();

            }
        });

        BTN_Twitter_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PRB_LoadingTwitter.setVisibility(View.VISIBLE);
                // Twitter authorization; results come back through mTwitterAuthClient once
                // onActivityResult forwards them.
                logToTwitter();
            }
        });

        BTN_SkipLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without signing in; since onCreate signed out, the app continues with no
                // Firebase user.
                goToApp();
            }
        });

        BTN_PasswordForgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for an address in a dialog and sends a Firebase reset e-mail to the trimmed
                // text. An empty entry closes the dialog without a request, and any failure is
                // shown with the internet-connection message.
                AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity_google.this);
                final EditText input = new EditText(LogInActivity_google.this);
                input.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                builder.setTitle(getResources().getString(R.string.RESET_PASSWORD));
                builder.setMessage(getResources().getString(R.string.ASK_RESET_PASSWORD_LOGIN));
                // EditText Box
                builder.setView(input);
                // Positive button
                builder.setPositiveButton(getResources().getString(R.string.VALIDATE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String emailToResetPass = input.getText().toString();
                        if(!emailToResetPass.equals("")){
                            FirebaseAuth.getInstance().sendPasswordResetEmail(emailToResetPass.trim())
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    AlertCreator.createToast(getResources().getString(R.string.SENT_EMAIL_PASSWORD), LogInActivity_google.this).show();
                                }
                            })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            AlertCreator.createToast(getResources().getString(R.string.ERROR_INTERNET_CONNECTION), LogInActivity_google.this).show();
                                        }
                                    });
                        }
                    }
                });
                // Negative button
                builder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });

        final View myView = findViewById(R.id.Layout_Login); // Any view object
        // Any touch on the root layout hides the soft keyboard. Returning true consumes the touch.
        myView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {

                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr.isAcceptingText() && mgr != null) {
                    mgr.hideSoftInputFromWindow(myView.getWindowToken(), 0);
                }

                return true;
            }


        });

        // The language choice is made in another activity; onResume refreshes the summary label
        // when the user comes back.
        BTN_SelectLanguages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(LogInActivity_google.this, LanguagePreferenceActivity.class);
                startActivity(mainIntent);

            }
        });
        // The manager only delivers login results if onActivityResult passes them to it, which
        // happens for every request code.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // If the user declined the e-mail permission, the Facebook session is closed and
                // the button shows its error image. The follow-up key has no case in
                // onAnimationEnd, so only the error flip and its return play.
                if (loginResult.getAccessToken().getDeclinedPermissions().contains("email")) {
                    LoginManager.getInstance().logOut();
                    goBackToFacebookLoginFromLoading("WARN_USER_FACEBOOK_PERMISSION");
                }else{
                    AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                    mAuth.signInWithCredential(credential)
                            .addOnCompleteListener(LogInActivity_google.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        // A Facebook user with no e-mail in Firebase gets it from
                                        // the Graph API and goes on to the creation form. A user
                                        // who already has one is sent straight into the app
                                        // through GO_TO_CITYCHOICE.
                                        if(mAuth.getCurrentUser().getEmail() == null){
                                            checkEmailForCrendentialFacebook();
                                        }else {
                                            PRB_LoadingFacebook.setVisibility(View.INVISIBLE);
                                            FlipAnimation myAnimation = new FlipAnimation(BTN_Facebook_Login, IMG_Facebook_Logged);
                                            myAnimation.setAnimationListener(LogInActivity_google.this);
                                            VIEW_Facebook.startAnimation(myAnimation);
                                            // The key is set after startAnimation but before the
                                            // flip can end, because the end callback arrives on a
                                            // later frame.
                                            animationCode = "GO_TO_CITYCHOICE";
                                        }
                                    }
                                }
                            })
                            .addOnFailureListener(LogInActivity_google.this, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Firebase rejected the credential; the button flips to its
                                    // error image and then returns with the connection warning.
                                    goBackToFacebookLoginFromLoading("WARN_USER_CONNECTION_ERROR");

                                }
                            });

                }

            }

            @Override
            public void onCancel() {

                System.out.print("cancel");
                // A cancelled login shows the error flip and returns with no warning message.
                goBackToFacebookLoginFromLoading("");

            }

            @Override
            public void onError(FacebookException exception) {
                System.out.print(exception);
                goBackToFacebookLoginFromLoading("WARN_USER_CONNECTION_ERROR");


            }
        });
        //----------GOOGLE SECTION ------------------------------------------------------------------------------

        // Configure Google Sign In
        // Build a GoogleSignInClient with the options specified by gso.
        String server_client_id = getString(R.string.server_client_id);
        // The ID token is requested because firebaseAuthWithGoogle builds the Firebase credential
        // from acct.getIdToken().
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(server_client_id)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

    }


    @Override
    public SharedPreferences getPreferences(int i) {
        return super.getPreferences(i);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the language summary each time the screen returns, including after
        // LanguagePreferenceActivity closes.
        LB_Languages_Selected.setText(User.getInstance().getLanguagePreferencesDescription());

    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    //METHOD
    private void logInSimple(String emailInput, String passwordInput) {
        // The complete listener acts only on success. Failures go to the failure listener, which
        // maps Firebase error codes to messages and reverses the flip back to the login panel. For
        // example, ERROR_WRONG_PASSWORD shows the ERROR_INVALID_PASSWORD string.
        String email = emailInput.trim();
        mAuth.signInWithEmailAndPassword(email, passwordInput)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            goToApp();
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                String errorMessage = "";
                if (e instanceof FirebaseAuthException){
                    switch( ((FirebaseAuthException)e).getErrorCode() ) {
                        case "ERROR_USER_NOT_FOUND":
                            errorMessage = getResources().getString(R.string.ERROR_UNKNOWN_EMAIL);
                            break;

                        case "ERROR_INVALID_EMAIL":
                            errorMessage = getResources().getString(R.string.ERROR_INVALID_EMAIL);
                            break;

                        case "ERROR_WRONG_PASSWORD":
                            errorMessage = getResources().getString(R.string.ERROR_INVALID_PASSWORD);
                            break;

                        default:
                            errorMessage = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                    }

                }else if(e instanceof FirebaseNetworkException){
                    errorMessage = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                }
                // Reversing the LogIn-to-Loading flip brings the login panel back. No listener is
                // attached, so nothing follows the flip.
                FlipAnimation myAnimation = new FlipAnimation(VIEW_LogIn, VIEW_LogIn_Loading);
                myAnimation.reverse();
                animationCode = "DEFAULT";
                VIEW_Container_LogIn.startAnimation(myAnimation);
                AlertCreator.createToast(errorMessage,LogInActivity_google.this).show();

            }
        });
    }

    /**
     * Called from ASK_FOR_CREATION with an already trimmed address. Success saves the profile,
     * which ends in goToApp. Failures map codes such as ERROR_EMAIL_ALREADY_IN_USE to messages and
     * return to the create panel.
     */
    private void createUser(String emailInput, String passwordInput) {

        mAuth.createUserWithEmailAndPassword(emailInput, passwordInput)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            System.out.print("nn");

                        } else {
                            saveUsersInformations();
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                String errorMessage = "";
                if (e instanceof FirebaseAuthException){
                    switch (((FirebaseAuthException)e).getErrorCode()) {
                        case "ERROR_USER_NOT_FOUND":
                            errorMessage = getResources().getString(R.string.ERROR_UNKNOWN_EMAIL);
                            break;
                        case "ERROR_INVALID_EMAIL":
                            errorMessage = getResources().getString(R.string.ERROR_INVALID_EMAIL);
                            break;
                        case "ERROR_WRONG_PASSWORD":
                            errorMessage = getResources().getString(R.string.ERROR_INVALID_PASSWORD);
                            break;
                        case "ERROR_WEAK_PASSWORD":
                            errorMessage = getResources().getString(R.string.ERROR_WEAK_MDP);
                            break;
                        case "ERROR_EMAIL_ALREADY_IN_USE":
                            errorMessage = getResources().getString(R.string.ERROR_EMAIL_TAKEN);
                            break;
                        default:
                            errorMessage = getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER);
                            break;
                    }
                }
                goBackToCreateWithToast(errorMessage);
            }
        });

    }

    /**
     * Reverses the Create-to-Loading flip, so the user lands on the e-mail and password panel even
     * when the request started from the basic-information panel.
     */
    private void goBackToCreateWithToast(String errorMessage){
        FlipAnimation myAnimation = new FlipAnimation(VIEW_Create, VIEW_LogIn_Loading);
        myAnimation.reverse();
        animationCode = "DEFAULT";
        VIEW_Container_LogIn.startAnimation(myAnimation);
        AlertCreator.createToast(errorMessage,LogInActivity_google.this).show();

    }


    /**
     * Needs a signed-in Firebase user. For each provider linked to the user, it chooses the next
     * panel. Facebook goes straight to basic information, prefilled from the Graph API. Twitter
     * and Google go to the create panel with the e-mail and password fields hidden, and Validate
     * there skips the password checks because caseforLogin is non-zero.
     */
    private void showCreationViewDependingProviders() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        FlipAnimation myAnimation;
        for (UserInfo profile : user.getProviderData()) {
            String status = profile.getProviderId();
            if(profile.getProviderId().equals("facebook.com")){

                // Display Basics Informations and facebookLogged IMG

                // Without Possibility to create
                BTN_Invalidate_Create.setVisibility(View.INVISIBLE);
                // Hiding both back buttons keeps a provider user from leaving the creation flow
                // for the log-or-create panel.
                BTN_Invalidate_Information.setVisibility(View.INVISIBLE);

                //visualize data
                returnUserDataFacebook();
                myAnimation = new FlipAnimation(VIEW_Log_Or_Create, VIEW_InformationsBasics);
                VIEW_Container_LogIn.startAnimation(myAnimation);
            }else if(profile.getProviderId().equals("password")){

                // Nothing to show for e-mail/password accounts

            }else if(profile.getProviderId().equals("twitter.com")){
                // Display Basics Informations and TwitterLogged IMG
                // Without Possibility to create

                TXT_SignUp_Email.setVisibility(View.INVISIBLE);
                TXT_SignUp_mdp.setVisibility(View.INVISIBLE);
                TXT_SignUp_Confirm_mdp.setVisibility(View.INVISIBLE);
                BTN_Invalidate_Create.setVisibility(View.INVISIBLE);
                BTN_Invalidate_Information.setVisibility(View.VISIBLE);
                myAnimation = new FlipAnimation(VIEW_Log_Or_Create, VIEW_Create);
                VIEW_Container_LogIn.startAnimation(myAnimation);

            }
            else if(profile.getProviderId().equals("google.com")){
                // Display Basics Informations and GoogleLogged IMG
                // Without Possibility to create

                TXT_SignUp_Email.setVisibility(View.INVISIBLE);
                TXT_SignUp_mdp.setVisibility(View.INVISIBLE);
                TXT_SignUp_Confirm_mdp.setVisibility(View.INVISIBLE);
                BTN_Invalidate_Create.setVisibility(View.INVISIBLE);
                BTN_Invalidate_Information.setVisibility(View.VISIBLE);
                myAnimation = new FlipAnimation(VIEW_Log_Or_Create, VIEW_Create);
                VIEW_Container_LogIn.startAnimation(myAnimation);

            }

        }
    }




    /**
     * Copies the form into the User singleton, adding today's date as the creation date in
     * dd/MM/yyyy form, the spinner codes, and the phone language from resources. It then writes
     * the map through updateUser and calls goToApp in its onSuccess callback. A Firebase user must
     * be signed in, because its uid is read here.
     */
    private void saveUsersInformations() {
        final String dateOfCreation = dateFormatterFirebaseStorage.format(Calendar.getInstance().getTime());
        final User userInformations = User.getInstance();
        // on met à jour les données sur le serveur
        userInformations.setMail(TXT_SignUp_Email.getText().toString().trim());
        userInformations.setFirstname(TXT_FirstnameSignUp.getText().toString());
        userInformations.setLastname(TXT_LastNameSignUp.getText().toString());
        userInformations.setLivingCity(TXT_CityChoiceSignUp.getText().toString());
        userInformations.setWeight(TXT_WeightSignUp.getText().toString());
        userInformations.setHeight(TXT_HeightSignUp.getText().toString());
        userInformations.setDateOfBirth(dateOfBirthFirebase);
        userInformations.setDateOfCreation(dateOfCreation);
        userInformations.setEmergencyContactName(TXT_ContactNameSignUp.getText().toString());
        userInformations.setEmergencyContactPhoneNumber(TXT_PhoneNumberSignUp.getText().toString());
        userInformations.setLevel(userLevelInt);
        userInformations.setPhoneLanguage(getResources().getString(R.string.LOCALISATION));
        userInformations.setSexe(userSexeInt);


        DatabaseReference GuideRef = FirebaseDatabase.getInstance().getReference().child("User").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        mDatabase.child("User/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
        Map<String, Object> userUpdate = userInformations.toMap();
        // The messaging token is added under FCMToken in the map from toMap, so it is stored
        // together with the profile.
        userUpdate.put("FCMToken", FirebaseInstanceId.getInstance().getToken());
        userInformations.updateUser(userUpdate, new onCompletionListener() {
            @Override
            public void onSuccess(boolean finish) {
                goToApp();
            }
        });
    }

    /**
     * True only for passwords of at least six characters that contain a digit, as judged by
     * Character.isDigit. For example, "runner" and "12345" return false, while "runner1" returns
     * true. An empty string returns false early.
     */
    private boolean checkPassword(String stringPassword) {
        ArrayList<Character> characterPassword = new ArrayList<Character>();
        char[] charArray = stringPassword.toCharArray();
        for (char c : charArray) {
            characterPassword.add(c);
        }
        if (characterPassword.isEmpty()) { // empty password
            return false;
        } else {
            boolean passwordContainedNumbers = false;
            for (Character stringChar : characterPassword) {
                if (Character.isDigit(stringChar)) {
                    passwordContainedNumbers = true;
                }
            }
            if (passwordContainedNumbers == true && characterPassword.size() >= 6) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Clears the creation form's text fields. The birth date field and dateOfBirthFirebase are
     * left as they are.
     */
    private void initializationEditTextForCreation() {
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

    /**
     * Hides the Facebook spinner and keeps the follow-up key for ComeBackfacebook. It then flips
     * the button to its problem image.
     */
    private void goBackToFacebookLoginFromLoading(String facebook) {
        PRB_LoadingFacebook.setVisibility(View.INVISIBLE);
        this.AnimationAsked = facebook;
        showWrongfacebook();
    }

    /**
     * Asks the Graph API for the e-mail field only and writes the result onto the Firebase user.
     * If that succeeds, the button flips to its logged image, GO_TO_INFORMATIONS opens the
     * creation form, and caseforLogin becomes 1. If the update fails, the Firebase session is
     * undone with the existing-account warning.
     */
    private void checkEmailForCrendentialFacebook() {

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        if (object == null) {
                            LoginManager.getInstance().logOut();
                            AlertCreator.createToast(getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER),LogInActivity_google.this).show();
                            return;
                        }
                        try {
                            // getString throws JSONException when the response has no e-mail,
                            // which logs out of Facebook and shows the server error toast.
                            email = object.getString("email");
                            final FirebaseUser user = mAuth.getCurrentUser();
                            user.updateEmail(email)
                                    .addOnCompleteListener(LogInActivity_google.this, new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                FlipAnimation myAnimation = new FlipAnimation(BTN_Facebook_Login, IMG_Facebook_Logged);
                                                myAnimation.setAnimationListener(LogInActivity_google.this);
                                                VIEW_Facebook.startAnimation(myAnimation);
                                                animationCode = "GO_TO_INFORMATIONS";
                                                caseforLogin = 1;

                                            }
                                        }
                                    })
                                    .addOnFailureListener(LogInActivity_google.this, new OnFailureListener() {
                                        @Override
                                        public void onFailure(final @NonNull Exception e) {
                                            // A failure of any kind in updateEmail is handled as
                                            // an existing-account case: reauthenticate, then
                                            // delete or unlink the Firebase user, log out of
                                            // Facebook, and show the alert.
                                            supressFirebaseAccountProcess("WARN_USER_EXISTING_ACCOUNT", "FACEBOOK");
                                        }
                                    });

                        } catch (JSONException e) {
                            LoginManager.getInstance().logOut();
                            AlertCreator.createToast(getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER),LogInActivity_google.this).show();

                        }
                    }
                });
        // Limiting fields to "email" keeps the response to the one value read above.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Google counterpart of the Facebook helper: hides the spinner, stores the follow-up key, and
     * plays the error flip.
     */
    private void goBackToGoogleLoginFromLoading(String google) {
        PRB_LoadingGoogle.setVisibility(View.INVISIBLE);
        this.AnimationAsked = google;
        showWronggoogle();
    }

    // ------------------------GOOGLE SHARE ----------------------------


    private void signInGoogle() {
        // The account chooser runs as a separate activity; the result returns to onActivityResult
        // under RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Turns the Google ID token into a Firebase credential, with no access token. On success,
     * updateUI decides between fetching an e-mail and entering the app. On failure, both the else
     * branch and the failure listener run; only the else branch hides the spinner and plays the
     * error flip.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Snackbar.make(findViewById(R.id.VIEW_Google_Share), "Authentication Failed.", Snackbar.LENGTH_SHORT).show();
                            updateUI(null);
                            goBackToGoogleLoginFromLoading("WARN_USER_CONNECTION_ERROR");
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "signInWithCredential:failure", e.getCause());
                Snackbar.make(findViewById(R.id.VIEW_Google_Share), "Authentication Failed.", Snackbar.LENGTH_SHORT).show();
                updateUI(null);
            }
        });



    }

    /**
     * updateUI(null) does nothing because it only acts on a user, so this just ends the Google
     * client session.
     */
    private void signOutGoogle() {
        // Google sign out
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        updateUI(null);
                    }
                });
    }

    /**
     * Revokes this app's Google access; as with sign-out, the updateUI(null) callback takes no
     * action.
     */
    private void revokeAccessGoogle() {

        // Google revoke access
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        updateUI(null);
                    }
                });
    }


    // ------------------TWITTER-----------------


    private void goBackToTwitterLoginFromLoading(String twitter) {
        // Hides the Twitter spinner, stores the follow-up key, and flips the Twitter button to its
        // problem image.
        PRB_LoadingTwitter.setVisibility(View.INVISIBLE);
        this.AnimationAsked = twitter;
        showWrongtwitter();
    }




    /**
     * Opens Twitter authorization and builds a Firebase credential from the session's token and
     * secret. A user with no e-mail goes to requestEmail. A user with one enters the app through
     * GO_TO_CITYCHOICE. Twitter and Firebase failures both end in the connection warning.
     */
    private void logToTwitter() {

        mTwitterAuthClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                AuthCredential credential = TwitterAuthProvider.getCredential(
                        result.data.getAuthToken().token,
                        result.data.getAuthToken().secret);
                //set twitterSession that will be used by checkemail just after
                myTwitterSession = result.data;
                mAuth.signInWithCredential(credential)
                        .addOnCompleteListener(LogInActivity_google.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    if (mAuth.getCurrentUser().getEmail() == null) {
                                        checkEmailForCrendentialTwitter();
                                    } else {
                                        PRB_LoadingTwitter.setVisibility(View.INVISIBLE);
                                        FlipAnimation myAnimation = new FlipAnimation(BTN_Twitter_Login, IMG_Twitter_Logged);
                                        myAnimation.setAnimationListener(LogInActivity_google.this);
                                        VIEW_Twitter.startAnimation(myAnimation);
                                        animationCode = "GO_TO_CITYCHOICE";
                                    }

                                }
                            }
                        })
                        .addOnFailureListener(LogInActivity_google.this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                goBackToTwitterLoginFromLoading("WARN_USER_CONNECTION_ERROR");

                            }
                        });
            }


            @Override
            public void failure(TwitterException exception) {
                goBackToTwitterLoginFromLoading("WARN_USER_CONNECTION_ERROR");
            }
        });

    }

    /**
     * Asks Twitter for the account's e-mail and writes it onto the Firebase user. On success it
     * prefills the form, sets caseforLogin to 2 and opens the creation flow. If the update fails,
     * the existing-account warning follows; if the e-mail request itself fails, the Firebase
     * session is still undone, but with the connection warning.
     */
    private void checkEmailForCrendentialTwitter() {
        mTwitterAuthClient.requestEmail(myTwitterSession, new com.twitter.sdk.android.core.Callback<String>() {
            @Override
            public void success(Result<String> result) {
                // The result provides the email address

                email = result.data;
                final FirebaseUser user = mAuth.getCurrentUser();
                user.updateEmail(result.data)
                        .addOnCompleteListener(LogInActivity_google.this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    TXT_SignUp_Email.setText(email);
                                    FlipAnimation myAnimation = new FlipAnimation(BTN_Twitter_Login, IMG_Twitter_Logged);
                                    myAnimation.setAnimationListener(LogInActivity_google.this);
                                    VIEW_Twitter.startAnimation(myAnimation);
                                    animationCode = "GO_TO_INFORMATIONS";
                                    caseforLogin=2;

                                }
                            }
                        })
                        .addOnFailureListener(LogInActivity_google.this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                supressFirebaseAccountProcess("WARN_USER_EXISTING_ACCOUNT", "TWITTER");
                            }
                        });

            }

            @Override
            public void failure(TwitterException e) {
                supressFirebaseAccountProcess("WARN_USER_CONNECTION_ERROR", "TWITTER");

            }
        });

    }

    // -----------------  GOOGLE---------------------------

    private void checkEmailForCrendentialGoogle() {
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        String personName = "";
        String personGivenName = "";
        String personFamilyName = "";
        String email = "";
        String personId = "";
        Uri personPhoto = null;

        // Prefers the account saved by handleSignInResult and falls back to the last signed-in
        // Google account. Only the e-mail feeds the steps below.
        if (this.googleSignInAccount != null) {
            // already signed
            email = this.googleSignInAccount.getEmail();
        }else{
            //not signed
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
            if (acct != null) {
                personName = acct.getDisplayName();
                personGivenName = acct.getGivenName();
                personFamilyName = acct.getFamilyName();
                email = acct.getEmail();
                personId = acct.getId();
                personPhoto = acct.getPhotoUrl();
            }
        }
        // With no e-mail from either account, the method returns without changing the screen.
        if(email != null && !email.isEmpty()) {
            this.email = email;
            FirebaseUser currentUser = mAuth.getCurrentUser();

            currentUser.updateEmail(this.email)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // The local email variable hides the field of the same name, so
                                // the field is reached through LogInActivity_google.this.
                                TXT_SignUp_Email.setText(LogInActivity_google.this.email);
                                FlipAnimation myAnimation = new FlipAnimation(BTN_Google_Login, IMG_Google_Logged);
                                myAnimation.setAnimationListener(LogInActivity_google.this);
                                VIEW_Google.startAnimation(myAnimation);
                                animationCode = "GO_TO_INFORMATIONS";
                                caseforLogin = 3;

                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            supressFirebaseAccountProcess("WARN_USER_EXISTING_ACCOUNT", "GOOGLE");
                        }

                    });
        }
    }

    /**
     * Rebuilds the credential of the provider named by providerName from the token that provider
     * left behind: the current Facebook access token, the saved Twitter session, or the Google ID
     * token. It passes that credential to reauthenticateFirebase. The first parameter is only the
     * follow-up key, whatever its name; for example, Twitter passes WARN_USER_EXISTING_ACCOUNT
     * after a failed updateEmail.
     */
    private void supressFirebaseAccountProcess(String WARN_USER_CONNECTION_ERROR, String providerName) {

        if(providerName.equals("FACEBOOK")){
            reauthenticateFirebase(WARN_USER_CONNECTION_ERROR,FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken().getToken()),providerName);

        }else if(providerName.equals("TWITTER")){
            reauthenticateFirebase(WARN_USER_CONNECTION_ERROR,TwitterAuthProvider.getCredential(((TwitterAuthToken) myTwitterSession.getAuthToken()).token, ((TwitterAuthToken) myTwitterSession.getAuthToken()).secret),providerName);

        }else if(providerName.equals("GOOGLE")){
            reauthenticateFirebase(WARN_USER_CONNECTION_ERROR, GoogleAuthProvider.getCredential(googleSignInAccount.getIdToken(),null),providerName);

        }


    }

    /**
     * A successful reauthentication leads on to deleting the Firebase user, and a failure moves
     * on to unlinking the provider. Complete listeners run on success and on failure alike.
     */
    private void reauthenticateFirebase(final String warningMessageForUserF, final AuthCredential credentialF, final String providerNameF) {
        mAuth.getCurrentUser().reauthenticate(credentialF)
                .addOnCompleteListener(LogInActivity_google.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Returning on failure leaves that case to the failure listener below, so
                        // each outcome starts exactly one path.
                        if (!task.isSuccessful()) { return; }
                        if(providerNameF.equals("FACEBOOK")){
                            deleteFirebaseAccountfromCredential(warningMessageForUserF, providerNameF);
                        }else if(providerNameF.equals("TWITTER")) {
                            deleteFirebaseAccountfromCredential(warningMessageForUserF, providerNameF);
                        }else if(providerNameF.equals("GOOGLE")){
                            deleteFirebaseAccountfromCredential(warningMessageForUserF, providerNameF);
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(providerNameF.equals("FACEBOOK")) {
                    unLinkFirebaseAccountfromCredential(warningMessageForUserF, "facebook.com", providerNameF);
                }else if(providerNameF.equals("TWITTER")){
                    unLinkFirebaseAccountfromCredential(warningMessageForUserF, "twitter.com", providerNameF);
                }else if(providerNameF.equals("GOOGLE")){
                    // For Google, the Google client session is ended before the unlink, and ended
                    // again in the unlink callbacks.
                    signOutGoogle();
                    unLinkFirebaseAccountfromCredential(warningMessageForUserF, "google.com", providerNameF);
                }
            }
        });

    }



    /**
     * Unlinks the provider from the current Firebase user, logs out of that provider's SDK and
     * runs the button's error sequence with warningMessage, whether or not the unlink succeeded:
     * the complete listener on success, the failure listener on failure.
     */
    private void unLinkFirebaseAccountfromCredential(final String warningMessage, String providerId, final String providerNameF) {
        mAuth.getCurrentUser().unlink(providerId)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Same early return: a failed unlink is handled only by the failure
                        // listener, which runs the same logout and error sequence.
                        if (!task.isSuccessful()) { return; }
                        if(providerNameF.equals("FACEBOOK")){
                            LoginManager.getInstance().logOut();
                            goBackToFacebookLoginFromLoading(warningMessage);

                        }else if(providerNameF.equals("TWITTER")){
                            Twitter.logOut();
                            goBackToTwitterLoginFromLoading(warningMessage);

                        }else if(providerNameF.equals("GOOGLE")){
                            signOutGoogle();
                            goBackToGoogleLoginFromLoading(warningMessage);
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(providerNameF.equals("FACEBOOK")){
                    LoginManager.getInstance().logOut();
                    goBackToFacebookLoginFromLoading(warningMessage);

                }else if(providerNameF.equals("TWITTER")){
                    Twitter.logOut();
                    goBackToTwitterLoginFromLoading(warningMessage);

                }else if(providerNameF.equals("GOOGLE")){
                    signOutGoogle();
                    goBackToGoogleLoginFromLoading(warningMessage);
                }
            }
        });
    }

    /**
     * Deletes the current Firebase user and then returns the button to its error state. For
     * GOOGLE, a successful delete is followed by signing out of Google and the error state. A
     * failed delete unlinks the provider instead.
     */
    private void deleteFirebaseAccountfromCredential(final String warningMessageForUserF, final String providerNameF) {
        mAuth.getCurrentUser().delete()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // A failed delete is left to the failure listener, which falls back to
                        // unlinking the provider.
                        if (!task.isSuccessful()) { return; }
                        if(providerNameF.equals("FACEBOOK")){
                            LoginManager.getInstance().logOut();
                            goBackToFacebookLoginFromLoading(warningMessageForUserF);

                        }else if(providerNameF.equals("TWITTER")){
                            Twitter.logOut();
                            goBackToTwitterLoginFromLoading(warningMessageForUserF);

                        }else if(providerNameF.equals("GOOGLE")){
                            signOutGoogle();
                            goBackToGoogleLoginFromLoading(warningMessageForUserF);
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(providerNameF.equals("FACEBOOK")){
                    unLinkFirebaseAccountfromCredential(warningMessageForUserF, "facebook.com",providerNameF);
                }else if(providerNameF.equals("TWITTER")){
                    // Twitter is logged out before the unlink, and again in the unlink's
                    // callbacks.
                    Twitter.logOut();
                    unLinkFirebaseAccountfromCredential(warningMessageForUserF, "twitter.com",providerNameF);
                }else if(providerNameF.equals("GOOGLE")){
                    signOutGoogle();

                    unLinkFirebaseAccountfromCredential(warningMessageForUserF, "google.com",providerNameF);
                }
            }
        });
    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Runs the step tied to animationCode once a flip with this listener finishes. Login,
     * creation, entry into the app, error-image returns and the provider creation form are all
     * started from here, so any new flow step needs both a key and a case.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        switch (animationCode) {
            case "ASK_FOR_LOGIN":
                // Fields are read when the flip ends, not when the button was pressed. The e-mail
                // is trimmed here and again inside logInSimple.
                logInSimple(TXT_Login_Email.getText().toString().trim(), TXT_Login_mdp.getText().toString());
                break;
            case "ASK_FOR_CREATION":

                // Case 0 checks the password again and creates a Firebase user. Cases 1 to 3
                // already have a provider account with its e-mail set, so only the profile is
                // saved.
                switch(caseforLogin){
                    case 0: String pass = TXT_SignUp_mdp.getText().toString();
                            if (checkPassword(pass)) {
                                 createUser(TXT_SignUp_Email.getText().toString().trim(), pass);
                            } else { //The password you entered is too weak.
                                AlertCreator.createToast(getResources().getString(R.string.ERROR_WEAK_MDP), LogInActivity_google.this).show();
                            }
                break;
                    case 1:
                            saveUsersInformations();
                        break;
                    case 2:
                            saveUsersInformations();
                        break;
                    case 3:
                            saveUsersInformations();
                            break;

                } break;
            // Reached when a provider sign-in returned a Firebase user that already had an e-mail.
            case "GO_TO_CITYCHOICE":
                goToApp();
                break;
            // Runs at the end of the return flip played by a ComeBack method. It resets the
            // Facebook and Twitter tile images to their logged state and shows the server error
            // toast.
            case "WARN_USER_CONNECTION_ERROR":
                IMG_Problem_Twitter.setVisibility(View.INVISIBLE);
                IMG_Twitter_Logged.setVisibility(View.VISIBLE);

                IMG_Problem_Facebook.setVisibility(View.INVISIBLE);
                IMG_Facebook_Logged.setVisibility(View.VISIBLE);
                AlertCreator.createToast(getResources().getString(R.string.ERROR_AUTHENTIFICATION_SERVER), LogInActivity_google.this).show();
                break;
            case "WARN_USER_EXISTING_ACCOUNT":
                IMG_Problem_Twitter.setVisibility(View.INVISIBLE);
                IMG_Twitter_Logged.setVisibility(View.VISIBLE);

                IMG_Problem_Facebook.setVisibility(View.INVISIBLE);
                IMG_Facebook_Logged.setVisibility(View.VISIBLE);
                // The message resource is formatted with the provider e-mail stored in this.email.
                AlertCreator.createAlert(getResources().getString(R.string.ERROR), getResources().getString(R.string.EXISTING_ACCOUNT, this.email), "OK", this).show();
                break;
            // The error image is showing; the ComeBack method waits one second and flips back.
            case "WRONG_FACEBOOK":
                ComeBackfacebook();
                break;
            case "WRONG_TWITTER":
                ComeBacktwitter();
                break;
            case "WRONG_GOOGLE":
                ComeBackgoogle();
                break;
            case "GO_TO_INFORMATIONS":
                // The form is cleared, keeping the e-mail fetched from the provider, before the
                // provider view is chosen, so the asynchronous Facebook prefill lands in empty fields.
                this.initializationEditTextForCreation();
                TXT_SignUp_Email.setText(this.email);
                this.showCreationViewDependingProviders();
                break;
            // Reached when the basic-information panel appears. It restores the fields and back
            // buttons that the provider path hid, so a later e-mail flow finds them visible.
            case "ASK_FOR_BASIC_INFORMATIONS":
                TXT_SignUp_Email.setVisibility(View.VISIBLE);
                TXT_SignUp_mdp.setVisibility(View.VISIBLE);
                TXT_SignUp_Confirm_mdp.setVisibility(View.VISIBLE);
                BTN_Invalidate_Create.setVisibility(View.VISIBLE);
                BTN_Invalidate_Information.setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * The problem image is made visible and the logged image hidden, so the flip on VIEW_Facebook
     * reveals the problem image. The WRONG_FACEBOOK key then starts the delayed return.
     */
    private void showWrongfacebook() {
        // set visible or invisible the right image
        IMG_Problem_Facebook.setVisibility(View.VISIBLE);
        IMG_Facebook_Logged.setVisibility(View.INVISIBLE);
        FlipAnimation myAnimation = new FlipAnimation(BTN_Facebook_Login, IMG_Problem_Facebook);
        myAnimation.setAnimationListener(LogInActivity_google.this);
        VIEW_Facebook.startAnimation(myAnimation);
        animationCode = "WRONG_FACEBOOK";
    }

    /**
     * After a one-second Timer, the return flip is posted to the main-thread handler.
     * animationCode takes the stored follow-up key before the reverse flip starts, so its end runs
     * that warning case.
     */
    private void ComeBackfacebook() {
        Timer timerEndFB = new Timer();
        timerEndFB.schedule(new TimerTask(){
            public void run() {
                handlerTimerAnimationFB.post(new Runnable() {
                    public void run() {
                        // Cancelling the timer ends its background thread after its single run.
                        timerEndFB.cancel();
                        FlipAnimation myAnimation = new FlipAnimation(BTN_Facebook_Login, IMG_Problem_Facebook);
                        myAnimation.setAnimationListener(LogInActivity_google.this);
                        animationCode = AnimationAsked;
                        myAnimation.reverse();
                        VIEW_Facebook.startAnimation(myAnimation);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Twitter counterpart: reveals the problem image and sets WRONG_TWITTER so the delayed return
     * follows.
     */
    private void showWrongtwitter() {
        IMG_Problem_Twitter.setVisibility(View.VISIBLE);
        IMG_Twitter_Logged.setVisibility(View.INVISIBLE);
        FlipAnimation myAnimation = new FlipAnimation(BTN_Twitter_Login, IMG_Problem_Twitter);
        myAnimation.setAnimationListener(LogInActivity_google.this);
        VIEW_Twitter.startAnimation(myAnimation);
        animationCode = "WRONG_TWITTER";
    }

    /**
     * Google counterpart: reveals the problem image and sets WRONG_GOOGLE so the delayed return
     * follows.
     */
    private void showWronggoogle() {
        IMG_Problem_Google.setVisibility(View.VISIBLE);
        IMG_Google_Logged.setVisibility(View.INVISIBLE);
        FlipAnimation myAnimation = new FlipAnimation(BTN_Google_Login, IMG_Problem_Google);
        myAnimation.setAnimationListener(LogInActivity_google.this);
        VIEW_Google.startAnimation(myAnimation);
        animationCode = "WRONG_GOOGLE";
    }

    /**
     * Same one-second delayed return as the Facebook one, posted through the handler it shares
     * with the Twitter return.
     */
    private void ComeBackgoogle() {
        Timer timerEndTW = new Timer();
        timerEndTW.schedule(new TimerTask(){
            public void run() {
                handlerTimerAnimationTW.post(new Runnable() {
                    public void run() {
                        timerEndTW.cancel();
                        FlipAnimation myAnimation = new FlipAnimation(BTN_Google_Login, IMG_Problem_Google);
                        myAnimation.setAnimationListener(LogInActivity_google.this);
                        animationCode = AnimationAsked;
                        myAnimation.reverse();
                        VIEW_Google.startAnimation(myAnimation);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Delayed reverse flip of the Twitter button; the stored follow-up key becomes animationCode
     * before the flip starts.
     */
    private void ComeBacktwitter() {
        Timer timerEndTW = new Timer();
        timerEndTW.schedule(new TimerTask(){
            public void run() {
                handlerTimerAnimationTW.post(new Runnable() {
                    public void run() {
                        timerEndTW.cancel();
                        FlipAnimation myAnimation = new FlipAnimation(BTN_Twitter_Login, IMG_Problem_Twitter);
                        myAnimation.setAnimationListener(LogInActivity_google.this);
                        animationCode = AnimationAsked;
                        myAnimation.reverse();
                        VIEW_Twitter.startAnimation(myAnimation);
                    }
                });
            }
        }, 1000);
    }


    /**
     * When the screen was opened with idCaller CALL_FROM_SPLASH, MainActivity is started. Any
     * other caller gets a local "LoginIsDone" broadcast. In both cases this activity finishes.
     */
    private void goToApp() {
        if (idCaller.equals("CALL_FROM_SPLASH")) {
            startActivity(new Intent(LogInActivity_google.this, MainActivity.class));
            finish();
        } else {
            Intent intent = new Intent("LoginIsDone");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        }
    }

    /**
     * Every result goes to the Facebook and Twitter SDKs first, whatever its request code, because
     * their login flows come back through here. Only then are the contact pick and the Google
     * sign-in handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // forward the result to the Facebook and Twitter SDKs
        callbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PICK_CONTACT:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> phoneNumberList = new ArrayList<String>();
                    Uri result = data.getData();

                    // For each row of the picked contact, the phone numbers are looked up by
                    // contact ID when HAS_PHONE_NUMBER is "1", with duplicates skipped. The
                    // display name of the last row fills the contact name field.
                    Cursor mCursor = getContentResolver().query(result, null, null, null, null);
                    while (mCursor.moveToNext()) {
                        String id = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts._ID));
                        if (mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")) {
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            while (phones.moveToNext()) {
                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                if (!phoneNumberList.contains(phoneNumber)) {
                                    phoneNumberList.add(phoneNumber);
                                }
                            }
                            phones.close();
                        }
                        String name = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        TXT_ContactNameSignUp.setText(name);
                    }
                    mCursor.close();
                    // Fills the phone field directly, or opens a wheel picker when the contact has
                    // several numbers.
                    openPickerPhone(phoneNumberList);
                }
                break;
            case RC_SIGN_IN:
                // The Task returned from this call is always completed, no need to attach a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
                break;
            default:
                break;

        }
    }

    /**
     * Has no effect for a null user. A user without an e-mail gets it from the Google account. A
     * user with one sees the button flip to its logged image and enters the app through
     * GO_TO_CITYCHOICE.
     */
    private void updateUI(@Nullable FirebaseUser currentUser) {
        if (currentUser != null) {
            if (currentUser.getEmail() == null) {
                checkEmailForCrendentialGoogle();
            } else {
                String uid = currentUser.getUid();
                PRB_LoadingGoogle.setVisibility(View.INVISIBLE);
                FlipAnimation myAnimation = new FlipAnimation(BTN_Google_Login, IMG_Google_Logged);
                myAnimation.setAnimationListener(LogInActivity_google.this);
                VIEW_Google.startAnimation(myAnimation);
                animationCode = "GO_TO_CITYCHOICE";
            }
        }


    }

    /**
     * getResult throws ApiException when the chooser was cancelled or failed. That path hides the
     * spinner and plays the error flip with an empty follow-up key; success continues into
     * Firebase sign-in.
     */
    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        try {
            googleSignInAccount = completedTask.getResult(ApiException.class);
            // Signed in successfully, show authenticated UI.
            Toast.makeText(this, "signInGoogle with Success", Toast.LENGTH_SHORT).show();

            googleSignInAccount.getIdToken();

            firebaseAuthWithGoogle(googleSignInAccount);


        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            updateUI(null);
            goBackToGoogleLoginFromLoading("");
        }
    }

    /**
     * Hides the soft keyboard using the window token of the root layout, whichever field holds
     * focus.
     */
    private void hideKeyboard() {
        View myView = findViewById(R.id.Layout_Login);
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(myView.getWindowToken(), 0);
    }

    /**
     * A click or a gain of focus on the birth date field opens a date picker that starts at today.
     * The picked date is written in both formats. For example, year 1990, monthOfYear 2
     * (zero-based) and day 5 give the text "05 March 1990" and the stored value "05/03/1990".
     */
    private void setDateTimeField() {

        TXT_BirthDateSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == TXT_BirthDateSignUp) {
                    hideKeyboard();
                    // A ColorDrawable of 0 is fully transparent, so only the dialog's own theme
                    // shows around the picker.
                    datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    datePickerDialog.show();
                }
            }
        });

        TXT_BirthDateSignUp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideKeyboard();

                    datePickerDialog.show();
                }
            }
        });
        Calendar newCalendar = Calendar.getInstance();
        int defaultYear = newCalendar.get(Calendar.YEAR);
        int defaultMonth = newCalendar.get(Calendar.MONTH);
        int defaultDay = newCalendar.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_MinWidth, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // newDate keeps the current time of day; only its date is formatted.
                newDate.set(year, monthOfYear, dayOfMonth);
                TXT_BirthDateSignUp.setText(dateFormatterHumanReading.format(newDate.getTime()));
                dateOfBirthFirebase = dateFormatterFirebaseStorage.format(newDate.getTime());


            }

        }, defaultYear, defaultMonth, defaultDay);

    }

    // Swaps the month and day of a Facebook birthday (MM/dd/yyyy) into dd/MM/yyyy
    private String adaptFacebookDateStyle(String toBeApapted) {
        // Inputs shorter than nine characters, such as "1990", return "01/01/2000" as display text
        // and leave dateOfBirthFirebase unchanged.
        if(toBeApapted.length() < 9){

            return "01/01/2000";

        }else{

            ArrayList<Character> MS1 = new ArrayList<Character>();
            char[] charArray = toBeApapted.toCharArray();
            for (char c : charArray) {
                MS1.add(c);
            }
            // Characters 0-1 and 3-4 are swapped. For example, "03/25/1990" becomes "25/03/1990",
            // is stored, and is returned as "25 March 1990". If parsing fails, an empty string is
            // returned while the swapped value stays stored.
            Character firstChar = MS1.get(0);
            Character secondChar = MS1.get(1);
            Character MS1fourthChar = MS1.get(3);
            Character MS1fifthChar = MS1.get(4);
            MS1.set(0,MS1fourthChar);
            MS1.set(1,MS1fifthChar);
            MS1.set(3,firstChar);
            MS1.set(4,secondChar);
            Iterator<Character> iter = MS1.iterator();
            StringBuilder sb = new StringBuilder();
            while (iter.hasNext()) {
                sb.append(iter.next());

            }
            dateOfBirthFirebase = sb.toString();

            try {
                long MS = dateFormatterFirebaseStorage.parse(dateOfBirthFirebase).getTime();
                return dateFormatterHumanReading.format(MS);
            }catch (ParseException exception){
                return "";
            }

        }

    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Level positions are stored as text as they are. For sex, position 0 means nothing selected
     * and later positions shift down by one, so position 1 gives "0" and position 2 gives "1".
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos) // for the level
        if (parent.getId() == R.id.userLevel_Spinner_SignUp) {
            userLevelInt = String.valueOf(position);
        } else if (parent.getId() == R.id.userSexe_Spinner_SignUp) {
            if (position == 0) {
                userSexeInt = "";
            } else {
                userSexeInt = String.valueOf(position - 1);
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Opens the system contact picker; the chosen contact returns to onActivityResult under
     * PICK_CONTACT.
     */
    public void openContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    /**
     * Opens the picker at once when READ_CONTACTS is granted; otherwise it asks for the permission
     * with request code 1.
     */
    public void checkContactPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            openContact();

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The results array can be empty when the request is interrupted, so its length is
                // checked before reading the first result.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openContact();

                }
                return;

        }
    }

    /**
     * Does nothing for an empty list and fills the field directly for a single number. For several
     * numbers, a WheelView with an offset of 2 is shown. The index it reports is reduced by 2
     * before use, and a negative value becomes 0 when OK is pressed. For example, a reported index
     * of 3 selects the second number.
     */
    private void openPickerPhone(final ArrayList<String> phoneNumberList) {
        if (phoneNumberList.isEmpty()) {
            return;
        }
        if (phoneNumberList.size() == 1) {
            TXT_PhoneNumberSignUp.setText(phoneNumberList.get(0));
        } else {
            View outerView = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
            WheelView wv = (WheelView) outerView.findViewById(R.id.main_wv);
            wv.setOffset(2);
            wv.setItems(phoneNumberList);
            wv.setSeletion(0);
            selectedPhoneIndex = 0;
            wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                @Override
                public void onSelected(int selectedIndex, String item) {
                    // The field follows the wheel while it scrolls; OK then writes the selection
                    // again from the list.
                    TXT_PhoneNumberSignUp.setText(item);
                    selectedPhoneIndex = selectedIndex - 2;
                }
            });
            new android.support.v7.app.AlertDialog.Builder(this).setTitle("Choose the country")
                    .setView(outerView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (selectedPhoneIndex < 0) {
                                selectedPhoneIndex = 0;
                            }
                            TXT_PhoneNumberSignUp.setText(phoneNumberList.get(selectedPhoneIndex));
                        }
                    }).setNegativeButton("CANCEL", null)
                    .show();
        }
    }


    /**
     * Asks the Graph API for profile fields and fills the form in order. A missing field throws
     * JSONException and stops the remaining fields; for example, with no location only the e-mail
     * has been set. A gender of "male" selects spinner item 2 and anything else selects item 1.
     */
    private void returnUserDataFacebook() {

        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (object == null) {
                    return;
                }
                try {
                    TXT_SignUp_Email.setText(object.getString("email"));
                    TXT_CityChoiceSignUp.setText(object.getJSONObject("location").getString("name"));
                    TXT_FirstnameSignUp.setText(object.getString("first_name"));
                    TXT_LastNameSignUp.setText(object.getString("last_name"));
                    TXT_BirthDateSignUp.setText(adaptFacebookDateStyle(object.getString("birthday")));
                    if (object.getString("gender").equals("male")) {
                        SPIN_Sexe.setSelection(2);
                    } else {
                        SPIN_Sexe.setSelection(1);
                    }

                } catch (JSONException e) {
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
