/*
 * Shows the end-of-run summary for a route. It reads the route, the run statistics and the points
 * earned from the launching intent, fills the stat labels, lists sponsor logos and, when the
 * feature flag is on, embeds an image-picking fragment. Pressing the close button stores the
 * user's star rating under the route in the Realtime Database, may ask for a written comment, then
 * plays a timed multilingual farewell before finishing or opening MainActivity. Facebook and
 * Twitter sharing first check or link the matching Firebase sign-in provider, then share an Open
 * Graph fitness story or a prefilled tweet. Share outcomes are kept in animationCode, which
 * onAnimationEnd reads to schedule flip-back routines; background Timer tasks hand their UI work
 * back to the main thread through Handlers.
 */
package com.elvomex.runnincity.Activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.elvomex.runnincity.AppPropertiesConfiguration;
import com.elvomex.runnincity.Fragment.FragmentPickImage.FragmentPickImage;
import com.elvomex.runnincity.Fragment.SponsorAnnotationBottomSheet;
import com.elvomex.runnincity.Interfaces.OnAlertWithTextClosed;
import com.elvomex.runnincity.Interfaces.onBitmapFetched;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.Sponsor;
import com.elvomex.runnincity.Model.Statistic;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.AlertsManager;
import com.elvomex.runnincity.Util.Animation.AnimationHandler;
import com.elvomex.runnincity.Util.Animation.FlipAnimation;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements AnimationListener so that a flip animation started with this activity as its listener
 * reports its end to onAnimationEnd.
 */
public class StatisticsEndSmartRunActivity extends AppCompatActivity implements Animation.AnimationListener {

    private ImageView BTN_Done;
    private View RLL_Sponsor_Stat;
    private ImageButton BTN_Facebook_Share ,BTN_Twitter_Share,BTN_Info_Calorie;
    private TextView LB_Chrono_Stat,LB_SmartRunTitle,LB_Speed_Stat,LB_Denivele_Stat,LB_Calorie_Stat,LB_Distance_Stat;
    private ImageView IMG_Sponsor,IMG_Calorie_Stat;
    private TextView LB_ByeBye_EN,LB_ByeBye_FR,LB_ByeBye_GE,LB_ByeBye_ES,LB_ByeBye_IT;
    /**
     * Filled in initByeByeView in the order EN, GE, ES, IT, FR; this list order, not the layout
     * order, decides which farewell label fades in first.
     */
    private ArrayList<TextView> array_Label_ByeBye = new ArrayList<>();
    private View VIEW_Facebook_Share ,VIEW_Twitter_Share,VIEW_ByeBye;
    /**
     * Outcome of the last share attempt; the value held in animationCode decides which come-back
     * routine onAnimationEnd starts.
     */
    public enum SocialNetworkResult {
        SUCCESS_FACEBOOK, SUCCESS_TWITTER, WRONG_TWITTER, WRONG_FACEBOOK, NONE
    }
    /**
     * Outcome requested by a login or tweet failure; ComeBackfacebook copies it into animationCode
     * just before starting its flip.
     */
    private StatisticsEndSmartRunActivity.SocialNetworkResult animationAsked = StatisticsEndSmartRunActivity.SocialNetworkResult.NONE;
    /**
     * Current outcome, set by the showSuccess and showWrong methods and put back to NONE once a
     * come-back routine has run.
     */
    private StatisticsEndSmartRunActivity.SocialNetworkResult animationCode = StatisticsEndSmartRunActivity.SocialNetworkResult.NONE;
    private final static String TAG = StatisticsEndSmartRunActivity.class.getSimpleName();

    // testers allowed to share generated stats
    private static final String[] EMAIL_OF_LMST_MEMBERS_FAKE_SHARE = {
            "tester.one@mail.example",
            "tester.two@mail.example",
            "tester.three@mail.example",
            "tester.four@mail.example",
            "tester.five@mail.example",
            "tester.six@mail.example",
            "tester.seven@mail.example"
    };
    private static final int REQUEST_IMAGE_CAPTURE_CAM = 203;
    /**
     * Permission results carrying this code or REQUEST_ID_MULTIPLE_PERMISSIONS are passed on to
     * the attached fragments.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 2001;
    /**
     * Tags the startActivityForResult call in shareTweet so onActivityResult can tell the
     * composer's answer apart from the Facebook and Twitter login results.
     */
    static final int TWEET_COMPOSER_REQUEST_CODE = 1331;

    /**
     * Kept as a field because onActivityResult must forward results to the same client that
     * started authorize.
     */
    private TwitterAuthClient mTwitterAuthClient = new TwitterAuthClient();
    private TwitterSession myTwitterSession;
    /**
     * Set only from the intent's "route" extra; most of the screen reads it, so the extra is
     * required.
     */
    private Route currentRoute;
    /**
     * Same object as this; used to open the SharedPreferences that hold the link-prompt counters.
     */
    private Context context = this;
    private Toolbar toolbar;
    final Handler handlerTimerBeforeLeaving = new Handler();

    private Fragment defaultFragment;
    /**
     * Receives Facebook login and share results through onActivityResult; logToFacebook replaces
     * it with a fresh manager before registering its login callback.
     */
    CallbackManager callbackManager;
    /**
     * Passed to AppUtils.isBaseActivity when the farewell ends, to choose between finish and
     * starting MainActivity.
     */
    private ActivityManager mngr;
    /**
     * Container id that replaceFragment puts fragments into; it must be set, as
     * initShareUIFragment does, before replaceFragment runs.
     */
    private int id_dynamic_fragment_layout;

    //answers
    private RatingBar enjoyRatingBar;
    private TextView numberPointsEarned;
    /**
     * Evaluation record built in saveEvaluationData with the keys Q1, uid, dateLong, humanDate,
     * version and OS, and FreeAnswer once a comment is written.
     */
    private Map<String, Object> answersFromuser = new HashMap<>();
    /**
     * Points at the pushed evaluation node so that a later comment can be written under the same
     * record.
     */
    private DatabaseReference evaluationReference;

    private LinearLayout logoSponsorContainer, viewContainer, sponsorContainer;

    /**
     * Statistic of the finished run; replaced by the intent's "statistic_SR" parcelable when
     * present, and handed to the image fragment and to every share path.
     */
    private Statistic currentStats;
    //animation
    private Integer animationCounterFadeIn = 0;
    /**
     * Index of the next farewell label to fade out; set back to 0 once every label has been
     * scheduled.
     */
    private Integer animationCounterFadeOut = 0;
    /**
     * Performs the fade-in and fade-out of the farewell labels.
     */
    private AnimationHandler animationHandlerMethod = new AnimationHandler();

    /**
     * Views are looked up first, then the intent extras fill currentRoute and currentStats, and
     * only after that are stats displayed and sponsors loaded, because those steps read both.
     * currentRoute is dereferenced after the extras block, so the activity must be started with a
     * "route" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stats_smart_run);

        callbackManager = CallbackManager.Factory.create(); //facebook

        // Empty default used when the intent carries no "statistic_SR" parcelable.
        currentStats = new Statistic();
        mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        enjoyRatingBar = (RatingBar) findViewById(R.id.enjoy_rating_bar);
        numberPointsEarned = (TextView) findViewById(R.id.number_points_earned_textview);
        LB_SmartRunTitle = (TextView)findViewById(R.id.LB_ROUTE_NAME_EVALUATION);
        logoSponsorContainer = (LinearLayout)findViewById(R.id.logo_sponsor_container);

        viewContainer = (LinearLayout)findViewById(R.id.view_content);
        sponsorContainer = (LinearLayout)findViewById(R.id.sponsor_container);

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("route") != null) {
                currentRoute = (Route) getIntent().getExtras().get("route");
            }
            if (getIntent().getExtras().getParcelable("statistic_SR") != null) {
                currentStats = (Statistic) getIntent().getExtras().getParcelable("statistic_SR");
            }
            LB_SmartRunTitle.setText(currentRoute.getName().getValue());
            // getInt returns 0 for a missing key, so both a missing points extra and zero points
            // hide the label.
            if (getIntent().getExtras().getInt("earned_points") != 0){
                // With 12 earned points, the message_points_earned format is filled with 12.
                numberPointsEarned.setText(String.format(getString(R.string.message_points_earned), getIntent().getExtras().getInt("earned_points")));

            }else{
                numberPointsEarned.setVisibility(View.GONE);
            }
        }

        // A route without sponsors hides the whole sponsor area; loadSponsor returns early in the
        // same case.
        if (currentRoute.getTheSponsor() == null) sponsorContainer.setVisibility(View.GONE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // With the feature off, both the fragment slot and the share container are hidden and no
        // fragment is created.
        if (AppPropertiesConfiguration.isPictureSharingFeatureActivated){
            initShareUIFragment();
        }else {
            findViewById(R.id.fragment_layout_share).setVisibility(View.GONE);
            findViewById(R.id.share_container).setVisibility(View.GONE);
        }

        // Must run before fetchStatValues, which changes the visibility of IMG_Calorie_Stat, a
        // view that is looked up here.
        initByeByeView();

        // currentStats may already have been replaced by the intent extra, so the parcel's values
        // are the ones shown.
        fetchStatValues(currentStats);

        loadSponsor(currentRoute);
    }

    /**
     * Runs when the close button is pressed. A rating of 0 means the user gave no stars: nothing
     * is stored, no points are given, no comment is asked for, and the farewell starts at once.
     */
    private void saveEvaluationData() {
        if (enjoyRatingBar.getRating() != 0) {
            // Points are requested before the record is written and both callbacks ignore the
            // outcome, so a failure here stops neither the saving nor the leaving.
            User.getInstance().givePoints(Points.answer_evaluation, new onFirebaseRequestComplete() {
                @Override
                public void onCompletion(Boolean success) {
                }

                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {

                }
            });
            Calendar cal = Calendar.getInstance();
            // humanDate holds the current day as day/month/year, while dateLong holds the same
            // moment as epoch milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String date = sdf.format(cal.getTime());
            answersFromuser.put("Q1", enjoyRatingBar.getRating());
            // Requires a signed-in Firebase user, because getCurrentUser is dereferenced directly.
            answersFromuser.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
            answersFromuser.put("dateLong", new Date().getTime());
            answersFromuser.put("humanDate", date);
            answersFromuser.put("version","3.1.3");
            answersFromuser.put("OS","Android");
            // push() creates a child with a generated key under Evaluation/<routeKey>, so each
            // submission adds a new record instead of overwriting the previous one.
            evaluationReference = FirebaseDatabase.getInstance().getReference()
                    .child("Evaluation/" + currentRoute.getKey())
                    .push();
            evaluationReference.setValue(answersFromuser);
        }

        // Ratings above zero and up to 3, such as 2.5 or 3.0, open the comment dialog, and the
        // farewell starts only after it closes; 3.5 and above go straight to the farewell.
        if (enjoyRatingBar.getRating() > 0 && enjoyRatingBar.getRating() <= 3) {
            AlertsManager.showWriteCommentDialog(this, new OnAlertWithTextClosed() {
                @Override
                public void onClosed(String inputText) {
                    answersFromuser.put("FreeAnswer", inputText);
                    // The evaluation is already stored; the comment joins it.
                    evaluationReference.child("FreeAnswer").setValue(inputText);
                    cancelActivityWithByeBye(array_Label_ByeBye);
                }
            });
        } else {
            cancelActivityWithByeBye(array_Label_ByeBye);
        }

    }

    /**
     * Hides the farewell overlay and all five labels so cancelActivityWithByeBye can fade them in
     * one by one, and hooks the close button to saveEvaluationData.
     */
    private void initByeByeView() {
        VIEW_ByeBye = findViewById(R.id.VIEW_ByeBye);
        VIEW_ByeBye.setVisibility(View.INVISIBLE);

        BTN_Done = (ImageView)findViewById(R.id.close_summary_button);
        LB_ByeBye_EN = (TextView)findViewById(R.id.LB_ByeBye_EN);
        LB_ByeBye_FR = (TextView)findViewById(R.id.LB_ByeBye_FR);
        LB_ByeBye_GE = (TextView)findViewById(R.id.LB_ByeBye_GE);
        LB_ByeBye_ES = (TextView)findViewById(R.id.LB_ByeBye_ES);
        LB_ByeBye_IT = (TextView)findViewById(R.id.LB_ByeBye_IT);
        IMG_Calorie_Stat = (ImageView)findViewById(R.id.IMG_Calorie_Stat);


        LB_ByeBye_EN.setVisibility(View.INVISIBLE);
        LB_ByeBye_FR.setVisibility(View.INVISIBLE);
        LB_ByeBye_GE.setVisibility(View.INVISIBLE);
        LB_ByeBye_ES.setVisibility(View.INVISIBLE);
        LB_ByeBye_IT.setVisibility(View.INVISIBLE);

        array_Label_ByeBye.add(LB_ByeBye_EN);
        array_Label_ByeBye.add(LB_ByeBye_GE);
        array_Label_ByeBye.add(LB_ByeBye_ES);
        array_Label_ByeBye.add(LB_ByeBye_IT);
        array_Label_ByeBye.add(LB_ByeBye_FR);


        BTN_Done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                saveEvaluationData();
            }
        });

    }
    /**
     * Fills the summary labels from currentStats through its parse helpers, each wrapped in a unit
     * format string. A user weight of zero shows the info button instead of revealing the calorie
     * label and icon, since calorie values are computed from the weight.
     */
    private void fetchStatValues(Statistic statistic){
        LB_Chrono_Stat = (TextView) findViewById(R.id.LB_Chrono_Stat);
        LB_Speed_Stat = (TextView)findViewById(R.id.LB_Speed_Stat);
        LB_Distance_Stat = (TextView) findViewById(R.id.LB_Distance_Stat);
        LB_Denivele_Stat = (TextView)findViewById(R.id.LB_Denivele_Stat);
        LB_Calorie_Stat = (TextView)findViewById(R.id.LB_Units_Calorie_Stats);
        BTN_Info_Calorie = (ImageButton)findViewById(R.id.BTN_Info_Calorie);

        if (statistic.getUserWeight() == 0){
            BTN_Info_Calorie.setVisibility(View.VISIBLE);

        }else{
            BTN_Info_Calorie.setVisibility(View.INVISIBLE);
            LB_Calorie_Stat.setVisibility(View.VISIBLE);
            IMG_Calorie_Stat.setVisibility(View.VISIBLE);
        }

        LB_Distance_Stat.setText(String.format(getString(R.string.value_in_km),currentStats.parseDistanceTravelled()));
        LB_Chrono_Stat.setText(currentStats.parseChrono());

        LB_Speed_Stat.setText(String.format(getString(R.string.value_in_km_per_hour),currentStats.parseSpeed()));
        LB_Denivele_Stat.setText(String.format(getString(R.string.value_in_meters),currentStats.parseAscent()));
        // The calorie count is turned into text first, so value_in_kcal receives a string
        // argument.
        LB_Calorie_Stat.setText(String.format(getString(R.string.value_in_kcal),String.valueOf(currentStats.getkCalories())));

        BTN_Info_Calorie.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Toast.makeText(StatisticsEndSmartRunActivity.this, getResources().getString(R.string.NEED_WEIGHT_INFO), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * For every sponsor of the statistic's route, loads the logo file from the /Sponsor/Logo/
     * folder and sets it on IMG_Sponsor; with several sponsors, whichever bitmap arrives last
     * stays shown. Network errors are ignored.
     */
    private void fetchLogoSponsor(){
        if(currentStats.getRoute().getTheSponsor() != null){
            for ( Sponsor sponsor : currentStats.getRoute().getTheSponsor()) {
                AppUtils.getInstance().loadImageFileWithName(sponsor.getLogoNameURL(), "/Sponsor/Logo/", new onBitmapFetched() {
                    @Override
                    public void onCompletion(Bitmap aBitmap) {
                        IMG_Sponsor.setImageBitmap(aBitmap);
                    }

                    @Override
                    public void onInternetError() {
                    }
                });
            }
        }
    }

    /**
     * Asks the route to fetch its sponsor data, then rebuilds the logo strip; an unsuccessful
     * fetch or a Firebase error leaves the strip untouched.
     */
    private void loadSponsor(Route mRoute){
        if(mRoute.getTheSponsor() == null){
            return;
        }

        mRoute.fetchSponsor(getApplicationContext(), new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean success) {
                if (!success) return;
                fetchAndDisplayLogoAllSponsors(mRoute);
            }

            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {

            }
        });
    }

    /**
     * Builds one ImageView per sponsor, with the logo loaded asynchronously by Glide from the
     * sponsor's logo URL.
     */
    private void fetchAndDisplayLogoAllSponsors(Route route) {
        if (route.getTheSponsor() != null) {
            //clear the view because we don't want to have the logo duplicated
            logoSponsorContainer.removeAllViews();
            Log.d("sponsor container", "visible : " + logoSponsorContainer.getVisibility());
            for (final Sponsor currentSponsor : route.getTheSponsor()) {
                Log.d("Sponsor fetched", currentSponsor.getName() + " " + currentSponsor.getLogoURL());
                //adding the logo into the view
                ImageView img = new ImageView(getBaseContext());
                Glide.with(this).load(currentSponsor.getLogoURL()).into(img);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setBackground(getResources().getDrawable(R.color.clear));
                // Tapping a logo opens that sponsor's details in a bottom sheet.
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSponsor(currentSponsor);
                    }
                });
                // Width wraps the loaded image, and height fills the strip.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // setMargins takes pixels, not dp, so the 20-pixel gaps look narrower on denser
                // screens.
                params.setMargins(20, 0, 20, 0);
                img.setLayoutParams(params);
                img.setPadding(0, 0, 0, 0);
                logoSponsorContainer.addView(img);
            }
        }
    }

    /**
     * Gives the sheet its sponsor and refreshes its content before showing it under the tag
     * "SPONSOR_FRAG".
     */
    public void showSponsor(Sponsor aSponsor){
        Log.i("sponsor", "showing");
        SponsorAnnotationBottomSheet bottomSheetFragment = new SponsorAnnotationBottomSheet();

        if(bottomSheetFragment!=null) {
            Log.i("sponsor", "not null : " + aSponsor.toString());
            bottomSheetFragment.setmSponsor(aSponsor);
            bottomSheetFragment.reloadSponsorAnnotation();
            bottomSheetFragment.show(getSupportFragmentManager(), "SPONSOR_FRAG");
        }

    }

    /**
     * Creates the image-picking fragment for the current statistic and places it in
     * fragment_layout_share; the container id is set before replaceFragment reads it.
     */
    private void initShareUIFragment() {
        new FragmentPickImage();
        FragmentPickImage fpiFragment = FragmentPickImage.newInstance(currentStats);
        id_dynamic_fragment_layout = R.id.fragment_layout_share;
        setDefaultFragment(fpiFragment);
    }

    private void setDefaultFragment(Fragment mFragmentPickImage) {
        replaceFragment(mFragmentPickImage);
    }

    /**
     * Replaces whatever is in the share container and remembers the new fragment as
     * defaultFragment; commit only schedules the transaction, so the fragment attaches later on
     * the main thread.
     */
    public void replaceFragment(Fragment aFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction manager = fragmentManager.beginTransaction();
        manager.replace(this.id_dynamic_fragment_layout, aFragment);
        this.defaultFragment = aFragment;
        manager.commit();
    }

    /**
     * Binds both share buttons. On Facebook, accounts that User.isUserInArray matches against the
     * tester list first get a dialog choosing generated or real figures, while all other users
     * share the real stats at once. Twitter always shares the real stats.
     */
    private void initShareUI(){
        BTN_Facebook_Share = (ImageButton)findViewById(R.id.BTN_Facebook_Share);
        BTN_Twitter_Share = (ImageButton)findViewById(R.id.BTN_Twitter_Share);
        VIEW_Facebook_Share = findViewById(R.id.VIEW_Facebook_Share);
        VIEW_Twitter_Share= findViewById(R.id.VIEW_Twitter_Share);

        BTN_Facebook_Share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (User.isUserInArray(EMAIL_OF_LMST_MEMBERS_FAKE_SHARE)){
                    AlertCreator.createAlertWithActions(StatisticsEndSmartRunActivity.this,"", "You are logged as an Example testor. Do you want to share fake stats? Click No to share real stats.",
                            getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // tmpStat is the same object as currentStats, so every setter
                                    // below also changes the statistic this screen holds.
                                    Statistic tmpStat = currentStats;
                                    //mediumSpeed :
                                    float mediumSpeed = (float) AppUtils.generateDouble(7.5, 9.3);
                                    //distance travelled :
                                    tmpStat.setRoute(currentStats.getRoute());
                                    tmpStat.setMediumSpeed(mediumSpeed);
                                    double savedNumber = AppUtils.generateDouble(0.85, 1.11);

                                    // Distance is the route length scaled by a factor from the
                                    // 0.85 to 1.11 range and rounded; a length of 5000 with a
                                    // factor of 1.02 gives 5100.
                                    int times = Math.round((float) (tmpStat.getRoute().getLength() * savedNumber));

                                    tmpStat.setTravelledDistance(times);

                                    //duree :
                                    int chronoInSecond = Math.round((float) (times / tmpStat.speedInMeterPerSecond()));
                                    currentStats.setChronoInSecond(chronoInSecond);

                                    //calories:
                                    int minuteRun = (chronoInSecond / 60);
                                    int kCalories = Statistic.calculateCalorie(mediumSpeed, currentStats.getUserWeight(), minuteRun);

                                    tmpStat.setkCalories(kCalories);
                                    retrieveSmartRunPictureAndShare(currentStats.getRoute(), tmpStat, "Facebook");
                                }
                            }, getString(R.string.NO), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    retrieveSmartRunPictureAndShare(currentStats.getRoute(), currentStats, "Facebook");
                                }
                            }).show();
                }else{
                    retrieveSmartRunPictureAndShare(currentStats.getRoute(),currentStats,"Facebook");
                }
            }
        });

        BTN_Twitter_Share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                retrieveSmartRunPictureAndShare(currentStats.getRoute(),currentStats,"Twitter");
            }
        });

    }

    /**
     * Dispatches on the exact strings "Facebook" and "Twitter"; any other value does nothing.
     */
    private void retrieveSmartRunPictureAndShare(Route aSmartRun, Statistic stat, String socialNetwork){
        if (socialNetwork.equals("Facebook")) {
            facebookShareTest(aSmartRun, stat);
        } else if (socialNetwork.equals("Twitter")) {
            twitterShareTest(aSmartRun, stat);
        }
    }

    //region FACEBOOK

    private void facebookShareTest(Route aSmartRun, Statistic stat) {
        // The Facebook path goes straight to the city picture lookup, while login and linking go
        // through logToFacebook and askForLinkedAccountFacebook.
        checkCityPictureURLAndShare(aSmartRun, stat);
    }

    /**
     * Starts the Facebook login, then registers a callback on a new CallbackManager. The login
     * result comes back through onActivityResult, which forwards it to the callbackManager field,
     * so the field must hold this new manager by then. On success the Facebook token becomes a
     * Firebase credential, and a cancel or an error records WRONG_FACEBOOK.
     */
    private void logToFacebook(final Route aSmartRun, final Statistic stat) {
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("public_profile", "email", "user_birthday", "user_location"));
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AuthCredential facebookCredential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                        askForLinkedAccountFacebook(facebookCredential, aSmartRun, stat);
                    }

                    @Override
                    public void onCancel() {
                        goBackToFacebookFromSharing(SocialNetworkResult.WRONG_FACEBOOK);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        goBackToFacebookFromSharing(SocialNetworkResult.WRONG_FACEBOOK);
                    }
                });

    }

    /**
     * Prompt counter: a stored 0 shows the link dialog and stores 1. Later calls raise it to 2, 3
     * and 4, and the call that reaches 5 stores 0 again, so the dialog appears on the first call
     * and then on every fifth. Calls that skip the dialog share straight away.
     */
    private void askForLinkedAccountFacebook(AuthCredential facebookCredential, Route aSmartRun, Statistic stat){
        SharedPreferences sharedPref = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        int askedCounter = sharedPref.getInt("LinkFacebookAsked", 0);

        if (askedCounter == 0) {
            askedCounter = 1;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.LINK_ACCOUNT));
            builder.setMessage(getResources().getString(R.string.LINK_ACCOUNT_DESCRIPTION));

            builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        linkFacebookAccount(facebookCredential, aSmartRun, stat);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.LATER), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // LATER shares currentStats rather than the stat argument, going back
                        // through retrieveSmartRunPictureAndShare.
                        retrieveSmartRunPictureAndShare(currentStats.getRoute(),currentStats, "Facebook");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.show();

        } else {
            askedCounter++;

            if (askedCounter == 5) {
                askedCounter = 0;
            }

            checkCityPictureURLAndShare(aSmartRun, stat) ;
        }
        // The counter is saved right after the dialog is shown, before the user answers; commit
        // writes it synchronously.
        editor.putInt("LinkFacebookAsked", askedCounter);
        editor.commit();
    }

    /**
     * Links the credential to the signed-in Firebase user. Sharing continues whether linking
     * succeeds or fails, and a failure only adds a toast.
     */
    private void linkFacebookAccount(AuthCredential facebookCredential, final Route aSmartRun, final Statistic stat){

        FirebaseAuth.getInstance().getCurrentUser().linkWithCredential(facebookCredential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "linkWithCredential:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            Toast.makeText(StatisticsEndSmartRunActivity.this, getResources().getString(R.string.FACEBOOK_LINKED_ANOTHER_ACCOUNT),
                                    Toast.LENGTH_SHORT).show();
                        }
                        checkCityPictureURLAndShare(aSmartRun, stat);
                    }
                });
    }

    /**
     * Reads the first city image name once from City/<key>/ImageCity/I0 and turns it into a
     * Storage reference under the app's /ImageCity/ folder. A route with no city records
     * WRONG_FACEBOOK without sharing, and a cancelled read does nothing.
     */
    private void checkCityPictureURLAndShare(final Route aSmartRun, final Statistic stat) {
        if (aSmartRun.getCity() != null) {
            DatabaseReference mDatabase = AppUtils.getInstance().getmDatabase().child("City/" + aSmartRun.getCity().getKey() + "/ImageCity/I0");
            // Keeps this node synced in the local database cache, so later reads can be answered
            // from it.
            mDatabase.keepSynced(true);
            mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    final StorageReference gsReference = FirebaseStorage.getInstance().getReferenceFromUrl(AppUtils.getInstance().getFirebaseURLStorage() + "/ImageCity/" + dataSnapshot.getValue());
                    facebookShareWithOpenGraph(aSmartRun, stat, gsReference);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        } else {
            showWrongFacebook();
        }
    }


    /**
     * Logs an analytics event, then waits for the Storage download URL. It builds a "fitness.runs"
     * Open Graph action around a "fitness.course" object holding the city picture, the duration in
     * seconds, the distance in km and the speed in m/s, and shows the share dialog.
     * SUCCESS_FACEBOOK is recorded as soon as the URL arrives, before the user posts, and nothing
     * is shown if the URL cannot be fetched.
     */
    private void facebookShareWithOpenGraph(Route aSmartRun, Statistic stat, StorageReference gsReference) {
        FirebaseAnalytics.getInstance(this).logEvent("facebook_share", null);
        ShareDialog shareDialog = new ShareDialog(this);

        gsReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {

                showSuccessFacebook();

                SharePhoto photoTest = new SharePhoto.Builder()
                        .setImageUrl(uri)
                        .setUserGenerated(false)
                        .build();

                // Metres to kilometres, so 4250 becomes 4.25; a zero distance stays 0.
                double fitenessDistanceSuccess = 0;
                if (stat.getTravelledDistance() != 0)
                    fitenessDistanceSuccess = ((double) stat.getTravelledDistance()) / 1000;

                ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                        .putString("og:type", "fitness.course")
                        .putString("og:nameSmartRun", aSmartRun.getName().getValue())
                        .putString("og:description", aSmartRun.getDescription().getValue())
                        .putPhoto("og:image", photoTest)
                        .putInt("fitness:duration:value", stat.getChronoInSecond())
                        .putString("fitness:duration:units", "s")
                        .putDouble("fitness:distance:value", fitenessDistanceSuccess)
                        .putString("fitness:distance:units", "km")
                        .putDouble("fitness:speed:value", stat.speedInMeterPerSecond())
                        .putString("fitness:speed:units", "m/s")
                        .build();

                ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                        .setActionType("fitness.runs")
                        .putObject("fitness:course", object)
                        .build();

                ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                        .setPreviewPropertyName("fitness:course")
                        .setAction(action)
                        .build();
                ShareDialog.show(StatisticsEndSmartRunActivity.this, content);
            }
        });
        // Success records SUCCESS_FACEBOOK, while an error or a cancel records WRONG_FACEBOOK.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "success");
                showSuccessFacebook();
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "error");
                showWrongFacebook();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "cancel");
                showWrongFacebook();
            }
        });
    }

    /**
     * Opens the sponsor's web address in whatever app handles ACTION_VIEW for it.
     */
    public void openSponsorURL(Sponsor aSponsor) {
        String url = aSponsor.getUrlWeb();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    /* Animation transition after sharing */

    private void showSuccessFacebook ()
    {
        animationCode = StatisticsEndSmartRunActivity.SocialNetworkResult.SUCCESS_FACEBOOK;
    }

    /**
     * Only records the outcome; a come-back routine runs when onAnimationEnd next reads
     * animationCode.
     */
    private void showWrongFacebook (){
        animationCode = StatisticsEndSmartRunActivity.SocialNetworkResult.WRONG_FACEBOOK;
    }

    /**
     * After one second, on the main thread, flips VIEW_Facebook_Share back with animationAsked as
     * the active code, then clears animationCode.
     */
    private void ComeBackfacebook(boolean isSuccess){
        final Handler handlerTimerAnimationFB = new Handler();
        final Timer timerEndFB = new Timer();
        timerEndFB.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerTimerAnimationFB.post(new Runnable() {
                    @Override
                    public void run() {
                        // The task runs once; cancelling the timer ends its background thread.
                        timerEndFB.cancel();

                        final FlipAnimation animation =  new FlipAnimation(BTN_Facebook_Share, null);
                        animation.setAnimationListener(StatisticsEndSmartRunActivity.this);
                        animationCode = animationAsked;
                        animation.reverse();
                        VIEW_Facebook_Share.startAnimation(animation);

                        // startAnimation only schedules the flip, so when it ends and
                        // onAnimationEnd runs, animationCode is already NONE and no further
                        // come-back routine starts.
                        animationCode = StatisticsEndSmartRunActivity.SocialNetworkResult.NONE;

                    }
                });
            }
        }, 1000);
    }
    /**
     * The parameter shadows the animationCode field. Its value is stored in animationAsked, while
     * the field itself is set to WRONG_FACEBOOK.
     */
    private void goBackToFacebookFromSharing(StatisticsEndSmartRunActivity.SocialNetworkResult animationCode){
        this.animationAsked = animationCode;
        showWrongFacebook();
    }


    //endregion

    //region TWITTER
    public void twitterShareTest(Route aSmartRun, Statistic stat) {
        // Without a linked twitter.com provider the user may be asked to link first; otherwise the
        // tweet composer opens directly.
        if (!checkCredential("twitter.com")) {
            askForLinkedAccountTwitter(aSmartRun, stat);
        } else {
            shareTweet(aSmartRun, stat);
        }
    }

    public void shareTweet(final Route aSmartRun, final Statistic stat){
        FirebaseAnalytics.getInstance(this).logEvent("twitter_share", null);
        // Distance is shown in km with one decimal in the default locale, so 4260 metres becomes
        // "4.3"; the city name fills the second placeholder, so the route must have a city.
        Intent intent = new TweetComposer.Builder(getApplication())
                .text(getResources().getString(R.string.TWITTER_DEFAULT_MESSAGE,String.format("%.1f", stat.getTravelledDistance() / 1000.0),aSmartRun.getCity().getName())).createIntent();
        // The composer's answer returns to onActivityResult under TWEET_COMPOSER_REQUEST_CODE.
        startActivityForResult(intent, TWEET_COMPOSER_REQUEST_CODE);
    }

    /**
     * Opens Twitter authorization. On success the returned session is kept in myTwitterSession and
     * linked to the Firebase user, and a failure records WRONG_TWITTER.
     */
    private void logToTwitter(Route aSmartRun, Statistic stat) {
        mTwitterAuthClient.authorize(this, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                AuthCredential credential = TwitterAuthProvider.getCredential(
                        twitterSessionResult.data.getAuthToken().token,
                        twitterSessionResult.data.getAuthToken().secret);
                myTwitterSession = twitterSessionResult.data;

                linkTwitterAccount(myTwitterSession, aSmartRun, stat);
            }

            @Override
            public void failure(TwitterException ex) {
                Log.d(TAG, "error process " + ex.getLocalizedMessage());
                goBackToTwitterFromSharingError(SocialNetworkResult.WRONG_TWITTER);
            }
        });
    }

    /**
     * Same every-fifth-call prompt as for Facebook, counted under its own key LinkTwitterAsked.
     * YES starts the Twitter login, and LATER opens the tweet composer without linking.
     */
    private void askForLinkedAccountTwitter(Route aSmartRun, Statistic stat) {
        SharedPreferences sharedPref = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        int askedCounter = sharedPref.getInt("LinkTwitterAsked", 0);

        if (askedCounter == 0) {
            askedCounter = 1;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.LINK_ACCOUNT));
            builder.setMessage(getResources().getString(R.string.LINK_ACCOUNT_DESCRIPTION));

            builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        logToTwitter(aSmartRun, stat);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.LATER), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        shareTweet(aSmartRun,stat);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            builder.show();

        } else {
            askedCounter++;

            if (askedCounter == 5) {
                askedCounter = 0;
            }
            shareTweet(aSmartRun, stat) ;
        }
        editor.putInt("LinkTwitterAsked", askedCounter);
        editor.commit();
    }

    /**
     * Builds a Firebase credential from the session's token and secret and links it; the tweet
     * composer opens whether linking succeeds or not.
     */
    private void linkTwitterAccount(TwitterSession twitterTest, final Route aSmartRun, final  Statistic stat) {
        AuthCredential credential = TwitterAuthProvider.getCredential(
                twitterTest.getAuthToken().token,
                twitterTest.getAuthToken().secret);

        FirebaseAuth.getInstance().getCurrentUser().linkWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "linkWithCredential:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            Toast.makeText(StatisticsEndSmartRunActivity.this, getResources().getString(R.string.TWITTER_LINKED_ANOTHER_ACCOUNT),
                                    Toast.LENGTH_SHORT).show();
                        }
                        shareTweet(aSmartRun, stat);
                    }
                });
    }

    private void goBackToTwitterFromSharingError(StatisticsEndSmartRunActivity.SocialNetworkResult animationCode){
        this.animationAsked = animationCode;
        showWrongtwitter();
    }

    private void showSuccessTwitter()
    {
        animationCode = StatisticsEndSmartRunActivity.SocialNetworkResult.SUCCESS_TWITTER;
    }

    private void showWrongtwitter()
    {
        animationCode = StatisticsEndSmartRunActivity.SocialNetworkResult.WRONG_TWITTER;
    }

    /**
     * After one second, on the main thread, only resets animationCode to NONE; no Twitter view is
     * animated.
     */
    private void ComeBacktwitter(boolean isSuccess){

        final Handler handlerTimerAnimationTW = new Handler();
        final Timer timerEndTW = new Timer();

        timerEndTW.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerTimerAnimationTW.post(new Runnable() {
                    @Override
                    public void run() {

                        timerEndTW.cancel();
                        animationCode = StatisticsEndSmartRunActivity.SocialNetworkResult.NONE;

                    }
                });
            }
        }, 1000);
    }
    //endregion

    private void logOutFrom(String steProviderID) {
        // Signs out of the SDK session for the given provider id; any other id does nothing.
        if (steProviderID.equals("facebook.com")) {
            LoginManager.getInstance().logOut();
        } else if (steProviderID.equals("twitter.com")) {
            Twitter.getSessionManager().clearActiveSession();
            Twitter.logOut();
        }
    }

    /**
     * Every result goes to both the Facebook callback manager and the Twitter auth client, since
     * either may have started the activity; the tweet composer's answer is then handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StatisticsEndSmartRunActivity.TWEET_COMPOSER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                showSuccessTwitter();
            } else if (resultCode == 0) {
                goBackToTwitterFromSharingError(SocialNetworkResult.WRONG_TWITTER);
            }
        }
    }

    /**
     * Returns true if any provider entry of the signed-in Firebase user has this id, such as
     * "twitter.com"; requires a signed-in user.
     */
    public Boolean checkCredential(String socialNetwork) {
        Boolean isLinked = false;

        for (UserInfo userInfo : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            Log.d(TAG, userInfo.getProviderId());
            if (userInfo.getProviderId().equals(socialNetwork)) {
                isLinked = true;
            }
        }
        return isLinked;
    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Runs when a flip that uses this activity as its listener ends; the recorded outcome picks
     * the come-back routine.
     */
    @Override
    public void onAnimationEnd(Animation animation){
        switch (animationCode){
            case WRONG_FACEBOOK :
                ComeBackfacebook(false);
            case SUCCESS_FACEBOOK:
                ComeBackfacebook(true);
                break;
            case WRONG_TWITTER :
                ComeBacktwitter(false);
            case SUCCESS_TWITTER:
                ComeBacktwitter(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation){

    }

    /**
     * Wraps the base context with Calligraphy so its font settings apply to views inflated by this
     * activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Hides the toolbar contents, the sponsor area and the main content, shows the overlay, then
     * runs three timers. With five labels, label i starts fading in at about i seconds (0 to 4)
     * and starts fading out one second later, and the activity leaves at 5 seconds.
     */
    private void cancelActivityWithByeBye(final ArrayList<TextView> array_Label){

        toolbar.removeAllViews();
        sponsorContainer.setVisibility(View.GONE);
        viewContainer.setVisibility(View.GONE);
        VIEW_ByeBye.setVisibility(View.VISIBLE);
        final Handler handlerTimerAnimationFadeIN = new Handler();
        final Handler handlerTimerAnimationFadeOUT = new Handler();

        for (View view : array_Label) {
            view.setVisibility(View.INVISIBLE);
        }

        final Timer timerAnimationLabelFadeIN = new Timer();
        timerAnimationLabelFadeIN.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked on the Timer thread, but the counter only rises inside the posted
                // runnable, so extra posts can queue before it updates; the repeated check inside
                // the runnable drops them.
                if (animationCounterFadeIn < array_Label.size()) {
                    handlerTimerAnimationFadeIN.post(new Runnable() {
                        @Override
                        public void run() {
                            if (animationCounterFadeIn >= array_Label.size()) return;
                            // A 1000 ms fade from alpha 0 to 1.
                            animationHandlerMethod.fadeIn(array_Label.get(animationCounterFadeIn), 1000,0.0f, 1.0f);
                            animationCounterFadeIn++;
                        }
                    });
                } else {
                    // Stops once every label has been scheduled.
                    timerAnimationLabelFadeIN.cancel();
                }
            }
        }, 0, 1 * 1000);

        final Timer timerAnimationLabelFadeOUT = new Timer();
        timerAnimationLabelFadeOUT.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (animationCounterFadeOut < array_Label.size()) {
                    handlerTimerAnimationFadeOUT.post(new Runnable() {
                        @Override
                        public void run() {
                            animationHandlerMethod.fadeOut(array_Label.get(animationCounterFadeOut), 1000,1.0f);
                            animationCounterFadeOut++;
                        }
                    });
                } else {
                    timerAnimationLabelFadeOUT.cancel();
                    // Reset so a later run of the fade-out starts again from the first label.
                    animationCounterFadeOut = 0;
                }
            }
        }, 1 * 1000, 1 * 1000);


        // leave the screen after the farewell animation
        final Handler handlerTimerBeforeLeaving = new Handler();
        final Timer timerLeaving = new Timer();
        timerLeaving.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerTimerBeforeLeaving.post(new Runnable() {
                    @Override
                    public void run() {
                        timerLeaving.cancel();
                        // When isBaseActivity reports MainActivity, finish() is enough; otherwise
                        // a new MainActivity is started and this activity stays in the back stack.
                        if (AppUtils.isBaseActivity("MainActivity", mngr)) {
                            finish();
                        } else {
                            startActivity(new Intent(StatisticsEndSmartRunActivity.this, MainActivity.class));
                        }
                    }
                });
            }
        }, 5000);

    }

    /**
     * Permission requests made through the activity report here, so camera and multi-permission
     * results are passed to every attached fragment; other request codes only reach super, and a
     * null fragment list is skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == StatisticsEndSmartRunActivity.REQUEST_CAMERA_PERMISSION || requestCode == StatisticsEndSmartRunActivity.REQUEST_ID_MULTIPLE_PERMISSIONS) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment mFragment : fragments) {
                    mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

}
