/*
 * Runs the home screen: it loads countries, cities and pending cities from Firebase into in-memory
 * lists, finds the nearest non-pending city within 500 km of the user, and shows that city's name
 * and picture with buttons to start a run there or switch city. Two location paths share
 * nearestCity and hasAlreadyUpdatePosition. One is getUserLocation, driven by
 * checkLocationAvailability, a once-per-second poll and retry handlers; the other is
 * listenToPositioner, fed by EventBus while the screen is resumed. The navigation drawer follows
 * the Firebase sign-in state worked out by checkConnection and is rebuilt on every onResume.
 * onResume and onPause must stay paired, since the poll timer, EventBus registration and position
 * updates start in one and stop in the other, while onStop starts a geofence service fed with the
 * full city list.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.elvomex.runnincity.AppPropertiesConfiguration;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Fragment.Dialogs.DialogAppRatingFragment;
import com.elvomex.runnincity.Fragment.Dialogs.DialogAskLocationPermissionFragment;
import com.elvomex.runnincity.Fragment.Dialogs.DialogConfirmationExit;
import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.Interfaces.OnUserLocationFetched;
import com.elvomex.runnincity.Interfaces.onCityPictureFetched;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Country;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Service.GeofenceService;
import com.elvomex.runnincity.Service.PositionerServiceEvent;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.AlertsManager;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.ColorFilterGenerator;
import com.elvomex.runnincity.Util.CustomTypefaceSpan;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.IntentUtils;
import com.elvomex.runnincity.Util.UnitsUtil;
import com.zentatec.ngx.positioner.SKPosition;
import com.twitter.sdk.android.Twitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import me.grantland.widget.AutofitHelper;

import timber.log.Timber;

/**
 * The activity is its own drawer item listener, so onNavigationItemSelected handles every menu
 * item; onCreate attaches it after setupDrawer has built the toggle and restyled the menu.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code passed to requestPermissions in checkLocationAvailability;
     * onRequestPermissionsResult acts only when it gets this value back.
     */
    private static final int RC_ACCESS_LOCATION = 1;

    /**
     * Last positioner position that led to a nearest-city recompute; listenToPositioner measures
     * each new event against it and replaces it only when it recomputes.
     */
    public SKPosition userLocation;

    private View noLocationContainer;
    private TextView noLocationText;
    private ProgressBar progressBarCityImage;

    private ProgressBar progressBarCityTitle;
    private Toolbar toolbar;
    private ImageView mHomeBackground;
    private RelativeLayout mHomeContainer;
    private LinearLayout mLoadingView;

    private View headerLayout;
    private NavigationView mNavigationView;
    private View currentCityContainer;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private TextView identityTextView;
    private TextView numberSRTextView;
    private TextView numberKMTextView;
    private Button loginButton;
    private LinearLayout logoutButton;

    private TextView mStartSRButton;
    private TextView mSwitchCityButton;
    private TextView mNearestCityTextView;
    private ProgressDialog mProgressDialog;

    /**
     * The plain and Full lists are filled with the same entries in the same order by fetchData and
     * reloadData, pending cities included; tabCity is what the nearest-city searches scan, and
     * tabCityFull is what goes to SwitchCityActivity and the geofence service.
     */
    private ArrayList<Country> tabCountryFull = new ArrayList<>();
    private ArrayList<Country> tabCountry = new ArrayList<>();
    private ArrayList<City> tabCityFull = new ArrayList<>();
    private ArrayList<City> tabCity = new ArrayList<>();
    /**
     * Current nearest non-pending city, or null while the city list is empty or no city lies
     * within 500 km; the start button, both location paths and the background loader read it.
     */
    private City nearestCity;

    private List<String> userCityPending = new ArrayList<>();

    /**
     * True once a location pass has set nearestCity; listenToPositioner uses it to ignore
     * zero-distance events, and every search that finds nothing sets it back to false.
     */
    public boolean hasAlreadyUpdatePosition = false;

    private DatabaseReference mDatabase;
    /**
     * The queries are built once in onCreate, ordered by a child name read from a string resource
     * at that moment; fetchData and reloadData reuse them.
     */
    private Query countryRef;
    private Query cityRef;
    private Query cityPendingRef;
    /**
     * Only the persistent listeners from fetchData are kept, so the next country update and
     * onDestroy can remove them; reloadData's one-shot listeners need no removal.
     */
    private ValueEventListener countryListener;
    private ValueEventListener cityListener;
    /**
     * Number of entries under the user's Historic node, read once by countHistory; askToRateTheApp
     * offers the rating dialog when it is exactly 1.
     */
    private long userHistoryCount = 0L;

    /**
     * Both handlers are created with the activity on the main thread, so the runnables they post
     * run on the UI thread and may touch views.
     */
    private final Handler askToRateHandler = new Handler();
    private final Handler locationRetryHandler = new Handler();
    /**
     * A new Timer is made on each onResume because a cancelled Timer cannot schedule new tasks.
     */
    private Timer timer;
    private Runnable askToRateRunnable;

    /**
     * Set by checkConnection: isLogged is true for any current Firebase user, and
     * isLoggedAnonymously also marks a user whose profiles match none of the provider branches
     * there.
     */
    private Boolean isLogged = false;
    private Boolean isLoggedAnonymously = false;
    /**
     * Records whether this screen has started the geofence service; onResume stops the service and
     * clears it, startSetupGeofence sets it.
     */
    private Boolean isGeofenceSystemActive = false;

    /**
     * Assigned in checkLocationAvailability, which onCreate calls before any button can be
     * pressed, so the start button's click handler finds it set.
     */
    private LocationManager manager;
    private Intent mGeofenceServiceIntent;
    private enum PendingGeofenceTask {
        ADD, REMOVE, NONE
    }

    /**
     * Becomes true only after the pending-city merge at the end of the data chain, so the
     * switch-city button waits for the full list.
     */
    private boolean isDataReady;
    /**
     * Set when the user taps the location settings button; onRequestPermissionsResult opens the
     * app info screen only while it is set, then clears it.
     */
    private boolean hasUserClickedOnLocationSettings = false;
    /**
     * Keeps location dialogs and permission requests from stacking; while true the once-per-second
     * poll also skips getUserLocation. onResume and the dialog callbacks clear it, a denied
     * permission sets it.
     */
    private boolean isDialogAskLocationPermissionDisplayed = false;

    /**
     * Later steps rely on this order: views are bound before setupDrawer and setupNavigationView,
     * checkConnection runs before setupNavigationView so the login flags are set, and the Firebase
     * queries exist before fetchData. The location check starts before the city data arrives;
     * getNearestCity bridges that gap by retrying every 100 ms while tabCity is empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The root reference is kept for countHistory, which builds the per-user Historic path
        // from it.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        String orderByKeyFirebase = getResources().getString(R.string.NAME);
        countryRef = mDatabase.child("Country").orderByChild(orderByKeyFirebase);
        cityRef = mDatabase.child("City").orderByChild(orderByKeyFirebase);

        cityPendingRef = mDatabase.child("City_Pending").orderByChild(orderByKeyFirebase);

        progressBarCityImage = findViewById(R.id.view_progress);
        mNearestCityTextView = findViewById(R.id.current_city_textview);

        mHomeBackground = findViewById(R.id.home_background);
        mLoadingView = findViewById(R.id.loading_view);
        mHomeContainer = findViewById(R.id.home_container);

        toolbar = findViewById(R.id.Citychoice_tapbar);

        progressBarCityTitle = findViewById(R.id.view_progress_city_title);
        currentCityContainer = findViewById(R.id.current_city_container);

        noLocationContainer = findViewById(R.id.no_location_container);
        noLocationText = findViewById(R.id.no_location_text);

        mNavigationView = findViewById(R.id.nav_view);

        // Inflated here but attached only by setupNavigationView, which adds it when the drawer
        // has no header yet.
        headerLayout = getLayoutInflater().inflate(R.layout.header_nav_home, mNavigationView, false);
        // Tapping the no-location banner repeats the provider and permission check, which can show
        // the location dialog again.
        noLocationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkLocationAvailability();
            }
        });

        // Same check as the banner, but it first records that the user asked for settings, so a
        // permanently denied permission leads to the app info screen in
        // onRequestPermissionsResult.
        findViewById(R.id.location_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasUserClickedOnLocationSettings = true;
                checkLocationAvailability();
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Setting up the app based on your location");
        mProgressDialog.setIcon(R.mipmap.ic_launcher);

        // Everything except the loading view starts hidden; the city name appears once a nearest
        // city is found, the background once its picture has loaded.
        mLoadingView.setVisibility(android.view.View.VISIBLE);
        mHomeBackground.setVisibility(View.INVISIBLE);
        mHomeContainer.setVisibility(View.INVISIBLE);
        currentCityContainer.setVisibility(View.INVISIBLE);
        toolbar.setVisibility(View.INVISIBLE);

        mStartSRButton = findViewById(R.id.start_SR_button);
        mSwitchCityButton = findViewById(R.id.switch_city_button);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Removing the outline provider drops the toolbar's elevation shadow.
        toolbar.setOutlineProvider(null);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        // Long city names shrink to fit on at most two lines, down to a minimum text size of 12.
        AutofitHelper.create(mNearestCityTextView).setMaxLines(2).setMinTextSize(12);

        setupDrawer();

        mNavigationView.setNavigationItemSelectedListener(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before setupNavigationView, which reads isLogged and isLoggedAnonymously.
        checkConnection();

        setupNavigationView();

        // The language_changed local broadcast triggers reloadData; the receiver stays registered
        // until onDestroy, so it also fires while the screen is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("language_changed"));

        // With a nearest city, the start button opens that city's route list. Without one, it
        // separates two cases: both providers on but no city within 500 km gives a toast, and a
        // provider turned off reruns the location check and its dialog.
        mStartSRButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (nearestCity != null) {
                    Intent i = new Intent(MainActivity.this, RouteListActivity.class);
                    Bundle b = new Bundle();
                    b.putParcelable("selectedCity", nearestCity);
                    i.putExtras(b);
                    // If a RouteListActivity is already in the task, the screens above it are
                    // closed and that instance receives this intent.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {

                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        AlertCreator.createToast(getResources().
                                getString(R.string.SMARTRUN_FAIL_NEARBY_DETAILED), MainActivity.this)
                                .show();
                    } else {
                        checkLocationAvailability();
                    }
                }
            }
        });

        mSwitchCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits for isDataReady so SwitchCityActivity receives the list with pending
                // cities merged in.
                if (isDataReady) {
                    Intent i = new Intent(MainActivity.this, SwitchCityActivity.class);
                    Bundle b = new Bundle();
                    b.putParcelableArrayList("cityList", tabCityFull);
                    i.putExtras(b);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.label_loading), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The container slides from an offset equal to its current height back to its place over
        // one second, and setFillAfter keeps the end position; the toolbar fades in over the same
        // time.
        mHomeContainer.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, mHomeContainer.getHeight(), 0);
        animate.setDuration(1000);
        animate.setFillAfter(true);
        mHomeContainer.startAnimation(animate);

        toolbar.setVisibility(View.VISIBLE);

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        toolbar.setAnimation(fadeIn);

        // Location lookup and data loading start together; the nearest-city search keeps retrying
        // until the city list has been filled.
        checkLocationAvailability();
        fetchData();
        countHistory();

        // The messaging token is written to the user's node only when User reports an existing
        // user.
        sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());

        SharedPreferences prefs = getBaseContext().getSharedPreferences("UserPrefs", MODE_PRIVATE);

        // The tutorial is shown once: the flag is stored as soon as the intro is started, whether
        // or not the user finishes it.
        if (!prefs.contains("SEEN_TUTORIAL_V2")) {
            Intent intro = new Intent(this, IntroSliderActivity.class);
            this.startActivity(intro);
            prefs.edit().putBoolean("SEEN_TUTORIAL_V2", true).apply();
        }

        // The rating prompt runs 2 seconds after creation. It is posted only here, so once onPause
        // removes it, it does not come back while this activity lives.
        askToRateRunnable = new Runnable() {
            @Override
            public void run() {
                askToRateTheApp();
            }
        };

        askToRateHandler.postDelayed(askToRateRunnable, 2000L);
    }

    /**
     * Rebuilds the drawer header and the logout item from isLogged and isLoggedAnonymously, so
     * checkConnection must run first; it is called from onCreate, every onResume and after logout.
     * With AppPropertiesConfiguration.isLoginAnonymousOnly set, only a signed-in user changes the
     * header; otherwise the guest view is shown whenever no signed-in user is found.
     */
    private void setupNavigationView() {

        // A null tint list keeps the menu icons in their own colours.
        mNavigationView.setItemIconTintList(null);

        identityTextView = headerLayout.findViewById(R.id.identity_textview);
        numberSRTextView = headerLayout.findViewById(R.id.number_SR_textview);
        numberKMTextView = headerLayout.findViewById(R.id.number_km_textview);
        AutofitHelper.create(identityTextView).setMaxLines(1);

        loginButton = headerLayout.findViewById(R.id.login_button);
        logoutButton = headerLayout.findViewById(R.id.log_off_button);
        // Hidden in both modes; signed-in users log out through the nav_logout menu item instead.
        logoutButton.setVisibility(View.GONE);

        // In this mode nothing is changed for a missing Firebase user, so the header keeps what
        // the layout or an earlier call set.
        if (AppPropertiesConfiguration.isLoginAnonymousOnly) {
            if (isLogged || isLoggedAnonymously) {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                    Timber.tag("SetupNavigationView").d("user is logged");
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loginButtonClicked();
                        }
                    });
                    fetchStatsUser();

                    numberKMTextView.setVisibility(View.VISIBLE);
                    numberSRTextView.setVisibility(View.VISIBLE);

                    // An anonymous user gets no logout item and keeps the login button; a user
                    // with a real provider gets the logout item and loses the login button.
                    if (isLoggedAnonymously) {
                        mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
                    } else {
                        mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);
                        loginButton.setVisibility(View.GONE);
                    }
                }
            }
        } else {

            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutButtonClicked(null);
                }
            });

            Timber.tag("SetupNavigationView").d("reached");
            // Because checkConnection also sets isLogged for anonymous users, this branch covers
            // any signed-in Firebase user.
            if (isLogged && FirebaseAuth.getInstance().getCurrentUser() != null) {

                Timber.tag("SetupNavigationView").d("user is logged");

                fetchStatsUser();

                loginButton.setVisibility(View.GONE);
                numberKMTextView.setVisibility(View.VISIBLE);
                numberSRTextView.setVisibility(View.VISIBLE);

                mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);
            } else {

                // Cleared so the drawer gates and onResume treat this state as logged out even
                // when the flag was set but getCurrentUser now returns null.
                isLogged = false;

                Timber.tag("SetupNavigationView").d("user not logged");

                identityTextView.setText(getString(R.string.LABEL_GUEST));

                loginButton.setVisibility(View.VISIBLE);
                numberKMTextView.setVisibility(View.GONE);
                numberSRTextView.setVisibility(View.GONE);

                mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginButtonClicked();
                    }
                });
            }
        }

        // This method runs many times, so the header is added only when none exists; adding it
        // again would stack a second header.
        if (mNavigationView.getHeaderView(0) == null) {
            mNavigationView.addHeaderView(headerLayout);
        }
    }

    /**
     * Asks for confirmation, then logs out of each linked provider's SDK where one is used, signs
     * out of Firebase, starts an anonymous session, refreshes the drawer and opens the login
     * screen. The view parameter is not read, so callers pass null.
     */
    public void logoutButtonClicked(View view) {
        AlertsManager.showLogOutConfirmationDialog(this, new OnDialogActionClicked() {
            @Override
            public void onAgreed() {
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

                // Every profile is checked; the last branch tests the app's stored custom provider
                // instead of the profile, so it runs for any profile the earlier branches do not
                // match.
                for (UserInfo profile : currentUser.getProviderData()) {
                    // Id of the provider (ex: google.com)
                    String providerId = profile.getProviderId();
                    if (profile.getProviderId().equals("facebook.com")) {
                        LoginManager.getInstance().logOut();
                    } else if (profile.getProviderId().equals("password")) {

                    } else if (profile.getProviderId().equals("twitter.com")) {

                    } else if (ApplicationRunner.instance.getAppPrefs().getCustomProvider().equals("decathlon")) {

                        SharedPreferences authState = getSharedPreferences("AuthStatePreference", MODE_PRIVATE);
                        // Removes the stored auth state and blanks current_provider in the
                        // AuthStatePreference file.
                        authState.edit().remove("AUTH_STATE").putString("current_provider", "").apply();
                    }
                }

                FirebaseAuth.getInstance().signOut();
                FirebaseAuth.getInstance().signInAnonymously();

                // The drawer is rebuilt with whatever user getCurrentUser returns at this point;
                // onResume rebuilds it again when the user comes back from the login screen.
                setupNavigationView();

                Intent i = new Intent(MainActivity.this, LoginProvidersActivity.class);
                startActivity(i);
            }

            @Override
            public void onDeclined() {

            }
        });
    }

    /**
     * Replaces the item's title with a spannable copy that carries the bundled rounded font and
     * the secondary colour over its whole length; the typeface is loaded from assets on every
     * call.
     */
    private void applyFontToMenuItem(MenuItem mi) {
        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/gothamrounded_book.otf");
        SpannableStringBuilder SS = new SpannableStringBuilder(mi.getTitle());
        SS.setSpan(new CustomTypefaceSpan("", font), 0, SS.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        SS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.SecondaryColor))
                , 0, SS.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(SS);
    }

    /**
     * Turns the app-wide location into a nearest city and updates the title and background. With
     * no location yet, it starts updates and re-enters from the success callback; with a location
     * but no city found, it re-enters every 500 ms through locationRetryHandler. The permission
     * lint is suppressed because its callers check location permission before calling it.
     */
    @SuppressLint("MissingPermission")
    private void getUserLocation() {

        if (ApplicationRunner.instance.getUserLocation() == null) {

            Log.d(TAG, "user location is null");
            ApplicationRunner.instance.startLocationUpdates();

            // On success this runs getUserLocation again, which reads the location from
            // ApplicationRunner rather than from the one passed to the callback.
            ApplicationRunner.instance.setUserLocationListener(new OnUserLocationFetched() {
                @Override
                public void onSuccess(Location location) {
                    getUserLocation();
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            });

        } else {

            // getNearestCity sets nearestCity as a side effect, so its return value is not needed
            // here; with tabCity still empty it returns null at once and retries on its own after
            // 100 ms.
            getNearestCity(ApplicationRunner.instance.getUserLocation());

            if (nearestCity != null) {
                Log.i(TAG, "nearest is not null");
                progressBarCityTitle.setVisibility(View.INVISIBLE);
                currentCityContainer.setVisibility(View.VISIBLE);
                mNearestCityTextView.setText(nearestCity.getName());
                noLocationText.setVisibility(View.GONE);

                // The picture is loaded only while the background is not yet visible, so the
                // once-per-second poll, which calls this method each tick, does not reload it
                // every time.
                if (mHomeBackground.getVisibility() != android.view.View.VISIBLE) {
                    loadMainBackgroundFrom(nearestCity);
                }

                // Tells listenToPositioner that a city is already shown, so it ignores a following
                // zero-distance event.
                hasAlreadyUpdatePosition = true;
            } else {
                Log.i(TAG, "nearest is null");
                hasAlreadyUpdatePosition = false;
                // While no nearest city is known, this re-runs the whole lookup every 500 ms. The
                // loop ends once a non-pending city within 500 km is found or the screen is left.
                locationRetryHandler.removeCallbacksAndMessages(null);
                locationRetryHandler.postDelayed(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        getUserLocation();
                    }
                }, 500);
            }
        }
    }

    /**
     * Scans tabCity for the closest non-pending city within 500 km of the given location and
     * stores it in nearestCity. Example: cities at 12 km and 480 km give the 12 km one; a single
     * city at 600 km leaves null. While tabCity is empty it returns null and posts itself again
     * after 100 ms with the same location, repeating until the list holds a city; that retry uses
     * its own Handler, not locationRetryHandler.
     */
    private City getNearestCity(final Location userLocation) {
        // Cleared first, so a search that finds nothing, the empty-list case included, leaves null
        // rather than an older result.
        nearestCity = null;
        if (tabCity.size() == 0) {
            new Handler().postDelayed(new java.lang.Runnable() {
                @Override
                public void run() {
                    getNearestCity(userLocation);
                }
            }, 100);
            return null;
        } else {
            // Location.distanceTo works in metres, so this cap is 500 km; it is also the starting
            // best distance.
            float shortestDistance = 500000;
            for (City c : tabCity) {
                double latitudeCity = c.getLatitude();
                double longitudeCity = c.getLongitude();

                // The provider name is left empty; only latitude and longitude feed distanceTo.
                Location locationCity = new Location("");
                locationCity.setLatitude(latitudeCity);
                locationCity.setLongitude(longitudeCity);

                final float distTo = locationCity.distanceTo(userLocation);
                // The strict comparison keeps the first of two cities at exactly the same
                // distance.
                if (distTo < shortestDistance && !c.isPending()) {
                    shortestDistance = distTo;
                    nearestCity = c;
                }
            }
            return nearestCity;
        }
    }

    /**
     * Works out the login flags from the current Firebase user. A Facebook, email/password,
     * Twitter or Google profile sets isLogged; the last branch tests the app's stored custom
     * provider instead of the profile. A user matching none of these counts as anonymous and still
     * gets isLogged, so isLogged is true whenever getCurrentUser is non-null; with no user both
     * flags stay false.
     */
    private void checkConnection() {

        isLogged = false;
        isLoggedAnonymously = false;

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            for (UserInfo profile : currentUser.getProviderData()) {
                String providerId = profile.getProviderId();

                if (profile.getProviderId().equals("facebook.com")) {
                    isLogged = true;
                } else if (profile.getProviderId().equals("password")) {
                    isLogged = true;
                } else if (profile.getProviderId().equals("twitter.com")) {
                    isLogged = true;
                } else if (profile.getProviderId().equals("google.com")) {
                    isLogged = true;
                } else if (ApplicationRunner.instance.getAppPrefs().getCustomProvider().equals("decathlon")) {
                    isLogged = true;
                }
            }

            if (!isLogged) {
                isLoggedAnonymously = true;
                isLogged = true;
            }
        }


    }

    /**
     * Each time the screen returns, login state is derived again and the drawer rebuilt, then the
     * position feed and the location poll start; everything started here is stopped in onPause.
     */
    @Override
    public void onResume() {

        super.onResume();

        checkConnection();
        // Cleared so the location check and the poll can act again after a dialog, the settings
        // screen or the permission prompt.
        isDialogAskLocationPermissionDisplayed = false;
        Log.d("onResume", "reached");
        setupNavigationView();
        if (isLogged) {
            userLogged();
            Log.d("onResume", "user logged");
        } else {
            userNotLogged();
        }

        // The positioner's updates reach listenToPositioner while this screen is in front.
        EventBus.getDefault().register(this);
        // Configuration comes before lookForPositionUpdate, whose events reach listenToPositioner
        // through the registration above.
        AppUtils.getInstance().configure(getApplicationContext());
        AppUtils.getInstance().lookForPositionUpdate();

        // Polls the location state once per second, starting at once, until onPause. The work is
        // moved to the UI thread because it touches views.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshUIDependingOnLocationStatus();
                    }
                });
            }
        }, 0, 1000L);

        // The geofence service runs only while this screen is in the background. It is stopped
        // here and started again from onStop.
        stopService(new Intent(this, GeofenceService.class));
        isGeofenceSystemActive = false;
    }

    /**
     * Stops what onResume started: the rating prompt and the 500 ms location retries are dropped,
     * the poll timer is cancelled and position updates end. The 100 ms retries from getNearestCity
     * are not on these handlers and are not removed here.
     */
    @Override
    public void onPause() {
        super.onPause();
        askToRateHandler.removeCallbacks(askToRateRunnable);
        timer.cancel();
        locationRetryHandler.removeCallbacksAndMessages(null);
        AppUtils.getInstance().stopPositionUpdate();
        // Matches the register call in onResume; EventBus rejects registering the same subscriber
        // twice, so the two calls must stay paired.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called from onResume for any signed-in user, anonymous ones included.
     */
    public void userLogged() {
        //fetch the user's pending cities
        AppUtils.fetchUserCityPending();
    }

    /**
     * Empties the pending-city list when there is no Firebase user.
     */
    public void userNotLogged() {
        userCityPending.clear();
    }

    /**
     * Reads the user's Historic node once and keeps its child count in userHistoryCount for the
     * rating prompt. It runs only when User reports an existing user; a missing node, a cancelled
     * read or a read still running when the prompt fires leaves the count at 0.
     */
    public void countHistory() {
        Boolean userExists = User.getInstance().exists();
        if (userExists != null && userExists) {
            Query refUser = mDatabase.child("User/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + "Historic");
            refUser.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        userHistoryCount = dataSnapshot.getChildrenCount();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Receives positioner events on the main thread and recomputes nearestCity from tabCity, like
     * getNearestCity but without its empty-list retry. The distance is measured from userLocation,
     * which changes only when a recompute runs, so small moves add up: after moving 3 km and then
     * 2.5 km farther, the second event is 5.5 km from the saved point and triggers a recompute.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenToPositioner(PositionerServiceEvent event) {
        float distanceFromLastUser;
        if (userLocation != null) {

            Location locationNewUser = upgradeToLocation(event.userLocation);
            Location locationLastSavedUser = upgradeToLocation(userLocation);

            distanceFromLastUser = locationNewUser.distanceTo(locationLastSavedUser);
        } else {
            // The first event becomes the reference point and counts as a distance of 0.
            userLocation = event.userLocation;
            distanceFromLastUser = 0;
        }

        // Recompute the nearest city on the first fix, after a move of 5 km or while none is known
        if (distanceFromLastUser >= 5000 || distanceFromLastUser == 0 || nearestCity == null) {
            // Zero distance means either the first event or an exact repeat of the saved point;
            // when a city is already shown, it is kept.
            if (distanceFromLastUser == 0 && hasAlreadyUpdatePosition) {
                return;
            }

            // Saved only when a recompute runs, which is what makes the 5 km threshold add up over
            // several moves.
            userLocation = event.userLocation;

            // The cap is in metres (500 km). A city farther than that is never picked, and if
            // every city is farther, nearestCity stays null and hasAlreadyUpdatePosition goes back
            // to false. Like getNearestCity, this loop skips pending cities.
            float shortestDistance = 500000;
            nearestCity = null;
            for (City objectCity : tabCity) {
                double latitudeCity = objectCity.getLatitude();
                double longitudeCity = objectCity.getLongitude();

                Location locationCity = new Location("");
                locationCity.setLatitude(latitudeCity);
                locationCity.setLongitude(longitudeCity);

                float distanceToTest = locationCity.distanceTo(upgradeToLocation(event.userLocation));
                if (distanceToTest < shortestDistance && !objectCity.isPending()) {
                    shortestDistance = distanceToTest;
                    nearestCity = objectCity;
                }
            }

            if (nearestCity != null) {
                progressBarCityTitle.setVisibility(View.INVISIBLE);
                currentCityContainer.setVisibility(View.VISIBLE);
                mNearestCityTextView.setText(nearestCity.getName());
                // Unlike getUserLocation, this path reloads the picture on every successful
                // recompute, even when the city has not changed.
                loadMainBackgroundFrom(nearestCity);
                hasAlreadyUpdatePosition = true;
            } else {
                hasAlreadyUpdatePosition = false;
            }
        }
    }

    /**
     * Copies only latitude and longitude from the positioner's coordinate into a plain Location,
     * which is all distanceTo needs.
     */
    private Location upgradeToLocation(SKPosition skPosition) {
        Location location = new Location("");
        location.setLatitude(skPosition.getCoordinate().getLatitude());
        location.setLongitude(skPosition.getCoordinate().getLongitude());
        return location;
    }

    /**
     * Registers persistent listeners in a chain: each country update refills the country lists and
     * attaches the city listener again, each city update rebuilds both city lists, and each
     * rebuild reads City_Pending once and appends pending cities. isDataReady is set only at the
     * end of that chain. Countries must load first because cities are linked to the Country
     * objects in tabCountryFull.
     */
    public void fetchData() {
        // keepSynced keeps these nodes in Firebase's local cache, so later reads can be served
        // without waiting for the network.
        countryRef.keepSynced(true);

        countryRef.addValueEventListener(countryListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                tabCountry.clear();
                tabCountryFull.clear();

                for (DataSnapshot Snapshot : snapshot.getChildren()) {
                    Country country = new Country(Snapshot);
                    tabCountry.add(country);
                    tabCountryFull.add(country);
                }
                cityRef.keepSynced(true);
                // The previous city listener is removed before a new one is added, so a country
                // update never leaves two city listeners rebuilding the lists.
                if (cityListener != null) {
                    cityRef.removeEventListener(cityListener);
                }
                cityRef.addValueEventListener(cityListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        // Both lists are cleared and refilled from the snapshot, so every update
                        // replaces the whole set.
                        tabCity.clear();
                        tabCityFull.clear();

                        for (DataSnapshot city : snapshot.getChildren()) {
                            ArrayList<Route> routeArrayList = new ArrayList<>();
                            //skip the cities with status 5
                            if (city.hasChild("Status")) {
                                // Status is cast to Long; a value stored with another type throws
                                // ClassCastException, which is logged, and that city is kept.
                                try {
                                    if ((Long) city.child("Status").getValue() == 5) {
                                        continue;
                                    }
                                } catch (ClassCastException e) {
                                    Log.d("CastException", e.getLocalizedMessage() + " City range : " + city.getKey());
                                }

                            }
                            if (city.hasChild("Route")) {
                                try {
                                    // Only the route count is used: one empty Route per child, so
                                    // a city with 4 routes gets 4 placeholders; route contents are
                                    // not read here.
                                    for (int numberRoute = (int) city.child("Route").getChildrenCount(); numberRoute > 0; numberRoute--) {
                                        Route route = new Route();
                                        routeArrayList.add(route);
                                    }
                                } catch (ClassCastException e) {
                                    Log.d("CastException", e.getLocalizedMessage() + " City range : " + city.getKey());
                                }
                            }

                            City c = new City(city);
                            Log.d(c.getName(),c.toString());
                            c.setRouteArrayList(routeArrayList);
                            // The country built from the city snapshot is replaced by the loaded
                            // Country with the same key, first match wins; with no match the one
                            // from the snapshot stays.
                            for (Country country : tabCountryFull) {
                                if (c.getCountry().getKey().equals(country.getKey())) {
                                    c.setCountry(country);
                                    break;
                                }
                            }
                            tabCity.add(c);
                            tabCityFull.add(c);
                        }

                        cityPendingRef.keepSynced(true);

                        // Pending cities are read once per city update, after the regular cities
                        // are in tabCity, so the key check below compares against the current
                        // list.
                        cityPendingRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                for (final DataSnapshot Snapshot2 : snapshot.getChildren()) {
                                    City cityTest = new City(Snapshot2);
                                    // noDuplicate turns true when a loaded city has the same key,
                                    // and only while it stays false is the pending city marked and
                                    // appended. Example: a pending key already among the regular
                                    // cities is dropped, a new key is added as pending.
                                    boolean noDuplicate = false;

                                    for (City c : tabCity) {
                                        if (c.getKey().equals(cityTest.getKey())) {
                                            noDuplicate = true;
                                        }
                                    }
                                    for (Country country : tabCountryFull) {
                                        if (cityTest.getCountry().getKey().equals(country.getKey())) {
                                            cityTest.setCountry(country);
                                            break;
                                        }
                                    }

                                    if (!noDuplicate) {
                                        cityTest.setPending(true);
                                        tabCity.add(cityTest);
                                        tabCityFull.add(cityTest);
                                    }
                                }

                                // Set by the first complete chain; later updates rebuild the lists
                                // while it stays true.
                                isDataReady = true;

                            }

                            // On failure the loading view is hidden and the error goes to
                            // FirebaseRequestError; isDataReady keeps its value.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                System.out.println(databaseError.toException());
                                findViewById(R.id.loading_view).setVisibility(View.GONE);
                                FirebaseRequestError.checkDatabaseError(databaseError);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        System.out.println(databaseError.toException());
                        mLoadingView.setVisibility(android.view.View.GONE);
                        FirebaseRequestError.checkDatabaseError(databaseError);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed country read ends the chain, so on first load no city listener is
                // attached and isDataReady stays false.
                System.out.println(databaseError.toException());
                mLoadingView.setVisibility(android.view.View.GONE);
                FirebaseRequestError.checkDatabaseError(databaseError);
            }
        });
    }

    /**
     * One-shot version of fetchData, run when the language_changed broadcast arrives: it reads
     * countries, cities and pending cities once through the same queries and rebuilds the lists
     * the same way. The persistent listeners from fetchData stay attached, so a later database
     * change can rebuild the lists again through them. Unlike fetchData, its country and city
     * failure handlers leave the loading view as it is.
     */
    public void reloadData() {
        countryRef.keepSynced(true);
        countryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                tabCountry.clear();
                tabCountryFull.clear();
                for (DataSnapshot Snapshot : snapshot.getChildren()) {
                    Country country = new Country(Snapshot);
                    tabCountry.add(country);
                    tabCountryFull.add(country);
                }
                cityRef.keepSynced(true);
                cityRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        tabCity.clear();
                        tabCityFull.clear();
                        for (DataSnapshot city : snapshot.getChildren()) {
                            ArrayList<Route> routeArrayList = new ArrayList<>();
                            //skip the cities with status 5
                            if (city.hasChild("Status")) {
                                try {
                                    if ((Long) city.child("Status").getValue() == 5) {
                                        continue;
                                    }
                                } catch (ClassCastException e) {
                                    Log.d("CastException", e.getLocalizedMessage() + " City range : " + city.getKey());
                                }
                            }
                            if (city.hasChild("Route")) {
                                try {
                                    // The count is logged and then used the same way as in
                                    // fetchData: one empty Route per child.
                                    long nbRoute = city.child("Route").getChildrenCount();
                                    Log.d("number of route", String.valueOf((int) nbRoute));
                                    for (int numberRoute = (int) nbRoute; numberRoute > 0; numberRoute--) {
                                        Route route = new Route();
                                        routeArrayList.add(route);
                                    }
                                    Log.d("array ", String.valueOf(routeArrayList.size()));
                                } catch (ClassCastException e) {
                                    Log.d("CastException", e.getLocalizedMessage() + " City range : " + city.getKey());
                                }
                            }

                            City c = new City(city);

                            Log.d(c.getName(),c.toString());
                            c.setRouteArrayList(routeArrayList);
                            for (Country country : tabCountryFull) {
                                if (c.getCountry().getKey().equals(country.getKey())) {
                                    c.setCountry(country);
                                    Log.d(TAG, "for nameCitySmartRun " + c.getName() + " country is " + c.getCountry().getName());
                                    break;
                                }
                            }
                            tabCity.add(c);
                            tabCityFull.add(c);
                        }
                        cityPendingRef.keepSynced(true);
                        cityPendingRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                for (final DataSnapshot Snapshot2 : snapshot.getChildren()) {
                                    City cityTest = new City(Snapshot2);
                                    boolean noDuplicate = false;
                                    for (City c : tabCity) {
                                        if (c.getKey().equals(cityTest.getKey())) {
                                            noDuplicate = true;
                                        }
                                    }
                                    for (Country country : tabCountryFull) {
                                        if (cityTest.getCountry().getKey().equals(country.getKey())) {
                                            cityTest.setCountry(country);
                                            break;
                                        }
                                    }
                                    if (!noDuplicate) {
                                        cityTest.setPending(true);
                                        tabCity.add(cityTest);
                                        tabCityFull.add(cityTest);
                                    }
                                }
                                // Set here as well, so the switch-city button works after a reload
                                // even if the chain in fetchData never completed.
                                isDataReady = true;
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                System.out.println(databaseError.toException());
                                findViewById(R.id.loading_view).setVisibility(View.GONE);
                                FirebaseRequestError.checkDatabaseError(databaseError);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        System.out.println(databaseError.toException());
                        FirebaseRequestError.checkDatabaseError(databaseError);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError.toException());
                FirebaseRequestError.checkDatabaseError(databaseError);
            }
        });
    }

    /**
     * Starts the geofence service with the full city list unless it is already running.
     */
    public void startSetupGeofence() {
        Timber.i("Geofence setup started");

        // The service receives tabCityFull, pending cities included, under the cityList key, the
        // same key SwitchCityActivity reads.
        mGeofenceServiceIntent = new Intent(this, GeofenceService.class);
        Bundle b = new Bundle();
        b.putParcelableArrayList("cityList", tabCityFull);
        mGeofenceServiceIntent.putExtras(b);

        // Stopping first makes the service restart with the current city list in its extras. This
        // is skipped while the flag is set; onResume clears it.
        if (!isGeofenceSystemActive) {
            Timber.i("JobIntentService is not running");
            stopService(mGeofenceServiceIntent);
            startService(mGeofenceServiceIntent);
            isGeofenceSystemActive = true;
        } else {
            Timber.i("JobIntentService is already running");
        }
    }

    /**
     * Asks the city for its picture; when a bitmap arrives it hides the loading view and fades the
     * picture in over 500 ms with a contrast filter. A null city does nothing, and a null bitmap
     * is only logged, so the loading view stays up until a later call succeeds.
     */
    private void loadMainBackgroundFrom(final City cityRetrieved) {
        if (cityRetrieved != null) {
            cityRetrieved.getCityPicture(this.getApplicationContext(), new onCityPictureFetched() {
                @Override
                public void onCompletion(Bitmap bitmap) {

                    if (bitmap == null) {
                        Log.e(TAG, "Cannot load image from Smart Run " + cityRetrieved.getName());
                    } else {
                        BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                        mLoadingView.setVisibility(android.view.View.INVISIBLE);
                        mHomeBackground.setVisibility(android.view.View.VISIBLE);
                        mHomeBackground.setImageDrawable(background);

                        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                        fadeIn.setInterpolator(new DecelerateInterpolator());
                        fadeIn.setDuration(500);

                        mHomeBackground.setAnimation(fadeIn);

                        mHomeBackground.setColorFilter(ColorFilterGenerator.adjustContrast(ColorFilterGenerator.CONTRAST_FILTER_VALUE));
                    }
                }
            });
        }
    }

    /**
     * Shows the rating dialog unless RATE_SENT is stored. It appears when the stored open count is
     * a multiple of 3, and otherwise when the user has exactly one history entry. Example: counts
     * 0, 3 and 6 show it, and count 4 shows it only if userHistoryCount is 1; a missing
     * NUMBER_APP_OPEN reads as 0, so it shows.
     */
    private void askToRateTheApp() {

        SharedPreferences prefs = getBaseContext().getSharedPreferences("UserPrefs", MODE_PRIVATE);
        int numberOfStart = prefs.getInt("NUMBER_APP_OPEN", 0);
        Boolean hasRatedAlready = prefs.getBoolean("RATE_SENT", false);

        if (hasRatedAlready) {
            return;
        }

        if (numberOfStart % 3 == 0) {
            FragmentManager fm = getSupportFragmentManager();
            DialogAppRatingFragment askRatingApp = DialogAppRatingFragment.newInstance();
            askRatingApp.show(fm, "fragment_rating_app");
            Log.i("DISPLAYING RATE", "SHOW");
        } else if (userHistoryCount == 1) {
            FragmentManager fm = getSupportFragmentManager();
            DialogAppRatingFragment askRatingApp = DialogAppRatingFragment.newInstance();
            askRatingApp.show(fm, "fragment_rating_app");
        }
    }

    /**
     * Writes the given token to FCMToken under User/<uid> with updateChildren, which leaves the
     * node's other children in place. It runs only when User reports an existing user and takes
     * the uid from the current Firebase user.
     */
    private void sendRegistrationToServer(String token) {

        Boolean userExists = User.getInstance().exists();
        if (userExists != null && userExists) {
            DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("User/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
            Map<String, Object> map = new HashMap<>();
            map.put("FCMToken", token);
            mDatabase.updateChildren(map);
        }
    }

    // LOCATION CHECKING
    public void checkLocationAvailability() {

        // Both the GPS and network providers must be on; if either is off the location dialog is
        // offered. With both on and the flag clear, it sets the flag, then calls getUserLocation
        // when fine and coarse permissions are both held, or requests both with
        // RC_ACCESS_LOCATION. A missing fused client is only logged.
        Log.i(TAG, "checkLocationAvailability");

        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            showAlertNoLocationAvailable();

        } else {
            if (ApplicationRunner.instance.getFusedLocationClient() != null
                    && !isDialogAskLocationPermissionDisplayed) {

                // Set before the permission check, so later calls and the poll do nothing until
                // onResume or a dialog callback clears it; this also covers the time the system
                // prompt is on screen.
                isDialogAskLocationPermissionDisplayed = true;

                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getUserLocation();
                } else {

                    // Permissions are requested only from API 21 up; below that nothing is
                    // requested here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                RC_ACCESS_LOCATION);
                    }
                }
            } else {
                Log.d(TAG, "fused client is null");
            }
        }
    }

    /**
     * Runs every second from the onResume timer. It makes the same provider, client, flag and
     * permission checks as checkLocationAvailability but never shows a dialog or requests
     * permission; it calls getUserLocation once all checks pass, so location turned on from the
     * settings screen is picked up without a tap.
     */
    public void refreshUIDependingOnLocationStatus() {

        Log.i(TAG, "checkLocationAvailability");

        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            Timber.i("Checking user location - not available");

        } else {
            if (ApplicationRunner.instance.getFusedLocationClient() != null
                    && !isDialogAskLocationPermissionDisplayed) {

                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    getUserLocation();
                }
            }
        }
    }

    /**
     * Shows the location dialog only while the flag is clear. Agreeing opens the system location
     * settings; declining hides the spinners and shows the no-location banner with a dash. Both
     * choices clear the flag, so the next check or tap can show it again.
     */
    private void showAlertNoLocationAvailable() {

        Log.i(TAG, "showAlertNoLocationAvailable");

        FragmentManager fm = getSupportFragmentManager();

        if (!isDialogAskLocationPermissionDisplayed) {

            DialogAskLocationPermissionFragment dialogLocation =
                    DialogAskLocationPermissionFragment.newInstance(new OnDialogActionClicked() {
                        @Override
                        public void onAgreed() {
                            Intent intentOpenLocationSettings = new
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                            startActivity(intentOpenLocationSettings);
                            isDialogAskLocationPermissionDisplayed = false;
                        }

                        @Override
                        public void onDeclined() {
                            progressBarCityImage.setVisibility(View.GONE);
                            progressBarCityTitle.setVisibility(View.GONE);
                            noLocationContainer.setVisibility(View.VISIBLE);
                            noLocationText.setVisibility(View.VISIBLE);
                            noLocationText.setText("-");
                            isDialogAskLocationPermissionDisplayed = false;
                        }
                    });

            if (!isDialogAskLocationPermissionDisplayed) {
                dialogLocation.show(fm, "fragment_ask_permission_location");
                isDialogAskLocationPermissionDisplayed = true;
            }
        }
    }

    /**
     * Handles the answer to the location request. Only the first result, fine location, decides:
     * granted runs getUserLocation, denied shows the no-location banner and sets the flag so the
     * poll stops trying.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        String permissionMissing = getApplicationContext().getResources().getString(R.string.PERMISSION_MISSING);
        String errorPermissionLocation = getApplicationContext().getResources().getString(R.string.ERROR_LOCALISATION_PERMISSION);

        switch (requestCode) {
            case RC_ACCESS_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    getUserLocation();

                } else {
                    isDialogAskLocationPermissionDisplayed = true;
                    progressBarCityImage.setVisibility(View.GONE);
                    progressBarCityTitle.setVisibility(View.GONE);
                    noLocationContainer.setVisibility(View.VISIBLE);
                    noLocationText.setVisibility(View.VISIBLE);
                    //permissions denied
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) && hasUserClickedOnLocationSettings) {
                        // Never ask again selected: open the app settings instead
                        IntentUtils.startInfoAppIntent(this);
                        hasUserClickedOnLocationSettings = false;
                    }
                }
            }
        }
    }

    // END LOCATION CHECKING

    // CLIENT CONNEXION

    private void loginButtonClicked() {

        // With no Firebase user it just opens the login screen. With a user, anonymous ones
        // included, it logs out of the Facebook and Twitter SDKs for linked profiles, signs out of
        // Firebase and starts an anonymous session before opening the login screen; both paths
        // pass idCaller CALL_FROM_OTHER.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {

            Intent i = new Intent(this, LoginProvidersActivity.class);
            i.putExtra("idCaller", "CALL_FROM_OTHER");
            startActivity(i);
        } else {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

            for (UserInfo profile : currentUser.getProviderData()) {
                // Id of the provider (ex: google.com)
                String providerId = profile.getProviderId();
                if (profile.getProviderId().equals("facebook.com")) {
                    LoginManager.getInstance().logOut();
                } else if (profile.getProviderId().equals("password")) {

                } else if (profile.getProviderId().equals("twitter.com")) {
                    Twitter.logOut();
                } else if (profile.getProviderId().equals("google.com")) {
                    ApplicationRunner.instance.getmGoogleApiClient();
                }
            }

            FirebaseAuth.getInstance().signOut();
            FirebaseAuth.getInstance().signInAnonymously();
            Intent i = new Intent(this, LoginProvidersActivity.class);
            i.putExtra("idCaller", "CALL_FROM_OTHER");
            startActivity(i);
        }
    }

    // END CLIENT CONNEXION

    // DRAWER

    private void setupDrawer() {
        // Opening or closing the drawer invalidates the options menu, and sliding fades the
        // toolbar: slideOffset 0.25 gives alpha 0.75, and a fully open drawer makes the toolbar
        // transparent.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.Open_Drawer,  /* "open drawer" description for accessibility */
                R.string.Close_Drawer  /* "close drawer" description for accessibility */
        ) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                toolbar.setAlpha(1 - slideOffset);
            }
        };

        // syncState here and again in onPostCreate keeps the drawer indicator in line with the
        // drawer's actual state.
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();

        // Only items inside submenus get the custom font and colour; top-level items keep the
        // default style.
        Menu menu = mNavigationView.getMenu();
        MenuItem menuItem;

        for (int i = 0; i < menu.size(); i++) {
            menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);

                    applyFontToMenuItem(subMenuItem);
                }
            }
        }
    }

    /**
     * Profile, history and points need isLogged; without it a snackbar with a login action appears
     * and false is returned, so the item is not selected and the drawer stays open. Since isLogged
     * is also true for anonymous users, these items are blocked only when there is no Firebase
     * user. Other items run their action and the drawer closes.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();
        // Built on every click but shown only by the gated branches.
        final Snackbar snackbar = Snackbar.
                make(findViewById(R.id.home_screen_container), getString(R.string.INFO_NEED_CONNECTED), Snackbar.LENGTH_SHORT)
                .setAction(getString(R.string.LOGIN_LOGIN), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loginButtonClicked();
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                });
        if (id == R.id.nav_profile) {
            // The profile needs a logged-in user
            if (isLogged) {
                Intent i = new Intent(this, ProfileActivity.class);
                startActivity(i);
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                snackbar.show();
                return false;
            }

        } else if (id == R.id.nav_history) {
            if (isLogged) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                Intent i = new Intent(this, HistoricActivity.class);
                startActivity(i);

            } else {
                snackbar.show();
                return false;
            }
        } else if (id == R.id.nav_points) {
            if (isLogged) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                Intent i = new Intent(this, PointsActivity.class);
                startActivity(i);

            } else {
                snackbar.show();
                return false;
            }
        } else if (id == R.id.nav_logout) {
            // Uses the same confirmation dialog as the header logout button.
            logoutButtonClicked(null);
        } else if (id == R.id.nav_facebook) {
            AppUtils.getFacebookIntent(this, getResources().getString(R.string.LOCALISATION));
        } else if (id == R.id.nav_instagram) {
            AppUtils.getInstagramIntent(this);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Fills the drawer header with one read of the user's Firstname and one of Historic. It needs
     * a current Firebase user, which setupNavigationView checks before calling it.
     */
    private void fetchStatsUser() {

        Query userQuery = AppUtils.getInstance().getRootUser().child(FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + "Firstname");
        userQuery.keepSynced(true);

        userQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // An empty or missing first name falls back to the guest label.
                if (dataSnapshot.getValue() != null && !dataSnapshot.getValue().toString().equals("")) {
                    identityTextView.setText(String.valueOf(dataSnapshot.getValue()));
                } else {
                    identityTextView.setText(getString(R.string.LABEL_GUEST));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError.toException());
            }
        });

        Query muiUserQuery = AppUtils.getInstance().getRootUser().child(FirebaseAuth.getInstance().getCurrentUser().getUid() + "/" + "Historic");

        muiUserQuery.keepSynced(true);
        muiUserQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChildren()) {
                    // The singular label covers 0 and 1 entries, the plural starts at 2: three
                    // entries give 3 followed by the plural string.
                    if (dataSnapshot.getChildrenCount() > 1) {
                        numberSRTextView.setText(String.valueOf(dataSnapshot.getChildrenCount()) + " " + getString(R.string.stat_smart_run_used_multiple));
                    } else {
                        numberSRTextView.setText(String.valueOf(dataSnapshot.getChildrenCount()) + " " + getString(R.string.stat_smart_run_used_singular));
                    }

                } else {
                    numberSRTextView.setText("0" + " " + getString(R.string.stat_smart_run_used_singular));
                }

                int totalKM = 0;
                if (dataSnapshot.hasChildren()) {

                    // Each entry's TravelledDistance is parsed as a float and converted by
                    // UnitsUtil.floatToInt before being added; an entry without it, or with text
                    // that is not a number, throws, is logged and adds nothing.
                    for (DataSnapshot dataSn : dataSnapshot.getChildren()) {

                        int km;

                        try {
                            km = UnitsUtil.floatToInt(Float.valueOf(dataSn.child("TravelledDistance").getValue().toString()));
                            totalKM = totalKM + km;
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                    }
                }

                // The plural label starts above 1, so a total of 0 or 1 uses the singular label.
                if (totalKM > 1) {
                    numberKMTextView.setText(UnitsUtil.formatDistanceToKM(totalKM) + " " + getString(R.string.stat_km_ran_multiple));
                } else {
                    numberKMTextView.setText(UnitsUtil.formatDistanceToKM(totalKM) + " " + getString(R.string.stat_km_ran_singular));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError.toException());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle takes the home button taps that open and close the drawer; other items get
        // the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passing configuration changes to the toggle keeps its indicator correct after rotation
        // and similar changes.
        mDrawerToggle.onConfigurationChanged(newConfig);

    }

    /**
     * A back press closes an open drawer and, in the same press, still shows the exit dialog.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }

        FragmentManager fm = getSupportFragmentManager();

        DialogConfirmationExit dialogExitApp =
                DialogConfirmationExit.newInstance(new OnDialogActionClicked() {
                    @Override
                    public void onAgreed() {
                        finish();
                        // Killing the process right after finish ends everything else running in
                        // this process too.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                    @Override
                    public void onDeclined() {

                    }
                });

        dialogExitApp.show(fm, "dialog_confirmation_exit");
    }
    /**
     * Releases what onCreate and fetchData left attached: the language receiver and the persistent
     * country and city listeners. Without this, those listeners would keep rebuilding the lists
     * for a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (countryListener != null) {
            countryRef.removeEventListener(countryListener);
        }
        if (cityListener != null) {
            cityRef.removeEventListener(cityListener);
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {

        // Starts the geofence service when the screen leaves the foreground. onResume clears the
        // flag, so this runs each time the screen is left.
        if (!isGeofenceSystemActive)
            startSetupGeofence();

        super.onStop();
    }

    /**
     * On the language_changed local broadcast it logs a Crashlytics breadcrumb and reads all city
     * data once through reloadData.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("Language data changed.");
            reloadData();
        }
    };

}
