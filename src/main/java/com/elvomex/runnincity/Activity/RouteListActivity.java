/*
 * Shows the running routes of one city as a horizontal card carousel over a map, with a bottom
 * sheet that filters them by category chips and by distance and ascent range sliders. onCreate
 * reads the city from the intent, builds the views and the map holder, then fetchData loads the
 * city's routes and, for each route, its track, sponsors, opening hours and work sites; when the
 * last route's chain finishes, setupData sorts the routes, fills the adapter and builds the
 * filters. Selecting a card through selectRoute draws that route's track, fits the map to it,
 * fetches air quality and allergen data when that feature is on, and after a delay loads its
 * points of interest, then its sponsor pins. mAdapterRoutesDataSource is kept in the same order as
 * the adapter's items, originRouteList is the full set the filters start from, and map work waits
 * for onSurfaceCreated to set mapView. Data for the detail and navigation screens goes through
 * shared holders as well as intent extras.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.elvomex.runnincity.Adapters.RecyclerAdapters.RouteItem;
import com.elvomex.runnincity.AppPropertiesConfiguration;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Fragment.SponsorAnnotationBottomSheet;
import com.elvomex.runnincity.Interfaces.OnAllergensDataFetched;
import com.elvomex.runnincity.Interfaces.OnPollutionDataFetched;
import com.elvomex.runnincity.Interfaces.OnWeatherDataFetched;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Interfaces.onHistoryFetched;
import com.elvomex.runnincity.Model.Allergies;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.POJO.City.Weather.CityWeatherData;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;
import com.elvomex.runnincity.Model.POJO.Route.Pollution.RoutePollutionData;
import com.elvomex.runnincity.Model.PointOfInterest;
import com.elvomex.runnincity.Model.PreferenceRouteFilter;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.Sponsor;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Service.CityExternalDataService;
import com.elvomex.runnincity.Service.RouteExternalDataService;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.AppDataHolder;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.CenteredLayoutManager;
import com.elvomex.runnincity.Util.CoordinateUtils;
import com.elvomex.runnincity.Util.ExtendedDataHolder;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.LockableBottomSheetBehavior;
import com.elvomex.runnincity.Util.LockableNestedScrollView;
import com.elvomex.runnincity.Util.MapUtils;
import com.elvomex.runnincity.Util.RecyclerViewOptEmpty;
import com.elvomex.runnincity.Util.StateNavigationHolder;
import com.elvomex.runnincity.Util.WeatherUtils;
import com.robertlevonyan.views.chip.Chip;
import com.robertlevonyan.views.chip.OnChipClickListener;
import com.robertlevonyan.views.chip.OnSelectClickListener;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.SKMapsInitializationListener;
import com.zentatec.ngx.map.SKAnimationSettings;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKAnnotationView;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKCalloutView;
import com.zentatec.ngx.map.SKMapSettings;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewHolder;
import com.zentatec.ngx.map.SKPolyline;
import com.zentatec.ngx.map.maplistener.SKAnnotationListener;
import com.zentatec.ngx.map.maplistener.SKMapScreenshotListener;
import com.zentatec.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.zentatec.ngx.positioner.SKCurrentPositionListener;
import com.zentatec.ngx.positioner.SKCurrentPositionProvider;
import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.versioning.SKVersioningManager;
import com.xwray.groupie.GroupAdapter;
import com.xwray.groupie.Item;
import com.xwray.groupie.OnItemClickListener;
import com.xwray.groupie.ViewHolder;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own listener for map library start-up, map surface creation, position updates, pin
 * taps and map screenshots, and for both kinds of chip event on the category filter chips. Each of
 * these callbacks is wired in initializeMap or initFiltersBottomSheet.
 */
public class RouteListActivity extends AppCompatActivity implements SKMapsInitializationListener, SKMapSurfaceCreatedListener, SKCurrentPositionListener, SKAnnotationListener, SKMapScreenshotListener
        , OnChipClickListener, OnSelectClickListener {

    private static final String TAG = RouteListActivity.class.getSimpleName();
    /**
     * POI pins are numbered from this value, and the counter restarts on each displayPOISOnMap
     * call. onAnnotationSelected treats an id at or above it as a POI and reads arrayPOIS at the
     * id minus this value, so pin 1003 opens arrayPOIS.get(3).
     */
    private static final int ID_MIN_POI_ANNOTATION = 1000;
    /**
     * Sponsor pins count up from here in addSponsorAnnotation, which restarts the counter on each
     * call. onAnnotationSelected treats a pin as a sponsor only while its id stays below
     * ID_MIN_POI_ANNOTATION, which covers 800 sponsor pins per route.
     */
    private static final int ID_MIN_SPONSOR_ANNOTATION = 200;
    private static final int ID_MIN_FURNITURE_ANNOTATION = 3000;
    /**
     * Set in onCreate from the "selectedCity" or "cityFromGeofence" extra. Its route list is
     * emptied and then refilled by fetchData, and every other part of the screen reads routes,
     * POIs and the country key from it.
     */
    public City currentCity;
    /**
     * Card image of the clicked route, used as the shared element of the scene transition into the
     * detail screen.
     */
    public ImageView imageRoute;
    // ------ Cards routes declarations ------
    final GroupAdapter<ViewHolder> mAdapterRoutes = new GroupAdapter<>();
    /**
     * Slider bounds, kept in meters for distance and in the route's ascent unit for ascent.
     * initSlidersBottomSheets replaces these defaults with the smallest and largest values found
     * in originRouteList, and resetFiltersBottomSheet returns the sliders to them.
     */
    private double MIN_DISTANCE_SLIDER_VALUE = 20d;
    private double MAX_DISTANCE_SLIDER_VALUE = 30f;
    private double MIN_ASCENT_SLIDER_VALUE = 0;
    private double MAX_ASCENT_SLIDER_VALUE = 500;
    /**
     * Delay in milliseconds before a refiltered list selects its first card, and before
     * selectRoute starts loading POIs. This leaves time for the carousel scroll and the map fit to
     * begin.
     */
    private final int DURATION_ANIMATION_SCROLL_MAP = 800;
    /**
     * Batch size in fetchPointsOfInterest. Each batch asks for the POIs of this many routes before
     * the next batch starts.
     */
    final int STEP_LOADING_POIS = 5;
    /**
     * Length in milliseconds of the fade that swaps the loading view for the map and the route
     * sheet.
     */
    private int SHORT_ANIMATION_DURATION = 400;
    /**
     * Declared with the other views but never looked up in onCreate.
     */
    private ProgressBar progressView;
    /**
     * Counts the POIs of the displayed route whose name and description have come back. When it
     * reaches the route's POI count, the pins are drawn. fetchAndDisplayPointsOfInterest resets it
     * for each route.
     */
    private Integer numberPOISAdded = 0;
    private boolean isDataFetched = false;
    /**
     * Holds the horizontal delta of the latest onScrolled call.
     */
    private int oldXPositionScroller;
    private LinearLayoutManager layoutManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private View contentView;
    private TextView RouteNameView;
    /**
     * Next id for each kind of pin. The POI and sponsor counters are reset to their minimum at the
     * start of each drawing pass, so ids are unique only within one displayed route.
     */
    private int id_poi_Annotation = ID_MIN_POI_ANNOTATION,
            id_sponsor_Annotation = ID_MIN_SPONSOR_ANNOTATION,
            id_furniture_Annotation = ID_MIN_FURNITURE_ANNOTATION;
    /**
     * Counts finished sponsor requests started by getAllSponsor, and is reset at the start of each
     * call.
     */
    private int incrementSponsor = 0;
    private static final int ID_START_FLAG = 9998;
    /**
     * Route whose POIs were last fetched and accepted. fetchAndDisplayPointsOfInterest compares by
     * identity, so the same Route object is not fetched twice in a row, while an equal but
     * distinct object is fetched again.
     */
    public Route currentFetchedPOIRoute = null;
    /**
     * POIs of the displayed route that pass isValidToShow, in arrival order. onAnnotationSelected
     * indexes into this list by pin id.
     */
    private ArrayList<PointOfInterest> arrayPOIS = new ArrayList<>();
    /**
     * POIs of the displayed route whose type is directionnelHoraire and that fail isValidToShow.
     * The other list collects the directionnelAntiHoraire ones.
     */
    private ArrayList<PointOfInterest> arrayPOIDirectionnelHoraire = new ArrayList<>();
    private ArrayList<PointOfInterest> arrayPOIDirectionnelAntiHoraire = new ArrayList<>();
    /**
     * Counts routes whose POI request returned, across all batches of fetchPointsOfInterest. A
     * batch ends when this count equals the batch's end index.
     */
    int numberLoadedRoutesWithPOIs = 0;
    /**
     * POIs that currently have a pin on the map. displayPOISOnMap reads this list and
     * currentlyDisplayedAnnotations with the same index, so both are added to together (one POI,
     * one annotation) at the end of each drawing pass.
     */
    private ArrayList<PointOfInterest> currentlyDisplayedPOIS = new ArrayList<>();
    private ArrayList<SKAnnotation> currentlyDisplayedAnnotations = new ArrayList<>();
    /**
     * Sponsor pins on the map. displayPOISOnMap deletes them all before it draws POIs, and
     * addSponsorAnnotation adds the new ones.
     */
    private ArrayList<SKAnnotation> currentlyDisplayedSponsors = new ArrayList<>();
    private ArrayList<SKAnnotationView> currentlyDisplayedAnnotationsView = new ArrayList<>();
    private Map<PointOfInterest, SKAnnotation> mapDisplayedPOIs = new HashMap<>();
    private Toolbar mToolbar;
    /**
     * Full-screen loading view. It is shown until setupData first fills the adapter, and again as
     * a solid cover while the filter sheet is fully expanded.
     */
    private View mViewLoading;

    /**
     * Scroll view inside the filter sheet. Its scrolling is turned on only while the sheet is
     * expanded, so a drag on the collapsed sheet moves the sheet and not its content.
     */
    private LockableNestedScrollView bottomSheetContent;

    private TextView cityToolbarTextView, numberSmartRunsToolbarTextView, smartRunTitleTextView, poisCategoryTitle;

    private ProgressBar progressBarWeather, progressBarPollution, progressBarAllergens;

    private ImageView cityWeatherIcon;
    private TextView temperatureTextView, pollutionTextView, allergensTextView;
    private LinearLayout temperatureContainer, pollutionContainer, allergensContainer;
    private View dataContainer;
    /**
     * Both services exist only when isBreezometerFeatureActivated is set. fetchCityData and
     * fetchRouteData are reached only under that same flag.
     */
    private CityExternalDataService cityExternalDataService;
    private RouteExternalDataService routeExternalDataService;
    /**
     * Latest weather, pollution and allergen results. They are handed to the detail screen on a
     * card click and to DetailsDataBreezometerActivity. A failed request sets pollution or
     * allergens back to null, so stale values are not passed on.
     */
    private CityWeatherData currentCityTemperature;
    private RoutePollutionData currentRoutePollution;
    private RouteAllergenData currentRouteAllergens;
    /**
     * Used with AppUtils.isBaseActivity to decide whether back and up navigation finish this
     * screen or reopen the city choice.
     */
    private ActivityManager activityManager;

    private RecyclerViewOptEmpty mRoutesRecyclerView;
    /**
     * RouteItem list in the same order as mAdapterRoutes. Code that finds an adapter position
     * reads the route from this list at the same index, so both are cleared and refilled together.
     */
    private List<RouteItem> mAdapterRoutesDataSource = new ArrayList<>();
    /**
     * currentDisplayedRouteIndex is the last index passed to selectRoute. displayedRouteIndex is
     * the last index chosen when scrolling settles. lastVisibleRouteItemIndex is the fallback used
     * when no card is fully visible. passedDisplayedRouteIndex comes from the intent and starts at
     * -1, which selectRoute turns into the first route.
     */
    private int currentDisplayedRouteIndex = 0, lastDisplayedRouteIndex = 0,
            currentVisibleRouteItemIndex, passedDisplayedRouteIndex = -1,
            displayedRouteIndex = 0, lastVisibleRouteItemIndex;
    /**
     * Route whose track, pins and data are on screen. The navigation button, the POI callbacks and
     * sponsor taps all read it.
     */
    public Route currentDisplayedRoute;
    private LinearLayout mRecyclerViewEmptyView, mBottomSheetRoutes;
    /**
     * Set by selectRoute and cleared on every scroll state change. While it is set, onScrolled
     * does not restyle the cards at the edges of the carousel.
     */
    private boolean isRouteSelected = false;
    private Chip challengeChip, fitnessChip, touristicChip, thematicChip, filtersChip;
    /**
     * Categories a route may have to pass the filter. While no chip is selected, it holds all
     * four, which means no category filter.
     */
    private List<Route.Category> categoriesSelectedList = new ArrayList<>();
    /**
     * One flag per category chip. filterSelected toggles them, and when all four are false,
     * categoriesSelectedList is refilled with every category.
     */
    private boolean isThematicChipSelected, isAthleticChipSelected, isTouristicChipSelected, isTrainingChipSelected;
    private CrystalRangeSeekbar distanceSlider, ascentSlider;
    private TextView minDistanceValueTextField, maxDistanceValueField,
            minAscentValueTextField, maxAscentValueTextField;
    private Button clearFiltersButton;
    private ImageView closeBottomSheetButton;
    private FloatingActionButton startNavigationFAB;
    /**
     * Sheet holding the route carousel and the filters. It starts hidden and becomes collapsed and
     * non-hideable in setupData. It is cast to LockableBottomSheetBehavior when filters are turned
     * off.
     */
    private BottomSheetBehavior sheetBehavior;
    /**
     * numberOfReleasedCitiesFetched is the number of routes given to setupData after the main
     * fetch. Pending routes are counted as the city's route total minus this value.
     */
    private int numberOfReleasedCitiesFetched = 0, numberOfPendingCitiesFetched = 0;
    /**
     * Route of the card last clicked. When it is already the displayed route, it is stored in the
     * holders for the detail screen.
     */
    public Route routeClicked = new Route();
    /**
     * options holds the scene transition bundle for the detail screen. dataToPass is an empty
     * bundle put into the detail intent.
     */
    private Bundle options, dataToPass = new Bundle();
    private SKMapViewHolder mapHolder;
    private RelativeLayout mapContainer;
    /**
     * isViewDisplayed becomes true after the first fade-in, so later setupData calls skip it.
     * isDataAvailableForCountry gates fetchRouteData. isMapViewInitializerFinished is set in
     * onSurfaceCreated and guards work that needs mapView.
     */
    private boolean isViewDisplayed, isDataAvailableForCountry = true, isMapViewInitializerFinished = false;
    private SKCurrentPositionProvider currentPositionProvider;
    /**
     * Null when reading the application's stored location throws in onCreate. Routes are sorted
     * and given a distance to the user only when it is set.
     */
    private SKPosition userLocation;
    /**
     * Bounding box of the displayed route's track, kept by showRouteOnMap so a card click can fit
     * the map to it again before the screenshot.
     */
    private SKBoundingBox currentGpxDisplayedOnMap;
    /**
     * Set by checkUserLocation so onResume asks about location only once per activity instance.
     */
    private boolean hasLocationPermissionAlreadyBeenRequested = false;
    /**
     * Full route set the filters start from. setupData refills it, and computeResults and
     * initSlidersBottomSheets read it.
     */
    private ArrayList<Route> originRouteList;
    private ArrayList<Route> tempRouteList;
    /**
     * Route list that setupAdapter builds its first items from. fetchPointsOfInterest uses its
     * size as the total number of routes.
     */
    private ArrayList<Route> routeList;
    private SKMapSurfaceView mapView;
    /**
     * Counts routes whose chain of requests in fetchData has reached its last step. When it equals
     * the route list size, setupData runs.
     */
    private int countRouteCompletelyLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_list);

        // SKPosition is built from the application's stored location. If that throws, the error is
        // logged and userLocation stays null, which turns off distance sorting.
        try {
            userLocation = new SKPosition(ApplicationRunner.instance.getUserLocation());
            Log.d(TAG, "got user location " + userLocation.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        // The two data services are created only under this flag. Every later call into them sits
        // behind the same flag.
        if (AppPropertiesConfiguration.isBreezometerFeatureActivated) {
            cityExternalDataService = new CityExternalDataService();
            routeExternalDataService = new RouteExternalDataService();
        }

        mToolbar = findViewById(R.id.toolbar_routelist);
        setSupportActionBar(mToolbar);

        mViewLoading = findViewById(R.id.VIEW_Loading_RouteList);
        bottomSheetContent = findViewById(R.id.bottom_sheet_routes_content_scroll);
        smartRunTitleTextView = findViewById(R.id.smart_run_title);
        progressBarWeather = findViewById(R.id.view_progress_weather);
        progressBarPollution = findViewById(R.id.view_progress_pollution);
        progressBarAllergens = findViewById(R.id.view_progress_allergens);

        temperatureTextView = findViewById(R.id.city_temperature_textview);
        pollutionTextView = findViewById(R.id.city_pollution_textview);
        allergensTextView = findViewById(R.id.city_allergens_textview);
        temperatureContainer = findViewById(R.id.toolbar_container_weather);
        pollutionContainer = findViewById(R.id.toolbar_container_air_quality);
        allergensContainer = findViewById(R.id.toolbar_container_allergies);
        startNavigationFAB = findViewById(R.id.start_navigation_fab);
        // The navigation button stays hidden until selectRoute shows it for a chosen route, and it
        // is hidden again whenever the user starts dragging the carousel.
        startNavigationFAB.hide();

        cityWeatherIcon = findViewById(R.id.city_weather_icon);
        dataContainer = findViewById(R.id.container_city_data);
        closeBottomSheetButton = findViewById(R.id.close_bottom_sheet_button);
        // Horizontal, non-reversed layout manager for the route cards. Scroll handling asks it for
        // the first and last visible positions and for views by position.
        layoutManager = new CenteredLayoutManager(RouteListActivity.this, LinearLayoutManager.HORIZONTAL, false);
        mRoutesRecyclerView = findViewById(R.id.REC_RouteList);
        mRecyclerViewEmptyView = findViewById(R.id.empty_view_smart_run);
        // RecyclerViewOptEmpty shows mRecyclerViewEmptyView when the adapter has no routes, for
        // example after a filter leaves nothing.
        mRoutesRecyclerView.setEmptyView(mRecyclerViewEmptyView);
        mRoutesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRoutesRecyclerView.setLayoutManager(layoutManager);
        numberSmartRunsToolbarTextView = findViewById(R.id.number_SR_toolbar_textview);
        mapContainer = findViewById(R.id.container_map);

        mBottomSheetRoutes = findViewById(R.id.bottom_sheet_routes);
        filtersChip = findViewById(R.id.filters_chip);
        thematicChip = findViewById(R.id.thematic_chip);
        challengeChip = findViewById(R.id.challenge_chip);
        fitnessChip = findViewById(R.id.fitness_chip);
        touristicChip = findViewById(R.id.touristic_chip);
        distanceSlider = findViewById(R.id.distance_seekbar);
        ascentSlider = findViewById(R.id.ascent_seekbar);
        minDistanceValueTextField = findViewById(R.id.min_distance_textview);
        maxDistanceValueField = findViewById(R.id.max_distance_textview);
        minAscentValueTextField = findViewById(R.id.min_ascent_textview);
        maxAscentValueTextField = findViewById(R.id.max_ascent_textview);
        clearFiltersButton = findViewById(R.id.clear_filters_button);

        // The sheet starts hidden with its inner scrolling off. setupData collapses it once routes
        // exist, and the sheet callback turns scrolling on only when the sheet is expanded.
        sheetBehavior = BottomSheetBehavior.from(mBottomSheetRoutes);
        sheetBehavior.setHideable(true);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetContent.setScrollingEnabled(false);

        tempRouteList = new ArrayList<>();
        originRouteList = new ArrayList<>();
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.listRoute_order, R.layout.item_spinner);
        adapter2.setDropDownViewResource(R.layout.spin_dropdown);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Two intent shapes are accepted. A city picked from a list also brings the card index to
        // restore, which defaults to 0, and clears the user's route filter preference. A city
        // coming from a geofence notification leaves passedDisplayedRouteIndex at -1, so the first
        // route is shown. Both paths empty the city's route lists so fetchData loads them fresh.
        Intent receivedIntent = this.getIntent();
        if (receivedIntent.getExtras().getParcelable("selectedCity") != null) {
            passedDisplayedRouteIndex = receivedIntent.getExtras().getInt("indexDisplayedItem", 0);
            this.currentCity = receivedIntent.getExtras().getParcelable("selectedCity");
            currentCity.setFilteredRouteArrayList(null);
            currentCity.setRouteArrayList(new ArrayList<Route>());
            // The city is also stored in ExtendedDataHolder under "selectedCity", the same key the
            // navigation button writes before it leaves.
            ExtendedDataHolder.getInstance().putExtra("selectedCity", this.currentCity);
            User.getInstance().setPreferenceRouteFilter(null);
            Log.d(TAG, " passed city : " + this.currentCity.getName());
        } else if (this.getIntent().getExtras().getParcelable("cityFromGeofence") != null) {
            this.currentCity = this.getIntent().getExtras().getParcelable("cityFromGeofence");
            currentCity.setFilteredRouteArrayList(null);
            currentCity.setRouteArrayList(new ArrayList<Route>());
            Log.i(TAG, "City : " + this.currentCity.getName() + " fetched from Notification due to Geofence triggered");
        } else {
            Log.e(TAG, "Cannot get the selected city");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.setPadding(0, 0, 0, 0);
        mToolbar.setContentInsetsAbsolute(0, 0);
        // Up navigation finishes this screen when MainActivity is the base of the task. Otherwise
        // it starts MainActivity and finishes, so the user does not leave the app.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isBaseActivity(MainActivity.class.getSimpleName(), activityManager)) {
                    closeActivityAndStartCityChoice();
                } else {
                    RouteListActivity.this.finish();
                }
            }
        });

        // Tapping the data row opens the details screen only when pollution or allergen data is
        // loaded. Each extra is added only when its value is non-null.
        if (AppPropertiesConfiguration.isAllergensFeatureActivated) {
            dataContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent detailsDataIntent = new Intent(RouteListActivity.this, DetailsDataBreezometerActivity.class);
                    if (currentRouteAllergens != null) {
                        detailsDataIntent.putExtra("routeAllergens", currentRouteAllergens);
                    }
                    if (currentRoutePollution != null) {
                        detailsDataIntent.putExtra("routePollution", currentRoutePollution);
                    }
                    if (currentRouteAllergens != null || currentRoutePollution != null) {
                        startActivity(detailsDataIntent);
                    }
                }
            });
        }


        // Fetched after the navigation listener is created but before any tap can reach it, since
        // onCreate runs to the end first.
        activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        MapUtils.switchMapStateForCity(this, currentCity);

        // The loading cover and the three spinners are shown only when the feature flag is on and
        // the city's country has data. In every other case the data row is hidden and the map is
        // not covered. The try block catches a failure to read the country key.
        try {
            if (AppPropertiesConfiguration.isBreezometerFeatureActivated) {
                if (AppUtils.isDataBreezometerAvailableForCountry(currentCity.getCountry().getKey())) {
                    showLoading();
                    showLoadingWeather(true);
                    showLoadingPollution(true);
                    showLoadingAllergens(true);
                    updateUserProperties();
                    this.fetchCityData();
                } else {
                    hideDataContainer();
                }
            } else {
                hideDataContainer();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        // Expanding the sheet turns on its inner scrolling and freezes map gestures. Collapsing it
        // does the reverse. The other states change nothing.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        Log.w("State changed", "Now state to hidden");
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        bottomSheetContent.setScrollingEnabled(true);
                        setMapEnabled(false);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        Log.w("State changed", "Now state to collapsed");
                        bottomSheetContent.setScrollingEnabled(false);
                        setMapEnabled(true);
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                }
            }

            // slideOffset runs from 0 when collapsed to 1 when expanded. The filters chip and the
            // title fade out as the close button fades in; at an offset of 0.4, for example, the
            // chip is at alpha 0.6 and the button at 0.4.
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                filtersChip.setAlpha(1 - slideOffset);
                smartRunTitleTextView.setAlpha(1 - slideOffset);
                closeBottomSheetButton.setAlpha(slideOffset);

                // Only at exactly 1.0, when fully expanded, the loading view is made visible; on
                // API 23 and above it gets a solid MainColor foreground that covers the map behind
                // the sheet. Any other offset hides it again.
                if (slideOffset == 1.0f) {
                    closeBottomSheetButton.setVisibility(View.VISIBLE);
                    mViewLoading.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 23) {
                        mViewLoading.setForeground(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.MainColor)));
                    }
                } else {
                    mViewLoading.setVisibility(View.INVISIBLE);
                    if (Build.VERSION.SDK_INT >= 23) {
                        mViewLoading.setForeground(null);
                    }
                }
            }
        });

        // When the map library is not yet initialized, this tap only starts initialization and the
        // user has to tap again. Otherwise it opens navigation for the displayed route, passing
        // the route and index both as extras and through the shared holders, and then finishes
        // this screen.
        startNavigationFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SKLogging.writeLog("Init", "GO route - SKMaps initialization status=" + SKMaps.getInstance().isSKMapsInitialized(), 0);
                if (!SKMaps.getInstance().isSKMapsInitialized()) {
                    final SKMapsInitSettings mapsInitSettings = new SKMapsInitSettings();
                    mapsInitSettings.setMapResourcesPath(RouteListActivity.this.getExternalFilesDir(null).toString() + "/SKMaps/");
                    mapsInitSettings.setPreinstalledMapsPath(RouteListActivity.this.getExternalFilesDir(null).toString()
                            + "/SKMaps/PreinstalledMaps/");
                    mapsInitSettings.setConnectivityMode(1);
                    SKVersioningManager.getInstance().setRequestedMapVersion(20170828);
                    SKMaps.getInstance().initializeSKMaps(RouteListActivity.this.getApplication(), RouteListActivity.this, mapsInitSettings);
                } else {
                    Intent navigationIntent = new Intent(RouteListActivity.this, NavigationActivity.class);
                    Bundle arguments = new Bundle();
                    // Sent under "usedSmartRun". The same route also goes to AppDataHolder, and
                    // the index goes to ExtendedDataHolder, so the screen can be rebuilt from the
                    // holders.
                    arguments.putParcelable("usedSmartRun", currentDisplayedRoute);
                    arguments.putBoolean("fromRouteListActivity", true);
                    arguments.putInt("indexDisplayedItem", currentDisplayedRouteIndex);
                    StateNavigationHolder.getInstance().putExtra("fromRouteListActivity", true);
                    ExtendedDataHolder.getInstance().putExtra("selectedCity", currentCity);
                    ExtendedDataHolder.getInstance().putExtra("indexDisplayedItem", currentDisplayedRouteIndex);
                    AppDataHolder.setCurrentRoute(currentDisplayedRoute);
                    navigationIntent.putExtras(arguments);
                    startActivity(navigationIntent);
                    finish();
                }
            }
        });

        // Builds the first adapter contents from whatever the city holds at this point; on the
        // selectedCity path that was just reset to an empty list. A non-empty filtered list
        // replaces the full list both for display and as the filter base. setupAdapter also
        // attaches the click and scroll listeners that later refills keep.
        try {
            routeList = currentCity.getRouteArrayList();
            originRouteList.addAll(routeList);
            getAllSponsor();
            Log.i(TAG, "originRouteList has been fetched with " + originRouteList.size() + " elements");
            if (currentCity.getFilteredRouteArrayList() != null &&
                    currentCity.getFilteredRouteArrayList().size() > 0) {
                routeList = currentCity.getFilteredRouteArrayList();
                originRouteList.clear();
                originRouteList.addAll(routeList);
            }
            setupAdapter();
        } catch (IllegalStateException e) {
            Log.d("ERROR", "Listview did not set data with notifyDataSetChanged");
            Crashlytics.log("Listview did not set data with notifyDataSetChanged");
        }

        // The map holder has to exist before fetchData's callbacks try to select a route. The map
        // view itself arrives later through onSurfaceCreated.
        initializeMap();

        fetchData();

        // Two seconds after opening, when MainActivity is not the task's base, one tutorial can be
        // shown. A user without "SEEN_TUTORIAL_V2" gets the datacity tutorial for city key "V11"
        // and the intro slider for every other city. A user who has seen the slider but lacks
        // "SEEN_TUTORIAL_DATACITY" gets the datacity tutorial only for "V11". Each branch records
        // its own flag.
        final SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        if (!AppUtils.isBaseActivity("MainActivity", activityManager)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!sharedPreferences.contains("SEEN_TUTORIAL_V2")) {
                        if (currentCity.getKey().equals("V11")) {
                            Intent startTutoDatacity = new Intent(RouteListActivity.this, TutorialDatacityActivity.class);
                            startActivity(startTutoDatacity);
                            sharedPreferences.edit().putBoolean("SEEN_TUTORIAL_DATACITY", true).apply();
                        } else {
                            Intent tutorial_intent = new Intent(RouteListActivity.this, IntroSliderActivity.class);
                            tutorial_intent.putExtra("deeplink_city", currentCity);
                            startActivity(tutorial_intent);
                            sharedPreferences.edit().putBoolean("SEEN_TUTORIAL_V2", true).apply();
                        }
                    } else if (!sharedPreferences.contains("SEEN_TUTORIAL_DATACITY")) {
                        if (currentCity.getKey().equals("V11")) {
                            Intent startTutoDatacity = new Intent(RouteListActivity.this, TutorialDatacityActivity.class);
                            startActivity(startTutoDatacity);
                            sharedPreferences.edit().putBoolean("SEEN_TUTORIAL_DATACITY", true).apply();
                        }
                    }
                }
            }, 2000);
        }


        boolean enableUserFilters = AppPropertiesConfiguration.isRouteListFiltersFeatureActivated;
    }

    /**
     * Swaps the weather spinner and text. INVISIBLE keeps the text's space in the toolbar, so the
     * layout does not jump when data arrives. The two methods after this one do the same for
     * pollution and allergens.
     */
    private void showLoadingWeather(boolean hasToshow) {
        if (hasToshow) {
            progressBarWeather.setVisibility(View.VISIBLE);
            temperatureTextView.setVisibility(View.INVISIBLE);
        } else {
            progressBarWeather.setVisibility(View.INVISIBLE);
            temperatureTextView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingPollution(boolean hasToshow) {
        if (hasToshow) {
            progressBarPollution.setVisibility(View.VISIBLE);
            pollutionTextView.setVisibility(View.INVISIBLE);
        } else {
            progressBarPollution.setVisibility(View.INVISIBLE);
            pollutionTextView.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingAllergens(boolean hasToshow) {
        if (hasToshow) {
            progressBarAllergens.setVisibility(View.VISIBLE);
            allergensTextView.setVisibility(View.INVISIBLE);
        } else {
            progressBarAllergens.setVisibility(View.INVISIBLE);
            allergensTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for the city's weather by city key. On success the temperature is rounded to a whole
     * number and joined to its unit, so a value of 17.6 with unit "C" shows "18 °C"; the icon is
     * picked from the icon code and day flag. On failure the whole weather block is removed.
     */
    private void fetchCityData() {
        cityExternalDataService.getWeatherCityData(currentCity.getKey(), new OnWeatherDataFetched() {
            @Override
            public void onSuccess(CityWeatherData response) {
                currentCityTemperature = response;
                DecimalFormat df = new DecimalFormat("#");
                temperatureTextView.setText(Math.round(response.getTemperature().getValue()) + " °" + response.getTemperature().getUnits());
                cityWeatherIcon.setImageDrawable(WeatherUtils.getIconWeather(response.getIconCode(), response.getIsDayTime()));
                //tint the icon white
                cityWeatherIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                showLoadingWeather(false);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("getWeatherCityData", e.getLocalizedMessage());
                showLoadingWeather(false);
                temperatureContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Both spinners are shown before the two requests start. Each request hides its own spinner in
     * its callback, so the two results can arrive in any order.
     */
    private void fetchRouteData(final Route route) {
        showLoadingPollution(true);
        showLoadingAllergens(true);
        fetchRoutePollution(route);
        fetchRouteAllergens(route);
    }

    /**
     * Fetches pollution for one route key. The callbacks change shared views and fields, so a late
     * answer for an earlier route can replace the values of the route now displayed.
     */
    private void fetchRoutePollution(final Route route) {
        routeExternalDataService.getRoutePollutionData(route.getKey(), new OnPollutionDataFetched() {
            @Override
            public void onSuccess(RoutePollutionData response) {

                // A response counts as valid only with a non-empty category and a globalAQI other
                // than -1. Otherwise the pollution block is removed and its spinner is left as it
                // was.
                if (response.getCategorie() != null && !response.getCategorie().equals("") && response.getGlobalAQI() != -1) {
                    // Made visible again because an earlier failed or invalid answer may have
                    // removed the block.
                    pollutionContainer.setVisibility(View.VISIBLE);
                    pollutionTextView.setTextColor(getResources().getColor(R.color.white));
                    showLoadingPollution(false);
                    currentRoutePollution = response;
                    pollutionTextView.setText(response.getCategorie());
                    // Categories "A", "B" and "C" tint the badge good, medium or bad and return
                    // early. Any other category keeps the previous tint and only reaches the log
                    // line below.
                    if (response.getCategorie().equals("A")) {
                        pollutionTextView.getBackground().setColorFilter(getResources().getColor(R.color.allergen_good), PorterDuff.Mode.SRC_ATOP);
                        return;
                    } else if (response.getCategorie().equals("B")) {
                        pollutionTextView.getBackground().setColorFilter(getResources().getColor(R.color.allergen_medium), PorterDuff.Mode.SRC_ATOP);
                        return;
                    } else if (response.getCategorie().equals("C")) {
                        pollutionTextView.getBackground().setColorFilter(getResources().getColor(R.color.allergen_bad), PorterDuff.Mode.SRC_ATOP);
                        return;
                    }
                    Log.i("route", "pollution fetched for " + route.getName().getValue());
                } else {
                    pollutionContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Timber.e(e.getLocalizedMessage());
                showLoadingPollution(false);
                pollutionTextView.setText("-");
                pollutionTextView.getBackground().setColorFilter(getResources().getColor(R.color.MainColor), PorterDuff.Mode.SRC_ATOP);
                currentRoutePollution = null;
                pollutionContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches allergens for one route key and turns them into a single index that depends on the
     * user's info.
     */
    private void fetchRouteAllergens(Route route) {
        routeExternalDataService.getRouteAllergensData(route.getKey(), new OnAllergensDataFetched() {
            @Override
            public void onSuccess(RouteAllergenData response) {
                showLoadingAllergens(false);
                allergensContainer.setVisibility(View.VISIBLE);
                currentRouteAllergens = response;
                response.addAllergenInMap();
                Log.i("Allergens", response.getAllergens().toString());
                int maxAllergen = Allergies.Companion.getAllergenIndexBasedOnUserInfo(response);
                Log.i("Allergens", "max allergen fetched : " + maxAllergen);
                // The index maps to a letter grade: 0 or 1 gives "A" with the good color, 2 or 3
                // gives "B" with medium, and 4 or 5 gives "C" with bad. An index of 3, for
                // example, shows "B". Any other value keeps the previous text and tint.
                switch (maxAllergen) {
                    case 0:
                    case 1:
                        allergensTextView.getBackground().setColorFilter(getResources().getColor(R.color.allergen_good), PorterDuff.Mode.SRC_ATOP);
                        allergensTextView.setText("A");
                        break;
                    case 2:
                    case 3:
                        allergensTextView.getBackground().setColorFilter(getResources().getColor(R.color.allergen_medium), PorterDuff.Mode.SRC_ATOP);
                        allergensTextView.setText("B");
                        break;
                    case 4:
                    case 5:
                        allergensTextView.getBackground().setColorFilter(getResources().getColor(R.color.allergen_bad), PorterDuff.Mode.SRC_ATOP);
                        allergensTextView.setText("C");
                        break;
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("Allergens", e.getLocalizedMessage());
                showLoadingAllergens(false);
                allergensTextView.setText("-");
                allergensTextView.getBackground().setColorFilter(getResources().getColor(R.color.MainColor), PorterDuff.Mode.SRC_ATOP);
                currentRouteAllergens = null;
                allergensContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Does nothing until onSurfaceCreated has set mapView, so the sheet callback can call it
     * safely at any time. Panning, rotation and zoom are switched together.
     */
    private void setMapEnabled(boolean isEnabled) {
        if (isMapViewInitializerFinished) {
            if (isEnabled) {
                mapView.getMapSettings().setMapPanningEnabled(true);
                mapView.getMapSettings().setMapRotationEnabled(true);
                mapView.getMapSettings().setMapZoomingEnabled(true);
            } else {
                mapView.getMapSettings().setMapPanningEnabled(false);
                mapView.getMapSettings().setMapRotationEnabled(false);
                mapView.getMapSettings().setMapZoomingEnabled(false);
            }
        }
    }

    /**
     * Runs again on each setupData call. It resets the four selection flags and chip colors, and
     * sets categoriesSelectedList to all four categories. With no chip selected, the full list
     * means no category filter.
     */
    private void initFiltersBottomSheet() {
        // Both the chip click and the select click land in filterSelected through this activity's
        // listener methods.
        challengeChip.setOnChipClickListener(this);
        fitnessChip.setOnChipClickListener(this);
        touristicChip.setOnChipClickListener(this);
        thematicChip.setOnChipClickListener(this);
        challengeChip.setOnSelectClickListener(this);
        fitnessChip.setOnSelectClickListener(this);
        touristicChip.setOnSelectClickListener(this);
        thematicChip.setOnSelectClickListener(this);
        isThematicChipSelected = false;
        isAthleticChipSelected = false;
        isTouristicChipSelected = false;
        isTrainingChipSelected = false;

        // With filters turned off, the chip that opens the sheet is hidden and the sheet is
        // locked, so the carousel stays as the only content. With filters on, the chip expands the
        // sheet, the close button collapses it, and the clear button resets every filter.
        if (AppPropertiesConfiguration.isRouteListFiltersFeatureActivated) {
            filtersChip.setOnChipClickListener(new OnChipClickListener() {
                @Override
                public void onChipClick(View view) {
                    //The user wants to see the route filters
                    if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
            closeBottomSheetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            });

            clearFiltersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFiltersBottomSheet();
                }
            });
        } else {
            filtersChip.setVisibility(View.GONE);
            ((LockableBottomSheetBehavior) sheetBehavior).setLocked(true);
        }

        // Every chip is drawn as unselected to match the four flags reset above.
        updateFilterState(challengeChip, false);
        updateFilterState(fitnessChip, false);
        updateFilterState(touristicChip, false);
        updateFilterState(thematicChip, false);
        categoriesSelectedList.clear();
        categoriesSelectedList.add(Route.Category.thematic);
        categoriesSelectedList.add(Route.Category.touristic);
        categoriesSelectedList.add(Route.Category.training);
        categoriesSelectedList.add(Route.Category.challenge);
    }

    /**
     * Change listeners only rewrite the labels while a thumb moves. Final-value listeners rerun
     * computeResults once the thumb is released. The rest of the method sets the slider ranges
     * from the routes currently in originRouteList.
     */
    private void initSlidersBottomSheets() {
        distanceSlider.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {

            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                minDistanceValueTextField.setText(String.format(getString(R.string.slider_length_min), String.valueOf(minValue)));
                maxDistanceValueField.setText(String.format(getString(R.string.slider_length_max), String.valueOf(maxValue)));
                Log.d("change listener", String.valueOf(maxValue));
            }
        });

        distanceSlider.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                Log.d("final listener", String.valueOf(maxValue));
                computeResults();
            }
        });

        ascentSlider.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                minAscentValueTextField.setText(String.format(getString(R.string.slider_ascent_min), String.valueOf(minValue)));
                maxAscentValueTextField.setText(String.format(getString(R.string.slider_ascent_max), String.valueOf(maxValue)));
            }
        });

        ascentSlider.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {
                computeResults();
            }
        });


        // minLength starts at 1000 and maxLength at 0, so a route lowers the minimum only when it
        // is shorter than 1000 and raises the maximum when it is longer than 0. Lengths of 800 and
        // 5000 give a range of 800 to 5000; an empty list leaves the range at 1000 to 0.
        double minLength = 1000;
        double maxLength = 0;

        for (Route route : originRouteList) {
            if (minLength > route.getLength()) {
                minLength = route.getLength();
            }
            if (maxLength < route.getLength()) {
                maxLength = route.getLength();
            }
        }

        MIN_DISTANCE_SLIDER_VALUE = minLength;
        MAX_DISTANCE_SLIDER_VALUE = maxLength;

        // Same scan for ascent with the same starting values. Ascents of 40 and 310 give a range
        // of 40 to 310.
        double minAscent = 1000;
        double maxAscent = 0;

        for (Route route : originRouteList) {
            if (minAscent > route.getAscent()) {
                minAscent = route.getAscent();
            }
            if (maxAscent < route.getAscent()) {
                maxAscent = route.getAscent();
            }
        }

        Log.d(TAG, "Length min : " + minLength / 1000 + " max " + maxLength / 1000);
        Log.d(TAG, "AScent min : " + minAscent + " max " + maxAscent);

        MIN_ASCENT_SLIDER_VALUE = minAscent;
        MAX_ASCENT_SLIDER_VALUE = maxAscent;

        // Distance sliders work in kilometers while routes store meters, so 5000 m becomes 5.0 on
        // the slider. Start and bounds are both set, so both thumbs begin at the ends of the
        // range.
        distanceSlider.setMinStartValue(((float) MIN_DISTANCE_SLIDER_VALUE / 1000));
        distanceSlider.setMaxStartValue(((float) MAX_DISTANCE_SLIDER_VALUE / 1000));
        distanceSlider.setMinValue(((float) MIN_DISTANCE_SLIDER_VALUE / 1000));
        distanceSlider.setMaxValue(((float) MAX_DISTANCE_SLIDER_VALUE / 1000));

        ascentSlider.setMinStartValue((float) MIN_ASCENT_SLIDER_VALUE);
        ascentSlider.setMaxStartValue((float) MAX_ASCENT_SLIDER_VALUE);
        ascentSlider.setMinValue((float) MIN_ASCENT_SLIDER_VALUE);
        ascentSlider.setMaxValue((float) MAX_ASCENT_SLIDER_VALUE);

        // Labels are filled from the slider's selected values, because the change listener does
        // not fire for the values set in code.
        minDistanceValueTextField.setText(String.valueOf(String.format(getString(R.string.slider_length_min), String.valueOf(distanceSlider.getSelectedMinValue()))));
        maxDistanceValueField.setText(String.valueOf(String.format(getString(R.string.slider_length_max), String.valueOf(distanceSlider.getSelectedMaxValue()))));
        minAscentValueTextField.setText(String.valueOf(String.format(getString(R.string.slider_ascent_min), String.valueOf(ascentSlider.getSelectedMinValue()))));
        maxAscentValueTextField.setText(String.valueOf(String.format(getString(R.string.slider_ascent_max), String.valueOf(ascentSlider.getSelectedMaxValue()))));
    }

    /**
     * Both the click and the select events toggle the chip in filterSelected. The selected
     * argument is not read; the activity's own flags decide the new state.
     */
    @Override
    public void onChipClick(View v) {
        filterSelected(v);
    }

    @Override
    public void onSelectClick(View v, boolean selected) {
        filterSelected(v);
    }

    /**
     * Toggles one category chip and refilters. While no chip is selected, the list holds all four
     * categories, so it is emptied first. From that state, a tap on touristic leaves only
     * [touristic]; a second tap removes it, all flags turn false, and the list gets all four
     * again.
     */
    private void filterSelected(View view) {

        if (!isTouristicChipSelected && !isTrainingChipSelected && !isAthleticChipSelected && !isThematicChipSelected) {
            categoriesSelectedList.clear();
        }
        // Chips are matched by view id, so a view with any other id changes nothing but still
        // triggers a refilter.
        switch (view.getId()) {
            case R.id.touristic_chip:
                if (!isTouristicChipSelected) {
                    updateFilterState(touristicChip, true);
                    categoriesSelectedList.add(Route.Category.touristic);
                    isTouristicChipSelected = true;
                } else {
                    updateFilterState(touristicChip, false);
                    categoriesSelectedList.remove(Route.Category.touristic);
                    isTouristicChipSelected = false;
                }
                break;
            case R.id.fitness_chip:
                if (!isTrainingChipSelected) {
                    updateFilterState(fitnessChip, true);
                    categoriesSelectedList.add(Route.Category.training);
                    isTrainingChipSelected = true;
                } else {
                    updateFilterState(fitnessChip, false);
                    categoriesSelectedList.remove(Route.Category.training);
                    isTrainingChipSelected = false;
                }
                break;
            case R.id.challenge_chip:
                if (!isAthleticChipSelected) {
                    updateFilterState(challengeChip, true);
                    categoriesSelectedList.add(Route.Category.challenge);
                    isAthleticChipSelected = true;
                } else {
                    updateFilterState(challengeChip, false);
                    categoriesSelectedList.remove(Route.Category.challenge);
                    isAthleticChipSelected = false;
                }
                break;
            case R.id.thematic_chip:
                if (!isThematicChipSelected) {
                    updateFilterState(thematicChip, true);
                    categoriesSelectedList.add(Route.Category.thematic);
                    isThematicChipSelected = true;
                } else {
                    updateFilterState(thematicChip, false);
                    categoriesSelectedList.remove(Route.Category.thematic);
                    isThematicChipSelected = false;
                }
                break;
        }
        Log.i("filters states", "isTouristicChipSelected " + isTouristicChipSelected + " isTrainingChipSelected "
                + isTrainingChipSelected + " isAthleticChipSelected " + isAthleticChipSelected + " isThematicChipSelected " + isThematicChipSelected);
        // No chip selected means no category filter, so every category is allowed again.
        if (!isTouristicChipSelected && !isTrainingChipSelected && !isAthleticChipSelected && !isThematicChipSelected) {
            categoriesSelectedList.add(Route.Category.training);
            categoriesSelectedList.add(Route.Category.touristic);
            categoriesSelectedList.add(Route.Category.thematic);
            categoriesSelectedList.add(Route.Category.challenge);
        }
        Log.i("filters selected", categoriesSelectedList.size() + " selected");
        computeResults();
    }

    /**
     * A selected chip gets a white background with MainColor text, and an unselected one the
     * reverse.
     */
    private void updateFilterState(Chip chip, boolean userclicked) {
        if (!userclicked) {
            chip.changeBackgroundColor(getResources().getColor(R.color.MainColor));
            chip.setTextColor(getResources().getColor(R.color.white));
        } else {
            chip.changeBackgroundColor(getResources().getColor(R.color.white));
            chip.setTextColor(getResources().getColor(R.color.MainColor));
        }
    }

    /**
     * Rebuilds the carousel from originRouteList. A route is kept when its category is in
     * categoriesSelectedList, its length lies within the distance slider converted to meters, and
     * its ascent lies within the ascent slider, all bounds included. With 2.5 to 10.0 km and 0 to
     * 300 ascent, a route of 7200 m with ascent 120 stays.
     */
    private void computeResults() {
        List<Route> finalRouteList = new ArrayList<>();
        //Step ONE : filter by category
        Number minDistanceSliderValue, maxDistanceSliderValue, minAscentSliderValue, maxAscentSliderValue;
        minDistanceSliderValue = distanceSlider.getSelectedMinValue();
        maxDistanceSliderValue = distanceSlider.getSelectedMaxValue();
        minAscentSliderValue = ascentSlider.getSelectedMinValue();
        maxAscentSliderValue = ascentSlider.getSelectedMaxValue();

        List<Route.Category> finalCategoryList = categoriesSelectedList;

        Log.i(TAG, "filter originRouteList has " + originRouteList.size() + " elements");

        for (Route route : originRouteList) {

            boolean hasValidCategory = false;
            boolean hasValidDistance = false;
            boolean hasValidAscent = false;

            for (Route.Category categ : finalCategoryList) {
                Log.i("filter categ checking", categ.toString());
                // hasValidCategory only flips once. Later matching entries in the list do not
                // change the result.
                if (route.getCategory() == categ && !hasValidCategory) {
                    Log.i("filter category", "route has been added " + route.getDescription() + " " + route.getCategory().toString());
                    hasValidCategory = true;
                }
            }

            if (hasValidCategory) {
                Log.i("filter route distance", String.valueOf(route.getLength()));
                Log.d("filter compute distance", minDistanceSliderValue.doubleValue() * 1000 + " " + route.getLength() + " " + maxDistanceSliderValue.doubleValue() * 1000);
                // Slider values are floats in kilometers, so each bound is multiplied by 1000 and
                // rounded. This stops a value like 2.4999998 from cutting off a 2500 m route.
                if (route.getLength() >= Math.round(minDistanceSliderValue.doubleValue() * 1000) && route.getLength() <= Math.round(maxDistanceSliderValue.doubleValue() * 1000)) {
                    hasValidDistance = true;
                }

                // Ascent is checked only after the distance passes, and the route is kept only
                // when all three checks hold.
                if (hasValidDistance) {
                    if (route.getAscent() >= minAscentSliderValue.doubleValue() && route.getAscent() <= maxAscentSliderValue.doubleValue()) {
                        hasValidAscent = true;
                    }
                }
            }

            if (hasValidCategory && hasValidDistance && hasValidAscent) {
                finalRouteList.add(route);
                Log.d(TAG, "adding route with category : " + route.getCategory().toString());
            }
        }

        // Adapter and data source are emptied together so their indexes stay aligned.
        mAdapterRoutes.clear();
        mAdapterRoutesDataSource.clear();

        // Sorting uses Route's own ordering and runs only when the user's position is known. Any
        // failure during the sort is logged and the list stays in filter order.
        if (userLocation != null) {
            try {
                Collections.sort(finalRouteList);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        for (Route route : finalRouteList) {
            mAdapterRoutesDataSource.add(new RouteItem(route, this.getApplicationContext()));
        }

        mAdapterRoutes.addAll(mAdapterRoutesDataSource);
        // The adapter is set again before notifying, so the list view binds the rebuilt items.
        mRoutesRecyclerView.setAdapter(mAdapterRoutes);
        mAdapterRoutes.notifyDataSetChanged();

        // More than one route uses the plural label; zero or one uses the singular.
        if (mAdapterRoutesDataSource.size() > 1) {
            numberSmartRunsToolbarTextView.setText(mAdapterRoutesDataSource.size() + " " + getString(R.string.name_smart_run_multiple));
        } else {
            numberSmartRunsToolbarTextView.setText(mAdapterRoutesDataSource.size() + " " + getString(R.string.name_smart_run_singular));
        }

        // After the carousel has had time to scroll, the first filtered route is shown and its
        // card is highlighted. Nothing is selected when the filter leaves no routes.
        if (mAdapterRoutesDataSource.size() > 0) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    selectRoute(0);
                    setCardSelected(0);
                }
            }, DURATION_ANIMATION_SCROLL_MAP);
        }
    }

    /**
     * Restores chip colors, chip states and full slider ranges, sets back all four categories and refilters.
     * apply() makes the sliders take the new start values.
     */
    private void resetFiltersBottomSheet() {
        updateFilterState(challengeChip, false);
        updateFilterState(fitnessChip, false);
        updateFilterState(touristicChip, false);
        updateFilterState(thematicChip, false);

        // distance slider works in kilometers, stored values are in meters
        distanceSlider.setMinStartValue(((float) MIN_DISTANCE_SLIDER_VALUE / 1000));
        distanceSlider.setMaxStartValue(((float) MAX_DISTANCE_SLIDER_VALUE / 1000));
        ascentSlider.setMinStartValue((float) MIN_ASCENT_SLIDER_VALUE);
        ascentSlider.setMaxStartValue((float) MAX_ASCENT_SLIDER_VALUE);

        distanceSlider.apply();
        ascentSlider.apply();

        // Flags and list are reset after the sliders, so computeResults sees the full ranges and
        // all four categories.
        isThematicChipSelected = false;
        isAthleticChipSelected = false;
        isTouristicChipSelected = false;
        isTrainingChipSelected = false;
        categoriesSelectedList.clear();
        categoriesSelectedList.add(Route.Category.thematic);
        categoriesSelectedList.add(Route.Category.touristic);
        categoriesSelectedList.add(Route.Category.training);
        categoriesSelectedList.add(Route.Category.challenge);
        computeResults();
    }

    /**
     * Fills the carousel from routeList and attaches the click and scroll listeners.
     * computeResults and setupData later replace the items but keep these listeners.
     */
    private void setupAdapter() {
        mAdapterRoutesDataSource.clear();
        mAdapterRoutes.clear();
        for (Route route : routeList) {
            mAdapterRoutesDataSource.add(new RouteItem(route, this.getApplicationContext()));
        }

        mAdapterRoutes.addAll(mAdapterRoutesDataSource);
        final Dialog mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // One detail intent is built here and reused for every click, with extras set again each
        // time.
        final Intent RouteDetailIntent = new Intent(this, RouteDetailActivity.class);

        // A click on a card that is not the displayed route only selects it and scrolls it into
        // place. A click on the displayed route prepares its data, screenshot and image, then
        // opens the detail screen with a shared-element transition.
        mAdapterRoutes.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(@NonNull Item item, @NonNull View view) {
                RouteNameView = view.findViewById(R.id.route_name_textview);
                imageRoute = view.findViewById(R.id.route_image);

                final ExtendedDataHolder extras = ExtendedDataHolder.getInstance();

                options = ActivityOptionsCompat.makeSceneTransitionAnimation(RouteListActivity.this, imageRoute, imageRoute.getTransitionName()).toBundle();

                // The clicked item is found by identity among the adapter's items, and its route
                // is read from mAdapterRoutesDataSource at the same position. This depends on both
                // lists keeping the same order.
                for (int i = 0; i < mAdapterRoutes.getItemCount(); i++) {
                    if (mAdapterRoutes.getItem(i) == item) {
                        routeClicked = mAdapterRoutesDataSource.get(i).getRoute();
                        // The default picture depends on the card's position and the route's
                        // category.
                        extras.putExtra("runImage", Route.getDefaultPicture(i, routeClicked.getCategory()));
                        // a click on a route that is not displayed only selects it
                        if (routeClicked != currentDisplayedRoute) {
                            selectRoute(i);
                            mRoutesRecyclerView.smoothScrollToPosition(i);
                            return;
                        }
                    }
                }

                // The route reaches the detail screen through AppDataHolder and
                // ExtendedDataHolder, not through the intent.
                AppDataHolder.setCurrentRoute(routeClicked);

                RouteDetailIntent.putExtras(dataToPass);
                extras.putExtra("routeSelected", routeClicked);
                try {
                    extras.putExtra("isDataAvailable", AppUtils.isDataBreezometerAvailableForCountry(currentCity.getCountry().getKey()));
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                // The card's bitmap is compressed to JPEG at quality 100. When the image is not a
                // BitmapDrawable or has no drawable, the exception is logged and an empty byte
                // array is stored.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                ImageView image = view.findViewById(R.id.route_image);

                try {
                    Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }

                byte[] byteArray = stream.toByteArray();

                Log.i("startActivityPassData", byteArray.length + " bytes");
                extras.putExtra("routeImage", byteArray);
                extras.putExtra("cityTemperature", currentCityTemperature);
                // The current index goes to the holder under "indexDisplayedItem", so a later
                // return to this screen can restore the same card.
                extras.putExtra("indexDisplayedItem", currentDisplayedRouteIndex);
                ExtendedDataHolder.getInstance().putExtra("indexDisplayedItem", currentDisplayedRouteIndex);
                if (currentRoutePollution != null) {
                    extras.putExtra("routePollution", currentRoutePollution);
                } else {
                    Log.e("route list pollution", "no data");
                }

                if (currentRouteAllergens != null) {
                    extras.putExtra("routeAllergens", currentRouteAllergens);
                } else {
                    Log.e("route list pollution", "no data");
                }

                // The map is fitted back to the route's bounds before the screenshot, with a
                // padding of 60 on each side.
                mapView.fitBoundingBox(currentGpxDisplayedOnMap, 60, 60, 60, 60);

                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                    }
                }, 300);

                // Request code 1 pairs with onActivityResult, which finishes this screen when the
                // detail screen returns RESULT_OK. The screenshot request runs after the start
                // call, and onScreenshotReady stores the image in the holder when it arrives.
                startActivityForResult(RouteDetailIntent, 1, options);
                mapView.requestScreenshot(true);
            }
        });

        // Tracks which card fills the carousel and selects it once scrolling stops, so the map
        // follows the swipe.
        mRoutesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This is -1 when no card is fully on screen, which is common in the middle of a
                // swipe.
                currentVisibleRouteItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                // While no route has just been selected, the partly visible cards at either edge
                // are styled as unselected, so only the centered card looks active.
                if (!isRouteSelected) {
                    if (currentVisibleRouteItemIndex != layoutManager.findFirstVisibleItemPosition())
                        setCardUnselected(layoutManager.findFirstVisibleItemPosition());
                    if (currentVisibleRouteItemIndex != layoutManager.findLastVisibleItemPosition())
                        setCardUnselected(layoutManager.findLastVisibleItemPosition());
                }

                // When moving right while the remembered index equals the child count minus 2, the
                // index is left alone. Otherwise a real index other than 0 is remembered for use
                // when no card is fully visible.
                if (dx > 0 && lastVisibleRouteItemIndex == mRoutesRecyclerView.getChildCount() - 2) {
                    Log.i(TAG, "trying to get last item");
                } else {
                    if (currentVisibleRouteItemIndex != -1 && currentVisibleRouteItemIndex != 0) {
                        Log.i(TAG, "-");
                        lastVisibleRouteItemIndex = currentVisibleRouteItemIndex;
                    }
                }
                oldXPositionScroller = dx;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isRouteSelected = false;
                switch (newState) {
                    case 1:
                        // When a drag starts, the last fully visible card is remembered and the
                        // navigation button is hidden until a new route is selected.
                        if (currentVisibleRouteItemIndex != -1) {
                            lastVisibleRouteItemIndex = currentVisibleRouteItemIndex;
                        }
                        startNavigationFAB.hide();
                        Log.i("State DRAGGING", "DRAGGING");
                        break;
                    case 2:
                        break;
                    case 0:

                        Log.i("indexed :", "lastVisibleRouteItemIndex : " + lastVisibleRouteItemIndex + " currentVisibleRouteItemIndex" + currentVisibleRouteItemIndex);


                        // When the list comes to rest on a new card, that card is selected and
                        // centered. If no card is fully visible, the last remembered one is used.
                        // From card 2, a swipe that leaves card 3 fully visible calls
                        // selectRoute(3) and stores 3 as the displayed index.
                        if (displayedRouteIndex != currentVisibleRouteItemIndex) {
                            if (currentVisibleRouteItemIndex != -1) {
                                selectRoute(currentVisibleRouteItemIndex);
                                mRoutesRecyclerView.smoothScrollToPosition(currentVisibleRouteItemIndex);
                                lastVisibleRouteItemIndex = currentVisibleRouteItemIndex;
                                displayedRouteIndex = currentVisibleRouteItemIndex;
                            } else {
                                selectRoute(lastVisibleRouteItemIndex);
                                mRoutesRecyclerView.smoothScrollToPosition(lastVisibleRouteItemIndex);
                                currentVisibleRouteItemIndex = lastVisibleRouteItemIndex;
                                displayedRouteIndex = currentVisibleRouteItemIndex;
                            }

                            // setCardSelected looks up the card's view by position and returns
                            // early if it is not laid out, so the highlight is applied 50 ms
                            // later, after the scroll has placed the card.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setCardSelected(currentVisibleRouteItemIndex);
                                }
                            }, 50);
                        }

                        break;
                }
            }
        });

        mRoutesRecyclerView.setAdapter(mAdapterRoutes);

        // When the map surface already exists, the first route is shown at once. Otherwise
        // onSurfaceCreated does this later.
        if (mapView != null) {
            selectRoute(0);
            setCardSelected(0);
        }
    }

    private void selectRoute(int itemVisiblePositon) {
        //itemVisiblePositon is the finger on screen
        //currentDisplayedRouteIndex is the last read route
        isRouteSelected = true;
        // The navigation button is shown on every call, before the early return below.
        startNavigationFAB.show();
        Log.i(TAG, "itemVisiblePositon :" + itemVisiblePositon + " currentDisplayedRouteIndex : "
                + currentDisplayedRouteIndex + " lastVisibleRouteItemIndex" + lastVisibleRouteItemIndex);
        // A repeated index returns early, except for 0 and -1, which are processed each time. So
        // selectRoute(2) twice redraws only once, while selectRoute(0) twice redraws twice.
        if (itemVisiblePositon == currentDisplayedRouteIndex && currentDisplayedRouteIndex != -1
                && currentDisplayedRouteIndex != 0)
            return;

        // An index of -1 picks the first route. An empty list leaves currentDisplayedRoute
        // unchanged, and a bad index is logged and leaves it unchanged too.
        try {
            if (mAdapterRoutesDataSource.size() > 0) {
                if (itemVisiblePositon != -1) {
                    currentDisplayedRoute = mAdapterRoutesDataSource.get(itemVisiblePositon).getRoute();
                } else {
                    currentDisplayedRoute = mAdapterRoutesDataSource.get(0).getRoute();
                }
            }
        } catch (Exception e) {
            Timber.e(e.getLocalizedMessage());
        }

        if (AppPropertiesConfiguration.isBreezometerFeatureActivated && isDataAvailableForCountry) {
            fetchRouteData(currentDisplayedRoute);
        }

        // Drawing the track and fitting the map both run on delayed handlers. An error here is
        // logged so the title and the POI loading still go ahead.
        try {
            drawRouteGPXOnMap();
            showRouteOnMap();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        smartRunTitleTextView.setText(currentDisplayedRoute.getName().getValue());
        // The runnable reads currentDisplayedRoute when it runs, 800 ms later, so after a fast
        // swipe it loads POIs for the newest route rather than for the one selected here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("Runnable fetch POIS", "started");
                fetchAndDisplayPointsOfInterest(currentDisplayedRoute);
            }
        }, DURATION_ANIMATION_SCROLL_MAP);

        // The index is stored after the delayed work is scheduled, so the early-return check above
        // compares against the previous selection.
        currentDisplayedRouteIndex = itemVisiblePositon;

        Log.d(TAG, "Managing state of cards : unselecting " + lastDisplayedRouteIndex + " selecting " + currentDisplayedRouteIndex);
        lastDisplayedRouteIndex = currentDisplayedRouteIndex;
    }

    /**
     * Styles one card as active: raised, white background, SecondaryColor text and icons, and a
     * MainColor sponsor band. It does nothing when the card's view is not laid out, for example
     * when it is off screen.
     */
    private void setCardSelected(int indexPosition) {
        View rowView = layoutManager.findViewByPosition(indexPosition);
        Log.d(TAG, "SELECTING CARD at index " + indexPosition);
        if (rowView == null) {
            Log.d(TAG, "setCardSelected null");
            return;
        }
        CardView cardView = rowView.findViewById(R.id.route_cardview);
        TextView tourTitle = rowView.findViewById(R.id.route_sponsor_textview),
                tourName = rowView.findViewById(R.id.route_name_textview),
                tourDistance = rowView.findViewById(R.id.route_distance_textview),
                tourAscent = rowView.findViewById(R.id.route_ascent_textview),
                tourCategory = rowView.findViewById(R.id.route_category_textview),
                tourDescription = rowView.findViewById(R.id.route_distance_user_textview);

        ImageView routeLocationIcon = rowView.findViewById(R.id.route_location_icon),
                ascentIcon = rowView.findViewById(R.id.route_ascent_icon);


        ImageView routeMarkerIcon = rowView.findViewById(R.id.route_distance_user_icon);

        cardView.setCardElevation(8);
        cardView.setCardBackgroundColor(getResources().getColor(R.color.white));
        tourTitle.setBackgroundColor(getResources().getColor(R.color.MainColor));
        tourTitle.setTextColor(getResources().getColor(R.color.white));
        tourName.setTextColor(getResources().getColor(R.color.SecondaryColor));
        tourDistance.setTextColor(getResources().getColor(R.color.SecondaryColor));
        tourAscent.setTextColor(getResources().getColor(R.color.SecondaryColor));
        tourCategory.setTextColor(getResources().getColor(R.color.SecondaryColor));
        tourDescription.setTextColor(getResources().getColor(R.color.SecondaryColor));

        routeLocationIcon.setImageDrawable(getDrawable(R.drawable.ic_arrow_start_distance));
        routeLocationIcon.setColorFilter(getResources().getColor(R.color.SecondaryColor), PorterDuff.Mode.SRC_ATOP);

        ascentIcon.setImageDrawable(getDrawable(R.drawable.ic_mountain));
        ascentIcon.setColorFilter(getResources().getColor(R.color.SecondaryColor), PorterDuff.Mode.SRC_ATOP);

        routeMarkerIcon.setImageDrawable(getDrawable(R.drawable.ic_map_marker_black_48dp));
        routeMarkerIcon.setColorFilter(getResources().getColor(R.color.SecondaryColor), PorterDuff.Mode.SRC_ATOP);


    }

    /**
     * Inverse of setCardSelected: flat card, MainColor background, white text and icons, and a
     * white sponsor band with MainColor text. An off-screen position is logged and ignored.
     */
    private void setCardUnselected(int indexPosition) {
        View rowView = layoutManager.findViewByPosition(indexPosition);
        Log.d(TAG, "UNSELECTING CARD at index " + indexPosition);
        if (rowView == null) {
            Log.d(TAG, "layoutManager number of items " + layoutManager.getChildCount());
            Log.d(TAG, "setCardUnselected null");
            return;
        }

        CardView cardView = rowView.findViewById(R.id.route_cardview);
        TextView tourTitle = rowView.findViewById(R.id.route_sponsor_textview),
                tourName = rowView.findViewById(R.id.route_name_textview),
                tourDistance = rowView.findViewById(R.id.route_distance_textview),
                tourAscent = rowView.findViewById(R.id.route_ascent_textview),
                tourCategory = rowView.findViewById(R.id.route_category_textview),
                tourDescription = rowView.findViewById(R.id.route_distance_user_textview);

        ImageView routeLocationIcon = rowView.findViewById(R.id.route_location_icon),
                routeAscentIcon = rowView.findViewById(R.id.route_ascent_icon),
                routeMarkerIcon = rowView.findViewById(R.id.route_distance_user_icon);
        cardView.setCardElevation(0);
        cardView.setCardBackgroundColor(getResources().getColor(R.color.MainColor));
        tourTitle.setBackgroundColor(getResources().getColor(R.color.white));
        tourTitle.setTextColor(getResources().getColor(R.color.MainColor));
        tourName.setTextColor(getResources().getColor(R.color.white));
        tourDistance.setTextColor(getResources().getColor(R.color.white));
        tourAscent.setTextColor(getResources().getColor(R.color.white));
        tourCategory.setTextColor(getResources().getColor(R.color.white));
        tourDescription.setTextColor(getResources().getColor(R.color.white));

        routeLocationIcon.setImageDrawable(getDrawable(R.drawable.ic_arrow_start_distance));
        routeLocationIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        routeAscentIcon.setImageDrawable(getDrawable(R.drawable.ic_mountain));
        routeAscentIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        routeMarkerIcon.setImageDrawable(getDrawable(R.drawable.ic_map_marker_white_48dp));
        routeMarkerIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

    }


    /**
     * Only for a signed-in user, records in Firebase that this city was opened, and sets the
     * analytics property "opened_cities". The property joins the stored city keys between slashes,
     * so children A and B give "/A/B/"; with none stored it is just this city's key, as "/A/". It
     * is computed before this city is added.
     */
    public void updateUserProperties() {
        Boolean authenticated = User.getInstance().exists();
        // exists() returns a Boolean, so null is checked before unboxing. The current Firebase
        // user is then read without its own null check.
        if (authenticated != null && authenticated == true) {
            final DatabaseReference userDBRef = AppUtils.getInstance().getmDatabase().child("User/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Opened_Cities");
            userDBRef.keepSynced(false);
            userDBRef.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        String cities = "/";
                        for (DataSnapshot city : dataSnapshot.getChildren()) {
                            cities += city.getKey() + "/";
                        }
                        FirebaseAnalytics.getInstance(getApplicationContext()).setUserProperty("opened_cities", cities);
                    } else {
                        FirebaseAnalytics.getInstance(getApplicationContext()).setUserProperty("opened_cities", "/" + currentCity.getKey() + "/");
                    }
                    // The city is written under its key whether or not the read succeeded. The
                    // cancel path below does the same write.
                    Map<String, Object> updateOpened_City = new HashMap<String, Object>();
                    updateOpened_City.put(currentCity.getKey(), true);
                    userDBRef.updateChildren(updateOpened_City);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Map<String, Object> updateOpened_City = new HashMap<String, Object>();
                    updateOpened_City.put(currentCity.getKey(), true);
                    userDBRef.updateChildren(updateOpened_City);
                }
            });
        }
    }

    @Override
    public void onAnnotationSelected(SKAnnotation skAnnotation) {

        // POI annotations use ids from ID_MIN_POI_ANNOTATION, sponsors use lower ids
        if (skAnnotation.getUniqueID() >= ID_MIN_POI_ANNOTATION) {
            // The offset has to fall inside arrayPOIS. With 5 POIs, pin 1002 opens
            // arrayPOIS.get(2) and pin 1007 does nothing.
            if (skAnnotation.getUniqueID() - ID_MIN_POI_ANNOTATION < arrayPOIS.size()) {
                final PointOfInterest mPoi = arrayPOIS.get(skAnnotation.getUniqueID() - ID_MIN_POI_ANNOTATION);
                // The callout gets a custom title view with a close control and is raised 50 above
                // the pin. The map then pans to the pin over one second.
                final SKCalloutView calloutView = mapHolder.getCalloutView();
                RelativeLayout viewAnnotationPOI = (RelativeLayout) ((LayoutInflater) RouteListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_annotation_title, null, false);
                TextView annotationPOITitle = viewAnnotationPOI.findViewById(R.id.TXT_Title_Annotation_POI);
                TextView annotationClose = viewAnnotationPOI.findViewById(R.id.close_annotation);

                annotationPOITitle.setText(mPoi.getName().getValue());
                calloutView.setLeftImage(ContextCompat.getDrawable(getApplicationContext(), R.drawable.clear_drawable));
                calloutView.setCustomView(viewAnnotationPOI);
                calloutView.setVerticalOffset(50f);
                annotationClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calloutView.hide();
                    }
                });
                calloutView.showAtLocation(skAnnotation.getLocation(), false);
                mapView.animateToLocation(skAnnotation.getLocation(), 1000);
            }
        } else if (skAnnotation.getUniqueID() < ID_MIN_POI_ANNOTATION) {
            // The tap is logged to analytics, then every sponsor of the displayed route whose id
            // list holds this pin id is shown.
            mFirebaseAnalytics.logEvent("sponsor_pin_clicked", null);
            Log.w("Sponsors", "list of size " + currentDisplayedRoute.getTheSponsor().size());
            for (Sponsor sponsor : currentDisplayedRoute.getTheSponsor()) {
                Log.w("id sponsor ", skAnnotation.getUniqueID() + " " + sponsor.getName());
                // The int id is boxed, so indexOf compares by value against the Integer ids stored
                // by addSponsorAnnotation.
                int x = sponsor.getIdAnnotation().indexOf(skAnnotation.getUniqueID());
                if (x != -1) {
                    showSponsor(sponsor);
                }
            }
        }
    }

    /**
     * Shows a sponsor in a new bottom sheet fragment. The sheet opens only when the sponsor has at
     * least one GPS point, after the map starts moving to the first point over 400 ms.
     */
    public void showSponsor(Sponsor mSponsor) {
        Log.i("sponsor", "showing");
        final SponsorAnnotationBottomSheet sponsorFragment = new SponsorAnnotationBottomSheet();

        if (sponsorFragment != null) {
            Log.i("sponsor", "not null : " + mSponsor.toString());
            sponsorFragment.setmSponsor(mSponsor);
            sponsorFragment.reloadSponsorAnnotation();
            if (mSponsor.getArrayGPS() != null) {
                if (!mSponsor.getArrayGPS().isEmpty()) {
                    Log.i("sponsor", "has gps coords");
                    SKCoordinate giveSponsorPosition = mSponsor.getArrayGPS().get(0);
                    mapView.animateToLocation(giveSponsorPosition, 400);
                    //display fragment
                    sponsorFragment.show(getSupportFragmentManager(), "SPONSOR_FRAG");
                }
            }
        }
    }


    /**
     * Same choice as the toolbar's up button: a normal back when MainActivity is the task's base,
     * otherwise the city choice is opened.
     */
    @Override
    public void onBackPressed() {
        if (AppUtils.isBaseActivity(MainActivity.class.getSimpleName(), activityManager)) {
            super.onBackPressed();
        } else {
            closeActivityAndStartCityChoice();
        }
    }

    /**
     * The flag is set first, so onResume calls this once. With GPS off, the user is sent to a
     * settings dialog. With GPS on and a fused location client present, both permissions are
     * requested together on API 23 and above when either one is missing.
     */
    public void checkUserLocation() {

        hasLocationPermissionAlreadyBeenRequested = true;

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showAlertMissingLocation();
        } else {
            if (ApplicationRunner.instance.getFusedLocationClient() != null) {
                int PermissionAccessFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
                int PermissionAccessCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
                // request when at least one of the permissions is missing
                boolean permissions = (PermissionAccessFine & PermissionAccessCoarse) == 0;
                if (permissions && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            }
        }
    }

    /**
     * The positive button opens the system location settings. Cancel just closes the dialog.
     */
    private void showAlertMissingLocation() {
        AlertDialog.Builder mAlertMissingPermission = new AlertDialog.Builder(this);
        mAlertMissingPermission.setTitle(getResources().getString(R.string.LOCATION_ENABLE))
                .setMessage(getResources().getString(R.string.REQUEST_GPS_ROUTE))
                .setPositiveButton(getResources().getString(R.string.SETTINGS), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                }).setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        mAlertMissingPermission.show();
    }

    /**
     * Opens the city choice screen and closes this one, for when this screen is not sitting above
     * MainActivity.
     */
    private void closeActivityAndStartCityChoice() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * With the data row gone, the toolbar is raised to elevation 8 on its own.
     */
    private void hideDataContainer() {
        dataContainer.setVisibility(View.GONE);
        mToolbar.setElevation(8);
    }

    /**
     * Hides the map and the sheet behind the loading view until the first routes are ready.
     * hideLoading undoes this with a fade.
     */
    private void showLoading() {
        this.mapContainer.setVisibility(View.INVISIBLE);
        this.mBottomSheetRoutes.setVisibility(View.INVISIBLE);
        this.mViewLoading.setVisibility(View.VISIBLE);
        startNavigationFAB.hide();
    }

    /**
     * Called once from setupData. isViewDisplayed keeps later refills from fading again.
     */
    private void hideLoading() {
        displayContentWithFadeEffect();
        isViewDisplayed = true;
    }

    /**
     * Sends FilterRouteActivity a light copy of each route holding only length, ascent and
     * hasAgres, packed as parcelables.
     */
    private void displayFilters() {
        Bundle extras = new Bundle();

        ArrayList<Route> routeArrayList = new ArrayList<>();

        for (Route route : currentCity.getRouteArrayList()) {
            Route mRoute = new Route();
            mRoute.setLength(route.getLength());
            mRoute.setAscent(route.getAscent());
            mRoute.setHasAgres(route.getHasAgres());
            routeArrayList.add(mRoute);
        }

        extras.putParcelableArrayList("routeArrayList", routeArrayList);

        Intent myIntent = new Intent(this, FilterRouteActivity.class);
        myIntent.putExtras(extras);
        startActivity(myIntent);
    }

    /**
     * Loads every route of the city and then, for each route, four more requests in sequence:
     * track, sponsors, opening hours and work sites. Each request starts in the previous one's
     * completion callback. When the count of finished chains matches the list size, setupData
     * runs. Pending routes are fetched alongside, and the list is rebuilt when they add routes.
     */
    private void fetchData() {
        final long start = System.currentTimeMillis();
        // The city's list is emptied before the fetch, so routes from an earlier load are not
        // repeated.
        if (!this.currentCity.getRouteArrayList().isEmpty()) {
            this.currentCity.getRouteArrayList().clear();
        }
        this.currentCity.fetchRouteArrayList(this.getApplicationContext(), new onFirebaseRequestComplete() {
            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {
            }

            @Override
            public void onCompletion(Boolean b) {
                final long end = System.currentTimeMillis();
                long timeElapsed = end - start;
                Log.w("FetchData", "fetching routes from " + currentCity.getName() + " has taken " + timeElapsed + " ms");


                long numberOfRoutes = currentCity.getRouteArrayList().size();

                // The toolbar count is shown at once from the raw list, before any filtering, and
                // setupData rewrites it later.
                if (numberOfRoutes > 1) {
                    numberSmartRunsToolbarTextView.setText(String.valueOf(numberOfRoutes) + " " + getString(R.string.name_smart_run_multiple));
                } else {
                    numberSmartRunsToolbarTextView.setText(String.valueOf(numberOfRoutes) + " " + getString(R.string.name_smart_run_singular));
                }

                // Reset before any chain starts. Each chain adds one only at its last step, and a
                // request that reports an error stops its chain, so that route never counts.
                countRouteCompletelyLoaded = 0;
                Log.i("fetchData", "number of routes found for " + currentCity.getName() + " : " + currentCity.getRouteArrayList().size());
                for (final Route route : currentCity.getRouteArrayList()) {
                    route.fetchGPX(new onFirebaseRequestComplete() {
                        @Override
                        public void onFirebaseError(FirebaseRequestError.Error error) {
                        }

                        @Override
                        public void onCompletion(Boolean completed) {

                            long end = System.currentTimeMillis();
                            long timeElapsed = end - start;

                            Log.w("FetchData", "fetching GPX from route " + route.getName().getValue() + " has taken " + timeElapsed + " ms");

                            route.fetchSponsor(getApplicationContext(), new onFirebaseRequestComplete() {
                                @Override
                                public void onFirebaseError(FirebaseRequestError.Error error) {

                                }

                                @Override
                                public void onCompletion(Boolean completed) {

                                    route.fetchOpeningHours(route.getCity(), new onFirebaseRequestComplete() {
                                        @Override
                                        public void onFirebaseError(FirebaseRequestError.Error error) {

                                        }

                                        @Override
                                        public void onCompletion(Boolean completed) {
                                            route.fetchWorkSite(route.getCity(), new onFirebaseRequestComplete() {
                                                @Override
                                                public void onFirebaseError(FirebaseRequestError.Error error) {

                                                }

                                                @Override
                                                public void onCompletion(Boolean completed) {
                                                    ArrayList<Route> mListRoute = currentCity.getRouteArrayList();

                                                    Log.w("fetchData ListRoute", mListRoute.size() + " routes");

                                                    // When a filtered list exists, completion is
                                                    // measured against its size and it is what setupData
                                                    // receives. With 12 routes and 5 after filtering,
                                                    // setupData runs when the fifth chain finishes.
                                                    if (currentCity.getFilteredRouteArrayList() != null &&
                                                            currentCity.getFilteredRouteArrayList().size() > 0) {
                                                        mListRoute = currentCity.getFilteredRouteArrayList();
                                                    }
                                                    final ArrayList<Route> finalListRoute = mListRoute;

                                                    countRouteCompletelyLoaded++;
                                                    // The check is for equality, so setupData is
                                                    // scheduled once per count, one second after the
                                                    // matching chain finishes.
                                                    if (countRouteCompletelyLoaded == finalListRoute.size()) {
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                long end = System.currentTimeMillis();
                                                                long timeElapsed = end - start;

                                                                Log.w("FetchData", "has been executed in " + Double.valueOf(timeElapsed / 1000) + " s");
                                                                Log.w("FetchData", "has been executed in " + timeElapsed + " ms");
                                                                Log.d(TAG, "got " + finalListRoute.size() + " routes");

                                                                // Stored so the pending-route callback can tell how
                                                                // many routes came in beyond this set.
                                                                numberOfReleasedCitiesFetched = finalListRoute.size();
                                                                setupData(finalListRoute);

                                                                // Routes whose key appears in the user's history are
                                                                // marked as already used. Internet and token errors
                                                                // are ignored here.
                                                                User.getInstance().fetchUsed_RouteID(new onHistoryFetched() {
                                                                    @Override
                                                                    public void onCompletion(ArrayList<String> listIDRoute) {
                                                                        for (Route currentRoute : currentCity.getRouteArrayList()) {
                                                                            if (listIDRoute.contains(currentRoute.getKey())) {
                                                                                currentRoute.setAlreadyUsed(true);
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onInternetError() {

                                                                    }

                                                                    @Override
                                                                    public void onInvalidToken() {

                                                                    }
                                                                });
                                                            }
                                                        }, 1000);
                                                    }
                                                }
                                            });


                                        }
                                    });
                                }
                            });
                        }
                    });
                }

                // Started right after the chains are launched, not after they finish. On
                // completion, any routes beyond the released count trigger a rebuild: 12 routes
                // against 10 released gives 2 pending and calls setupData with the whole list.
                // Both paths then refetch the sponsors.
                currentCity.fetchPendingRouteArrayList(new onFirebaseRequestComplete() {
                    @Override
                    public void onFirebaseError(FirebaseRequestError.Error error) {
                        getAllSponsor();
                    }

                    @Override
                    public void onCompletion(Boolean completed) {
                        numberOfPendingCitiesFetched = currentCity.getRouteArrayList().size() - numberOfReleasedCitiesFetched;
                        Log.d(TAG, "number of pending routes fetched " + numberOfPendingCitiesFetched);
                        Log.d(TAG, "comparison : origin : " + originRouteList.size() + " vs fetched " + currentCity.getRouteArrayList().size());
                        Log.d(TAG, "setting up data with pending routes");
                        if (numberOfPendingCitiesFetched > 0) {
                            setupData(currentCity.getRouteArrayList());
                        }
                        getAllSponsor();
                    }
                });
            }
        });
    }


    /**
     * Rebuilds the carousel and the filters from routeList. Each route's closest distance to the
     * user is computed, routes are sorted when the position is known, the adapter is filled,
     * originRouteList is replaced, the sheet is collapsed, and the filters and sliders are built
     * again. Later, a card is selected once the map exists.
     */
    private void setupData(ArrayList<Route> routeList) {
        originRouteList.clear();
        mAdapterRoutes.clear();
        mAdapterRoutesDataSource.clear();
        Timber.d("setupdata with  " + routeList.size());
        for (Route route : routeList) {
            Timber.d("pending route : " + route.toString());
        }
        List<Route> routesSorted = new ArrayList<>();
        /**
         * calculate distance for each route
         */
        for (Route route : routeList) {
            // The distance uses every tenth track point against the user's position, and the
            // smallest value is kept. A track of 95 points checks indices 0, 10 and so on up to
            // 90, which is 10 samples. Routes without a track, or without a user position, keep
            // their old distance.
            if (userLocation != null && route.getArrayGPXLocation().size() != 0) {
                ArrayList<Integer> routeDistancesFromUser = new ArrayList<>();
                for (int i = 0; i < route.getArrayGPXLocation().size(); i += 10
                        ) {
                    routeDistancesFromUser.add((int) CoordinateUtils.upgradetoLocation(route.getArrayGPXLocation().get(i)).distanceTo(CoordinateUtils.upgradetoLocation(userLocation.getCoordinate())));
                    Log.d("fetchData", "disatnce from user loaded for " + i);
                }
                Collections.sort(routeDistancesFromUser);
                route.setDistanceClosestPoint(routeDistancesFromUser.get(0));
            }
            if (userLocation == null) {
                Timber.e("null");
            } else if (route.getDistanceClosestPoint() != null) {
                Log.e("dist route distance", route.getDistanceClosestPoint().toString());
            }
            Log.d("fetchData adapter", "new route added");
            routesSorted.add(route);
        }

        Log.d(TAG, routesSorted.toString());
        if (userLocation != null) {
            try {
                // Sorting relies on Route's own ordering, only with a known position, and any
                // failure is logged while the list keeps its input order.
                Collections.sort(routesSorted);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        for (Route route : routesSorted) {
            mAdapterRoutesDataSource.add(new RouteItem(route, this.getApplicationContext()));
        }

        Log.d(TAG, routesSorted.toString());

        // originRouteList was emptied at the top of this method, so this always refills it with
        // the sorted routes before the filters are built below.
        if (originRouteList.size() == 0)
            originRouteList.addAll(routesSorted);
        if (mAdapterRoutes.getItemCount() > 0) {
            Log.d(TAG, mAdapterRoutes.getItemCount() + " items in adapter");
        }
        mAdapterRoutes.addAll(mAdapterRoutesDataSource);
        mRoutesRecyclerView.setAdapter(mAdapterRoutes);
        mAdapterRoutes.notifyDataSetChanged();

        // The loading cover fades away only on the first fill that has routes.
        if (!isViewDisplayed && mAdapterRoutes.getItemCount() > 0) {
            hideLoading();
        }

        // From now on the sheet cannot be hidden by a swipe. It stays between collapsed and
        // expanded.
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        sheetBehavior.setHideable(false);
        // The filters are reset and the slider ranges are computed again from the new
        // originRouteList, so any earlier filter choice is dropped.
        initFiltersBottomSheet();
        initSlidersBottomSheets();

        if (mAdapterRoutesDataSource.size() > 1) {
            numberSmartRunsToolbarTextView.setText(mAdapterRoutesDataSource.size() + " " + getString(R.string.name_smart_run_multiple));
        } else {
            numberSmartRunsToolbarTextView.setText(mAdapterRoutesDataSource.size() + " " + getString(R.string.name_smart_run_singular));
        }

        // Air data is fetched for the first route in the new order. An empty list throws and is
        // logged.
        if (AppPropertiesConfiguration.isBreezometerFeatureActivated && isDataAvailableForCountry) {
            try {
                fetchRouteData(mAdapterRoutesDataSource.get(0).getRoute());
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        Log.i("fetch Data completed", "number of tours : " + mAdapterRoutesDataSource.size());
        mAdapterRoutesDataSource.size();

        if (mAdapterRoutesDataSource.size() > 0) {
            Log.i("Fetch Data finished", "now displaying first route");

            // With no map surface yet, nothing is selected here. onSurfaceCreated selects the
            // first route when it arrives.
            if (isMapViewInitializerFinished) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "currentDisplayedRouteIndex is " + currentDisplayedRouteIndex);
                        // The card index passed in the intent is restored after 1.5 s. A value of
                        // -1, from the geofence path, makes selectRoute show the first route, and
                        // setCardSelected(-1) finds no view and returns.
                        selectRoute(passedDisplayedRouteIndex);
                        setCardSelected(passedDisplayedRouteIndex); //default previewed route
                    }
                }, 1500);
            }
        }
    }


    /**
     * Starts a sponsor fetch for every route in originRouteList and counts the completions in
     * incrementSponsor. It returns early when the city has no route list.
     */
    private void getAllSponsor() {
        incrementSponsor = 0;
        int totalNumberOfSponsors = 0;
        if (currentCity.getRouteArrayList() == null) {
            return;
        }
        // Adds up the sponsors already loaded per route, skipping routes whose sponsor list is
        // null.
        for (Route r : originRouteList) {
            if (r.getTheSponsor() != null) {
                totalNumberOfSponsors += r.getTheSponsor().size();
            }
        }

        for (Route r : originRouteList) {
            final int finalTotalNumberOfSponsors = totalNumberOfSponsors;
            r.fetchSponsor(getApplicationContext(), new onFirebaseRequestComplete() {
                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {

                }

                @Override
                public void onCompletion(Boolean completed) {
                    incrementSponsor++;
                }
            });
        }
    }

    /**
     * Signs the user out everywhere and opens the login screen. A Facebook provider also ends the
     * Facebook session; the password and Twitter providers need nothing extra before the Firebase
     * sign-out.
     */
    private void invalidTokenError() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            for (UserInfo user : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
                String ProviderID = user.getProviderId();
                if (user.getProviderId().equals("facebook.com")) {
                    LoginManager.getInstance().logOut();
                } else if (user.getProviderId().equals("password")) {
                } else if (user.getProviderId().equals("twitter.com")) {
                }
            }
        }
        FirebaseAuth.getInstance().signOut();

        Intent myintent01 = new Intent(RouteListActivity.this, LogInActivity.class);
        myintent01.putExtra("idCaller", "CALL_FROM_OTHER");
        startActivity(myintent01);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the holder only when the library is ready and the holder exists, matching the
        // check in onPause.
        if (SKMaps.getInstance().isSKMapsInitialized() && mapHolder != null) {
            mapHolder.onResume();
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            // the location check is only done once
            if (hasLocationPermissionAlreadyBeenRequested == false) {
                checkUserLocation();
            }

            Log.d("RESTORE", "on resume logged");
        } else {
            Log.d("RESTORE", "on resume not logged");
        }
        Log.d("onResume", "reached");

        // The library can be released while the screen is in the background, so it is started
        // again here with the same paths and settings used elsewhere.
        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            Log.d(TAG, "Map is not initialized");
            final SKMapsInitSettings mapsInitSettings = new SKMapsInitSettings();
            mapsInitSettings.setMapResourcesPath(this.getExternalFilesDir(null).toString() + "/SKMaps/");
            mapsInitSettings.setPreinstalledMapsPath(this.getExternalFilesDir(null).toString()
                    + "/SKMaps/PreinstalledMaps/");
            mapsInitSettings.setConnectivityMode(1);
            SKVersioningManager.getInstance().setRequestedMapVersion(20170828);
            SKMaps.getInstance().initializeSKMaps(this.getApplication(), this, mapsInitSettings);
        } else {
            Log.d(TAG, "Map is initialized on resume");
        }
        //apply the user's route filter preference to the current list of routes
        if (User.getInstance().getPreferenceRouteFilter() != null) {

            // The preference is applied only for cities whose key is in the opening-times list.
            // The selectedCity path clears the preference in onCreate, so it applies only after
            // the user sets one while this screen is open.
            boolean b = AppUtils.getInstance().getArrayIDCityWithOpeningTimes().contains(currentCity.getKey());
            if (b == true) {
                PreferenceRouteFilter preferenceRouteFilter = User.getInstance().getPreferenceRouteFilter();
                ArrayList<Route> listRoutesFiltered = new ArrayList<Route>();
                for (Route rou : currentCity.getRouteArrayList()) {
                    // Length and ascent must both fall inside the preferred ranges, bounds
                    // included. With lengths 3000 to 10000, a 12000 m route is dropped.
                    if (rou.getLength() <= preferenceRouteFilter.getLengthMax() && rou.getLength() >= preferenceRouteFilter.getLengthMin()
                            && rou.getAscent() <= preferenceRouteFilter.getAscentMax() && rou.getAscent() >= preferenceRouteFilter.getAscentMin()) {
                        // When sport equipment is required, a route stays only if hasAgres is
                        // true; a null hasAgres counts as no. When it is not required, the route
                        // stays either way.
                        if (preferenceRouteFilter.getAgresSportif() != true || (preferenceRouteFilter.getAgresSportif() == true && rou.getHasAgres() != null && rou.getHasAgres() == true)) {
                            listRoutesFiltered.add(rou);
                        }
                    }
                }
                // fetchData then finishes with the filtered list, which setupData and the
                // completion count prefer over the full one.
                currentCity.setFilteredRouteArrayList(listRoutesFiltered);
                fetchData();
            }
        }

        // fetchData clears and reloads asynchronously, so this runs whenever the list is still
        // empty, including while a fetch from onCreate is still running.
        if (currentCity.getRouteArrayList() == null || currentCity.getRouteArrayList().size() <= 0) {
            fetchData();
        }


        // Loads the city's POIs on each resume. Only an internet error raises an alert; other
        // errors and the result are ignored here.
        currentCity.fetchPOIArrayList(new onFirebaseRequestComplete() {
            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {
                if (error == FirebaseRequestError.Error.internetError) {
                    //show alert
                    AlertCreator.createAlert("", getResources().getString(R.string.ERROR_INTERNET_CONNECTION), getResources().getString(R.string.OK), RouteListActivity.this);
                }
            }

            @Override
            public void onCompletion(Boolean completed) {

            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (!SKMaps.getInstance().isSKMapsInitialized()) {
            Log.d(TAG, "Map is not initialized onRestoreInstanceState");
            final SKMapsInitSettings mapsInitSettings = new SKMapsInitSettings();
            mapsInitSettings.setMapResourcesPath(this.getExternalFilesDir(null).toString() + "/SKMaps/");
            mapsInitSettings.setPreinstalledMapsPath(this.getExternalFilesDir(null).toString()
                    + "/SKMaps/PreinstalledMaps/");
            mapsInitSettings.setConnectivityMode(1);
            SKVersioningManager.getInstance().setRequestedMapVersion(20170828);
            SKMaps.getInstance().initializeSKMaps(this.getApplication(), this, mapsInitSettings);
        }

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("LIFECYCLE", "acivity destroyed");

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (SKMaps.getInstance().isSKMapsInitialized() && mapHolder != null) {
            mapHolder.onPause();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 5000);
    }

    @Override
    public void onLibraryInitialized(boolean b) {
        if (b) {
            Log.d(TAG, "Library has been restored");
            AppUtils.getInstance().setMapResourcesDirPath(SKMaps.getInstance().getMapInitSettings().getMapResourcesPath());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
        } else {
            Toast toast = AlertCreator.createToast(getString(R.string.ERROR), this);
            toast.show();
        }
    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder mapHolder) {
        Log.i(TAG, "Map surface created");

        this.mapHolder = mapHolder;
        this.mapView = mapHolder.getMapSurfaceView();
        this.mapView.getMapSettings().setCompassShown(false);
        // Set before any selection runs, so setMapEnabled and the setupData path can tell that
        // mapView exists.
        isMapViewInitializerFinished = true;
        this.mapView.getMapSettings().setHeadingMode(SKMapSettings.SKHeadingMode.NONE);

        if (mRoutesRecyclerView.getAdapter() != null && mAdapterRoutesDataSource.size() > 0) {
            selectRoute(0);
            setCardSelected(0);
        }
    }

    /**
     * Copies the displayed route's track into a polyline of width 20, with the same color array
     * for outline and fill. It is added on the UI thread after one second, and only if mapView
     * exists.
     */
    private void drawRouteGPXOnMap() {
        ArrayList<SKCoordinate> nodeList = new ArrayList<>();
        nodeList.addAll(currentDisplayedRoute.getArrayGPXLocation());
        final SKPolyline gpxPolyline = new SKPolyline();
        gpxPolyline.setNodes(nodeList);
        gpxPolyline.setLineSize(20);
        gpxPolyline.setOutlineColor(new float[]{0.25882354f, 0.7176471f, 0.07058824f, 0.4f});
        gpxPolyline.setColor(new float[]{0.25882354f, 0.7176471f, 0.07058824f, 0.4f});

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RouteListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView != null) {
                            mapView.addPolyline(gpxPolyline);
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * Fits the map to the rectangle spanned by the track's extreme coordinates, with a padding of
     * 60 on each side, after 1.2 s. The box is kept for the card click to fit again.
     */
    private void showRouteOnMap() {
        SKCoordinate areaPolygone = CoordinateUtils.getPolygoneCenter(currentDisplayedRoute.getArrayGPXLocation());

        // The two returned corners form the bounding box, so a track with fewer points than
        // findExtremeCoordinatesIn needs cannot be shown.
        SKCoordinate[] bounds = CoordinateUtils.findExtremeCoordinatesIn(currentDisplayedRoute.getArrayGPXLocation());
        final SKBoundingBox gpxArea = new SKBoundingBox(bounds[0], bounds[1]);
        currentGpxDisplayedOnMap = gpxArea;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mapView.fitBoundingBox(gpxArea, 60, 60, 60, 60);
            }
        }, 1200);
    }


    /**
     * Starts the map library, places a full-size map holder in the map container, and registers
     * this activity for surface, screenshot, pin and position events. mapView itself is set later
     * by onSurfaceCreated.
     */
    private SKCurrentPositionProvider initializeMap() {
        Log.i(TAG, "INIT MAP");
        final SKMapsInitSettings mapsInitSettings = new SKMapsInitSettings();
        mapsInitSettings.setMapResourcesPath(this.getExternalFilesDir(null).toString() + "/SKMaps/");
        mapsInitSettings.setPreinstalledMapsPath(this.getExternalFilesDir(null).toString()
                + "/SKMaps/PreinstalledMaps/");
        mapsInitSettings.setConnectivityMode(1);
        SKVersioningManager.getInstance().setRequestedMapVersion(20170828);
        SKMaps.getInstance().initializeSKMaps(this.getApplication(), this, mapsInitSettings);

        this.mapHolder = new SKMapViewHolder(this);
        this.mapHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.mapContainer.addView(this.mapHolder);


        this.currentPositionProvider = new SKCurrentPositionProvider(this);
        this.currentPositionProvider.setCurrentPositionListener(this);

        this.mapHolder.setMapSurfaceCreatedListener(this);
        this.mapHolder.setMapScreenshotListener(this);
        this.mapHolder.setMapAnnotationListener(this);
        // The holder is resumed at once so its surface is created and onSurfaceCreated fires.
        this.mapHolder.onResume();

        return this.currentPositionProvider;
    }

    @Override
    public void onCurrentPositionUpdate(SKPosition skPosition) {
    }


    /**
     * Brings the map's POI pins in line with arrayPOI. It deletes pins from the map, removes every
     * sponsor pin, adds pins for POIs not kept, then adds the route's sponsor pins after 500 ms. A
     * null list changes nothing.
     */
    private void displayPOISOnMap(List<PointOfInterest> arrayPOI) {
        // Initialize POIS to be displayed

        if (arrayPOI != null) {
            Log.e("BEFORE DISPLAYED POIS", currentlyDisplayedPOIS.size() + " POIS");

            Log.w("List of pois to display", "for route " + currentDisplayedRoute.getName().getValue());
            for (PointOfInterest testAfter : arrayPOI) {
                Log.i(testAfter.getKey(), testAfter.getName().getValue());
            }

            Log.w("List of pois ", "already displayed");
            //sort lists to detect which one are already displayed
            for (PointOfInterest displayedPOI : currentlyDisplayedPOIS) {
                Log.i(displayedPOI.getKey(), displayedPOI.getName().getValue());
            }

            // Both lists start as copies of what is on the map. Each entry deleted from the map is
            // taken out of them, and what remains becomes the new displayed lists.
            ArrayList<PointOfInterest> listPOIsToRemove = new ArrayList<>();
            ArrayList<SKAnnotation> listAnnotationsToRemove = new ArrayList<>();
            listPOIsToRemove.addAll(currentlyDisplayedPOIS);
            listAnnotationsToRemove.addAll(currentlyDisplayedAnnotations);
            // The displayed POI and its annotation are read at the same index i, which relies on
            // the two lists being filled in step.
            for (int i = 0; i < currentlyDisplayedPOIS.size(); i++) {
                for (PointOfInterest poi : arrayPOI) {

                    // Directional POIs are left out of this comparison.
                    if (poi.getType() != PointOfInterest.Type.directionnelAntiHoraire && poi.getType() != PointOfInterest.Type.directionnelHoraire) {
                        if (currentlyDisplayedPOIS.get(i).getKey().equals(poi.getKey())) {
                            Log.d("POI " + currentlyDisplayedPOIS.get(i).getKey() + " -> " + currentlyDisplayedPOIS.get(i).getName().getValue(), " is common, we keep it");
                        } else {
                            Log.w("POI " + currentlyDisplayedPOIS.get(i).getKey() + " - " + currentlyDisplayedPOIS.get(i).getName().getValue(), " is not present, we delete it");
                            //DELETE this POI and the corresponding annotation
                            Log.e("removing annotation", "id " + currentlyDisplayedAnnotations.get(i).getUniqueID());

                            mapView.deleteAnnotation(currentlyDisplayedAnnotations.get(i).getUniqueID());
                            listPOIsToRemove.remove(currentlyDisplayedPOIS.get(i));
                            listAnnotationsToRemove.remove(currentlyDisplayedAnnotations.get(i));
                            Log.w("currentlyDisplayedPOIS", currentlyDisplayedPOIS.size() + " pois");
                        }
                    }
                }
            }

            currentlyDisplayedPOIS.clear();
            currentlyDisplayedAnnotations.clear();
            currentlyDisplayedPOIS.addAll(listPOIsToRemove);
            Log.w("List of pois ", "already displayed AFTER SORTING");
            if (currentlyDisplayedPOIS.size() == 0) {
                Log.w("List of pois", "already displayed : NULL (no common POI)");
            } else {
                for (PointOfInterest displayedPOI : currentlyDisplayedPOIS) {
                    Log.i(displayedPOI.getKey(), displayedPOI.getName().getValue());
                }
            }
            currentlyDisplayedAnnotations.addAll(listAnnotationsToRemove);

            Log.w("List of annotation ids ", "AFTER SORTING");
            if (currentlyDisplayedAnnotations.size() == 0) {
                Log.w("List of pois", "already displayed : NULL (no common POI)");
            } else {
                for (SKAnnotation annotation : currentlyDisplayedAnnotations) {
                    Log.i("id : " + annotation.getUniqueID(), annotation.getLocation().getLatitude() + "," + annotation.getLocation().getLongitude());
                }
            }
            /** REMOVING SPONSORS */
            ArrayList<SKAnnotation> listSponsorsToRemove = new ArrayList<>();
            listSponsorsToRemove.addAll(currentlyDisplayedSponsors);
            for (int i = 0; i < currentlyDisplayedSponsors.size(); i++) {
                mapView.deleteAnnotation(currentlyDisplayedSponsors.get(i).getUniqueID());
                listSponsorsToRemove.remove(currentlyDisplayedSponsors.get(i));
            }
            currentlyDisplayedSponsors.clear();
            currentlyDisplayedSponsors.addAll(listSponsorsToRemove);
            Log.e("SORTED POIS", currentlyDisplayedPOIS.size() + " POIS");

            //End of initialization
            //List of new POIS to display on map are now found

            Log.i("displayPOISOnMap", "number of POIS to display : " + arrayPOI.size());

            // POI ids restart at the minimum for each drawing pass, so pin ids run in the order
            // new pins are added.
            id_poi_Annotation = ID_MIN_POI_ANNOTATION;
            for (int k = 0; k < arrayPOI.size(); k++) {

                PointOfInterest mPOI = arrayPOI.get(k);
                boolean willDisplayAnnotation = true;
                //Comparison to check if the POI should be displayed

                for (PointOfInterest mPOIThread : currentlyDisplayedPOIS) {

                    // A directional POI skips every comparison, so it is never matched against a
                    // kept POI and gets a new pin.
                    if (mPOI.getType() == PointOfInterest.Type.directionnelAntiHoraire || mPOI.getType() == PointOfInterest.Type.directionnelHoraire) {
                        continue;
                    }

                    // A POI whose key matches one that kept its pin gets no new pin.
                    if (arrayPOI.get(k).getKey().equals(mPOIThread.getKey())) {
                        willDisplayAnnotation = false;
                        break;
                    }
                }
                RelativeLayout viewAnnotationPOI = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pin_annotation_view, null, false);
                ImageView TXT_Pin = viewAnnotationPOI.findViewById(R.id.IMG_Pin);
                // The pin image follows the POI type. directionnelAntiHoraire and any type not
                // listed keep the layout's default image.
                switch (mPOI.getType()) {
                    case eau:
                        TXT_Pin.setImageResource(R.drawable.pin_eau);
                        break;
                    case culture:
                        TXT_Pin.setImageResource(R.drawable.pin_culture);
                        break;
                    case monument:
                        TXT_Pin.setImageResource(R.drawable.pin_monument);
                        break;
                    case ruePlaceQuartier:
                        TXT_Pin.setImageResource(R.drawable.pin_quartier);
                        break;
                    case divertissement:
                        TXT_Pin.setImageResource(R.drawable.pin_loisir);
                        break;
                    case nature:
                        TXT_Pin.setImageResource(R.drawable.pin_nature);
                        break;
                    case religion:
                        TXT_Pin.setImageResource(R.drawable.pin_religion);
                        break;
                    case marchand:
                        TXT_Pin.setImageResource(R.drawable.pin_marchand);
                        break;
                    case undefined:
                        TXT_Pin.setImageResource(R.drawable.pin_undefined);
                        break;
                    case theme:
                        TXT_Pin.setImageResource(R.drawable.pin_thematique);
                        break;
                    case directionnelAntiHoraire:
                        break;
                }

                if (willDisplayAnnotation) {
                    final SKAnnotationView annotationView = new SKAnnotationView();
                    annotationView.setView(viewAnnotationPOI);
                    final SKAnnotation annotation = new SKAnnotation(id_poi_Annotation);
                    annotation.setUniqueID(id_poi_Annotation);
                    id_poi_Annotation++;
                    // The pin sits at the first GPS point of the POI, so each POI drawn needs at
                    // least one point.
                    SKCoordinate SKCoordinateAnnotation = new SKCoordinate(arrayPOI.get(k).getArrayGPS().get(0).getLatitude(),
                            arrayPOI.get(k).getArrayGPS().get(0).getLongitude());
                    annotation.setLocation(SKCoordinateAnnotation);
                    annotation.setAnnotationView(annotationView);
                    // Adding to the map is posted to the UI thread. The lists are updated right
                    // away, so they can list a pin before the map shows it.
                    RouteListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RouteListActivity.this.mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                        }
                    });
                    Log.e("adding annotation", "id " + annotation.getUniqueID());
                    // The annotation and its POI are appended together to keep their indexes
                    // aligned.
                    currentlyDisplayedAnnotations.add(annotation);
                    currentlyDisplayedAnnotationsView.add(annotationView);
                    currentlyDisplayedPOIS.add(mPOI);
                }
            }

            Log.e("AFTER POIS", currentlyDisplayedPOIS.size() + " POIS");
            //display Sponsor of the running tour
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addSponsorAnnotation(currentDisplayedRoute);
                }
            }, 500);
        }
    }

    /**
     * Adds one pin per GPS point of each sponsor. Each sponsor's idAnnotation list, created on
     * first use, is emptied and then given each pin's id; onAnnotationSelected searches it.
     */
    private void addSponsorAnnotation(Route route) {
        // A route with no sponsor list gets no sponsor pins.
        if (route.getTheSponsor() == null) {
            return;
        }
        id_sponsor_Annotation = ID_MIN_SPONSOR_ANNOTATION;
        for (Sponsor sponsor : route.getTheSponsor()) {
            // A sponsor without GPS points is skipped before its id list is cleared, so it keeps
            // the ids from its last drawing.
            if (sponsor.getArrayGPS() == null) {
                continue;
            }
            if (sponsor.getIdAnnotation() != null) {
                sponsor.getIdAnnotation().clear();
            }

            // One pin per GPS point, and each pin gets its own id from the shared counter. Two
            // sponsors with 2 and 3 points get ids 200 to 201 and 202 to 204.
            for (SKCoordinate location : sponsor.getArrayGPS()) {
                //sponsor are points that can be places multiple time on the road

                RelativeLayout viewAnnotationSponsor = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pin_annotation_view, null, false);
                ImageView TXT_Pin = viewAnnotationSponsor.findViewById(R.id.IMG_Pin);
                TXT_Pin.setImageResource(R.drawable.pin_sponsor);
                final SKAnnotation annotation = new SKAnnotation(id_sponsor_Annotation);
                final SKAnnotationView annotationView = new SKAnnotationView();
                annotationView.setView(viewAnnotationSponsor);
                annotation.setAnnotationView(annotationView);
                annotation.setUniqueID(id_sponsor_Annotation);
                if (sponsor.getIdAnnotation() == null) {
                    sponsor.setIdAnnotation(new ArrayList<Integer>());
                }

                sponsor.getIdAnnotation().add(id_sponsor_Annotation);
                id_sponsor_Annotation++;

                // The sponsor's own coordinate object is given to the annotation as its location.
                annotation.setLocation(location);
                RouteListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RouteListActivity.this.mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_NONE);
                    }
                });
                currentlyDisplayedSponsors.add(annotation);
            }
        }
    }

    /**
     * Loads the route's POIs and shows them, skipping the same route object once its POIs were
     * fetched. When the city has no POIs yet, the city's POIs are fetched and the function
     * restarts while the route is still displayed. Otherwise each route POI gets its description and name, then
     * goes to arrayPOIS if isValidToShow, or to the arrayPOIDirectionnel lists by type.
     */
    private void fetchAndDisplayPointsOfInterest(final Route mRoute) {
        // Compared by identity with the route whose POIs were last accepted.
        if (mRoute == currentFetchedPOIRoute) {
            Log.e("Route POIS", "already displayed");
            return;
        }

        // With no city POIs, the city list is fetched and this method runs again, but only if the
        // route is still displayed and the city now has POIs. Errors are sent to the Crashlytics
        // log.
        if (mRoute.getCity().getPointOfInterestArrayList() == null ||
                mRoute.getCity().getPointOfInterestArrayList().isEmpty()) {
            Log.i("LIFECYCLE", "Will fetch POI from City");
            mRoute.getCity().fetchPOIArrayList(new onFirebaseRequestComplete() {
                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {
                    Crashlytics.log("POI from nameCitySmartRun could not been retrieved : " + error.toString());
                }

                @Override
                public void onCompletion(Boolean completed) {
                    if (completed) {
                        Log.i("LIFECYCLE", "POI from City fetched with success, restart function");
                        if (mRoute == currentDisplayedRoute && mRoute.getCity().getPointOfInterestArrayList() != null
                                && !mRoute.getCity().getPointOfInterestArrayList().isEmpty()) {
                            fetchAndDisplayPointsOfInterest(mRoute);
                        }
                    } else {
                        Log.i("LIFECYCLE", "POI from City fetched with error");
                    }
                }
            });
        } else {
            Log.i("fetchAndDisplayPOIs", "City does not contains POIS arrays");
            // The result lists are emptied before the route's POIs are requested, so they only
            // ever hold POIs of one route.
            arrayPOIS.clear();
            arrayPOIDirectionnelAntiHoraire.clear();
            arrayPOIDirectionnelHoraire.clear();
            mRoute.fetchPOIArrayList(new onFirebaseRequestComplete() {
                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {

                }

                @Override
                public void onCompletion(Boolean completed) {
                    // A result for a route that is no longer displayed is dropped, and it does not
                    // become currentFetchedPOIRoute.
                    if (mRoute != currentDisplayedRoute) {
                        return;
                    }
                    if (completed) {
                        currentFetchedPOIRoute = mRoute;
                        numberPOISAdded = 0;
                        // A route without POIs clears every POI pin, then draws from the
                        // just-emptied arrayPOIS, which removes the old sponsor pins and adds this
                        // route's.
                        if (mRoute.getPointOfInterestArrayList().isEmpty()) {
                            for (SKAnnotation annotation : currentlyDisplayedAnnotations) {
                                mapView.deleteAnnotation(annotation.getUniqueID());
                            }
                            currentlyDisplayedAnnotations.clear();
                            currentlyDisplayedPOIS.clear();
                            displayPOISOnMap(arrayPOIS);
                        }
                        for (PointOfInterest poi : mRoute.getPointOfInterestArrayList()) {
                            // Each POI needs its name and description before it can be sorted into
                            // the lists.
                            poi.fetchDescAndName(mRoute.getCity().getKey(), new onFirebaseRequestComplete() {
                                @Override
                                public void onFirebaseError(FirebaseRequestError.Error error) {

                                }

                                @Override
                                public void onCompletion(Boolean completed) {
                                    // Only successful answers while the route is still displayed
                                    // are counted. A failed POI keeps the count below the total,
                                    // so no pins are drawn for that route.
                                    if (completed && mRoute == currentDisplayedRoute) {
                                        if (poi.isValidToShow()) {
                                            arrayPOIS.add(poi);
                                        } else {
                                            if (poi.getType() == PointOfInterest.Type.directionnelAntiHoraire) {
                                                arrayPOIDirectionnelAntiHoraire.add(poi);
                                            } else if (poi.getType() == PointOfInterest.Type.directionnelHoraire) {
                                                arrayPOIDirectionnelHoraire.add(poi);
                                            }
                                        }

                                        numberPOISAdded++;
                                        // Pins are drawn once every POI has answered. With 6 POIs,
                                        // the sixth callback triggers displayPOISOnMap.
                                        if (numberPOISAdded == mRoute.getPointOfInterestArrayList().size()) {
                                            Log.i("fetchAndDisplayPOIs", "all the pois have been fetched : " + mRoute.getPointOfInterestArrayList().size());

                                            // Lists every pin on the map with its id and location
                                            // for debugging.
                                            if (mapView.getAllAnnotations() != null) {
                                                for (SKAnnotation annotation : mapView.getAllAnnotations()) {
                                                    Log.d("annotation on map",
                                                            annotation.getUniqueID() + " " + annotation.getAnnotationView().getReuseIdentifierWithId() + " " + annotation.getLocation().getLatitude() + "," + annotation.getLocation().getLongitude());
                                                }
                                            }

                                            RouteListActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    displayPOISOnMap(arrayPOIS);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "POI fetched with ERROR");
                    }

                    // Set once the route's POI request returns, whether or not it succeeded.
                    isDataFetched = true;

                    if (isMapViewInitializerFinished) {
                        if (!mRoute.getArrayGPXLocation().isEmpty()) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads POIs for the carousel routes from start up to end, not including end, in batches. Only
     * routes whose city already has POIs send a request. When the shared counter reaches end, the
     * next batch of STEP_LOADING_POIS routes starts. With 12 routes and a first call of (0, 5),
     * the fifth answer starts (5, 10).
     */
    private void fetchPointsOfInterest(final int start, final int end) {
        Log.i("POIS", "fetching pois for routes from " + start + " to " + end);
        for (int i = start; i < end; i++) {
            final Route currentRoute = this.mAdapterRoutesDataSource.get(i).getRoute();
            Log.i("POIS", "currentRoute : " + currentRoute.getName().getValue());

            if (currentRoute.getCity().getPointOfInterestArrayList() != null &&
                    !currentRoute.getCity().getPointOfInterestArrayList().isEmpty()) {
                Log.i("POIS", "currentRoute -> number of pois : " + currentRoute.getCity().getPointOfInterestArrayList().size());
                Log.i("POIS", "POI from " + currentRoute.getCity().getName() + " retrieved");
                currentRoute.fetchPOIArrayList(new onFirebaseRequestComplete() {
                    @Override
                    public void onFirebaseError(FirebaseRequestError.Error error) {

                    }

                    @Override
                    public void onCompletion(Boolean completed) {
                        if (completed) {
                            Log.i("POIS", "POI from " + currentRoute.getName().getValue() + " fetched with success");

                            Log.i("POIS", "POI from " + currentRoute.getPointOfInterestArrayList().size() + " POIS available");

                            // The city's POI list is replaced by a new empty list before this
                            // route's POIs request their names.
                            currentRoute.getCity().setPointOfInterestArrayList(new ArrayList<PointOfInterest>());
                            for (PointOfInterest poi : currentRoute.getPointOfInterestArrayList()) {
                                poi.fetchDescAndName(currentRoute.getCity().getKey(), new onFirebaseRequestComplete() {
                                    @Override
                                    public void onFirebaseError(FirebaseRequestError.Error error) {

                                    }

                                    @Override
                                    public void onCompletion(Boolean completed) {
                                    }
                                });

                            }

                        } else {
                            Log.i("LIFECYCLE", "POI fetched with ERROR");
                        }
                        Log.i("POIS", "POIS fetched correctly number " + numberLoadedRoutesWithPOIs);
                        numberLoadedRoutesWithPOIs++;

                        if (numberLoadedRoutesWithPOIs == end) {
                            Log.i("POIS", "finished loading pois for routes from " + start + " to " + end);
                            // The last batch ends at the route count minus one instead of a full
                            // step, once a full step would pass the end of the list.
                            if (numberLoadedRoutesWithPOIs != routeList.size()) {
                                if (end + STEP_LOADING_POIS >= routeList.size()) {
                                    fetchPointsOfInterest(start + STEP_LOADING_POIS, routeList.size() - 1);
                                } else {
                                    fetchPointsOfInterest(start + STEP_LOADING_POIS, end + STEP_LOADING_POIS);
                                }
                            } else {
                                Log.i("POIS", "all routes have been loaded with thei POIS");
                            }
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onScreenshotReady(Bitmap bitmap) {
        Log.i("onScreenshotReady", "screenshot is ready, starting activity");
        ExtendedDataHolder extras = ExtendedDataHolder.getInstance();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        byte[] byteArray = stream.toByteArray();
        Log.i("startActivityPassData", byteArray.length + " bytes");
        extras.putExtra("mapScreenshot", byteArray);
    }

    /**
     * Cross-fades from the loading view to the map and the route sheet over
     * SHORT_ANIMATION_DURATION. The loading view becomes GONE when its fade ends, so it no longer
     * takes touches.
     */
    private void displayContentWithFadeEffect() {
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        mapContainer.setAlpha(0f);
        mapContainer.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        mapContainer.animate().alpha(1f).setDuration(SHORT_ANIMATION_DURATION).setListener(null);

        // The sheet fades in the same way as the map, starting fully transparent but visible.
        mBottomSheetRoutes.setAlpha(0f);
        mBottomSheetRoutes.setVisibility(View.VISIBLE);
        mBottomSheetRoutes.animate().alpha(1f).setDuration(SHORT_ANIMATION_DURATION).setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // hide it.
        mViewLoading.animate()
                .alpha(0f)
                .setDuration(SHORT_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mViewLoading.setVisibility(View.GONE);
                    }
                });
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }
}
