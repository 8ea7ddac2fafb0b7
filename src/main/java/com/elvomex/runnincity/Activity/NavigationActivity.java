/*
 * Runs one route session: it shows the route on a map, guides the runner by pedestrian
 * turn-by-turn navigation to its start and then along it, speaks instructions and
 * point-of-interest texts, and records time, distance, ascent and points to the user's history.
 * Loading runs on two tracks, the data chain started by fetchAllDataAndInitAudio and the map
 * surface callback, and whichever finishes second draws the route, using isDataFetched and
 * isMapViewInitializerFinished. After that, onCurrentPositionUpdate moves the session through its
 * phases: judging the distance to the route, reaching the start, running and ending. Many flags
 * are shared between the UI thread, Timer threads and AsyncTasks.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.elvomex.runnincity.AppPropertiesConfiguration;
import com.elvomex.runnincity.Fragment.Dialogs.DialogAskLocationPermissionMissingFragment;
import com.elvomex.runnincity.Fragment.Dialogs.DialogBatterySaverOn;
import com.elvomex.runnincity.Fragment.DownloadMapFragment;
import com.elvomex.runnincity.Fragment.POIAnnotationFragment;
import com.elvomex.runnincity.Fragment.SponsorAnnotationBottomSheet;
import com.elvomex.runnincity.Fragment.SponsorAnnotationFragment;
import com.elvomex.runnincity.Interfaces.OnAlertClosed;
import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.Interfaces.OnPointsEnumInitialized;
import com.elvomex.runnincity.Interfaces.interfaceAudioService;
import com.elvomex.runnincity.Interfaces.onCityPictureFetched;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Interfaces.onRouteDistanceLimitChecked;
import com.elvomex.runnincity.Model.AudioService;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Language;
import com.elvomex.runnincity.Model.Point.Points;
import com.elvomex.runnincity.Model.PointOfInterest;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.SmartVide.SmartVide;
import com.elvomex.runnincity.Model.SmartVide.SmartVideGenerator;
import com.elvomex.runnincity.Model.Sponsor;
import com.elvomex.runnincity.Model.Statistic;
import com.elvomex.runnincity.Model.UrbanFurniture;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Service.LocationUpdatesService;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.AlertsManager;
import com.elvomex.runnincity.Util.Animation.AnimationHandler;
import com.elvomex.runnincity.Util.AppDataHolder;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.CoordinateUtils;
import com.elvomex.runnincity.Util.ExtendedDataHolder;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.IntentUtils;
import com.elvomex.runnincity.Util.LanguageRessource;
import com.elvomex.runnincity.Util.SpotifyUtils;
import com.elvomex.runnincity.Util.StateNavigationHolder;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitializationListener;
import com.zentatec.ngx.map.SKAnimationSettings;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKAnnotationView;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKCalloutView;
import com.zentatec.ngx.map.SKCoordinateRegion;
import com.zentatec.ngx.map.SKMapInternationalizationSettings;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.map.SKPolyline;
import com.zentatec.ngx.map.SKScreenPoint;
import com.zentatec.ngx.map.maplistener.SKAnnotationListener;
import com.zentatec.ngx.map.maplistener.SKCompassListener;
import com.zentatec.ngx.map.maplistener.SKMapActionListener;
import com.zentatec.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.zentatec.ngx.map.maplistener.SKPanListener;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.navigation.SKNavigationManager;
import com.zentatec.ngx.navigation.SKNavigationSettings;
import com.zentatec.ngx.navigation.SKNavigationState;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;
import com.zentatec.ngx.positioner.SKCurrentPositionListener;
import com.zentatec.ngx.positioner.SKCurrentPositionProvider;
import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.positioner.SKPositionerManager;
import com.zentatec.ngx.routing.SKRouteAdvice;
import com.zentatec.ngx.routing.SKRouteInfo;
import com.zentatec.ngx.routing.SKRouteJsonAnswer;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.routing.SKRouteSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import timber.log.Timber;

/**
 * Besides being the screen, the activity is the listener for the map surface, routing, navigation,
 * position, sensor, audio-service and map-download callbacks; initializeMap, calculateRoute and
 * startNavigation register it with the SDK singletons, so those callbacks arrive as methods of
 * this class.
 */
public class NavigationActivity extends AppCompatActivity implements SKMapActionListener, SKAnnotationListener,
    SKPanListener, SKMapSurfaceCreatedListener, SKCompassListener, SKRouteListener, SKNavigationListener,
    onRouteDistanceLimitChecked, interfaceAudioService, SensorEventListener, SKCurrentPositionListener,
    SKMapsInitializationListener, DownloadMapFragment.DownloadMapInterface {
    private static String TAG = "NavigationActivity";
    /**
     * Request code checked in onActivityResult; on RESULT_OK the city's playlist link is parsed to
     * an ID and opened.
     */
    private static final int CODE_SPOTIFY = 105;

    /**
     * Account list checked through User.isUserInArray; only for matching accounts are raw
     * positions collected during the run and written under a Tracker node when history is saved.
     */
    private static final String[] EMAIL_OF_LMST_MEMBERS_TO_TRACK = {"member@tracked.example"};

    /**
     * Request code for the login screen started by BTN_DiscoverApp; a successful result reloads
     * the user's data.
     */
    private static final int LOGIN_CODE = 500;

    /**
     * Metres from the first GPX point under which the runner counts as standing at the start,
     * which switches guidance from "go to the start" to "follow the route".
     */
    private static final float DISTANCE_FOR_START = 30;
    /**
     * Remaining metres under which the run ends as completed, but only once
     * numberofSecondToTestOnArrival passes 600 seconds, so a loop route cannot end while the
     * runner is still near its start.
     */
    private static final float DISTANCE_END_SMARTRUN = 40;
    /**
     * Metres from the first GPX point at or beyond which the runner is classed tooFar and the
     * start button refuses to launch.
     */
    private static final float DISTANCE_MAX_FOR_START = 20000;
    private static final int MINIMUM_TIME_UNTILL_MAP_CAN_BE_UPDATED = 30;

    /**
     * Annotation ID ranges read by onAnnotationSelected: IDs below 1000 are sponsor pins, 1000 to
     * 2999 POI pins, 3000 to 9997 furniture pins; 9998 is the start flag and 9999 the destination
     * flag, which no tap branch handles.
     */
    private static final int ID_MIN_SPONSOR_ANNOTATION = 200;
    private static final int ID_MIN_FURNITURE_ANNOTATION = 3000;
    private static final int ID_START_FLAG = 9998;
    private static final int ID_MIN_POI_ANNOTATION = 1000;

    public static boolean compassAvailable;
    /**
     * Share of the gap to the new compass reading that applySmoothAlgorithm moves per sensor
     * event; from 100 degrees toward a reading of 120 the value becomes 101.
     */
    private static final float SMOOTH_FACTOR_COMPASS = 0.05f;

    private User mUser;


    private View mapLayout;
    private View etiquetteLayout;
    private View actionLayout;
    private View statsLayout;
    private View pauseLayout;
    private View RLL_SlidingFadeEffect;
    private View BTN_StartNavigation;
    private View progressLayout;
    private View LLH_Start_Navigation;
    private View VIEW_ResumeOrFinish;


    private ImageButton BTN_FollowUser;
    private ImageButton BTN_Close_Action_View;
    private ImageButton BTN_SendEmergency;
    private ImageButton BTN_Change_Navigation_State;
    private ImageButton BTN_ChangeOrientation;
    private ImageButton BTN_ShowEtiquette;
    private FloatingActionButton BTN_Spotify;

    private ImageView IMG_CurrentAdvice;
    private ImageView IMG_NoGPS;

    private ImageButton BTN_Close_Grey;
    private Button BTN_Resume;
    private Button BTN_Finish;
    private Button BTN_DownloadRouteMap;
    private Button BTN_SendEmergencySMSLabel;
    private Button BTN_DiscoverApp;
    private Button TXT_Change_Navigation_State;
    private Button BTN_ChangeOrientationLabel;
    private Button BTN_ShowEtiquetteLabel;
    private TextView TXT_Action_View;

    private TextView TXT_Speed;
    private TextView TXT_DistanceToCurrentAdvive;
    private TextView TXT_DistanceToDestination;
    private TextView TXT_ChronoRun;
    private TextView TXT_m_Distance;
    private TextView TXT_InfoProgressbar;
    private TextView TXT_ChronoProgressBar;
    private TextView TXT_NextStreetName;
    private TextView TXT_AnnotationMeterDistanceCurrentAdvice;
    private TextView TXT_Ending_LookToSR;
    private TextView TXT_NavigationCityName;
    private TextView TXT_NavigationRouteName;
    private TextView cityName;

    private LinearLayout logoSponsorContainer;
    private RelativeLayout sponsorContainer;
    private boolean isSponsorVisible;
    private Toolbar toolbar;

    private ProgressBar PRB_Navigation_Loading;

    private String spotify_link = "";

    private SKMapViewHolder mapHolder;
    private SKMapSurfaceView mapView;
    /**
     * Counts finished POI detail fetches in fetchPoiFromRoute, successes and failures alike; it is
     * reset to 0 before each round so completion is detected when it equals the route's POI count.
     */
    Integer reponse = 0;
    /**
     * One settings object shared by calculateRoute and reloadNavigation; start and destination
     * coordinates are written only in the branch that guides to the start, the route-following
     * branch passes its points separately.
     */
    private SKRouteSettings routeSettings = new SKRouteSettings();

    private Route mRoute;

    private ProgressBar PRB_CircularLoading;
    private CountDownTimer timerForProgressBar;

    private RelativeLayout RLL_Informations;
    /**
     * Coordinates of the route the SDK computed, copied in startNavigation; reach detection, the
     * start flag, the distance baseline and the fact generator prefer it over the raw GPX list
     * once it exists.
     */
    private ArrayList<SKCoordinate> realTablePointGPX = new ArrayList<>();

    /**
     * Filled from position callbacks and copied from the run timer thread in
     * saveRecordForHistoric, so every access locks on the list itself.
     */
    private ArrayList<Map<String, Object>> trackerPositionForLMSTmembers = new ArrayList<>();
    /**
     * Metres climbed, summed by checkDifferenceOfAltitude from positive altitude steps only.
     */
    private double ascent = 0;
    /**
     * Latest distance to destination from the SDK, compared with each new navigation state to
     * detect running the wrong way and tested against DISTANCE_END_SMARTRUN for arrival.
     */
    private double distanceDestination = 0;
    private float distanceTravelled = 0;
    private int senderProgressCase = 0;
    /**
     * Metres run since the last attributePoints call; points are awarded from it and it is then
     * set back to 0.
     */
    private int distanceTravelledEverySaveForPoints = 0;

    /**
     * Set after a "continue straight" advice is spoken and cleared when a real turn instruction is
     * read, so at most one such advice is given between two turns.
     */
    private boolean isAdviceStraightForwardGave = false;
    /**
     * Set once any position comes within 10 m of a route point; getLastPointCoord reads it to
     * decide which list the destination flag comes from.
     */
    private boolean hasReachedSR = false;

    /**
     * Created on the first save and kept, so the periodic saves every 300 s and the final save all
     * update the same history node instead of adding new ones.
     */
    private String historicKey = null;
    private SKPosition myPosition = null;
    /**
     * Last position whose horizontal accuracy was under 70 m, or null after a worse one; POI
     * detection after the start is skipped while it is null.
     */
    private SKPosition previousPosition = null;
    /**
     * Set when the next street is a footway and cleared on rerouting or after a rewrite; while
     * set, each spoken instruction increments instructionBeforeFootwayCounter.
     */
    private Boolean askFootwayInstruction = false;
    private Integer instructionBeforeFootwayCounter = 0;
    /**
     * True when the last instruction was handled within 20 m of its advice point; the next state
     * under 20 m is then skipped, so one turn is not read twice.
     */
    private Boolean consecutiveInstruction = false;
    /**
     * Written by AsyncTaskPOIDirectionnelDetector; while true, straight-on advice and navigation
     * instructions are not spoken, and rerouting is not cleared.
     */
    private boolean bIsInDirectionPOIZone = false;
    /**
     * Pins are given IDs in this list's order starting at ID_MIN_POI_ANNOTATION, and
     * onAnnotationSelected subtracts that base to get back the list index.
     */
    private ArrayList<PointOfInterest> arrayPOIAnnotation = new ArrayList<>();
    private ArrayList<PointOfInterest> arrayPOIDirectionnelHoraire = new ArrayList<>();
    private ArrayList<PointOfInterest> arrayPOIDirectionnelAntiHoraire = new ArrayList<>();
    private int id_poi_Annotation = ID_MIN_POI_ANNOTATION;
    private int id_sponsor_Annotation = ID_MIN_SPONSOR_ANNOTATION;
    private int id_furniture_Annotation = ID_MIN_FURNITURE_ANNOTATION;
    /**
     * Paired with isDataFetched: onSurfaceCreated and onAllDataFetched each set their own flag and
     * draw the route only when the other one is already set.
     */
    private boolean isMapViewInitializerFinished = false;
    private boolean isDataFetched = false;
    /**
     * True once SDK navigation has begun; gates stopNavigation in destroyActivity and distance
     * accumulation in updateStats.
     */
    private boolean isNavigationStarted = false;
    /**
     * Once true, showLookingForSignalView does nothing; any good fix sets it through
     * hideLookingForSignalView, and launchSmartRun sets it back to false.
     */
    private boolean hideGPSLoading = false;
    private boolean distanceToDestinationIsIncreasing = false;
    /**
     * Set at the top of calculateRoute and not reset anywhere, so after the first route request
     * the back button is ignored and the position handler's fallback route request cannot run
     * again.
     */
    private boolean bLoadForJoinRoute = false;
    /**
     * Set the first time the runner comes within DISTANCE_FOR_START of the route's first point
     * after launch; it switches routing, timers, POI detection and arrival checks to the running
     * phase.
     */
    private boolean bReachSmartRun = false;
    /**
     * Set when rerouting starts after the start is reached, cleared when a position is back on the
     * route outside a direction zone; passed to POI descriptions.
     */
    private boolean bIsRerouting = false;
    private boolean isRestoringActivity = false;
    /**
     * Marks that the next completed route calculation is a reroute, so onRouteCalculationCompleted
     * skips layout and navigation setup; it is cleared after each completion.
     */
    private boolean bAskRerouting = false;
    /**
     * Set inside launchSmartRun's 5-second delayed step, not when the start button is tapped.
     */
    private boolean hasStartNavigation = false;
    /**
     * Set at the top of initAudio before the language check, so initAudioResources only depends on
     * a language being available.
     */
    private boolean isTTSEngineReady = false;
    private boolean isRouteOrientationChanged = false;
    private boolean isFromSplashActivity = false;
    private boolean isFromRouteListActivity = false;
    private boolean isFromDetailsActivity;
    /**
     * Seconds of running, incremented once per second by the run timer and saved as the chrono;
     * numberofSecondToTestOnArrival counts the same but is reset by changeOrientationOftable.
     */
    private int numberofSecondPastOnSR = 0;
    private int numberofSecondToTestOnArrival = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Current pause between route facts; addDelaySmartVideTimer steps it first, second, third,
     * fourth and back to first, and reinitSmartVideTimer resets it to first.
     */
    private SmartVideGenerator.delayForSmartVide delayChronoSmartVide = SmartVideGenerator.delayForSmartVide.first;

    /**
     * detectPOI stops reading POIs as soon as it finds this false.
     */
    private boolean bisAudioGuideActivated = true;
    /**
     * Instructions already spoken, in order; a new instruction is read only when it differs from
     * the last entry, so repeated states for the same advice stay silent.
     */
    private ArrayList<String> arrayAudioDirections = new ArrayList<>();
    /**
     * playPOIOnly silences turn instructions and wrong-way warnings; POI texts, facts and
     * straight-on advice are still read.
     */
    private TTSType TTSTypeSelected = TTSType.playAll;


    /**
     * Registered for ACTION_BATTERY_LOW in onCreate and unregistered in onDestroy; it returns
     * early until language resources exist, since the message text comes from them.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (mLanguageRessource == null) return;
            AudioService.getInstance().playTTS(mLanguageRessource.getLowBattery(), false);
        }
    };


    private String localizedErrorTooFar;

    /**
     * Metres to the next advice point from the latest navigation state; shown on screen and
     * compared with SmartVideGenerator.THRESHOLD_X before a fact is generated.
     */
    private int distanceToNextAdvice = 0;

    private ArrayList<View> menuElements = new ArrayList<>();

    /**
     * Bound in onStart through mServiceConnection and set back to null on disconnect; mBound
     * guards the unbind in onStop.
     */
    private LocationUpdatesService mService = null;
    private Intent mLocationServiceIntent = null;
    private boolean mBound = false;
    /**
     * Makes the "enable location" dialog appear at most once per activity instance.
     */
    private boolean hasMissingLocationAlertBeenShowed = false;
    private SKCurrentPositionProvider currentPositionProvider;

    private boolean isStatViewVisible = false;
    /**
     * Holds the time of the last heading sent to the map in onSensorChanged, used to let at most
     * one heading through per 30 ms.
     */
    private long lastTimeWhenReceivedGpsSignal;
    /**
     * Smoothed heading in degrees, kept in the range 0 to 360 by the wrap-around branch of
     * applySmoothAlgorithm.
     */
    private float currentCompassValue;
    FloatingActionMenu menuButton;
    private boolean isNavigationPaused = false;
    /**
     * True while the map rotates with the device; onPause and onResume stop and restart the
     * orientation sensor based on it.
     */
    private boolean headingOn;
    /**
     * Counts positions in a row with horizontal accuracy of 150 m or worse; it is reset at 3, when
     * the no-signal panel is shown, and on any better fix.
     */
    private byte numberOfConsecutiveBadPositionReceivedDuringNavi;
    /**
     * Non-null only while the orientation sensor is registered; onSensorChanged ignores events
     * while it is null.
     */
    private float[] orientationValues;
    /**
     * Last position used as the baseline in updateStats; distance and ascent are measured from it
     * and it then moves to the current position.
     */
    private SKPosition savedPositionForDistance;
    /**
     * 3.1-second Timer that refreshes the distance labels; created once, in the first
     * onRouteCalculationCompleted.
     */
    private Timer threeSecondChrono;


    private int animationCounter = 0;
    /**
     * A single object with ID 9999 is reused, so addDestinationAnnotation moves the same flag
     * instead of adding a second one.
     */
    private SKAnnotation destinationFlagAnnotation = new SKAnnotation(9999);
    /**
     * Tells onRouteCalculationCompleted what to say once the route is ready; it is set to an empty
     * string after every completion.
     */
    private String caseAudioSpeak;
    private Drawable emergencyImage;
    private Drawable infoImage;
    private Drawable soundOnImage;
    private Drawable soundOffImage;

    private LanguageRessource mLanguageRessource;

    private DatabaseReference mDatabase;

    com.github.clans.fab.FloatingActionButton etiquetteButton;
    com.github.clans.fab.FloatingActionButton soundButton;
    com.github.clans.fab.FloatingActionButton sendEmergencyMessageButton;

    /**
     * Stays undetermined until the first position arrives after the map is ready; the start button
     * shows a waiting toast while undetermined and a dialog while tooFar.
     */
    private DistanceToRoute distanceToRoute = DistanceToRoute.undetermined;
    /**
     * Loaded from the user's data and increased by each save; its remainder modulo 2000 carries
     * partial distance into the next points calculation.
     */
    private int totalDistanceRun = 0;
    /**
     * Sum of points from every attributePoints call in this session, passed to the statistics
     * screen.
     */
    private int pointsWonThisNavigation = 0;

    /**
     * Order matters: mRoute must be set before createView reads its city and name, and createView
     * must run before startSKMapsDataLoading uses the views and the map holder it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getExtras().getBoolean("restoreRoute");
        mLocationServiceIntent = new Intent(this, LocationUpdatesService.class);
        // The route comes from the "usedSmartRun" parcelable extra when present, otherwise from
        // AppDataHolder; a failure to read the parcel is only logged.
        if (getIntent().hasExtra("usedSmartRun")) {
            try {
                mRoute = getIntent().getExtras().getParcelable("usedSmartRun");
            } catch (Exception e) {
                Timber.e(e.getLocalizedMessage());
            }
        } else mRoute = AppDataHolder.getCurrentRoute();
        isFromSplashActivity = getIntent().getExtras().getBoolean("fromSplashActivity", false);
        createView();
        startSKMapsDataLoading();
        // Reads which screen opened this one, which decides where the up and back buttons go.
        fetchStateNavigation();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));


    }

    /**
     * Only the first key found is read, and the holder is cleared right after, so a later screen
     * cannot see a stale origin.
     */
    private void fetchStateNavigation() {
        if (StateNavigationHolder.getInstance().hasExtra("fromDetailsActivity")) {
            isFromDetailsActivity = (Boolean) StateNavigationHolder.getInstance().getExtra("fromDetailsActivity");
            StateNavigationHolder.getInstance().clear();
        } else if (StateNavigationHolder.getInstance().hasExtra("fromRouteListActivity")) {
            isFromRouteListActivity = (Boolean) StateNavigationHolder.getInstance().getExtra("fromRouteListActivity");
            StateNavigationHolder.getInstance().clear();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CODE_SPOTIFY:
                if (resultCode == RESULT_OK) {
                    // A link that cannot be parsed gives a null ID and nothing is opened.
                    String id = SpotifyUtils.parseSpotifyLink(spotify_link);
                    if (id != null) {
                        SpotifyUtils.launchSpotifyIntent(this, id);
                    }
                }
                break;
            case LOGIN_CODE:
                if (resultCode == RESULT_OK) {
                    // The user may have switched account by logging in, so user data, including
                    // the total distance used for points, is read again.
                    fetchUserInfo();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("ERROR", "Low memory warning");
        Crashlytics.log("Low memory warning");

    }

    /**
     * When the map SDK is not initialized nothing is inflated and every view field stays null;
     * otherwise the layout is built, listeners attached and the pre-run layout applied.
     */
    public void createView() {

        if (SKMaps.getInstance().isSKMapsInitialized()) {
            setContentView(R.layout.activity_navigation);
            mDatabase = FirebaseDatabase.getInstance().getReference();
            mapLayout = findViewById(R.id.VIEW_Map);
            etiquetteLayout = findViewById(R.id.VIEW_Etiquette);
            actionLayout = findViewById(R.id.VIEW_Action_Required);
            statsLayout = findViewById(R.id.VIEW_Stats);
            pauseLayout = findViewById(R.id.BTN_Pause);
            progressLayout = findViewById(R.id.VIEW_Loading_Navigation);
            LLH_Start_Navigation = findViewById(R.id.LLH_Start_Navigation);
            BTN_StartNavigation = findViewById(R.id.RLL_Ending_LookToSR);
            VIEW_ResumeOrFinish = findViewById(R.id.VIEW_ResumeOrFinish);
            RLL_SlidingFadeEffect = findViewById(R.id.RLL_SlidingFadeEffect);
            RLL_Informations = (RelativeLayout) findViewById(R.id.instructions_container);

            // On API level 22 and below the stats background is tinted in code with the secondary
            // colour.
            if (Build.VERSION.SDK_INT <= 22) {
                statsLayout.getBackground().setColorFilter(getResources().getColor(R.color.SecondaryColor), PorterDuff.Mode.SRC);
            }
            BTN_Close_Grey = (ImageButton) findViewById(R.id.BTN_Close_Grey_Nav);
            BTN_Close_Action_View = (ImageButton) findViewById(R.id.BTN_Quit_NoGPS_View);
            
            BTN_FollowUser = (ImageButton) findViewById(R.id.BTN_FollowUser);
            BTN_Spotify = (FloatingActionButton) findViewById(R.id.BTN_Spotify);
            BTN_DownloadRouteMap = (Button) findViewById(R.id.BTN_DownloadRouteMap);
            BTN_DiscoverApp = (Button) findViewById(R.id.BTN_DiscoverApp);
            logoSponsorContainer = (LinearLayout) findViewById(R.id.logo_sponsor_container);
            sponsorContainer = (RelativeLayout) findViewById(R.id.header_sponsor);
            cityName = (TextView) findViewById(R.id.city_name_toolbar);
            IMG_NoGPS = (ImageView) findViewById(R.id.IMG_NoGPS);
            IMG_CurrentAdvice = (ImageView) findViewById(R.id.IMG_Directions);
            
            BTN_Resume = (Button) findViewById(R.id.BTN_RESUME);
            BTN_Finish = (Button) findViewById(R.id.BTN_FINISH);
            TXT_Action_View = (TextView) findViewById(R.id.TXT_View_Action);
            TXT_ChronoRun = (TextView) findViewById(R.id.TXT_Time_Navigation);
            TXT_DistanceToDestination = (TextView) findViewById(R.id.TXT_Number_KM_Left);
            TXT_Speed = (TextView) findViewById(R.id.TXT_Speed);
            TXT_DistanceToCurrentAdvive = (TextView) findViewById(R.id.TXT_DistanceIndication);
            TXT_NextStreetName = (TextView) findViewById(R.id.TXT_Next_Direction);
            TXT_NavigationCityName = (TextView) findViewById(R.id.TXT_NavigationCityName);
            TXT_NavigationRouteName = (TextView) findViewById(R.id.TXT_NavigationRouteName);
            TXT_AnnotationMeterDistanceCurrentAdvice = (TextView) findViewById(R.id.TXT_m_navigation_distance);
            TXT_InfoProgressbar = (TextView) findViewById(R.id.TXT_Info_Progress);
            TXT_ChronoProgressBar = (TextView) findViewById(R.id.TXT_Chrono_Progress_Button);
            TXT_Ending_LookToSR = (TextView) findViewById(R.id.TXT_Ending_LookToSR);
            TXT_m_Distance = (TextView) findViewById(R.id.TXT_KM_Navigation);
            
            mapHolder = (SKMapViewHolder) findViewById(R.id.map_surface_holder);
            PRB_CircularLoading = (ProgressBar) findViewById(R.id.PRB_CircularLoading);
            PRB_Navigation_Loading = (ProgressBar) findViewById(R.id.PRB_Navigation_Loading);
            PRB_Navigation_Loading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.MULTIPLY);

            etiquetteButton = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.etiquette_fab);
            soundButton = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.sound_fab);
            sendEmergencyMessageButton = (com.github.clans.fab.FloatingActionButton) findViewById(R.id.emergency_fab);
            menuButton = (FloatingActionMenu) findViewById(R.id.menu_fab);


            // mutate gives each icon its own drawable state, so the white colour filter does not
            // change the same drawables used elsewhere through Resources.
            soundOnImage = getResources().getDrawable(R.drawable.ic_volume_high).mutate();
            soundOffImage = getResources().getDrawable(R.drawable.ic_volume_off).mutate();
            emergencyImage = getResources().getDrawable(R.drawable.ic_message_alert_outline).mutate();
            infoImage = getResources().getDrawable(R.drawable.ic_information_outline).mutate();
            soundOnImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            soundOffImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            emergencyImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            infoImage.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            etiquetteButton.setImageDrawable(infoImage);
            soundButton.setImageDrawable(soundOnImage);
            sendEmergencyMessageButton.setImageDrawable(emergencyImage);

            localizedErrorTooFar = getApplicationContext().getResources().getString(R.string.ERROR_TOO_FAR);
            // The maximum matches the 3000 ms countdown in callingProgressBarWithSenderID, so
            // progress equals elapsed milliseconds.
            PRB_CircularLoading.setMax(3000);
            initToolbar();

            TXT_NavigationCityName.setText(mRoute.getCity().getName());
            spotify_link = mRoute.getCity().getSpotifyURL();
            TXT_NavigationRouteName.setText("Smart Run : " + mRoute.getName().getValue());
            cityName.setText(mRoute.getName().getValue());

            // Waits for the label to be measured, then sizes the pin icon to the label height
            // minus 20 px keeping its aspect ratio, and removes itself so it runs once. A 40×60
            // icon on an 80 px label gets right edge 40 and bottom 60.
            TXT_NavigationCityName.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Drawable drawable = getApplicationContext().getDrawable(R.drawable.picto_pin);
                    drawable.setBounds(5, 5, drawable.getIntrinsicWidth() * (TXT_NavigationCityName.getMeasuredHeight() - 20) / drawable.getIntrinsicHeight(), TXT_NavigationCityName.getMeasuredHeight() - 20);
                    TXT_NavigationCityName.setCompoundDrawables(drawable, null, null, null);
                    TXT_NavigationCityName.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // City and route labels are shown only when this screen was opened from the splash
            // screen.
            if (isFromSplashActivity) {
                TXT_NavigationRouteName.setVisibility(View.VISIBLE);
                TXT_NavigationCityName.setVisibility(View.VISIBLE);
            } else {
                TXT_NavigationRouteName.setVisibility(View.INVISIBLE);
                TXT_NavigationCityName.setVisibility(View.INVISIBLE);
            }

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            User.getInstance().sendRouteIsOpenedTracker(mRoute.getKey());

            initListeners();

            loadSponsor(mRoute);
            // Without sponsors the header is hidden; with sponsors the map is laid out below the
            // sponsor container.
            if (mRoute.getTheSponsor() == null || mRoute.getTheSponsor().size() == 0) {
                sponsorContainer.setVisibility(View.GONE);
                isSponsorVisible = false;
                Log.d("SPONSOR", "NULL");
            } else {
                loadSponsor(mRoute);
                Log.d("SPONSOR", mRoute.getTheSponsor().toString());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.sponsor_container);
                layoutParams.setMargins(0, 0, 0, 0);
                mapLayout.setLayoutParams(layoutParams);
            }

            spotify_link = mRoute.getCity().getSpotifyURL();
            setVisibilityLooktoSR();
        }
    }

    /**
     * The up button marks the navigation origin in ExtendedDataHolder, then goes back to the route
     * list with its saved state or tears the session down through destroyActivity.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_navigation);

        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtendedDataHolder.getInstance().putExtra("fromNavigationActivity", true);
                if (isFromRouteListActivity) {
                    startRouteListActivityWithData();
                    finish();
                } else {
                    destroyActivity();
                }
            }
        });
    }

    /**
     * Wires every button, then picks the map connectivity mode from whether the city's map package
     * is installed.
     */
    private void initListeners() {
        BTN_Close_Grey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etiquetteLayout.setVisibility(View.INVISIBLE);
            }
        });



        BTN_FollowUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the button is on screen; it recentres with a 500 ms animation,
                // turns rotation off, brings back the stats panel and reports the last position to
                // the positioner again.
                if (BTN_FollowUser.isShown()) {
                    followTheUserWithHeading(500);
                    setHeading(false);
                    animateStatLayoutShowAndHideFollowUser();
                    SKPositionerManager.getInstance().reportNewGPSPosition(myPosition);
                }
            }
        });

        BTN_Spotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics.getInstance(NavigationActivity.this).logEvent("playlist_spotify_opened", null);

                // With the app installed the parsed ID is opened; without it the raw link with "?"
                // appended goes to the same helper.
                if (SpotifyUtils.spotifyInstalled(getApplicationContext())) {
                    String id = SpotifyUtils.parseSpotifyLink(spotify_link);
                    if (id != null) {
                        SpotifyUtils.launchSpotifyIntent(getApplicationContext(), id);
                    }
                } else {
                    SpotifyUtils.launchSpotifyIntent(getApplicationContext(), spotify_link + "?");
                }
            }
        });

        etiquetteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etiquetteLayout.setVisibility(View.VISIBLE);
            }
        });

        sendEmergencyMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareEmergencySMS();
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two speech modes and updates label and icon to match.
                switch (TTSTypeSelected) {
                    case playAll:
                        TTSTypeSelected = TTSType.playPOIOnly;
                        soundButton.setLabelText(getResources().getString(R.string.AUDIO_GUIDANCE_INACTIVE));
                        soundButton.setImageDrawable(soundOffImage);
                        break;
                    case playPOIOnly:
                        TTSTypeSelected = TTSType.playAll;
                        soundButton.setLabelText(getResources().getString(R.string.AUDIO_GUIDANCE_ACTIVE));
                        soundButton.setImageDrawable(soundOnImage);
                        break;
                }
            }
        });




        BTN_Finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endingSmartRunNotCompleted();
            }
        });

        BTN_Resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeNavigation();
            }
        });

        // Press and hold to pause: a touch down starts the 3-second countdown with sender 2,
        // lifting the finger cancels it, so only a full 3-second hold reaches pauseNavigation.
        // Returning true consumes every touch event.
        pauseLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PRB_CircularLoading.setProgress(0);
                    callingProgressBarWithSenderID(2, getApplicationContext().getResources().getString(R.string.PAUSE_SR));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    releaseProgressBar();
                }
                return true;
            }
        });

        // One connectivity mode is used when the city's map is installed and another otherwise;
        // without the map and without internet an alert says the map cannot load.
        if (checkIfMapInstalled()) {
            SKMaps.getInstance().setConnectivityMode((byte) 2);
        } else {
            SKMaps.getInstance().setConnectivityMode((byte) 1);
            if (!AppUtils.getInstance().isOnline()) {
                AlertCreator.createAlert(getString(R.string.INFORMATION), getString(R.string.ERROR_MAP_NO_INTERNET), getString(R.string.OK), this).show();
            }
        }



        BTN_DownloadRouteMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initFragmentDownload();
            }
        });

        // The first tap ever shows the intro slides and stores SEEN_TUTORIAL_V2 in UserPrefs;
        // every later tap opens the login screen for a result.
        final SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences("UserPrefs", MODE_PRIVATE);
        BTN_DiscoverApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sharedPreferences.contains("SEEN_TUTORIAL_V2")) {
                    sharedPreferences.edit().putBoolean("SEEN_TUTORIAL_V2", true).apply();
                    Intent intent = new Intent(NavigationActivity.this, IntroSliderActivity.class);
                    intent.putExtra("fromNavigation", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(NavigationActivity.this, LoginProvidersActivity.class);
                    intent.putExtra("idCaller", "CALL_FROM_NAVIGATION");
                    startActivityForResult(intent, LOGIN_CODE);
                }
            }
        });
    }

    /**
     * Only runs once the SDK is initialized; initializeMap must come before
     * fetchAllDataAndInitAudio because the fetch chain requests updates from
     * currentPositionProvider once GPX data arrives.
     */
    private void startSKMapsDataLoading() {

            if (SKMaps.getInstance().isSKMapsInitialized()) {
                initAudio();
                currentPositionProvider = initializeMap();
                fetchAllDataAndInitAudio();
                getSmartVide();
                fetchUserInfo();
            }
    }

    /**
     * Called from initAudioResources, so the start button works only after language resources
     * exist. Checks run in order: location permission, route closed, no GPX data, distance
     * unknown, too far; only when all pass does the run start.
     */
    public void enableStartNavigation() {
        BTN_StartNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkLocalisationPermission()) {
                    // Requests updates again on each tap, so positions start flowing even when
                    // permission was granted after loading.
                    currentPositionProvider.requestLocationUpdates(AppUtils.hasGpsModule(NavigationActivity.this), AppUtils.hasNetworkModule(NavigationActivity.this), false);
                    AudioService.getInstance().getCurrentSynth().stop();

                    // A closed route shows its name with opening and closing times formatted as
                    // HH:mm, and nothing else happens.
                    if (mRoute.checkHourForAvaibility() == Route.StatusParc.closed) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(NavigationActivity.this);
                        SimpleDateFormat ft = new SimpleDateFormat("HH:mm");
                        TextView title = new TextView(NavigationActivity.this);
                        title.setText(R.string.CLOSING);
                        title.setGravity(Gravity.CENTER);
                        title.setTextSize(20);
                        title.setPadding(0, 20, 0, 0);
                        TextView msg = new TextView(NavigationActivity.this);
                        msg.setText(getResources().getString(R.string.CLOSING_DETAIL, mRoute.getName().getValue(), ft.format(mRoute.getOpeningDate()), ft.format(mRoute.getClosingDate())));
                        msg.setGravity(Gravity.CENTER);
                        msg.setPadding(10, 40, 10, 0);
                        msg.setTextSize(16);
                        builder.setView(msg)
                                .setCustomTitle(title)
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else if (mRoute.getArrayGPXLocation() == null || mRoute.getArrayGPXLocation().size() == 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(NavigationActivity.this);
                        builder.setMessage(getResources().getString(R.string.NO_GPX_DATA));
                        builder.setNegativeButton(getResources().getString(R.string.CANCEL), null);
                        builder.show();

                    } else if (distanceToRoute == DistanceToRoute.undetermined) {
                        AlertCreator.createToast(getResources().getString(R.string.WAITING_GPS), NavigationActivity.this).show();
                    } else if (distanceToRoute == DistanceToRoute.tooFar) {
                        AlertsManager.showUserTooFarDialog(NavigationActivity.this, new OnAlertClosed() {
                            @Override
                            public void onClosed() {

                            }
                        });
                    } else {
                        // Moves the route's beginning to the point nearest the runner, using the
                        // computed route when one exists and the raw GPX otherwise.
                        if (myPosition != null) {
                            if (realTablePointGPX.isEmpty()) {
                                mRoute.setArrayGPXLocation(CoordinateUtils.changeBeginningOfSmartRunWithNearestPoint(mRoute.getArrayGPXLocation(), myPosition, mRoute.getStartingPointStatic()));
                            } else {
                                mRoute.setArrayGPXLocation(CoordinateUtils.changeBeginningOfSmartRunWithNearestPoint(realTablePointGPX, myPosition, mRoute.getStartingPointStatic()));
                            }
                        }
                        BTN_DownloadRouteMap.setVisibility(View.GONE);
                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                        // The up button is disabled for the run, leaving the pause and finish flow
                        // as the way out.
                        getSupportActionBar().setHomeButtonEnabled(false);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        LLH_Start_Navigation.setVisibility(View.INVISIBLE);

                        mapView.centerOnCurrentPosition(20, true, 2000);

                        // With sponsors the announcement is intro, first name, then "and" plus
                        // each further name, then the closing text; for A and B: intro + A + and +
                        // B + more. launchSmartRun is also an interfaceAudioService callback;
                        // without sponsors it is called directly here.
                        if (mRoute.getTheSponsor() != null) {
                            String annonceSponsor = mLanguageRessource.getAnnonceSponsor();

                            Boolean first = true;
                            for (Sponsor s : mRoute.getTheSponsor()) {

                                if (!first) {
                                    annonceSponsor += mLanguageRessource.getAnd();
                                }
                                annonceSponsor += s.getVocal();
                                first = false;
                            }
                            annonceSponsor += mLanguageRessource.getMoreSponsorInformations();
                            AudioService.getInstance().setAnnonceSponsor(annonceSponsor);
                            AudioService.getInstance().playTTS(annonceSponsor, true);

                        } else {
                            launchSmartRun();
                        }
                    }
                }
            }
        });
    }


    /**
     * Pre-run layout: the start button shows unless login is required and the current user is
     * anonymous, in which case the discover button replaces it; the download button appears only
     * when the city map is missing.
     */
    private void setVisibilityLooktoSR() {
        try {
            mapLayout.setVisibility(View.VISIBLE);
        } catch (Exception e){
            Timber.e(e.getLocalizedMessage());
        }
        statsLayout.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.INVISIBLE);
        LLH_Start_Navigation.setVisibility(View.VISIBLE);
        pauseLayout.setVisibility(View.INVISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        BTN_Spotify.setVisibility(View.INVISIBLE);
        actionLayout.setVisibility(View.INVISIBLE);
        etiquetteLayout.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.INVISIBLE);

        if (AppPropertiesConfiguration.isLoginAnonymousOnly) {
            BTN_DiscoverApp.setVisibility(View.GONE);
            BTN_StartNavigation.setVisibility(View.VISIBLE);

            if (checkIfMapInstalled()) {
                BTN_DownloadRouteMap.setVisibility(View.GONE);
            } else {
                BTN_DownloadRouteMap.setVisibility(View.VISIBLE);
            }
        } else {
            if (FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                BTN_DiscoverApp.setVisibility(View.VISIBLE);
                BTN_DownloadRouteMap.setVisibility(View.GONE);
                BTN_StartNavigation.setVisibility(View.GONE);
            } else {
                BTN_DiscoverApp.setVisibility(View.GONE);
                BTN_StartNavigation.setVisibility(View.VISIBLE);

                if (checkIfMapInstalled()) {
                    BTN_DownloadRouteMap.setVisibility(View.GONE);
                } else {
                    BTN_DownloadRouteMap.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Guidance layout: the sponsor header moves below the instructions and the map below the
     * sponsor header; the playlist button shows only when the selected city in ExtendedDataHolder
     * has a non-empty link.
     */
    private void setVisibilityGoToSR() {
        BTN_StartNavigation.setVisibility(View.INVISIBLE);
        pauseLayout.setVisibility(View.VISIBLE);
        AnimationHandler.fadeOut(toolbar, 800, 1f);
        LLH_Start_Navigation.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.instructions_container);
        layoutParams.setMargins(0, 0, 0, 0);
        sponsorContainer.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams1.addRule(RelativeLayout.BELOW, R.id.sponsor_container);
        layoutParams1.setMargins(0, 0, 0, 0);
        mapLayout.setLayoutParams(layoutParams1);

        City mCity = (City) ExtendedDataHolder.getInstance().getExtra("selectedCity");

        if (mCity == null || mCity.getSpotifyURL() == null || mCity.getSpotifyURL().equals("")){
        } else {
            BTN_Spotify.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Layout for a navigation resumed in progress: only the pause control stays, and the toolbar
     * fades out.
     */
    private void setVisibilityFromRestoreNavigation(){
        etiquetteLayout.setVisibility(View.INVISIBLE);
        BTN_StartNavigation.setVisibility(View.INVISIBLE);
        pauseLayout.setVisibility(View.VISIBLE);
        BTN_Spotify.setVisibility(View.INVISIBLE);
        menuButton.setVisibility(View.INVISIBLE);
        AnimationHandler.fadeOut(toolbar, 800, 1f);
    }

    /**
     * Fetches sponsor details and shows logos only on success; errors are ignored and the header
     * stays empty.
     */
    private void loadSponsor(final Route mRoute) {
        if (mRoute.getTheSponsor() == null) return;
        mRoute.fetchSponsor(getApplicationContext(), new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean bool) {
                if (!bool) return;
                fetchAndDisplayLogoAllSponsors(mRoute);


            }


            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {

            }
        });
    }

    /**
     * Clears the container first so repeated calls do not duplicate logos; each sponsor gets one
     * image view loaded by Glide that opens its sheet when tapped.
     */
    private void fetchAndDisplayLogoAllSponsors(Route mRoute) {
        if (mRoute.getTheSponsor() == null) return;
        logoSponsorContainer.removeAllViews();
        Log.d("sponsor container", "visible : " + logoSponsorContainer.getVisibility() );
        for (final Sponsor mSponsor : mRoute.getTheSponsor()) {
            Log.d("Sponsor fetched", mSponsor.getName() + " " + mSponsor.getLogoURL());
            ImageView imageView = new ImageView(getBaseContext());
            Glide.with(this)
                    .load(mSponsor.getLogoURL())
                    .into(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackground(getResources().getDrawable(R.color.clear));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSponsor(mSponsor);
                }
            });
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(20, 0, 20, 0);
            imageView.setLayoutParams(layoutParams);
            imageView.setPadding(0, 0, 0, 0);
            logoSponsorContainer.addView(imageView);

        }
    }

    /**
     * The sheet is shown only when the sponsor has at least one GPS point; the map then animates
     * to the first one.
     */
    public void showSponsor(Sponsor mSponsor) {
        Log.i("sponsor", "showing");
        SponsorAnnotationBottomSheet bottomSheet = new SponsorAnnotationBottomSheet();
        if (bottomSheet != null) {
            Log.i("sponsor", "not null : " + mSponsor.toString());
            bottomSheet.setmSponsor(mSponsor);
            bottomSheet.reloadSponsorAnnotation();
            if (mSponsor.getArrayGPS() != null && !mSponsor.getArrayGPS().isEmpty()) {
                Log.i("sponsor","has gps coords");
                SKCoordinate coordinate = mSponsor.getArrayGPS().get(0);
                mapView.animateToLocation(coordinate, 400);
                bottomSheet.show(getSupportFragmentManager(), "SPONSOR_FRAG");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound through the application context, the same context onStop unbinds with.
        getApplicationContext().bindService(mLocationServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }


    @Override
    protected void onStop() {
        if (mBound) {
            getApplicationContext().unbindService(mServiceConnection);
            mBound = false;
        }
        super.onStop();
    }

    /**
     * Picks the best language for the route; with none available no audio resources are built and
     * the start button gets no listener. Runs at load and again after all data is fetched.
     */
    private void initAudio() {
        isTTSEngineReady = true;
        Language.LanguageAvailable languageForAudio = mRoute.checkBestLanguage();
        if (languageForAudio != null) {
            initAudioResources(languageForAudio);
        }
    }

    /**
     * Fetch chain: point values, then GPX, then one of two branches. When the city POI list is
     * known, route POI details are fetched. Otherwise the city POI list is fetched, after which
     * the whole chain restarts and takes the route branch (a city without POIs goes straight to
     * onAllDataFetched). The error callbacks here do nothing, so
     * the loading spinner stays visible after a failure.
     */
    public void fetchAllDataAndInitAudio() {
        // The spinner stays up until both the data and the distance classification are known;
        // onAllDataFetched and the receive*Notification methods each hide it only when the other
        // part is done.
        if (PRB_Navigation_Loading.getVisibility() != View.VISIBLE) {
            PRB_Navigation_Loading.setVisibility(View.VISIBLE);
        }

        Points.fetchData(new OnPointsEnumInitialized() {
            @Override
            public void onSuccess(Boolean arePointsCharged) {
                // GPX is requested only after point values are loaded; a false result ends the
                // chain here.
                mRoute.fetchGPX(new onFirebaseRequestComplete() {
                    @Override
                    public void onCompletion(Boolean bool) {
                        Log.i("LIFECYCLE", "GPX fetched with success");
                        if (!bool) return;
                        // Position updates are requested once GPX exists, so the position handler
                        // has a route to measure against.
                        if (checkLocalisationPermission() && currentPositionProvider != null) {
                            currentPositionProvider.requestLocationUpdates(AppUtils.hasGpsModule(NavigationActivity.this), AppUtils.hasNetworkModule(NavigationActivity.this), false);
                        }
                        if (mRoute.getCity().getPointOfInterestArrayList() != null && !mRoute.getCity().getPointOfInterestArrayList().isEmpty()) {
                            Log.i("LIFECYCLE", "POI from City retrieved");
                            mRoute.fetchPOIArrayList(new onFirebaseRequestComplete() {
                                @Override
                                public void onCompletion(Boolean bool) {
                                    Log.i("LIFECYCLE", "POI from route fetched with success");

                                    // Reset before the per-POI fetches, since the chain may run
                                    // more than once.
                                    reponse = 0;
                                    // The city list is replaced by an empty one once route POIs
                                    // are fetched.
                                    mRoute.getCity().setPointOfInterestArrayList(new ArrayList<PointOfInterest>());
                                    // A route without POIs skips the detail fetches and finishes
                                    // loading at once.
                                    if (mRoute.getPointOfInterestArrayList() == null || mRoute.getPointOfInterestArrayList().isEmpty()) onAllDataFetched();
                                    else fetchPoiFromRoute();
                                }

                                @Override
                                public void onFirebaseError(FirebaseRequestError.Error error) {
                                }
                            });
                        } else {
                            Log.i("LIFECYCLE", "Will fetch POI from City");
                            mRoute.getCity().fetchPOIArrayList(new onFirebaseRequestComplete() {
                                @Override
                                public void onCompletion(Boolean bool) {
                                    if (bool && (mRoute.getCity().getPointOfInterestArrayList() == null || mRoute.getCity().getPointOfInterestArrayList().isEmpty())) {
                                        // A city without POIs: restarting would fetch them again forever.
                                        onAllDataFetched();
                                    } else if (bool) {
                                        Log.i("LIFECYCLE", "POI from City fetched with success, restart function");
                                        fetchAllDataAndInitAudio();
                                    } else
                                        Log.i("LIFECYCLE", "POI from City fetched with error");
                                }

                                @Override
                                public void onFirebaseError(FirebaseRequestError.Error error) {
                                    Crashlytics.log("POI from city could not been retrieved : " + error.toString());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFirebaseError(FirebaseRequestError.Error error) {

                    }
                });
            }
        });
    }

    /**
     * Sorts each fetched POI into the annotation list or one of the two direction lists. Callbacks
     * append in completion order, not route order. onAllDataFetched fires once every POI has
     * reported.
     */
    private void fetchPoiFromRoute(){
        // Starts one detail fetch per route POI; all run at the same time and report through the
        // shared counter.
        for (final PointOfInterest poi : mRoute.getPointOfInterestArrayList()) {
            poi.fetchDescAndName(mRoute.getCity().getKey(), new onFirebaseRequestComplete() {
                @Override
                public void onCompletion(Boolean bool) {
                    if (bool) {
                        // The two directional types go to the list for their orientation; every
                        // other type becomes a map pin.
                        if (poi.getType() == PointOfInterest.Type.directionnelAntiHoraire || poi.getType() == PointOfInterest.Type.directionnelHoraire) {
                            if (poi.getType() == PointOfInterest.Type.directionnelAntiHoraire) {
                                arrayPOIDirectionnelAntiHoraire.add(poi);

                            } else if (poi.getType() == PointOfInterest.Type.directionnelHoraire) {
                                arrayPOIDirectionnelHoraire.add(poi);
                            }
                        } else {
                            arrayPOIAnnotation.add(poi);
                        }
                    }
                    // A POI missing from POI_V2 still counts, so the route is drawn without it.
                    reponse ++;
                    if (reponse == mRoute.getPointOfInterestArrayList().size()) {
                        onAllDataFetched();
                    }
                }
                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {
                    // A failure also counts, so with 5 POIs and one failure onAllDataFetched still
                    // fires after the fifth callback.
                    reponse ++;
                    if (reponse == mRoute.getPointOfInterestArrayList().size()) {
                        onAllDataFetched();
                    }
                }
            });
        }
    }

    /**
     * Marks data as ready and draws the route only if the map surface already exists and the GPX
     * list is not empty; otherwise onSurfaceCreated draws it later.
     */
    private void onAllDataFetched (){
        isDataFetched = true;
        if (isMapViewInitializerFinished && !mRoute.getArrayGPXLocation().isEmpty()) {
            drawGPXPolyline(mRoute.getArrayGPXLocation());
            showSRToUser();
            if (distanceToRoute != DistanceToRoute.undetermined) {
                PRB_Navigation_Loading.setVisibility(View.INVISIBLE);
            }
        }
        initAudio();
    }

    /**
     * Loads route facts into the city only when the route enables them; launchSmartVideTimer later
     * reads that list.
     */
    private void getSmartVide(){
        if (!mRoute.getSmartFactseEnable()){
            return;
        }
        mRoute.getCity().fetchSmartVideArrayList(new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean bool) {
                if (bool){
                    Log.i("LOAD","Smart Vide fetched with success");
                }
            }

            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {
                Log.d("ERROR","internet error while fetch Smart Vide");
            }
        });
    }

    /**
     * Configures the audio service with this activity as its listener, builds language resources,
     * and only then makes the start button active.
     */
    private void initAudioResources(Language.LanguageAvailable bestLanguageAvaibility){
        if (isTTSEngineReady && bestLanguageAvaibility != null) {
            Log.d("LIFECYCLE", "audio init with");
            AudioService.getInstance().configure(getApplicationContext(), bestLanguageAvaibility, this);
            mLanguageRessource = new LanguageRessource(bestLanguageAvaibility);
            enableStartNavigation();
        }
    }

    /**
     * Copies the stored total distance when present; otherwise totalDistanceRun keeps its value.
     */
    private void fetchUserInfo(){
        User.getInstance().fetchData(new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean bool) {
                if (User.getInstance().getTotalDistanceRun() != null){
                    totalDistanceRun = User.getInstance().getTotalDistanceRun();
                }
            }

            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {

            }
        });
    }

    /**
     * Builds the statistics shown at the end and, when the chrono is not 0, writes the history
     * entry and awards points; with 0 seconds nothing is written and the Statistic holds only
     * route, chrono, ascent and completion.
     */
    private Statistic saveRecordForHistoric(boolean hasCompletedSR){
        Statistic saveStats = new Statistic();
        if (User.getInstance().getWeight() != null){
            try{
                // A weight that is not a number is ignored and the Statistic keeps its own
                // default.
                saveStats.setUserWeight(Integer.parseInt(User.getInstance().getWeight()));
            } catch (NumberFormatException e) {
            }
        }
        saveStats.setRoute(mRoute);
        saveStats.setChronoInSecond(numberofSecondPastOnSR);
        saveStats.setAscent(ascent);
        saveStats.setRouteCompleted(hasCompletedSR);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Calendar cal = Calendar.getInstance();
        String format = dateFormat.format(cal.getTime());

        Map<String, Object> saveHistoric = new HashMap<>();
        if (numberofSecondPastOnSR != 0) {
            try {
                int travelledDistance = Math.round(distanceTravelled);
                saveStats.setTravelledDistance(travelledDistance);
                Double mediumSpeed = Statistic.returnmediumSpeed(travelledDistance, numberofSecondPastOnSR);
                // Minutes are an integer division, so 359 seconds count as 5 minutes.
                int kCalories = Statistic.calculateCalorie(mediumSpeed.floatValue(), saveStats.getUserWeight(), numberofSecondPastOnSR / 60);
                saveStats.setMediumSpeed(mediumSpeed.floatValue());
                saveStats.setkCalories(kCalories);

                saveHistoric.put("TravelledDistance", travelledDistance);
                saveHistoric.put("MediumSpeed", mediumSpeed.floatValue());
                saveHistoric.put("kCalories", kCalories);
                saveHistoric.put("dateLong", new Date().getTime());

            }catch (ConcurrentModificationException e){
                String msg = e.getMessage();
                mFirebaseAnalytics.logEvent("error_concurrentModif_try1", null);
                Log.d("ERROR", msg);
            } finally {
                // The finally block writes the core fields and attributes points even if the
                // derived values above threw.
                saveHistoric.put("SmartRun", mRoute.getKey());
                saveHistoric.put("ChronoInSecond", numberofSecondPastOnSR);
                saveHistoric.put("Ascent", ascent);
                saveHistoric.put("Date", format);
                saveHistoric.put("HasCompletedSR", hasCompletedSR);
                // The city POI list is emptied once route POIs are fetched, so the route's POIs give
                // the language.
                if (mRoute.getPointOfInterestArrayList() != null && mRoute.getPointOfInterestArrayList().size() != 0) {
                    saveHistoric.put("UsedLanguage", ((PointOfInterest) mRoute.getPointOfInterestArrayList().get(0)).getDescription().getLanguageCode());
                }
                saveHistoric.put("OS", "Android");
                attributePoints(saveStats);
                try {
                    // The key is created once and reused, so each save updates the same entry.
                    if (historicKey == null) {
                        historicKey = UUID.randomUUID().toString();
                    }
                    mDatabase.child( "User").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Historic").child(historicKey).updateChildren(saveHistoric);
                    if (User.isUserInArray(EMAIL_OF_LMST_MEMBERS_TO_TRACK)){
                        // The tracker list is copied under its lock, so the copy written to the
                        // database cannot change while the position thread adds to the list.
                        ArrayList<Map<String, Object>> trackerSnapshot;
                        synchronized (trackerPositionForLMSTmembers) {
                            trackerSnapshot = new ArrayList<>(trackerPositionForLMSTmembers);
                        }
                        mDatabase.child( "User").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Tracker").child(mRoute.getKey()).child(historicKey).setValue(trackerSnapshot);
                    }
                }catch (ConcurrentModificationException e){
                    Log.e("ERROR", e.getLocalizedMessage() + " at level 2 finally block");
                    mFirebaseAnalytics.logEvent("error_concurrentModif_try2", null);
                }
            }
        }
        return saveStats;
    }

    /**
     * Awards one run point per full 2000 m, counting the part left over in the stored total. With
     * 4500 m stored and 1700 m new, the remainder 500 plus 1700 gives 2200, so one point, and the
     * total becomes 6200. The total is written even when no distance was added.
     */
    private void attributePoints(Statistic saveStats) {
        if (distanceTravelledEverySaveForPoints != 0){
            double residueFromLastTime = totalDistanceRun % 2000;
            int numberOfPointsWon = (int) Math.floor((distanceTravelledEverySaveForPoints + residueFromLastTime) / 2000d);
            if (numberOfPointsWon > 0) {
                for (int i=1; i<=numberOfPointsWon;i++){
                    pointsWonThisNavigation += User.getInstance().givePoints(Points.run, new onFirebaseRequestComplete() {
                        @Override
                        public void onCompletion(Boolean bool) {

                        }

                        @Override
                        public void onFirebaseError(FirebaseRequestError.Error error) {

                        }
                    });
                }
            }
        }
        totalDistanceRun = totalDistanceRun + distanceTravelledEverySaveForPoints;
        // Stored at User/<uid>/TotalDistanceRun, where User reads it back.
        mDatabase.child("User").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("TotalDistanceRun").setValue(totalDistanceRun);
        distanceTravelledEverySaveForPoints = 0;

        saveStats.setPointsWonThisNavigation(pointsWonThisNavigation);
    }

    /**
     * Fits the map to the route's extreme coordinates with 60 px on each side, adds start and
     * destination flags for a fixed start, requests furniture pins, and adds POI pins, which add
     * sponsor pins after 500 ms.
     */
    public void showSRToUser() {
        SKCoordinate[] extremeCoord = CoordinateUtils.findExtremeCoordinatesIn(mRoute.getArrayGPXLocation());
        SKBoundingBox boundingBox = new SKBoundingBox(extremeCoord[0], extremeCoord[1]);
        mapView.fitBoundingBox(boundingBox, 60, 60, 60, 60);
        mFirebaseAnalytics.logEvent("route_opened", null);
        if (mRoute.getStartingPointStatic()) {
            addStartAnnotation();
            addDestinationAnnotation();
        }
        mRoute.getCity().fetchUrbanFurniture(new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean bool) {
                if (bool) {
                    addFurnitureAnnotation();
                }
            }

            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {

            }
        });

        addPOIAnnotation();

    }

    /**
     * Creates the position provider with this activity as its listener, registers every map
     * listener on the holder and resumes it; the provider is stored in the field and also
     * returned.
     */
    private SKCurrentPositionProvider initializeMap(){
        currentPositionProvider = new SKCurrentPositionProvider(this);
        currentPositionProvider.setCurrentPositionListener(this);
        mapHolder.setMapSurfaceCreatedListener(this);
        mapHolder.setPanListener(this);
        mapHolder.setMapAnnotationListener(this);
        mapHolder.setMapActionListener(this);
        mapHolder.setCompassListener(this);
        mapHolder.onResume();
        return currentPositionProvider;
    }

    /**
     * The primary label language follows R.string.LOCALISATION for "EN" or "FR", with English as
     * fallback; both international and local names are shown.
     */
    private void setMapInternationalization(){
        SKMapInternationalizationSettings skMapInternationalizationSettings = new SKMapInternationalizationSettings();

        if (getResources().getString(R.string.LOCALISATION).equals("EN")){
            skMapInternationalizationSettings.setPrimaryLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
        } else if (getResources().getString(R.string.LOCALISATION).equals("FR")){
            skMapInternationalizationSettings.setPrimaryLanguage(SKMaps.SKLanguage.LANGUAGE_FR);
        }

        skMapInternationalizationSettings.setFallbackLanguage(SKMaps.SKLanguage.LANGUAGE_EN);
        skMapInternationalizationSettings.setFirstLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_INTL);
        skMapInternationalizationSettings.setSecondLabelOption(SKMapInternationalizationSettings.SKMapInternationalizationOption.MAP_INTERNATIONALIZATION_OPTION_LOCAL);
        skMapInternationalizationSettings.setShowBothLabels(true);
        mapView.getMapSettings().setMapInternationalizationSettings(skMapInternationalizationSettings);
    }

    /**
     * Frames the city around its centre, then draws the route if data is already fetched; it turns
     * heading mode off and re-reports any known position to the positioner.
     */
    @Override
    public void onSurfaceCreated(SKMapViewHolder skMapViewHolder) {
        Log.i("LIFECYCLE", "Map surface created");

        mapHolder = skMapViewHolder;
        mapView = skMapViewHolder.getMapSurfaceView();
        mapView.getMapSettings().setCompassShown(false);
        SKBoundingBox boundingBox = mapView.getBoundingBoxForRegion(new SKCoordinateRegion(new SKCoordinate(mRoute.getCity().getLatitude(), mRoute.getCity().getLongitude()), 5f));
        mapView.fitBoundingBox(boundingBox, 60, 60, 60, 60);
        mapHolder.setScaleViewEnabled(false);
        isMapViewInitializerFinished = true;
        if (isDataFetched && !isRestoringActivity) {
            if (!mRoute.getArrayGPXLocation().isEmpty()) {
                drawGPXPolyline(mRoute.getArrayGPXLocation());
                showSRToUser();
            }
        } else if (isDataFetched && isRestoringActivity && hasStartNavigation) {
            calculateRoute(true);
            addPOIAnnotation();
        } else if (isDataFetched && isRestoringActivity && !hasStartNavigation) {
            if (!mRoute.getArrayGPXLocation().isEmpty()) {
                drawGPXPolyline(mRoute.getArrayGPXLocation());
                showSRToUser();
            }
        }
        mapView.getMapSettings().setHeadingMode(SKMapSettings.SKHeadingMode.NONE);
        if (myPosition != null) {
            SKPositionerManager.getInstance().reportNewGPSPosition(myPosition);
        }
        setMapInternationalization();
    }

    /**
     * Panning stops following the runner, hides the stats panel in favour of the follow button
     * during a run, and turns map rotation off.
     */
    @Override
    public void onActionPan() {
        if (mapView != null && mapView.getMapSettings() != null) {
            mapView.getMapSettings().setFollowPositions(false);
        }
        if (hasStartNavigation && isStatViewVisible) {
            animateStatLayoutHideAndShowFollowUser();
        }
        if (headingOn) {
            setHeading(false);
        }
    }

    @Override
    public void onRotateMap() {
        if (headingOn) {
            setHeading(false);
        }
    }

    /**
     * Dispatches on the ID range; IDs past a list's end are ignored, and the two flag IDs match no
     * branch.
     */
    @Override
    public void onAnnotationSelected(SKAnnotation skAnnotation) {

        if (skAnnotation.getUniqueID() >= ID_MIN_POI_ANNOTATION && skAnnotation.getUniqueID() < ID_MIN_FURNITURE_ANNOTATION) {
            int id = skAnnotation.getUniqueID() - ID_MIN_POI_ANNOTATION;
            if (id < arrayPOIAnnotation.size()) {
                PointOfInterest poi = arrayPOIAnnotation.get(id);

                FragmentManager fm = getSupportFragmentManager();
                // An open POI fragment is reused by its tag and reloaded; otherwise a new one is
                // created.
                Fragment f = fm.findFragmentByTag("annotation_poi");
                if (f != null && f instanceof POIAnnotationFragment) {
                    POIAnnotationFragment annotationFragment = (POIAnnotationFragment) f;
                    annotationFragment.setPOI(poi);
                    annotationFragment.reloadAnnotation();
                    annotationFragment.show(fm, "annotation_poi");
                } else {
                    POIAnnotationFragment poiFragment = POIAnnotationFragment.newInstance(poi);
                    poiFragment.show(fm, "annotation_poi");
                }

                mapView.animateToLocation(skAnnotation.getLocation(), 1000);
            }
        } else if (skAnnotation.getUniqueID() >= ID_MIN_FURNITURE_ANNOTATION && skAnnotation.getUniqueID() < ID_START_FLAG) {
            ArrayList<UrbanFurniture> fur = mRoute.getCity().getUrbanFurnitureArray();
            if (fur != null) {
                Integer index = skAnnotation.getUniqueID() - ID_MIN_FURNITURE_ANNOTATION;
                if (index < fur.size()) {
                    final SKCalloutView skCalloutView = mapHolder.getCalloutView();
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.item_annotation_title, null, false);

                    TextView title = (TextView) view.findViewById(R.id.TXT_Title_Annotation_POI);
                    TextView close = (TextView) view.findViewById(R.id.close_annotation);

                    UrbanFurniture.TypeFurniture type = fur.get(index).getType();

                    // Furniture callout titles exist for fountain and fitness only; other types
                    // keep the layout's default text.
                    if (type == UrbanFurniture.TypeFurniture.fountain) {
                        title.setText(getResources().getString(R.string.FOUNTAIN));
                    }
                    if (type == UrbanFurniture.TypeFurniture.fitness) {
                        title.setText(getResources().getString(R.string.FITNESS));
                    }

                    skCalloutView.setLeftImage(ContextCompat.getDrawable(getApplicationContext(), R.drawable.clear_drawable));
                    skCalloutView.setCustomView(view);
                    skCalloutView.setVerticalOffset(50.0f);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            skCalloutView.hide();
                        }
                    });
                    skCalloutView.showAtLocation(skAnnotation.getLocation(), false);
                    mapView.animateToLocation(skAnnotation.getLocation(), 1000);

                }
            }
        } else if (skAnnotation.getUniqueID() < ID_MIN_POI_ANNOTATION ) {
            mFirebaseAnalytics.logEvent("sponsor_pin_clicked", null);
            // Every sponsor whose recorded annotation IDs contain the tapped ID gets its sheet
            // shown.
            for (Sponsor sponsor : mRoute.getTheSponsor()) {
                if (sponsor.getIdAnnotation().indexOf(skAnnotation.getUniqueID()) != -1) {
                    showSponsor(sponsor);
                }
            }
        }

    }

    @Override
    public void onCompassSelected() {
        if (headingOn) {
            setHeading(false);
        } else {
            setHeading(true);
        }
    }

    /**
     * On: map rotates with the device and the sensor starts. Off: heading follows the route and
     * the sensor stops.
     */
    private void setHeading(boolean heading) {
        if (heading) {
            headingOn = true;
            mapView.getMapSettings().setHeadingMode(SKMapSettings.SKHeadingMode.ROTATING_MAP);
            startOrientationSensor();
        } else {
            headingOn = false;
            mapView.getMapSettings().setHeadingMode(SKMapSettings.SKHeadingMode.ROUTE);
            stopOrientationSensor();
        }
    }

    /**
     * Does nothing until a position is known; otherwise follows the runner at zoom 18 with an
     * animation of the given milliseconds.
     */
    private void followTheUserWithHeading(int time) {
        if (myPosition != null) {
            mapView.getMapSettings().setFollowPositions(true);
            mapView.centerOnCurrentPosition(18, true, time);
        }
    }

    /**
     * The 3-float buffer is allocated before registering, since onSensorChanged uses a non-null
     * buffer as the sign that the sensor is active.
     */
    private void startOrientationSensor() {
        orientationValues = new float[3];
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager
            .getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
    }

    private void stopOrientationSensor() {
        orientationValues = null;
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
    }

    /**
     * Moves the heading a fraction toward the reading along the shorter arc across 0/360. From 350
     * toward 10: (360 + 350 + 0.05 × 20) % 360 = 351. From 10 toward 350: (360 + 10 − 0.05 × 20) %
     * 360 = 9.
     */
    private void applySmoothAlgorithm(float precValue) {
        if (Math.abs(precValue - currentCompassValue) < 180) {
            currentCompassValue = currentCompassValue + SMOOTH_FACTOR_COMPASS * (precValue - currentCompassValue);
        } else {
            if (currentCompassValue > precValue) {
                currentCompassValue = (360 + currentCompassValue + SMOOTH_FACTOR_COMPASS * ((precValue + 360 - currentCompassValue) % 360)) % 360;
            } else {
                currentCompassValue = (360 + currentCompassValue - SMOOTH_FACTOR_COMPASS * ((360 - precValue + currentCompassValue) % 360)) % 360;
            }
        }
    }

    /**
     * Shows the waiting-for-GPS panel unless hideGPSLoading is set; its close button hides it and
     * keeps it hidden.
     */
    private void showLookingForSignalView() {
        if (hideGPSLoading == false) {
            actionLayout.setVisibility(View.VISIBLE);
            IMG_NoGPS.setVisibility(View.VISIBLE);
            BTN_Close_Action_View.setVisibility(View.VISIBLE);
            TXT_Action_View.setText(getResources().getString(R.string.WAITING_GPS));

            BTN_Close_Action_View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLookingForSignalView();
                }
            });
        }
    }

    /**
     * Any good fix calls this, so after the first good position the panel stays off until
     * launchSmartRun re-enables it.
     */
    private void hideLookingForSignalView() {
        actionLayout.setVisibility(View.INVISIBLE);
        hideGPSLoading = true;
    }

    /**
     * Runs a 3-second countdown ticking every 10 ms; the label shows seconds left rounded up, so
     * 2500 ms left shows "3". At the end sender 2 pauses navigation and sender 1 does nothing.
     */
    private void callingProgressBarWithSenderID(int senderID, String string) {
        TXT_InfoProgressbar.setText(string);
        senderProgressCase = senderID;
        timerForProgressBar = new CountDownTimer(3000, 10) {
            public void onTick(long millisUntilFinished) {
                String leftTime = String.valueOf((millisUntilFinished / 1000) + 1);
                System.out.print(leftTime);
                TXT_ChronoProgressBar.setText(leftTime);
                PRB_CircularLoading.setProgress((int) (3000 - millisUntilFinished));
            }

            public void onFinish() {
                PRB_CircularLoading.setProgress(3000);
                switch (senderProgressCase) {
                    case 1:
                        break;
                    case 2:
                        pauseNavigation();
                        break;
                    default:
                        break;
                }
            }
        }.start();
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The countdown is cancelled first; this button is only visible after pauseNavigation, which
     * runs at the end of that countdown. Before the run started the screen just closes; after it,
     * stats are updated and saved as not completed and passed to the statistics screen.
     */
    private void endingSmartRunNotCompleted() {
        timerForProgressBar.cancel();
        pauseLayout.setEnabled(false);
        if (!hasStartNavigation) {
            destroyActivity();
        } else {
            Intent endSmartRun = new Intent(this, StatisticsEndSmartRunActivity.class);
            Bundle data = new Bundle();
            updateStats();

            Statistic saveStats = saveRecordForHistoric(false);
            data.putParcelable("route", mRoute);
            data.putParcelable("statistic_SR", saveStats);
            data.putInt("earned_points", pointsWonThisNavigation);
            endSmartRun.putExtras(data);
            destroyActivity();
            startActivity(endSmartRun);
        }
    }

    /**
     * Speaks the pause message, hides the countdown and stops the run and fact timers;
     * isNavigationPaused then blocks stats, ascent, POI reading, wrong-way warnings and facts.
     */
    private void pauseNavigation() {
        AudioService.getInstance().readAudioFileOrTTS(mLanguageRessource, AudioService.AudioContent.pause_navigation);
        releaseProgressBar();
        if (timerChronoOnSmartRun != null) {
            timerChronoOnSmartRun.cancel();
        }
        if (timerForSmartVide != null) {
            timerForSmartVide.cancel();
        }

        pauseLayout.setVisibility(View.INVISIBLE);
        VIEW_ResumeOrFinish.setVisibility(View.VISIBLE);
        isNavigationPaused = true;
    }

    /**
     * Timers restart only when the start was reached; startRunTimer keeps counting from the
     * current seconds since the counter is not reset.
     */
    private void resumeNavigation(){
        AudioService.getInstance().readAudioFileOrTTS(mLanguageRessource, AudioService.AudioContent.resume_navigation);

        if(bReachSmartRun){
            startRunTimer();
            launchSmartVideTimer();
        }

        VIEW_ResumeOrFinish.setVisibility(View.INVISIBLE);
        pauseLayout.setVisibility(View.VISIBLE);
        isNavigationPaused = false;
    }

    /**
     * Slides the stats panel up from the bottom edge, starting at screen height minus its Y
     * offset, and fades the follow button out.
     */
    private void animateStatLayoutShowAndHideFollowUser() {
        AnimationHandler.fadeIn(statsLayout, 100, 0.f, 1.f);
        isStatViewVisible = true;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float toYDelta = size.y - statsLayout.getY();
        Animation animation = new TranslateAnimation(0, 0, toYDelta, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        statsLayout.startAnimation(animation);
        AnimationHandler.fadeOut(BTN_FollowUser, 200, 1.f);
    }

    /**
     * Slides the panel down, shows the follow button, and fades the panel out 400 ms later, before
     * the 500 ms slide ends.
     */
    private void animateStatLayoutHideAndShowFollowUser() {
        isStatViewVisible = false;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float toYDelta = size.y - statsLayout.getY();
        Animation animation = new TranslateAnimation(0, 0, 0, toYDelta);
        animation.setDuration(500);
        animation.setFillAfter(true);
        statsLayout.startAnimation(animation);

        AnimationHandler.fadeIn(BTN_FollowUser, 200, 0.f, 1.f);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationHandler.fadeOut(statsLayout, 100, 1.f);
            }
        }, 400);
    }

    /**
     * Copies the coordinates into a new list for the polyline and draws it 20 wide in one fixed
     * semi-transparent colour.
     */
    private void drawGPXPolyline(ArrayList<SKCoordinate> parcourPapa) {
        ArrayList<SKCoordinate> routePolyline = new ArrayList<>();
        for (SKCoordinate c : parcourPapa) {
            routePolyline.add(c);
        }

        SKPolyline polyLine = new SKPolyline();
        polyLine.setNodes(routePolyline);

        polyLine.setLineSize(20);
        polyLine.setOutlineColor(new float[]{0.25882354f, 0.7176471f, 0.07058824f, 0.4f});
        polyLine.setColor(new float[]{0.25882354f, 0.7176471f, 0.07058824f, 0.4f});

        mapView.addPolyline(polyLine);
    }

    /**
     * Returns the first GPX point, or null when the route has no points.
     */
    private SKCoordinate returnBeginningSmartRun() {
        if (mRoute.getArrayGPXLocation().size() != 0) {
            return mRoute.getArrayGPXLocation().get(0);
        }
        return null;
    }


    /**
     * Puts the current position in front of the list so the computed route begins where the runner
     * stands.
     */
    private void addClosePointGPX(ArrayList<SKCoordinate> reportedTablePointGPX, SKPosition reportedPosition) {
        reportedTablePointGPX.add(0, reportedPosition.getCoordinate());
    }


    /**
     * Uses whichever is longer of the computed route and the raw GPX, and returns true at the
     * first point within 10 m; hasReachedSR, once set, is never cleared here.
     */
    private boolean checkIfhasReachedSR(SKPosition reportedPosition) {
        ArrayList<SKCoordinate> listeGPX;
        if (realTablePointGPX.size() > mRoute.getArrayGPXLocation().size()) {
            listeGPX = realTablePointGPX;
        } else listeGPX = mRoute.getArrayGPXLocation();
        for (int i = 0; i < listeGPX.size(); i++) {
            if (CoordinateUtils.upgradetoLocation(reportedPosition.getCoordinate()).distanceTo(CoordinateUtils.upgradetoLocation(listeGPX.get(i))) < 10) {
                hasReachedSR = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Reverses the route and starts it at the current position; with the user's choice it first
     * rotates the start to the nearest point. [A, B, C] at position P becomes [P, C, B, A]. Flags
     * are re-added, directional POIs marked unseen and the arrival timer restarted.
     */
    private void changeOrientationOftable(boolean orientationChoiceOfUser) {
        mFirebaseAnalytics.logEvent("change_orientation_route", null);
        isRouteOrientationChanged = !isRouteOrientationChanged;
        ArrayList<SKCoordinate> futureTable = new ArrayList<>();
        ArrayList<SKCoordinate> oldSmartRunTable;
        if (orientationChoiceOfUser) {
            oldSmartRunTable = CoordinateUtils.changeBeginningOfSmartRunWithNearestPoint(mRoute.getArrayGPXLocation(), myPosition, mRoute.getStartingPointStatic());
        } else {
            oldSmartRunTable = mRoute.getArrayGPXLocation();
        }
        for (int i = oldSmartRunTable.size() - 1; i >= 0; i--) {
            futureTable.add(oldSmartRunTable.get(i));

        }
        futureTable.add(0, myPosition.getCoordinate());
        mRoute.setArrayGPXLocation(futureTable);
        if (!mRoute.getArrayGPXLocation().isEmpty() && isMapViewInitializerFinished) {
            addStartAnnotation();
            addDestinationAnnotation();
        }
        mRoute.invertRouteOrientation();
        for (PointOfInterest poi : arrayPOIDirectionnelAntiHoraire) {
            poi.setSeen(false);
        }
        for (PointOfInterest poi : arrayPOIDirectionnelHoraire) {
            poi.setSeen(false);
        }
        numberofSecondToTestOnArrival = 0;
    }

    private Timer timerForSmartVide = null;
    private Timer timerChronoOnSmartRun;

    /**
     * Cancels any previous run timer so only one counts; it ticks every second on a Timer thread,
     * posts HH:MM:SS to the UI, updates stats every 10 s and saves history every 300 s.
     */
    private void startRunTimer() {
        if (timerChronoOnSmartRun != null) {
            timerChronoOnSmartRun.cancel();
        }
        TimerTask RunTimer = new TimerTask() {
            @Override
            public void run() {
                numberofSecondPastOnSR++;
                numberofSecondToTestOnArrival++;
                int[] chronoTimeRun = convertSecToStandardTime(numberofSecondPastOnSR);
                String TimeString = String.format("%02d", chronoTimeRun[0]) + ":" + String.format("%02d", chronoTimeRun[1]) + ":" + String.format("%02d", chronoTimeRun[2]);
                final String timeStringtoShow = TimeString;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TXT_ChronoRun.setText(timeStringtoShow);
                    }
                });

                if (numberofSecondPastOnSR%10 == 0){
                    updateStats();
                }

                if (numberofSecondPastOnSR % 300 == 0) {
                    saveRecordForHistoric(false);
                }
            }
        };
        timerChronoOnSmartRun = new Timer();
        timerChronoOnSmartRun.schedule(RunTimer, 0, 1000);
    }


    /**
     * Only climbs count, truncated to whole metres, and only when both readings have vertical
     * accuracy of 20 m or better; 102.7 after 100 adds 2.
     */
    private void checkDifferenceOfAltitude() {
        if (isNavigationPaused) return;
        if (myPosition == null || savedPositionForDistance == null) return;
        if (!( myPosition.getVerticalAccuracy() > 20) && !( savedPositionForDistance.getVerticalAccuracy() > 20)) {
            double differenceOfAltitude = myPosition.getAltitude() - savedPositionForDistance.getAltitude();
            if (differenceOfAltitude > 0) {
                ascent = ascent + (int) differenceOfAltitude;
            }
        }
    }

    /**
     * Skipped while paused, before a position, or at speed 0. The first call puts the baseline at
     * the computed route's first point with the current altitude; later calls add the straight
     * distance from the baseline when accuracy is under 50 m, then move the baseline.
     */
    private void updateStats() {
        if(isNavigationPaused) return;
        if (myPosition == null || myPosition.getSpeed() == 0) return;
        if (savedPositionForDistance == null){
            SKCoordinate coordinate = realTablePointGPX.get(0);
            savedPositionForDistance = new SKPosition(coordinate.getLatitude(), coordinate.getLongitude());
            savedPositionForDistance.setAltitude(myPosition.getAltitude());
        }

        if (myPosition != null) {
            if (myPosition.getHorizontalAccuracy() < 50 && !isNavigationPaused && isNavigationStarted) {
                Location currentLocation = CoordinateUtils.upgradetoLocation(myPosition);
                Location savedLocation = CoordinateUtils.upgradetoLocation(savedPositionForDistance);
                float distanceFromlastPosition = currentLocation.distanceTo(savedLocation);
                distanceTravelled += distanceFromlastPosition;
                distanceTravelledEverySaveForPoints += distanceFromlastPosition;
                checkDifferenceOfAltitude();
                savedPositionForDistance = myPosition;
            }
        }
    }

    /**
     * The first tick runs at once, then every 3100 ms on a Timer thread.
     */
    private void startNavigationTimer() {
        TimerTask NavigationTimer = new TimerTask() {
            @Override
            public void run() {
                eachTreeSecond();
            }
        };
        threeSecondChrono = new Timer();
        threeSecondChrono.schedule(NavigationTimer, 0, 3100);
    }

    /**
     * Distance to destination: 1234 shows "1.23" km and 850 shows "850.00" m. Advice distance:
     * 1500 shows "1.50" Km and 850 shows "850" m; 0 or less shows "0" and keeps the previous unit.
     * Decimal separators follow the default locale.
     */
    private void eachTreeSecond() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (distanceDestination > 999) {
                    TXT_DistanceToDestination.setText(String.format("%.2f", (float) distanceDestination / 1000));
                    TXT_m_Distance.setText("km");
                } else {
                    TXT_DistanceToDestination.setText(String.format("%.2f", distanceDestination));
                    TXT_m_Distance.setText("m");
                }
                if (distanceToNextAdvice > 0) {
                    if (distanceToNextAdvice > 999) {
                        double annotationDistance = (double) distanceToNextAdvice / (double) 1000;
                        TXT_DistanceToCurrentAdvive.setText(String.format("%.2f", annotationDistance));
                        TXT_AnnotationMeterDistanceCurrentAdvice.setText("Km");
                    } else {
                        TXT_DistanceToCurrentAdvive.setText(String.valueOf(distanceToNextAdvice));
                        TXT_AnnotationMeterDistanceCurrentAdvice.setText("m");
                    }
                } else {
                    TXT_DistanceToCurrentAdvive.setText("0");
                }

            }
        });
    }

    /**
     * Returns without a timer when facts are disabled or none were loaded; otherwise the current
     * delay is both first delay and period. Each tick generates a fact only when not paused and
     * the next advice is farther than THRESHOLD_X.
     */
    private synchronized void launchSmartVideTimer(){
        if (!mRoute.getSmartFactseEnable()){
            return;
        }

        if (mRoute.getCity().getSmartVideArrayList() == null ){
            return;
        }
        if(mRoute.getCity().getSmartVideArrayList().isEmpty()){
            return;
        }

        TimerTask vide = new TimerTask() {
            @Override
            public void run() {
                Log.d("SMARTVIDE", "Start Run");
                if (!isNavigationPaused && distanceToNextAdvice > SmartVideGenerator.THRESHOLD_X) {
                    new AsyncSmartVideGenerator().execute(distanceToNextAdvice);
                } else{
                    Log.d("SMARTVIDE", "avoid Smart Vide by distance to next advice : " + String.valueOf(distanceToNextAdvice) );
                }
            }
        };
        timerForSmartVide = new Timer();
        timerForSmartVide.schedule(vide, delayChronoSmartVide.getValue(), delayChronoSmartVide.getValue());
    }

    /**
     * Called on each new spoken instruction or POI, so a fact waits a full first delay after other
     * speech.
     */
    private synchronized void reinitSmartVideTimer() {
        delayChronoSmartVide = SmartVideGenerator.delayForSmartVide.first;
        if (timerForSmartVide != null) {
            timerForSmartVide.cancel();
            timerForSmartVide.purge();
        }
        launchSmartVideTimer();
    }

    /**
     * After a fact is spoken the delay steps to the next value, fourth wrapping to first, and the
     * timer restarts with it.
     */
    private synchronized void addDelaySmartVideTimer(){
        switch (delayChronoSmartVide){
            case first: delayChronoSmartVide = SmartVideGenerator.delayForSmartVide.second; break;
            case second: delayChronoSmartVide = SmartVideGenerator.delayForSmartVide.third; break;
            case third: delayChronoSmartVide = SmartVideGenerator.delayForSmartVide.fourth; break;
            case fourth: delayChronoSmartVide = SmartVideGenerator.delayForSmartVide.first; break;
        }
        timerForSmartVide.cancel();
        timerForSmartVide.purge();
        launchSmartVideTimer();
    }

    /**
     * 3725 seconds gives 1 hour, then 125 seconds left gives 2 minutes and 5 seconds.
     */
    private int[] convertSecToStandardTime(int chronometerToConvert) {
        int hours = chronometerToConvert / 60 / 60;
        chronometerToConvert = chronometerToConvert % 3600;
        int minutes = chronometerToConvert / 60;
        int seconds = chronometerToConvert % 60;
        final int[] time = {hours, minutes, seconds};
        return time;
    }

    /**
     * Cancels the countdown and resets bar, label and panel for the next press.
     */
    private void releaseProgressBar() {
        timerForProgressBar.cancel();
        PRB_CircularLoading.setProgress(0);
        TXT_ChronoProgressBar.setText("3");
        progressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Asks for confirmation, then opens the SMS composer with number and body; an empty number
     * still opens it with an empty address, and only the non-empty branch catches launch errors.
     */
    private void sendEmergencySMS(final String phoneNumber, final String smsBody) {
        AlertDialog.Builder builderSMS = new AlertDialog.Builder(this);
        builderSMS.setTitle("");
        builderSMS.setMessage(getResources().getString(R.string.ASK_SEND_SMS_EMERGENCY));
        builderSMS.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!phoneNumber.equals("")) {
                    try {
                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        smsIntent.putExtra("address", phoneNumber);
                        smsIntent.putExtra("sms_body", smsBody);
                        mFirebaseAnalytics.logEvent("sms_emergency_push", null);
                        startActivity(smsIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", phoneNumber);
                    smsIntent.putExtra("sms_body", smsBody);
                    mFirebaseAnalytics.logEvent("sms_emergency_push", null);
                    startActivity(smsIntent);
                }
            }
        });
        builderSMS.setNegativeButton(getResources().getString(R.string.CANCEL), null);
        builderSMS.show();
    }

    /**
     * Needs a known position; its latitude and longitude go into the localized emergency text for
     * the user's emergency contact.
     */
    public void prepareEmergencySMS() {
        if (myPosition == null) {
            AlertCreator.createToast(getResources().getString(R.string.WAITING_GPS), this).show();
            return;
        }
        final String latitude = String.valueOf(myPosition.getCoordinate().getLatitude());
        final String longitude = String.valueOf(myPosition.getCoordinate().getLongitude());
        String smsBody = getResources().getString(R.string.EMERGENCY_TEXT, latitude, longitude);
        sendEmergencySMS(User.getInstance().getEmergencyContactPhoneNumber(), smsBody);
    }

    /**
     * Runs on the UI thread and moves the single destination flag with a 500 ms pin-drop
     * animation.
     */
    private void addDestinationAnnotation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SKCoordinate coordinate = getLastPointCoord();
                destinationFlagAnnotation.setAnnotationType(47);
                destinationFlagAnnotation.setLocation(coordinate);
                SKAnimationSettings skAnimationSettings = new SKAnimationSettings(SKAnimationSettings.SKAnimationType.PIN_DROP, SKAnimationSettings.SKEasingType.EASE_IN_OUT_QUART, 500);
                mapView.addAnnotation(destinationFlagAnnotation, skAnimationSettings);
            }
        });
    }

    /**
     * After the route is reached the last computed point is used. Otherwise it walks back from the
     * GPX end to the first point at least 50 m from the start, so on a loop that ends at its start
     * the two flags do not overlap.
     */
    private SKCoordinate getLastPointCoord(){
        SKCoordinate coordinate;
        if(hasReachedSR && !realTablePointGPX.isEmpty()){
            coordinate = realTablePointGPX.get(realTablePointGPX.size()-1);
        } else{
            coordinate = mRoute.getArrayGPXLocation().get(0);
            int posFromArray = 1;
            while(CoordinateUtils.upgradetoLocation(coordinate).distanceTo(CoordinateUtils.upgradetoLocation(mRoute.getArrayGPXLocation().get(mRoute.getArrayGPXLocation().size()-posFromArray))) < 50){
                posFromArray++;
            }
            coordinate = mRoute.getArrayGPXLocation().get(mRoute.getArrayGPXLocation().size()-posFromArray);
        }
        return coordinate;
    }

    /**
     * A fixed start, or a start not yet reached, uses the first GPX point; a dynamic start that
     * was reached uses the first computed point. The flag has a custom view, a −100 px x offset
     * and shows from zoom 5.
     */
    private void addStartAnnotation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SKAnnotation skAnnotation = new SKAnnotation(ID_START_FLAG);
                if (mRoute.getStartingPointStatic()) {
                    if (!mRoute.getArrayGPXLocation().isEmpty()) {
                        skAnnotation.setLocation(mRoute.getArrayGPXLocation().get(0));
                    }
                } else if (!bReachSmartRun) {
                    if (!mRoute.getArrayGPXLocation().isEmpty()) {
                        skAnnotation.setLocation(mRoute.getArrayGPXLocation().get(0));
                    }
                } else {
                    if (!realTablePointGPX.isEmpty()) {
                        skAnnotation.setLocation(realTablePointGPX.get(0));
                    }
                }
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout views = (RelativeLayout) inflater.inflate(R.layout.start_annotation_layout, null, false);
                skAnnotation.setMininumZoomLevel(5);
                skAnnotation.setOffset(new SKScreenPoint(-100, 0));
                SKAnnotationView skAnnotationView = new SKAnnotationView();
                skAnnotationView.setView(views);
                skAnnotation.setAnnotationView(skAnnotationView);
                mapView.addAnnotation(skAnnotation, SKAnimationSettings.ANIMATION_NONE);
            }
        });
    }

    /**
     * Adds one pin per sponsor GPS point with IDs counting up from 200, recording each ID on its
     * sponsor so a tap can find the sponsor again.
     */
    private void addSponsor_Annotation() {
        if (mRoute.getTheSponsor() == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Sponsor item : mRoute.getTheSponsor()) {
                    if (item.getArrayGPS() == null) continue;
                    for (SKCoordinate gps : item.getArrayGPS()) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.pin_annotation_view, null, false);
                        ImageView mPoiIcon = (ImageView) view.findViewById(R.id.IMG_Pin);
                        mPoiIcon.setImageResource(R.drawable.pin_sponsor);
                        SKAnnotation skAnnotation = new SKAnnotation(id_sponsor_Annotation);
                        SKAnnotationView anotationView = new SKAnnotationView();
                        anotationView.setView(view);
                        skAnnotation.setAnnotationView(anotationView);
                        skAnnotation.setUniqueID(id_sponsor_Annotation);
                        if (item.getIdAnnotation() == null) {
                            item.setIdAnnotation(new ArrayList<Integer>());
                        }
                        item.getIdAnnotation().add(id_sponsor_Annotation);
                        id_sponsor_Annotation++;
                        skAnnotation.setLocation(gps);
                        mapView.addAnnotation(skAnnotation, SKAnimationSettings.ANIMATION_NONE);

                    }
                }
            }
        });

    }

    /**
     * Adds one pin per POI at its first GPS point with an icon by type, then adds sponsor pins 500
     * ms later.
     */
    private void addPOIAnnotation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PointOfInterest poi : arrayPOIAnnotation) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.pin_annotation_view, null, false);
                    ImageView mPoiIcon = (ImageView) view.findViewById(R.id.IMG_Pin);

                    switch (poi.getType()) {
                        case marchand:
                            mPoiIcon.setImageResource(R.drawable.pin_marchand);
                            break;
                        case monument:
                            mPoiIcon.setImageResource(R.drawable.pin_monument);
                            break;
                        case culture:
                            mPoiIcon.setImageResource(R.drawable.pin_culture);
                            break;
                        case theme:
                            mPoiIcon.setImageResource(R.drawable.pin_thematique);
                            break;
                        case nature:
                            mPoiIcon.setImageResource(R.drawable.pin_nature);
                            break;
                        case ruePlaceQuartier:
                            mPoiIcon.setImageResource(R.drawable.pin_quartier);
                            break;
                        case eau:
                            mPoiIcon.setImageResource(R.drawable.pin_eau);
                            break;
                        case divertissement:
                            mPoiIcon.setImageResource(R.drawable.pin_loisir);
                            break;
                        case religion:
                            mPoiIcon.setImageResource(R.drawable.pin_religion);
                            break;
                        case undefined:
                            mPoiIcon.setImageResource(R.drawable.pin_undefined);
                            break;
                        default:
                            break;
                    }
                    SKAnnotationView annotationView = new SKAnnotationView();
                    annotationView.setView(view);
                    SKAnnotation skAnnotation = new SKAnnotation(id_poi_Annotation);
                    skAnnotation.setUniqueID(id_poi_Annotation);
                    id_poi_Annotation++;
                    skAnnotation.setLocation(new SKCoordinate(poi.getArrayGPS().get(0).getLatitude(), poi.getArrayGPS().get(0).getLongitude()));
                    skAnnotation.setAnnotationView(annotationView);
                    mapView.addAnnotation(skAnnotation, SKAnimationSettings.ANIMATION_NONE);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addSponsor_Annotation();
                    }
                } , 500);
            }
        });
    }

    /**
     * Furniture pins appear only from zoom 14, with an icon for fitness and fountain types.
     */
    private void addFurnitureAnnotation() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRoute.getCity().getUrbanFurnitureArray() != null) {
                    for (UrbanFurniture uf : mRoute.getCity().getUrbanFurnitureArray()) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.pin_annotation_furniture, null, false);
                        ImageView mPoiIcon = (ImageView) view.findViewById(R.id.IMG_Pin);

                        switch (uf.getType()) {
                            case fitness:
                                mPoiIcon.setImageResource(R.drawable.fitness_weight);
                                break;
                            case fountain:
                                mPoiIcon.setImageResource(R.drawable.drop_water);
                                break;
                            default:
                                break;
                        }
                        SKAnnotationView annotationView = new SKAnnotationView();
                        annotationView.setView(view);
                        SKAnnotation skAnnotation = new SKAnnotation(id_furniture_Annotation);
                        skAnnotation.setUniqueID(id_furniture_Annotation);
                        id_furniture_Annotation++;
                        skAnnotation.setLocation(new SKCoordinate(uf.getLocation().getLatitude(), uf.getLocation().getLongitude()));
                        skAnnotation.setAnnotationView(annotationView);
                        skAnnotation.setMininumZoomLevel(14);
                        mapView.addAnnotation(skAnnotation, SKAnimationSettings.ANIMATION_NONE);

                    }
                }
            }
        });


    }

    /**
     * Uses the same ID counter as POI pins and does nothing when the route has no orientation.
     */
    private void addDirectionnelAnnotation() {
        if (mRoute.isHoraire() == null) {
            return;
        }
        for (PointOfInterest poi : returnDirectionnelArray()) {
            SKAnnotation skAnnotation = new SKAnnotation(id_poi_Annotation);
            skAnnotation.setUniqueID(id_poi_Annotation);
            id_poi_Annotation++;
            skAnnotation.setLocation(new SKCoordinate(poi.getArrayGPS().get(0).getLatitude(), poi.getArrayGPS().get(0).getLongitude()));
            skAnnotation.setAnnotationType(32);
            mapView.addAnnotation(skAnnotation, SKAnimationSettings.ANIMATION_NONE);
        }
    }

    /**
     * Looks the fragment up through the framework FragmentManager, not the support one used
     * elsewhere.
     */
    public SponsorAnnotationFragment getSponsorFragment() {
        return (SponsorAnnotationFragment) getFragmentManager().findFragmentById(R.id.frame_sponsor_annotation);
    }

    /**
     * Always pedestrian, offline, with advices and in 2D. Before the start is reached it routes
     * from the runner to the first GPX point and returns silently without a position. After that
     * it puts the runner in front of the GPX, unless restoring, which restarts the run timer
     * instead, and routes through every point.
     */
    private void calculateRoute(boolean isRestoringNavigation){
        Log.i("LIFECYCLE", "calculate route");
        bLoadForJoinRoute = true;
        routeSettings.setRequestAdvices(true);
        routeSettings.setRouteMode(SKRouteSettings.SKRouteMode.PEDESTRIAN);
        routeSettings.setRouteConnectionMode(SKRouteSettings.SKRouteConnectionMode.OFFLINE);
        mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_2D);

        if (!bReachSmartRun) {
            Log.i("LIFECYCLE", "guiding user to starting point");

            drawGPXPolyline(mRoute.getArrayGPXLocation());
            if (!mRoute.getArrayGPXLocation().isEmpty()) {
                SKCoordinate beginningSmartRun = returnBeginningSmartRun();
                if (myPosition == null) {
                    return;
                }
                if (beginningSmartRun != null) {
                    routeSettings.setStartCoordinate(myPosition.getCoordinate());
                    routeSettings.setDestinationCoordinate(beginningSmartRun);
                }
                if (!isRestoringNavigation) {
                    caseAudioSpeak = "navigationToSmartRunStartTTS";
                }
                SKRouteManager.getInstance().setRouteListener(this);
                SKRouteManager.getInstance().calculateRoute(routeSettings);
            }

        } else {
            Log.i("LIFECYCLE", "guiding onto the route");

            if (!isRestoringNavigation ) {
                addClosePointGPX(mRoute.getArrayGPXLocation(), myPosition);
                caseAudioSpeak = "smartRunReachedTTS";
            } else{
                startRunTimer();
            }
            mapView.clearAllOverlays();
            SKRouteManager.getInstance().setRouteListener(this);
            SKRouteManager.getInstance().calculateRouteWithPoints(CoordinateUtils.toArrayPosition(mRoute.getArrayGPXLocation()), routeSettings);

        }
    }

    /**
     * Drops cached and current routes, stops navigation and recalculates through the current
     * points; the "change Orientation" case makes completion announce the inversion.
     */
    private void reloadNavigation() {
        SKRouteManager.getInstance().clearAllRoutesFromCache();
        Log.d("LIFECYCLE", "route clear cache from reloadNavigation");
        SKRouteManager.getInstance().clearCurrentRoute();
        SKNavigationManager.getInstance().stopNavigation();
        setHeading(false);
        caseAudioSpeak = "change Orientation";
        SKRouteManager.getInstance().setRouteListener(this);
        SKRouteManager.getInstance().calculateRouteWithPoints(CoordinateUtils.toArrayPosition(mRoute.getArrayGPXLocation()), routeSettings);
    }

    /**
     * Starts real pedestrian navigation in kilometres, then replaces realTablePointGPX with the
     * coordinates of the computed route and places both flags from it.
     */
    public void startNavigation(SKRouteInfo mRouteInfo) {

        Log.d("LIFECYCLE", "start navigation");
        SKNavigationSettings navigationSettings = new SKNavigationSettings();
        navigationSettings.setNavigationType(SKNavigationSettings.SKNavigationType.REAL);
        navigationSettings.setNavigationMode(SKNavigationSettings.SKNavigationMode.PEDESTRIAN);
        navigationSettings.setDistanceUnit(SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS);
        navigationSettings.setShowStreetNamesPopusOnRoute(true);
        SKNavigationManager navigationManager = SKNavigationManager.getInstance();
        navigationManager.setMapView(mapView);
        navigationManager.setNavigationListener(this);
        navigationManager.startNavigation(navigationSettings);
        startOrientationSensorInPedestrian();
        mapView.getMapSettings().setCompassShown(true);
        isNavigationStarted = true;
        List<SKCoordinate> mRoutes = SKRouteManager.getInstance().getCoordinatesForRouteByUniqueId(mRouteInfo.getRouteID());
        realTablePointGPX.clear();
        if (mRoutes != null) {
            for (SKCoordinate skc : mRoutes) {
                realTablePointGPX.add(skc);
            }
        }
        followTheUserWithHeading(1000);
        setHeading(false);
        addStartAnnotation();
        addDestinationAnnotation();
        Log.d("LIFECYCLE", "all set !");
    }

    /**
     * For a normal calculation it stores the distance, frames the route, switches to the guidance
     * layout, starts the display timer once and starts navigation when the run has begun. A
     * reroute only marks rerouting. The pending message is then spoken; the start-guidance case
     * has no message.
     */
    @Override
    public void onRouteCalculationCompleted(SKRouteInfo skRouteInfo) {
        Log.d("LIFECYCLE", "route calculation completed");
        if (!bAskRerouting) {
            distanceDestination = skRouteInfo.getDistance();
            SKRouteManager.getInstance().zoomMapToCurrentRoute(skRouteInfo.getRouteID());
            setVisibilityGoToSR();
            animateStatLayoutShowAndHideFollowUser();
            if (threeSecondChrono == null) {
                startNavigationTimer();
            }
            if (hasStartNavigation) {
                startNavigation(skRouteInfo);
            }

        } else {
            bIsRerouting = true;
        }

        if (caseAudioSpeak != null) {
            switch (caseAudioSpeak) {
                case "smartRunReachedTTS":
                    AudioService.getInstance().playTTS(mLanguageRessource.getRouteReached(), true);
                    break;
                case "change Orientation":
                    AudioService.getInstance().playTTS(mLanguageRessource.getInversionRoute(), true);
                    break;
                default:
                    break;
            }
        }
        caseAudioSpeak = "";
        bAskRerouting = false;
    }

    @Override
    public void onOnlineRouteComputationHanging(int i) {

    }

    @Override
    public void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer skRouteJsonAnswer) {

    }

    @Override
    public void onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode skRoutingErrorCode) {

    }

    @Override
    public void onAllRoutesCompleted() {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * An increase of 2 m or more since the last state counts as going the wrong way; warnings only
     * come in the first 120 s after the start with full speech, on every sixth increase after a
     * reset.
     */
    private Boolean checkIfDistanceIncreased(SKNavigationState skNavigationState){
        if (skNavigationState == null) return false;
        if (skNavigationState.getDistanceToDestination() - distanceDestination >= 2) {
            distanceToDestinationIsIncreasing = true;
            if(TTSTypeSelected == TTSType.playAll && numberofSecondPastOnSR < 120 && bReachSmartRun){
                incrementWrongWay++;
                if(incrementWrongWay > 5){
                    if (!isNavigationPaused){
                        AudioService.getInstance().playTTS(mLanguageRessource.getWrongWay(), true);
                    }
                    incrementWrongWay = 0;
                }
            }
        }
        else {
            distanceToDestinationIsIncreasing = false;
        }
        distanceDestination = skNavigationState.getDistanceToDestination();
        return distanceToDestinationIsIncreasing;
    }

    /**
     * Starting at 3, the first warning comes on the third wrong-way state instead of the sixth.
     */
    int incrementWrongWay = 3;

    @Override
    public void onDestinationReached() {
    }

    @Override
    public void onSignalNewAdviceWithInstruction(String s) {

    }

    @Override
    public void onSignalNewAdviceWithAudioFiles(String[] strings, boolean b) {

    }

    @Override
    public void onTunnelEvent(boolean b) {

    }

    @Override
    public void onSpeedExceededWithAudioFiles(String[] audioFiles, boolean defaultSound) {

    }

    @Override
    public void onSpeedExceededWithInstruction(String s, boolean b) {

    }

    /**
     * Only reroutes after the start is reached are tracked; before that only the footway flag is
     * cleared.
     */
    @Override
    public void onReRoutingStarted() {
        askFootwayInstruction = false;
        if (bReachSmartRun) {
            bAskRerouting = true;
            bIsRerouting = true;
        }
    }

    @Override
    public void onFreeDriveUpdated(String s, String s1, String s2, SKNavigationState.SKStreetType skStreetType, double v, double v1) {

    }

    @Override
    public void onViaPointReached(int i) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (headingOn) {
            stopOrientationSensor();
        }
        if (SKMaps.getInstance().isSKMapsInitialized() && mapHolder != null){
            mapHolder.onPause();
        }
    }

    /**
     * The pre-run layout is reapplied on every resume until the run starts, and the battery-saver
     * dialog is checked each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkSaveBatteryMode();
        if (!hasStartNavigation && statsLayout != null){
            setVisibilityLooktoSR();
        }
        if (headingOn) {
            startOrientationSensor();
        }
        if (SKMaps.getInstance().isSKMapsInitialized() && mapHolder != null){
            mapHolder.onResume();
        }
    }

    /**
     * Shows the dialog on each resume while power saving is on; agreeing opens the battery saver
     * settings.
     */
    private void checkSaveBatteryMode() {
        if (AppUtils.isPowerSaveOn(this)) {
            DialogBatterySaverOn.newInstance(new OnDialogActionClicked() {
                @Override
                public void onAgreed() {
                    try {
                        startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
                    } catch (Exception e) {
                        Timber.e(e.getLocalizedMessage());
                    }
                }

                @Override
                public void onDeclined() {
                }
            }).show(getSupportFragmentManager(), "dialog_battery_saver");
        }
    }

    /**
     * Stops navigation if started, clears routes, pins and overlays, cancels every timer and stops
     * audio before finishing, so no timer keeps writing after the screen is gone.
     */
    private void destroyActivity(){

        if(isNavigationStarted) {
            SKNavigationManager.getInstance().stopNavigation();
        }
        SKRouteManager.getInstance().clearAllRoutesFromCache();
        SKRouteManager.getInstance().clearCurrentRoute();
        if (arrayPOIAnnotation.size() != 0) {
            mapView.deleteAllAnnotationsAndCustomPOIs();
        }
        mapView.clearAllOverlays();
        if (timerChronoOnSmartRun != null) {
            timerChronoOnSmartRun.cancel();

        }
        if (timerForSmartVide != null) {
            timerForSmartVide.cancel();
        }
        if (threeSecondChrono != null) {
            threeSecondChrono.cancel();
        }
        AudioService.getInstance().stopAudioService(false);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops both position sources, the SDK provider and the bound service, then unregisters
        // the battery receiver.
        if (currentPositionProvider != null) {
            currentPositionProvider.stopLocationUpdates();
        }
        if (mLocationServiceIntent != null) {
            stopService(mLocationServiceIntent);
        }
        unregisterReceiver(mBatInfoReceiver);
    }

    /**
     * Greys out the start button; the spinner hides here only when data is already loaded.
     */
    @Override
    public void receiveTooFarFromSRNotification() {
        distanceToRoute = DistanceToRoute.tooFar;
        BTN_StartNavigation.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.SecondaryColorLight)));
        TXT_Ending_LookToSR.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_gray));
        if (isDataFetched) {
            PRB_Navigation_Loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void receiveCanStartSRNotification() {
        distanceToRoute = DistanceToRoute.closeEnough;
        if (isDataFetched) {
            PRB_Navigation_Loading.setVisibility(View.GONE);
        }
    }

    /**
     * Speaks the start message, then after 5 s marks the run begun, shows the instruction panel
     * and routes to the start if a position is known; without one, the next position update
     * requests the route. The no-signal panel is re-enabled and shown 8 s later unless a good fix
     * arrives first.
     */
    @Override
    public void launchSmartRun() {
        AudioService.getInstance().readAudioFileOrTTS(mLanguageRessource, AudioService.AudioContent.start_navigation);
        Log.i("LIFECYCLE", "start navigationa audio file read");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NavigationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TXT_NavigationCityName.setVisibility(View.GONE);
                        TXT_NavigationRouteName.setVisibility(View.GONE);
                        hasStartNavigation = true;
                        AnimationHandler.fadeIn(RLL_Informations, 800, 0f, 1f);
                        if (myPosition != null) {
                            calculateRoute(false);
                        }
                        menuButton.setVisibility(View.VISIBLE);
                        hideGPSLoading = false;

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showLookingForSignalView();
                            }
                        }, 8000);

                    }
                });


            }
        }, 5000);

    }

    /**
     * Saves stats as completed, then hands route, stats and points to the statistics screen.
     */
    @Override
    public void endingSmartRunCompleted() {

        AudioService.getInstance().stopAudioService(false);
        updateStats();

        Statistic saveStats = saveRecordForHistoric(true);

        Intent endSmartRun = new Intent(this, StatisticsEndSmartRunActivity.class);
        Bundle data = new Bundle();
        data.putInt("earned_points", pointsWonThisNavigation);

        mFirebaseAnalytics.logEvent("route_completed", null);

        data.putParcelable("route", mRoute);
        data.putParcelable("statistic_SR", saveStats);
        endSmartRun.putExtras(data);
        destroyActivity();
        startActivity(endSmartRun);
    }

    @Override
    public void onBackPressed() {
        // Ignored once route calculation has begun; before that it mirrors the up button.
        if (!bLoadForJoinRoute) {
            ExtendedDataHolder.getInstance().putExtra("fromNavigationActivity", true);
            if (isFromRouteListActivity) {
                startRouteListActivityWithData();
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }



    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        float gyroX = 0.0F;
        Sensor sensor = event.sensor;
        float[] sensors = event.values;
        if(sensors.length > 0) {
            gyroX = sensors[0];
        }

        // The three values are copied, an azimuth of exactly 0 is skipped, and headings pass at
        // most once per 30 ms after smoothing.
        if (((event.sensor.getType() == Sensor.TYPE_ORIENTATION)) && (orientationValues != null)) {
            for (int i = 0; i < orientationValues.length; i++) {
                orientationValues[i] = event.values[i];
            }
            if (orientationValues[0] != 0  && (System.currentTimeMillis() - lastTimeWhenReceivedGpsSignal) > 30) {
                applySmoothAlgorithm(orientationValues[0]);
                if (currentCompassValue < 0) {
                    mapView.reportNewHeading(-currentCompassValue);
                } else {
                    mapView.reportNewHeading(currentCompassValue);
                }
                lastTimeWhenReceivedGpsSignal = System.currentTimeMillis();
            }
        }
    }

    /**
     * Starts the orientation sensor only on devices that report a compass feature.
     */
    private void startOrientationSensorInPedestrian() {
        PackageManager manager = getPackageManager();
        compassAvailable = manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        if (compassAvailable == true) {
            startOrientationSensor();
        }
        if (compassAvailable == false) {
            stopOrientationSensor();
        }
    }


    /**
     * Speaks "continue straight" once between turns: beyond 100 m rounded down to 50 (237 says
     * 200), or 61 to 100 m rounded to 10 when going the wrong way (87 says 80), with a U-turn
     * prefix when the distance grows.
     */
    @Override
    public void onUpdateNavigationState(SKNavigationState skNavigationState) {

        distanceToDestinationIsIncreasing = checkIfDistanceIncreased(skNavigationState);
        distanceToNextAdvice = skNavigationState.getCurrentAdviceDistanceToAdvice();

        if(!bIsInDirectionPOIZone && !isAdviceStraightForwardGave){
            if(distanceToNextAdvice > 100) {
                int distanceCut = distanceToNextAdvice - (distanceToNextAdvice % 50);
                String adviceString;
                if (!distanceToDestinationIsIncreasing) {
                    adviceString = String.format(mLanguageRessource.getContinueStraight() + " " + mLanguageRessource.getOnDistanceMeters(), String.valueOf(distanceCut));
                } else {
                    adviceString = mLanguageRessource.getuTurn().concat(String.format(mLanguageRessource.getContinueStraight() + " " + mLanguageRessource.getOnDistanceMeters(), String.valueOf(distanceCut)));
                }
                AudioService.getInstance().playTTS(adviceString, true);
                isAdviceStraightForwardGave = true;
            } else if (distanceToNextAdvice > 60 && distanceToDestinationIsIncreasing) {
                int distanceCut = distanceToNextAdvice - (distanceToNextAdvice % 10);
                String adviceString;
                adviceString = mLanguageRessource.getuTurn().concat(String.format(mLanguageRessource.getContinueStraight() + " " + mLanguageRessource.getOnDistanceMeters(), String.valueOf(distanceCut)));
                AudioService.getInstance().playTTS(adviceString, true);
                isAdviceStraightForwardGave = true;
            }
        }
        // Within 20 m of an advice the following state is skipped once, so the same turn is not
        // handled twice.
        if (consecutiveInstruction && skNavigationState.getCurrentAdviceDistanceToAdvice() < 20){
            consecutiveInstruction = false;
        } else {
            if (!bIsInDirectionPOIZone && !isNavigationPaused && TTSTypeSelected == TTSType.playAll) {
                if (skNavigationState.getNextAdviceNextOsmStreetType() == SKNavigationState.SKStreetType.FOOTWAY) {
                    askFootwayInstruction = true;
                }
                // Plain "carry straight on" phrases from the SDK are filtered out in several
                // languages; straight-on advice comes from the block above.
                if (!skNavigationState.getAdviceInstruction().isEmpty() && !skNavigationState.getAdviceInstruction().equals("carry straight on") &&
                    !skNavigationState.getAdviceInstruction().equals("blijf de weg volgen") &&
                    !skNavigationState.getAdviceInstruction().equals("siga recto") &&
                    !skNavigationState.getAdviceInstruction().equals("procedere diritto") &&
                    !skNavigationState.getAdviceInstruction().equals("geradeaus fahren")) {
                    String adviceInstruction = skNavigationState.getAdviceInstruction();
                    isAdviceStraightForwardGave = false;

                    if (askFootwayInstruction) {
                        instructionBeforeFootwayCounter++;
                    }
                    // An instruction with a repeated or following street name is rewritten into a
                    // footway crossing instruction.
                    if (isStreetNameTwiceInInstruction(adviceInstruction, skNavigationState.getCurrentAdviceCurrentStreetName(), skNavigationState.getCurrentAdviceNextStreetName())) {
                        adviceInstruction = createFootwayInstruction(adviceInstruction, skNavigationState.getCurrentAdviceCurrentStreetName(), skNavigationState.getCurrentAdviceNextOsmStreetType(), skNavigationState.getCurrentStreetDirection(), skNavigationState.getNextStreetDirection());
                    }
                    if (distanceToDestinationIsIncreasing) {
                        adviceInstruction = mLanguageRessource.getuTurn().concat(skNavigationState.getAdviceInstruction());
                    }
                    // The instruction is spoken only if it differs from the last one stored; each
                    // new one also restarts the fact timer after the start.
                    if (arrayAudioDirections.isEmpty()) {
                        arrayAudioDirections.add(skNavigationState.getAdviceInstruction());
                        if (bReachSmartRun) {
                            reinitSmartVideTimer();
                        }
                        AudioService.getInstance().playTTS(adviceInstruction, true);

                    } else if (!arrayAudioDirections.get(arrayAudioDirections.size() - 1).equals(skNavigationState.getAdviceInstruction())) {
                        AudioService.getInstance().playTTS(adviceInstruction, true);
                        if (bReachSmartRun) {
                            reinitSmartVideTimer();
                        }
                        arrayAudioDirections.add(skNavigationState.getAdviceInstruction());
                    }
                }
            }
            consecutiveInstruction = skNavigationState.getCurrentAdviceDistanceToAdvice() < 20;
        }
    }

    /**
     * Shows "toward" plus the next street name, or clears the label when there is none.
     */
    public void updateStreetName(SKNavigationState skNavigationState) {

        Log.d("UPDATE_NAVIGATION_STATE", "step 4");

        Log.d("UPDATE_NAVIGATION_STATE", "step 5");

        if (skNavigationState.getCurrentAdviceNextStreetName().isEmpty()) {
            TXT_NextStreetName.setText("");
        } else {
            TXT_NextStreetName.setText(getResources().getString(R.string.TOWARD)
                .concat(" ")
                .concat(skNavigationState.getCurrentAdviceNextStreetName()));
        }
    }

    /**
     * On a new visual advice the SDK image file is loaded; more than 40 m from the advice the icon
     * is replaced by the go-straight drawable unless it already shows it.
     */
    @Override
    public void onVisualAdviceChanged(boolean bool, boolean bool1, SKNavigationState skNavigationState) {
        if (bool) {
            if(skNavigationState.getCurrentAdviceVisualAdviceFile() != null) {
                IMG_CurrentAdvice.setImageBitmap(BitmapFactory.decodeFile(skNavigationState.getCurrentAdviceVisualAdviceFile()));
            }
            Drawable.ConstantState goStraightState = ContextCompat.getDrawable(getApplicationContext(), R.drawable.go_straight).getConstantState();
            if (skNavigationState.getCurrentAdviceDistanceToAdvice() > 40 && IMG_CurrentAdvice.getDrawable().getConstantState() != goStraightState) {
                Log.d("UPDATE_NAVIGATION_STATE", "Visual advice set to go straight");
                IMG_CurrentAdvice.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.go_straight));
            }
        }
        updateStreetName(skNavigationState);

    }

    @Override
    public void onCurrentPositionUpdate(SKPosition skPosition) {

        // After the start, stationary fixes are ignored entirely.
        if(skPosition.getSpeed() == 0.0){
            if (bReachSmartRun) return;
        }

        Boolean position;
        position = checkIfhasReachedSR(skPosition);
        // Speed arrives in m/s and is shown in km/h; 2.5 m/s shows 9.00.
        double speedKmh = skPosition.getSpeed() * 3.6;
        TXT_Speed.setText(String.valueOf(String.format("%.2f",speedKmh)));

        if (bReachSmartRun && User.isUserInArray(EMAIL_OF_LMST_MEMBERS_TO_TRACK)){
            addTrackerPosition(skPosition);
        }
        // The previous position is kept only when the old fix was better than 70 m.
        if (myPosition != null){
            if(myPosition.getHorizontalAccuracy() < 70){
                previousPosition = myPosition;
            } else previousPosition = null;
        }

        myPosition = skPosition;
        SKPositionerManager.getInstance().reportNewGPSPosition(myPosition);
        // Three fixes in a row at 150 m or worse show the no-signal panel; a better fix hides it.
        if (myPosition.getHorizontalAccuracy() >= 150) {
            Log.d("BAD", "Position GPS accuracy bad");
            numberOfConsecutiveBadPositionReceivedDuringNavi++;
            if (numberOfConsecutiveBadPositionReceivedDuringNavi >= 3) {
                numberOfConsecutiveBadPositionReceivedDuringNavi = 0;
                showLookingForSignalView();
            }
        } else {
            numberOfConsecutiveBadPositionReceivedDuringNavi = 0;
            hideLookingForSignalView();
        }

        // Seeds an empty route list from the nearest-point helper with the current position.
        if (mRoute.getArrayGPXLocation().isEmpty()) {
            mRoute.setArrayGPXLocation(CoordinateUtils.changeBeginningOfSmartRunWithNearestPoint(mRoute.getArrayGPXLocation(), myPosition, mRoute.getStartingPointStatic()));
        }

        if (hasStartNavigation) {
            SKCoordinate beginning = returnBeginningSmartRun();
            if (beginning != null) {
                // Within 30 m of the first point the first time, the run phase begins: timers
                // start and a route through the whole path is requested.
                if (CoordinateUtils.upgradetoLocation(skPosition.getCoordinate()).distanceTo(CoordinateUtils.upgradetoLocation(beginning)) < DISTANCE_FOR_START) {


                    if (!bReachSmartRun) {
                        bReachSmartRun = true;
                        mFirebaseAnalytics.logEvent("start_flag_reached", null);
                        startRunTimer();
                        launchSmartVideTimer();
                        mapView.clearAllOverlays();
                        Log.d("LIFECYCLE", "route clear from position update at starting flag");
                        SKRouteManager.getInstance().clearCurrentRoute();
                        calculateRoute(false);
                    }
                } else if (position && !bReachSmartRun) {
                    Log.d("LIFECYCLE", "another starting point has been selected");
                    mRoute.setArrayGPXLocation(CoordinateUtils.changeBeginningOfSmartRunWithNearestPoint(mRoute.getArrayGPXLocation(), skPosition, mRoute.getStartingPointStatic()));

                    if (!mRoute.getStartingPointStatic()) {
                        addStartAnnotation();
                    }

                } else if (!bLoadForJoinRoute) {

                    if (mapView != null) {
                        mapView.clearAllOverlays();
                    }
                    calculateRoute(false);
                }
            }
            if (bReachSmartRun && previousPosition != null) {
                if (mapView != null && !mapView.getMapSettings().getMapStyle().getStyleFileName().equals("daystyle.json")) {
                    mapView.clearAllOverlays();
                    if (!mRoute.getArrayGPXLocation().isEmpty()) {
                        addDestinationAnnotation();
                    }
                }
                // POI reading and direction-zone checks run on the thread pool, reading the latest
                // position fields.
                new AsyncPOIDetector().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                new AsyncTaskPOIDirectionnelDetector().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                if (bIsRerouting) {
                    if (!bIsInDirectionPOIZone) {
                        if (position) {
                            bIsRerouting = false;
                        }
                    }
                }
                // Ends the run once under 40 m remain and at least 600 s have passed since the
                // start or the last inversion.
                if (distanceDestination < DISTANCE_END_SMARTRUN && numberofSecondToTestOnArrival > 600) {
                    endingSmartRunCompleted();
                }
            }
        } else if (distanceToRoute == DistanceToRoute.undetermined && isMapViewInitializerFinished){
            mRoute.setArrayGPXLocation(CoordinateUtils.changeBeginningOfSmartRunWithNearestPoint(mRoute.getArrayGPXLocation(), myPosition, mRoute.getStartingPointStatic()));

            SKCoordinate coordinate = returnBeginningSmartRun();
            if (coordinate != null){
                if ((CoordinateUtils.upgradetoLocation(myPosition.getCoordinate()).distanceTo(CoordinateUtils.upgradetoLocation(coordinate))) >= DISTANCE_MAX_FOR_START) {
                    receiveTooFarFromSRNotification();
                } else {
                    receiveCanStartSRNotification();
                    addStartAnnotation();
                    addDestinationAnnotation();
                }
            }
        }
    }

    /**
     * Runs on an AsyncTask thread. From the computed point nearest the runner it finds the point
     * dist metres ahead and asks the generator whether a fact fits between them given every POI.
     * The litter fact is always spoken; others only in the current language and with text.
     */
    public void smartVideProcess(Integer dist){
        if (myPosition == null) {

            Timber.d("Position null");
            return;
        }
        SKCoordinate currentLocation = CoordinateUtils.checkNearestGPXPoint(myPosition,realTablePointGPX);
        if (currentLocation == null) return;
        SKCoordinate endLocation = CoordinateUtils.findNextLocationWithDistance(dist,currentLocation,realTablePointGPX);
        if (endLocation == null) return;

        ArrayList<PointOfInterest> mergeArrayPOI = new ArrayList<>();
        mergeArrayPOI.addAll(arrayPOIDirectionnelAntiHoraire);
        mergeArrayPOI.addAll(arrayPOIDirectionnelHoraire);
        mergeArrayPOI.addAll(arrayPOIAnnotation);

        if (SmartVideGenerator.canGenerateOne(currentLocation,endLocation,mergeArrayPOI)){
            SmartVide smartVide = SmartVideGenerator.generateSmartVideFrom(mRoute.getCity());
            if (smartVide != null) {
                if (smartVide.getId().equals("custom_smartfact_pickup_litter")) {
                    addDelaySmartVideTimer();
                    AudioService.getInstance().playTTS(smartVide.getDescription().getValue(), false);
                } else if (smartVide.getDescription().getLanguageCode().equals(AudioService.getInstance().getLanguageToUse().getLanguage().getCode()) && !"".equals(smartVide.getDescription().getValue())) {
                    addDelaySmartVideTimer();
                    AudioService.getInstance().playTTS(smartVide.getDescription().getValue(), false);
                }
            }
        }
    }

    /**
     * Speed is stored in km/h; entries are added under the list lock.
     */
    public void addTrackerPosition(SKPosition skPosition){
        Map<String, Object> positionTracker = new HashMap<>();
        positionTracker.put("Latitude", skPosition.getCoordinate().getLatitude());
        positionTracker.put("Longitude", skPosition.getCoordinate().getLongitude());
        positionTracker.put("Direction", skPosition.getHeading());
        positionTracker.put("HorizontalAccuracy", skPosition.getHorizontalAccuracy());
        positionTracker.put("VerticalAccuracy", skPosition.getVerticalAccuracy());
        positionTracker.put("Altitude", skPosition.getAltitude());
        positionTracker.put("Speed", skPosition.getSpeed()*3.6);

        synchronized (trackerPositionForLMSTmembers) {
            trackerPositionForLMSTmembers.add(positionTracker);
        }
    }

    /**
     * Pin POIs and then the direction POIs for the route's orientation are checked; each ready POI
     * restarts the fact timer and is spoken, the two groups with a different playTTS flag.
     */
    public void detectPOI(SKPosition myPosition, SKPosition myPreviousPosition) {
        if(isNavigationPaused && numberofSecondPastOnSR< 5) return;

        for (PointOfInterest pointdePOI : arrayPOIAnnotation) {
            if (! bisAudioGuideActivated){
                return;
            }
            if (pointdePOI.isReadyToSpeak(myPosition, mRoute )) {
                reinitSmartVideTimer();
                String toSpeak = pointdePOI.createAudioDescription(myPreviousPosition, this.myPosition, mLanguageRessource, bIsRerouting, AudioService.getInstance().getLanguageToUse());
                AudioService.getInstance().playTTS(toSpeak, false);
            }
        }
        if (returnDirectionnelArray() == null) return;
        for (PointOfInterest pointdePOI : returnDirectionnelArray()) {
            if (! bisAudioGuideActivated){
                return;
            }
            if (pointdePOI.isReadyToSpeak(myPosition, mRoute )) {
                reinitSmartVideTimer();
                String toSpeak = pointdePOI.createAudioDescription(myPreviousPosition, this.myPosition, mLanguageRessource, bIsRerouting, AudioService.getInstance().getLanguageToUse());
                AudioService.getInstance().playTTS(toSpeak, true);
            }
        }
    }

    /**
     * Returns null without a route or orientation; otherwise the list for the orientation.
     */
    public ArrayList<PointOfInterest> returnDirectionnelArray() {
        if (mRoute == null) return null;
        if (mRoute.isHoraire() == null) return null;
        if (mRoute.isHoraire()) {
            return arrayPOIDirectionnelHoraire;
        } else return arrayPOIDirectionnelAntiHoraire;
    }

    /**
     * String.split treats the names as regular expressions and drops trailing empty parts, so a
     * name that ends the instruction gives 1 part and any name followed by more text gives 2 or
     * more. An empty name splits between characters, so any instruction of two or more characters
     * returns true.
     */
    public Boolean isStreetNameTwiceInInstruction(String instruction, String currentStreetName, String nextCurrentStreetName) {

        Integer instructionSplitCurrentStreetName = instruction.split(currentStreetName).length;
        Integer instructionSplitNextStreetName = instruction.split(nextCurrentStreetName).length;

        return instructionSplitCurrentStreetName >= 2 || instructionSplitNextStreetName >= 2;
    }

    /**
     * Returns "" without language resources and the instruction unchanged when it has no "then".
     * On a footway, or after two instructions since one was announced, it builds direction +
     * cross-the-road + then + next direction, plus "onto" and the street when named, and resets
     * the footway state.
     */
    public String createFootwayInstruction(String currentInstruction, String currentStreetName, SKNavigationState.SKStreetType currentStreetType, SKRouteAdvice.SKStreetDirection currentStreetDirection, SKRouteAdvice.SKStreetDirection nextStreetDirection) {
        if (mLanguageRessource == null) return "";
        if (currentInstruction.split(mLanguageRessource.getThen()).length <= 1) return currentInstruction;
        if (currentStreetType == SKNavigationState.SKStreetType.FOOTWAY || instructionBeforeFootwayCounter >= 2) {
            instructionBeforeFootwayCounter = 0;
            askFootwayInstruction = false;

            String firstInstruction;
            switch (currentStreetDirection) {
                case DIRECTION_NO_TURN:
                    firstInstruction = " " + mLanguageRessource.getContinueStraight();
                    break;
                case DIRECTION_HARD_LEFT:
                    firstInstruction = " " + mLanguageRessource.getTurnLeft();
                    break;
                case DIRECTION_LEFT:
                    firstInstruction = " " + mLanguageRessource.getTurnLeft();
                    break;
                case DIRECTION_SLIGHT_LEFT:
                    firstInstruction = " " + mLanguageRessource.getTurnLeft();
                    break;
                case DIRECTION_SLIGHT_RIGHT:
                    firstInstruction = " " + mLanguageRessource.getTurnRight();
                    break;
                case DIRECTION_RIGHT:
                    firstInstruction = " " + mLanguageRessource.getTurnRight();
                    break;
                case DIRECTION_HARD_RIGHT:
                    firstInstruction = " " + mLanguageRessource.getTurnRight();
                    break;
                default:
                    firstInstruction = " " + mLanguageRessource.getContinueStraight();
                    break;
            }
            firstInstruction += mLanguageRessource.getToCrossTheRoad() + " " + mLanguageRessource.getThen();

            String nextDirectionInstructionNoTurn;
            switch (nextStreetDirection) {
                case DIRECTION_NO_TURN:
                    nextDirectionInstructionNoTurn = firstInstruction + " " + mLanguageRessource.getContinueStraight();
                    break;
                case DIRECTION_HARD_LEFT:
                    nextDirectionInstructionNoTurn = firstInstruction + " " + mLanguageRessource.getTurnLeft();
                    break;
                case DIRECTION_LEFT:
                    nextDirectionInstructionNoTurn = firstInstruction + " " + mLanguageRessource.getTurnLeft();
                    break;
                case DIRECTION_SLIGHT_LEFT:
                    nextDirectionInstructionNoTurn = firstInstruction + " " + mLanguageRessource.getTurnLeft();
                    break;
                case DIRECTION_SLIGHT_RIGHT:
                    nextDirectionInstructionNoTurn = firstInstruction + " " + mLanguageRessource.getTurnRight();
                    break;
                case DIRECTION_RIGHT:
                    nextDirectionInstructionNoTurn = firstInstruction + " " + mLanguageRessource.getTurnRight();
                    break;
                case DIRECTION_HARD_RIGHT:
                    nextDirectionInstructionNoTurn = firstInstruction + " " + mLanguageRessource.getTurnRight();
                    break;
                default:
                    nextDirectionInstructionNoTurn = firstInstruction + " " + mLanguageRessource.getContinueStraight();
                    break;
            }
            if (!currentStreetName.equals("")) {
                nextDirectionInstructionNoTurn += " " + mLanguageRessource.getOnto() + " " + currentStreetName;
            }
            return nextDirectionInstructionNoTurn;
        }
        return currentInstruction;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        String title = getApplicationContext().getResources().getString(R.string.PERMISSION_MISSING);
        String message = getApplicationContext().getResources().getString(R.string.ERROR_LOCALISATION_PERMISSION);

        // Only results whose first permission is fine location are handled.
        if (permissions == null || permissions.length <= 0 || !permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        switch (requestCode) {
            case 1: {
                // Request code 1 is the one used by checkLocalisationPermission; on grant both the
                // provider and the service restart updates, on denial a dialog offers the app's
                // settings.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (currentPositionProvider != null) {
                        currentPositionProvider.requestLocationUpdates(AppUtils.hasGpsModule(this), AppUtils.hasNetworkModule(this), false);
                    }
                    if (mService != null) {
                        mService.requestLocationUpdates();
                    }
                } else {
                    DialogAskLocationPermissionMissingFragment.newInstance(
                        new OnDialogActionClicked() {
                            @Override
                            public void onAgreed() {
                                IntentUtils.startInfoAppIntent(NavigationActivity.this);
                            }

                            @Override
                            public void onDeclined() {
                            }
                        }).show(getSupportFragmentManager(), "fragment_ask_location_permission");
                }
                break;
            }
        }
    }

    /**
     * The install action is started only on Lollipop and later; below that the OK button does
     * nothing.
     */
    @Override
    public void alertTTSNotInstalled() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getApplicationContext().getString(R.string.INFORMATION))
                .setMessage(getApplicationContext().getString(R.string.ERROR_TTS_NOT_INSTALLED, mLanguageRessource.getSelectedLanguage().getLanguage().getName()))
                .setPositiveButton(getApplicationContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent ttsIntent2 = new Intent();
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ttsIntent2.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            startActivity(ttsIntent2);
                        }
                    }
                }).setNegativeButton(getApplicationContext().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.show();
    }

    @Override
    public void showPlayButton() {

    }

    @Override
    public void showStopButton() {

    }

    /**
     * Only a failed initialization is visible, as an error toast.
     */
    @Override
    public void onLibraryInitialized(boolean b) {
        if (b) {
            Log.d("SKMAPS", "Library has been restored");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        } else {
            AlertCreator.createToast(getString(R.string.ERROR), this).show();
        }
    }

    /**
     * Runs detectPOI off the UI thread with the position fields as they are when it executes.
     */
    private class AsyncPOIDetector extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            detectPOI(myPosition, previousPosition);
            return null;
        }
    }

    /**
     * Stores whether the runner is inside a direction POI zone, which mutes navigation speech.
     */
    public class AsyncTaskPOIDirectionnelDetector extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<PointOfInterest> list = returnDirectionnelArray();
            bIsInDirectionPOIZone = PointOfInterest.checkIfInPOIDirectionZone(list, myPosition);
            Log.d("Async : In Zone", String.valueOf(bIsInDirectionPOIZone));
            return null;
        }
    }

    /**
     * GPS off shows the settings dialog and returns false; no provider returns false. With both
     * permissions it returns true; otherwise API 23 and later request them with code 1 and return
     * false, earlier levels return true.
     */
    public boolean checkLocalisationPermission() {
        final LocationManager gpsManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (!gpsManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showMissingLocationAlert();
            return false;
        } else if (currentPositionProvider != null) {
            if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                if (Build.VERSION.SDK_INT >= 23) {
                    ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    private void showMissingLocationAlert() {
        if (!hasMissingLocationAlertBeenShowed) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(this.getResources().getString(R.string.LOCATION_ENABLE))
                    .setMessage(this.getResources().getString(R.string.REQUEST_GPS_NAVIGATION))
                    .setPositiveButton(this.getResources().getString(R.string.SETTINGS), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(i);
                        }
                    }).setNegativeButton(this.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            hasMissingLocationAlertBeenShowed = true;
        }

    }


    /**
     * Once connected, the service starts location updates if permission is already granted.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            if (checkLocalisationPermission()) {
                mService.requestLocationUpdates();
            }
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * Looks for an installed package named like the city's map reference; no match returns false.
     */
    private Boolean checkIfMapInstalled(){
        SKPackage[] installedMaps = SKPackageManager.getInstance().getInstalledPackages();
        if (installedMaps != null && installedMaps.length > 0) {
            for (int i = 0; i < installedMaps.length; i++) {
                SKPackage map = installedMaps[i];
                if (map.getName().equals(mRoute.getCity().getMapReference())) {
                    // maps older than this version are treated as not installed
                    if (map.getVersion() < 20170626) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Result of comparing the runner's distance to the route start with DISTANCE_MAX_FOR_START.
     */
    public enum DistanceToRoute {
        undetermined,
        tooFar,
        closeEnough
    }

    public enum TTSType {
        playAll,
        playPOIOnly
    }

    /**
     * Shows the download dialog only when the SDK is initialized.
     */
    public void createDownloadMapFragment(Bitmap bitmap) {
        if (SKMaps.getInstance().isSKMapsInitialized()) {
            FragmentManager fm = getSupportFragmentManager();
            DownloadMapFragment.newInstance(bitmap, mRoute.getCity().getMapReference(), mRoute.getCity().getName()).show(fm, "frame_download_map");
        }
    }

    public DownloadMapFragment getDownloadMapFragment() {
        return (DownloadMapFragment) getSupportFragmentManager().findFragmentByTag("frame_download_map");
    }


    /**
     * Only acts while the download dialog exists: it hides the download button, closes the dialog
     * and switches to the installed-map connectivity mode.
     */
    @Override
    public void onMapInstalledWithSuccess() {
        final DownloadMapFragment downloadMapFragment = getDownloadMapFragment();
        if (downloadMapFragment != null) {
            BTN_DownloadRouteMap.setVisibility(View.GONE);
            try {
                downloadMapFragment.dismiss();
            } catch (Exception e){
                Timber.e(e.getLocalizedMessage());
            }

            try {
                SKMaps.getInstance().setConnectivityMode((byte) 2);

            } catch (IllegalStateException e) {
                Log.d("ERROR", e.getLocalizedMessage());
                Crashlytics.log(e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void getProgressText(String string) {
        final DownloadMapFragment downloadMapFragment = getDownloadMapFragment();
        if (downloadMapFragment != null) {
            downloadMapFragment.setMapDownloadProgressText(string);
        }
    }

    @Override
    public void getProgressMapDownload(int progress) {
        final DownloadMapFragment downloadMapFragment = getDownloadMapFragment();
        if (downloadMapFragment != null) {
            downloadMapFragment.setMapDownloadProgress(progress);
        }
    }


    @Override
    public void onMapDownloadStart() {
    }

    @Override
    public void onMapDownloadCancel() {
    }

    @Override
    public void onFragmentCreate() {
    }

    /**
     * Builds the download dialog with the city picture; a null picture shows nothing.
     */
    public void initFragmentDownload(){
        mRoute.getCity().getCityPicture(this, new onCityPictureFetched() {
            @Override
            public void onCompletion(Bitmap bitmap) {
                if(bitmap == null){
                    return;
                }
                createDownloadMapFragment(bitmap);
            }
        });
    }

    /**
     * True when any linked sign-in provider ID is one of the three listed; anonymous or other
     * providers give false.
     */
    private Boolean checkConnection(){
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            for (UserInfo user :FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
                String method = user.getProviderId();
                if (method.equals("facebook.com")){
                    return true;
                } else if (method.equals("password")){
                    return true;
                }else if (method.equals("twitter.com")){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the route list with the selected city and scroll index from ExtendedDataHolder;
     * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing list screen.
     */
    private void startRouteListActivityWithData(){
        Intent routeListIntent = new Intent(this, RouteListActivity.class);

        Bundle data = new Bundle();
        City mCity = (City) ExtendedDataHolder.getInstance().getExtra("selectedCity");
        int indexDisplayedItem = (Integer) ExtendedDataHolder.getInstance().getExtra("indexDisplayedItem");
        data.putParcelable("selectedCity", mCity);
        data.putInt("indexDisplayedItem", indexDisplayedItem);
        routeListIntent.putExtras(data);
        routeListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(routeListIntent);
    }


    /**
     * Runs smartVideProcess with the advice distance off the UI thread.
     */
    private class AsyncSmartVideGenerator extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... integers) {
            Integer disthanceToThen = integers[0];
            smartVideProcess(disthanceToThen);
            return null;
        }
    }
}
