/*
 * Shows one route on a map together with the signed-in user's past runs on that route, and lets
 * the user delete those runs. onCreate reads the Route from the intent, sets up the toolbar and
 * list, hides the map container, starts loading sponsor logos and starts the map library. When the
 * map surface is created, the GPX line is drawn and framed, the map is revealed and the user's
 * Historic entries are read from Firebase into a sorted list. After a delay, POIs are fetched and
 * drawn, and sponsor pins follow after a further delay. Annotation ids are split into two ranges,
 * sponsors from 200 and POIs from 1000, and onAnnotationSelected uses that split to open either a
 * POI callout or a sponsor bottom sheet.
 */
package com.elvomex.runnincity.Activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.Adapters.RecyclerAdapters.StatisticsHistoricAdapter;
import com.elvomex.runnincity.Fragment.Dialogs.DialogDeleteHistoryConfirmation;
import com.elvomex.runnincity.Fragment.SponsorAnnotationBottomSheet;
import com.elvomex.runnincity.Interfaces.OnDialogActionClicked;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Interfaces.onHistoryDeleted;
import com.elvomex.runnincity.Model.PointOfInterest;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.Sponsor;
import com.elvomex.runnincity.Model.Statistic;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.CoordinateUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.ScreenUtils;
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
import com.zentatec.ngx.map.maplistener.SKMapSurfaceCreatedListener;
import com.zentatec.ngx.positioner.SKCurrentPositionListener;
import com.zentatec.ngx.positioner.SKCurrentPositionProvider;
import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.versioning.SKVersioningManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the adapter's delete callback and as the map library's init, surface, position and
 * annotation listener; initializeMap registers it for the map events and onCreate's chain passes
 * it to the adapter.
 */
public class StatisticsHistoricActivity extends AppCompatActivity implements onHistoryDeleted, SKMapsInitializationListener, SKMapSurfaceCreatedListener, SKCurrentPositionListener, SKAnnotationListener {
    private static String TAG = "StatisticsHistoricActivity";
    /**
     * Milliseconds onSurfaceCreated waits before starting the POI fetch; in this class it is used
     * only as that delay.
     */
    private final int DURATION_ANIMATION_SCROLL_MAP = 800;

    /**
     * Set once from the intent's "route_selected" parcelable; the map, POI, sponsor and history
     * steps all read from it.
     */
    private Route passedRoute;
    /**
     * The user's runs on this route, appended to by fetchHistoricSR; buildListView sorts this same
     * list in place and hands it to the adapter, so deleteHistoric can remove an entry by the
     * adapter position it receives.
     */
    private ArrayList<Statistic> historicList = new ArrayList<Statistic>();
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private TextView titleToolbar;
    private Toolbar mToolbar;
    private RelativeLayout mapContainer;
    private SKMapViewHolder mapHolder;
    private SKCurrentPositionProvider currentPositionProvider;
    private SKMapSurfaceView mapView;
    /**
     * Stored run dates can use either separator; buildListView tries this slash pattern first and
     * the dash pattern below second.
     */
    private SimpleDateFormat dateFormatterFirebaseStorage;
    private SimpleDateFormat dateFormatterFirebaseStorageBIS;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private FirebaseAnalytics mFirebaseAnalytics;

    private LinearLayout sponsorContainer;
    private LinearLayout logoSponsorContainer;

    /**
     * class attributes used to handle POIS management
     */
    private ArrayList<PointOfInterest> arrayPOIS = new ArrayList<PointOfInterest>();
    /**
     * Directional POIs are kept apart from arrayPOIS and are never passed to displayPOISOnMap;
     * arrayPOIS holds only POIs whose isValidToShow() returned true.
     */
    private ArrayList<PointOfInterest> arrayPOIDirectionnelHoraire = new ArrayList<PointOfInterest>();
    private ArrayList<PointOfInterest> arrayPOIDirectionnelAntiHoraire = new ArrayList<PointOfInterest>();
    /**
     * Counts successful fetchDescAndName callbacks; pins are drawn only when it equals the route's
     * POI count.
     */
    private Integer numberPOISAdded = 0;
    /**
     * Kept index-aligned with currentlyDisplayedAnnotations: entry i here is the POI shown by
     * annotation i there, and displayPOISOnMap deletes and appends in both lists together to keep
     * that pairing.
     */
    private ArrayList<PointOfInterest> currentlyDisplayedPOIS = new ArrayList<PointOfInterest>();  // list of pois/annotations displayed on map
    private ArrayList<SKAnnotation> currentlyDisplayedAnnotations = new ArrayList<SKAnnotation>();  // list of pois/annotations displayed on map

    /**
     * Sponsor pins currently on the map; displayPOISOnMap deletes all of them and
     * addSponsor_Annotation refills the list.
     */
    private ArrayList<SKAnnotation> currentlyDisplayedSponsors = new ArrayList<SKAnnotation>();

    /**
     * Receives the view wrapper of each POI annotation added; it is only appended to.
     */
    private ArrayList<SKAnnotationView> currentlyDisplayedAnnotationsView = new ArrayList<SKAnnotationView>();
    private Map<PointOfInterest, SKAnnotation> mapDisplayedPOIs = new HashMap<>();


    /**
     * Lower bound of POI annotation ids; any id at or above it is treated as a POI in
     * onAnnotationSelected, which reads arrayPOIS at index (id - 1000), so id 1002 maps to
     * arrayPOIS.get(2).
     */
    private static final int ID_MIN_POI_ANNOTATION = 1000;
    /**
     * Next POI id to assign; reset to the minimum at the start of each POI placement loop, so new
     * pins get 1000, 1001, 1002 in list order.
     */
    private int id_poi_Annotation = ID_MIN_POI_ANNOTATION;

    // ids for the sponsor annotation on the map
    private static final int ID_MIN_SPONSOR_ANNOTATION = 200;
    /**
     * Next sponsor id to assign; it starts at 200, is never reset and keeps growing across calls,
     * and ids below the POI minimum mark a tap as a sponsor tap.
     */
    private int id_sponsor_Annotation = ID_MIN_SPONSOR_ANNOTATION;


    /**
     * Becomes true once onSurfaceCreated has a map view; the POI fetch callback checks it.
     */
    private  boolean isMapViewInitializerFinished = false;


    /**
     * Builds the screen, then starts the asynchronous chain: sponsor logos are loaded if the route
     * has sponsors, and initializeMap leads to onSurfaceCreated, which draws the route and loads
     * the history.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic_history);
        dateFormatterFirebaseStorage = new SimpleDateFormat("dd/MM/yyyy");
        dateFormatterFirebaseStorageBIS = new SimpleDateFormat("dd-MM-yyyy");
        // The launching intent must carry extras with a Route under "route_selected"; null extras
        // would throw here, and a missing route would throw when its name is read below.
        passedRoute = getIntent().getExtras().getParcelable("route_selected");
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        sponsorContainer = (LinearLayout) findViewById(R.id.sponsor_container);
        mapContainer = (RelativeLayout) findViewById(R.id.container_map);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        titleToolbar = (TextView) findViewById(R.id.title_toolbar);

        logoSponsorContainer = (LinearLayout) findViewById(R.id.logo_sponsor_container);

        // The history list uses a linear layout, fixed size, no item animator and up to 20 cached
        // item views.
        mRecyclerView = (RecyclerView) findViewById(R.id.Listview_Historic);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setItemViewCacheSize(20);



        /**Add Animation**/
        LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.layout_animation_slide_bottom);
        // The slide-from-bottom layout animation plays when buildListView sets the adapter.
        mRecyclerView.setLayoutAnimation(animation);


        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tapping the navigation icon closes the screen, the same as the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsHistoricActivity.this.finish();
            }
        });

        titleToolbar.setText(passedRoute.getName().getValue());

        // Replaces the app bar behaviour with one whose DragCallback refuses every drag, so
        // touching the app bar itself cannot collapse or expand it.
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();

        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        params.setBehavior(behavior);

        // The collapsing toolbar title is blanked so only the custom title_toolbar text set above
        // shows the route name.
        collapsingToolbar.setTitle("");

        // The map container stays invisible until the route has been drawn and framed in
        // onSurfaceCreated.
        showLoading();



        // With no sponsor list the sponsor strip is removed from the layout; otherwise sponsor
        // data and logos are fetched asynchronously.
        if (passedRoute.getTheSponsor() == null) {
            sponsorContainer.setVisibility(View.GONE);
        } else {
            loadSponsor(passedRoute);
        }


        // Started last, after the views it adds to exist; the returned provider is also kept in a
        // field, so the return value is not needed here.
        initializeMap();


    }


    /**
     * Uses INVISIBLE so the container keeps its size while the map loads; hideLoading reverses it.
     */
    public void showLoading() {
        //Show something to the user that the map is being initialized.
        // make "container" not visible but keep layout structure intact
        mapContainer.setVisibility(View.INVISIBLE);
        Log.i(TAG, "map made invisible");


    }

    /**
     * Method used to end the loading of the user
     */
    public void hideLoading() {
        // make container of map visible again
        mapContainer.setVisibility(View.VISIBLE);
    }


    /**
     * Configures the map library with resource paths under the app's external files directory and
     * starts its initialization, which reports to onLibraryInitialized. It then adds a full-size
     * map holder to the container, registers this activity for surface and annotation events and
     * resumes the holder, which leads to onSurfaceCreated. External storage must be available,
     * because the result of getExternalFilesDir(null) is dereferenced.
     */
    private SKCurrentPositionProvider initializeMap() {
        Log.i(TAG, "now initializing map");


        SKMapsInitSettings mapInitSettings = new SKMapsInitSettings();

        // Map resources go in "SKMaps/" and preinstalled maps in its "PreinstalledMaps/"
        // subfolder, both inside the app's external files directory.
        mapInitSettings.setMapResourcesPath(getExternalFilesDir(null).toString() + "/" + "SKMaps/");

        mapInitSettings.setPreinstalledMapsPath(this.getExternalFilesDir(null).toString() + "/" + "SKMaps/" + "PreinstalledMaps/");

        mapInitSettings.setConnectivityMode(1);


        SKVersioningManager.getInstance().setRequestedMapVersion(20170828);
        SKMaps.getInstance().initializeSKMaps(this.getApplication(), this, mapInitSettings);

        this.mapHolder = new SKMapViewHolder(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // add a margin at the top to avoid losing part of map (hiding under the status bar)
        if (passedRoute.getTheSponsor() != null) {
            // The top margin equal to the action bar height is applied only when the route has
            // sponsors, that is, when the sponsor strip is shown.
            params.setMargins(0, ScreenUtils.getActionBarHeight(), 0, 0); // (int left, int top, int right, int bottom)
        }

        // MATCH_PARENT on both axes makes the map fill mapContainer below any margin.
        this.mapHolder.setLayoutParams(params);
        this.mapContainer.addView(this.mapHolder);


        // The position provider reports to onCurrentPositionUpdate, which ignores updates.
        this.currentPositionProvider = new SKCurrentPositionProvider(this);
        this.currentPositionProvider.setCurrentPositionListener(this);

        // Both listeners must be set before onResume so the surface-created and annotation
        // callbacks reach this activity.
        this.mapHolder.setMapSurfaceCreatedListener(this);
        this.mapHolder.setMapAnnotationListener(this);
        this.mapHolder.onResume();

        return currentPositionProvider;
    }


    /**
     * Library init callback: on success it stores the resources path in the AppUtils singleton for
     * other screens; on failure it only shows an error toast, and the map flow relies on
     * onSurfaceCreated instead.
     */
    @Override
    public void onLibraryInitialized(boolean b) {
        Log.i(TAG, "is library init : " + b);

        if (b) {
            Log.i("SKMAPS", "Library has been restored");

            AppUtils.getInstance().setMapResourcesDirPath(SKMaps.getInstance().getMapInitSettings().getMapResourcesPath());

            new Handler().postDelayed(new Runnable() {
                public void run() {


                }
            }, 1000);


        } else {

            AlertCreator.createToast(getString(R.string.ERROR), this).show();
        }
    }





    /**
     * Entry point once the map can be used. It keeps the holder and view, turns off the compass
     * and heading rotation, and marks the map ready. It then draws the route, frames it, reveals
     * the map and loads the history, fetching the GPX first if the route lacks it.
     */
    @Override
    public void onSurfaceCreated(SKMapViewHolder mapViewHolder) {
        //the map surface is created and the library can be used.
        Log.i("LIFECYCLE", "Map surface created");
        Log.i(TAG, "Map surface has been created");

        mapHolder = mapViewHolder;
        mapView = mapHolder.getMapSurfaceView();
        mapView.getMapSettings().setCompassShown(false);
        isMapViewInitializerFinished = true;
        mapView.getMapSettings().setHeadingMode(SKMapSettings.SKHeadingMode.NONE);

        // If the GPX fetch reports an error, none of the drawing steps run, so the map container
        // stays invisible and no history is loaded.
        if (passedRoute.getArrayGPXLocation() == null ) {
            Log.i(TAG, "passed route gpx null");

            // The GPX must be loaded before drawRouteGPXOnMap and showRouteOnMap, which both read
            // it, so all four steps run inside the completion callback.
            passedRoute.fetchGPX(new onFirebaseRequestComplete() {
                @Override
                public void onCompletion(Boolean success) {
                    Log.i(TAG, "passed route gpx fetched with success");

                    drawRouteGPXOnMap();
                    showRouteOnMap();
                    hideLoading();
                    fetchHistoricSR(passedRoute);

                }

                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {

                }
            });
        } else {
            drawRouteGPXOnMap();
            showRouteOnMap();
            hideLoading();
            fetchHistoricSR(passedRoute);
        }


        // Scheduled 800 ms after surface creation on both branches, independent of whether the GPX
        // fetch has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("Runnable fetch POIS", "started");

                fetchAndDisplayPointsOfInterest(passedRoute);
            }
        }, DURATION_ANIMATION_SCROLL_MAP);

    }

    /**
     * Adds the route as a single polyline of width 20 using the same four-component float colour
     * for fill and outline. It requires passedRoute's GPX list to be non-null, because addAll
     * would throw on null.
     */
    private void drawRouteGPXOnMap() {

        List<SKCoordinate> array = new ArrayList<>();


        // The GPX list must already be loaded.
        array.addAll(passedRoute.getArrayGPXLocation());

        Log.i(TAG, "array coordinated has " + array.size() + " elements");

        // The coordinates are copied into a new list before becoming the polyline's nodes, so the
        // polyline does not share the route's own list.
        SKPolyline newPolyline = new SKPolyline();
        newPolyline.setNodes(array);
        newPolyline.setLineSize(20);

        newPolyline.setOutlineColor(new float[]{0.25882354f, 0.7176471f, 0.07058824f, 0.4f});
        newPolyline.setColor(new float[]{0.25882354f, 0.7176471f, 0.07058824f, 0.4f});

        mapView.addPolyline(newPolyline);
        Log.d(TAG, "GPX has been drawn");


    }

    /**
     * Frames the whole route: the first two coordinates returned by findExtremeCoordinatesIn
     * define the bounding box, which is fitted with 100 px padding on every side.
     */
    private void showRouteOnMap() {
        Log.i(TAG, "now showing the route");

        //find center of route
        CoordinateUtils.getPolygoneCenter(passedRoute.getArrayGPXLocation());
        SKCoordinate[] listCoordinate = CoordinateUtils.findExtremeCoordinatesIn(passedRoute.getArrayGPXLocation());
        SKBoundingBox boundingBox = new SKBoundingBox(listCoordinate[0], listCoordinate[1]);

        // The same padding value is passed for all four sides.
        int paddingDiv2 = 100;

        mapView.fitBoundingBox(boundingBox, paddingDiv2, paddingDiv2, paddingDiv2, paddingDiv2);


    }

    /**
     * Fetches the sponsors' details; only a completion reported as fetched leads to the logo strip
     * being built, while a false result or an error leaves the strip empty.
     */
    private void loadSponsor(final Route mRoute) {

        // no Sponsor, so return
        if (mRoute.getTheSponsor() == null) {
            return;
        }

        // fetch the desc, preview and logo for all sponsor of the route !!

        mRoute.fetchSponsor(this.getApplicationContext(), new onFirebaseRequestComplete() {
            @Override
            public void onCompletion(Boolean fetched) {
                if (!fetched) {
                    return;
                }
                fetchAndDisplayLogoAllSponsors(mRoute);
            }

            @Override
            public void onFirebaseError(FirebaseRequestError.Error error) {

            }
        });
    }

    /**
     * Method used to access Firebase and obtain Arraylists containing the addresses  of all the POI regarding
     * the current city selected by the user, then retrieve the description and name of each POI.
     */
    private void fetchAndDisplayPointsOfInterest(final Route mRoute) {
        // if the city has no POIS, then we try to fetch them first

        if (mRoute.getCity().getPointOfInterestArrayList() == null || mRoute.getCity().getPointOfInterestArrayList().isEmpty() || mRoute.getCity().getPointOfInterestArrayList().size() == 0) {
            // The city's POI list is null or empty, so it is fetched first and this method runs
            // again on success; the only caller passes passedRoute, which the rerun also uses.
            Log.i(TAG, "Will fetch POI from City");

            // Failures are only logged, and Firebase errors go to Crashlytics, so no pins are
            // drawn in that case.
            mRoute.getCity().fetchPOIArrayList(new onFirebaseRequestComplete() {
                @Override
                public void onCompletion(Boolean success) {
                    if (success) {
                        Log.i(TAG, "POI from City fetched with success, restart function");
                        fetchAndDisplayPointsOfInterest(passedRoute);
                    } else {
                        Log.i(TAG, "POI from City fetched with error");
                    }
                }


                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {
                    Crashlytics.log("POI from nameCitySmartRun could not been retrieved : " + error.toString());
                }
            });


        } else {
            // Reached when the city already holds POIs; the three buckets are cleared before they
            // are refilled, so a rerun does not duplicate entries.
            Log.i(TAG, "City does not contains POIS arrays");

            // clear the poi arrays
            arrayPOIS.clear();
            arrayPOIDirectionnelAntiHoraire.clear();
            arrayPOIDirectionnelHoraire.clear();


            // Fetches the route's own POI list, then one fetchDescAndName request per POI.
            mRoute.fetchPOIArrayList(new onFirebaseRequestComplete() {
                @Override
                public void onCompletion(Boolean success) {
                    if (success) {
                        Log.i(TAG, "POIS from " + mRoute.getName().getValue() + " fetched with success");

                        /**
                         * log the POI of the route
                         */
                        Log.i(TAG, mRoute.getName().getValue() + " has " + mRoute.getPointOfInterestArrayList().size() + " POIS");

                        // Logs each POI's key and name before the detail requests are sent.
                        for (final PointOfInterest poi : mRoute.getPointOfInterestArrayList()) {
                            Log.d("+ POI" + poi.getKey(), poi.getName().getValue());
                        }

                        /**
                         * Get the description and name for each of the POI's
                         */
                        numberPOISAdded = 0;
                        // One asynchronous request per POI; the callbacks can complete in any
                        // order, so the shared counter, not loop order, decides when all are done.
                        for (final PointOfInterest poi : mRoute.getPointOfInterestArrayList()) {

                            // The city key identifies where the POI's name and description are
                            // read from.
                            poi.fetchDescAndName(mRoute.getCity().getKey(), new onFirebaseRequestComplete() {
                                @Override
                                public void onCompletion(Boolean success) {
                                    if (success) {

                                        // Sorts each POI into a bucket: arrayPOIS if
                                        // isValidToShow() is true, otherwise a directional bucket
                                        // by type; any other POI is dropped.
                                        if (poi.isValidToShow()) {
                                            arrayPOIS.add(poi);
                                        } else if (poi.getType() == PointOfInterest.Type.directionnelAntiHoraire) {
                                            arrayPOIDirectionnelAntiHoraire.add(poi);
                                        } else if (poi.getType() == PointOfInterest.Type.directionnelHoraire) {
                                            arrayPOIDirectionnelHoraire.add(poi);
                                        }


                                        // trigger map to add POI annotation
                                        numberPOISAdded++;
                                        // Only successful callbacks increment the counter, so a
                                        // single failed or erroring POI keeps it below the total
                                        // and nothing is drawn; with 5 POIs and 5 successes it
                                        // reaches 5 == 5 and drawing starts. A route with zero
                                        // POIs triggers no callbacks at all, so neither POI pins
                                        // nor sponsor pins are added.
                                        if (numberPOISAdded == mRoute.getPointOfInterestArrayList().size()) {

                                            Log.i(TAG, "all the pois have been fetched : " + mRoute.getPointOfInterestArrayList().size());

                                            // print annotation on map
                                            for (SKAnnotation annotation : mapView.getAllAnnotations()) {
                                                Log.d("annotation on map", annotation.getUniqueID() + " " + annotation.getAnnotationView().getReuseIdentifierWithId() + " " + annotation.getLocation().getLatitude() + "," + annotation.getLocation().getLongitude());

                                            }


                                            // Drawing touches views and the map, so it is posted
                                            // to the UI thread.
                                            StatisticsHistoricActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideLoading();
                                                    displayPOISOnMap(arrayPOIS);
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onFirebaseError(FirebaseRequestError.Error error) {

                                }
                            });

                        }

                    } else {
                        Log.e("LIFECYCLE", "POI fetched with ERROR");
                    }

                    if (!isMapViewInitializerFinished || mRoute.getArrayGPXLocation() == null || mRoute.getArrayGPXLocation().isEmpty()) {
                        return;
                    }


                }

                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {

                }
            });

        }


    }



    /**
     * Method used to fetch the historic entries of the current user for the given route
     */
    private void fetchHistoricSR(final Route theRoute) {

        // Requires a signed-in Firebase user, since getCurrentUser() is dereferenced; the query
        // covers every run under that user's "Historic" node, ordered by the "Date" child.
        Query currentUserQuery = AppUtils.getInstance().getRootUser().child(FirebaseAuth.getInstance().getCurrentUser().getUid() + "/Historic").orderByChild("Date");

        // keepSynced keeps the local cache of this path in step with the server, and the listener
        // below reads it once.
        currentUserQuery.keepSynced(true);


        currentUserQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no children at all, a "no runs" toast is shown and the list is never built.
                if (dataSnapshot.hasChildren()) {

                    for (DataSnapshot citychild : dataSnapshot.getChildren()) {
                        try {

                            // Keeps only entries whose "SmartRun" child equals the route key; an
                            // entry without that child throws NullPointerException on toString()
                            // and is skipped by the catch below.
                            if (citychild.child("SmartRun").getValue().toString().equals(theRoute.getKey())) {

                                Statistic stat = new Statistic();

                                try {
                                    // Maps the snapshot onto Statistic, then stores the node key
                                    // used by deleteHistoric, normalises the distance and links
                                    // the route. On ClassCastException the blank Statistic created
                                    // above is still added to the list.
                                    stat = citychild.getValue(Statistic.class);
                                    stat.setKey(citychild.getKey());
                                    stat.checkAndUpdateDistance();
                                    stat.setRoute(theRoute);
                                } catch (ClassCastException e) {
                                    Log.d("CastException",e.getLocalizedMessage() + " citychild : " + citychild.getKey());

                                }



                                // historicList is never cleared in this class, so each call adds
                                // to what is already there.
                                historicList.add(stat);

                            }

                        } catch (NullPointerException error) {
                            Log.d("ERROR", error.getLocalizedMessage() + " on key " + citychild.getKey());
                        }


                    } // end of for SmartRun listened

                    // The list is built once, after every child has been checked.
                    buildListView(historicList);


                } else {
                    // This toast appears only when the user has no history at all; matching
                    // entries for other routes do not trigger it.
                    AlertCreator.createToast(getResources().getString(R.string.NO_SR), StatisticsHistoricActivity.this).show();

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read is only printed, and the list stays empty.
                System.out.println(databaseError.toException());
            }
        });
    }


    /**
     * Method used to display all POI received on the arrayList parameter on th map of the activity
     *
     * @param listPOIS arrayList of the POI that must be displayed
     */
    private void displayPOISOnMap(List<PointOfInterest> listPOIS) {


        // Reconciles the POI pins with listPOIS: displayed POIs are compared by key and deleted
        // when they do not match, every sponsor pin is removed, and POIs not yet displayed are
        // added with fresh ids. Sponsor pins are then redrawn after a delay.
        Log.d(TAG,"displayPOISonmap reached");


        // A null list returns before anything else, so sponsor pins are not redrawn either.
        if (listPOIS == null) {
            return;
        }


        Log.e(TAG, "BEFORE DISPLAYED POIS" + currentlyDisplayedPOIS.size() + " POIS");

        Log.w(TAG, "List of pois to displayfor route " + this.passedRoute.getName().getValue());

        for (PointOfInterest poi : listPOIS
                ) {

            Log.i(poi.getKey(), poi.getName().getValue());
        }

        Log.w(TAG, "List of pois already displayed");

        for (PointOfInterest poi : currentlyDisplayedPOIS
                ) {

            Log.i(poi.getKey(), poi.getName().getValue());
        }

        // loop to sort already displayed Pois and annotations
        ArrayList<PointOfInterest> buffer1 = new ArrayList<>();
        // The removals go to copies so the index loop over currentlyDisplayedPOIS is not disturbed
        // while it runs.
        ArrayList<SKAnnotation> buffer2 = new ArrayList<>();
        buffer1.addAll(currentlyDisplayedPOIS);
        buffer2.addAll(currentlyDisplayedAnnotations);

        {
            // loop around displayed POIS
            for (int index = 0; index < currentlyDisplayedPOIS.size(); index++) {

                // loop around backend POIS
                for (PointOfInterest poi : listPOIS
                        ) {
                    // directional POIs are not compared (they do not contain GPS coordinates)
                    if (poi.getType() == PointOfInterest.Type.directionnelAntiHoraire || poi.getType() == PointOfInterest.Type.directionnelAntiHoraire) {

                        // skipped
                    } else {
                        // Keys are compared with ==, so a match depends on both POIs holding the
                        // same String instance.
                        if (currentlyDisplayedPOIS.get(index).getKey() == poi.getKey()) {


                            Log.d("Stat POI " + currentlyDisplayedPOIS.get(index).getKey() + " -> " + currentlyDisplayedPOIS.get(index).getName().getValue(), " is common, we keep it");
                            continue;
                        }

                        // the current displayed POI does not match this POI, so we remove it from display
                        Log.w("Stat POI " + currentlyDisplayedPOIS.get(index).getKey() + " - " + currentlyDisplayedPOIS.get(index).getName().getValue(), " is not present, we delete it");

                        // Deletes the annotation at the same index, relying on the POI and
                        // annotation lists being index-aligned.
                        mapView.deleteAnnotation(currentlyDisplayedAnnotations.get(index).getUniqueID());
                        buffer1.remove(currentlyDisplayedPOIS.get(index));
                        buffer2.remove(currentlyDisplayedAnnotations.get(index));
                    }

                }

            }

            // Both lists are rebuilt from buffers that lost the same entries, so index alignment
            // is kept.
            currentlyDisplayedPOIS.clear();
            currentlyDisplayedAnnotations.clear();

            currentlyDisplayedPOIS.addAll(buffer1);

            Log.w("Stat List of pois ", "already displayed AFTER SORTING");
            if (currentlyDisplayedPOIS.size() == 0) {
                Log.w("Stat List of pois", "already displayed : NULL (no common POI)");
            } else {
                for (PointOfInterest poi : currentlyDisplayedPOIS
                        ) {

                    Log.i(poi.getKey(), poi.getName().getValue());
                }
            }


            currentlyDisplayedAnnotations.addAll(buffer2);

            if (currentlyDisplayedAnnotations.size() == 0) {
                Log.w("Stat List of pois", "already displayed : NULL (no common POI)");
            } else {
                for (SKAnnotation ann : currentlyDisplayedAnnotations
                        ) {

                    Log.i("Stat id : " + ann.getUniqueID(), ann.getLocation().getLatitude() + "," + ann.getLocation().getLongitude());
                }
            }

        }


        {
            // loop to sort already displayed Sponsors annotations
            ArrayList<SKAnnotation> buffer3 = new ArrayList<>();
            // Every sponsor annotation is deleted and removed from the copy, so the copy ends
            // empty and the list is emptied here; addSponsor_Annotation later adds all sponsor
            // pins again.
            buffer3.addAll(currentlyDisplayedSponsors);
            // loop around displayed sponsors -> delete every annotation of Sponsor
            for (int index = 0; index < currentlyDisplayedSponsors.size(); index++) {

                mapView.deleteAnnotation(currentlyDisplayedSponsors.get(index).getUniqueID());
                buffer3.remove(currentlyDisplayedSponsors.get(index));
            }

            currentlyDisplayedSponsors.clear();
            currentlyDisplayedSponsors.addAll(buffer3);

        }


        Log.e("Stat SORTED POIS", currentlyDisplayedPOIS.size() + " POIS");

        Log.i("Stat displayPOISOnMap", "number of POIS to display : " + listPOIS.size());


        // loop around the updated (after sorting) list of POIs
        id_poi_Annotation = ID_MIN_POI_ANNOTATION;
        // POI ids restart at 1000 each call; when every POI is new, arrayPOIS entry i gets id 1000
        // + i, which is the mapping onAnnotationSelected relies on.
        for (int poiIndex = 0; poiIndex < listPOIS.size(); poiIndex++) {

            PointOfInterest pointOfInterst = listPOIS.get(poiIndex);

            // A POI counts as new unless a displayed POI has the same key.
            boolean pointOfInterestNotYetDisplayed = true;

            // loop around displayed POIS
            for (PointOfInterest poi : currentlyDisplayedPOIS
                    ) {
                // directional POIs are never matched against the displayed ones
                if (pointOfInterst.getType() == PointOfInterest.Type.directionnelAntiHoraire || pointOfInterst.getType() == PointOfInterest.Type.directionnelAntiHoraire) {

                    // skipped
                } else {
                    if (listPOIS.get(poiIndex).getKey() == poi.getKey()) {
                        pointOfInterestNotYetDisplayed = false;
                        break;
                    }

                }

            }

            // A pin view is inflated for every POI, but it is used only when the POI is added
            // below.
            LayoutInflater inflater = (LayoutInflater) StatisticsHistoricActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout annotationView = (RelativeLayout) inflater.inflate(R.layout.pin_annotation_view, null, false);
            ImageView imageViewPin = (ImageView) annotationView.findViewById(R.id.IMG_Pin);
            // The pin icon follows the POI type; noAnnotation, undefined and both directional
            // types share the grey running icon.
            switch (pointOfInterst.getType()) {
                case culture:
                    imageViewPin.setImageResource(R.drawable.pin_culture);
                    break;
                case divertissement:
                    imageViewPin.setImageResource(R.drawable.pin_loisir);
                    break;
                case marchand:
                    imageViewPin.setImageResource(R.drawable.pin_marchand);
                    break;
                case monument:
                    imageViewPin.setImageResource(R.drawable.pin_monument);
                    break;
                case nature:
                    imageViewPin.setImageResource(R.drawable.pin_nature);
                    break;
                case religion:
                    imageViewPin.setImageResource(R.drawable.pin_religion);
                    break;
                case ruePlaceQuartier:
                    imageViewPin.setImageResource(R.drawable.pin_quartier);
                    break;
                case theme:
                    imageViewPin.setImageResource(R.drawable.pin_thematique);
                    break;
                case eau:
                    imageViewPin.setImageResource(R.drawable.pin_eau);
                    break;
                case noAnnotation:
                    imageViewPin.setImageResource(R.drawable.ic_run_grey600_18dp);
                    break;
                case undefined:
                    imageViewPin.setImageResource(R.drawable.ic_run_grey600_18dp);
                    break;
                case directionnelHoraire:
                    imageViewPin.setImageResource(R.drawable.ic_run_grey600_18dp);
                    break;
                case directionnelAntiHoraire:
                    imageViewPin.setImageResource(R.drawable.ic_run_grey600_18dp);
                    break;
            }


            // A new pin gets the next id and is placed at the POI's first GPS point, so each POI
            // reaching here needs a non-empty GPS list.
            if (pointOfInterestNotYetDisplayed) {
                Log.i("Stat POI " + listPOIS.get(poiIndex).getKey(), " is not present, we add it");
                Log.i("Stat POI " + listPOIS.get(poiIndex).getName().getValue(), " is not present, we add it");
                SKAnnotationView annotationViewReusable = new SKAnnotationView();
                annotationViewReusable.setView(annotationView);

                // The id is passed to the constructor and set again as the unique id, and only
                // added pins advance the counter: three new POIs receive 1000, 1001 and 1002.
                SKAnnotation skAnnotation = new SKAnnotation(id_poi_Annotation);
                skAnnotation.setUniqueID(id_poi_Annotation); // same id as index

                id_poi_Annotation = id_poi_Annotation + 1;


                skAnnotation.setLocation(new SKCoordinate(pointOfInterst.getArrayGPS().get(0).getLatitude(), pointOfInterst.getArrayGPS().get(0).getLongitude()));
                skAnnotation.setAnnotationView(annotationViewReusable);
                mapView.addAnnotation(skAnnotation, SKAnimationSettings.ANIMATION_NONE);

                Log.e("Stat adding annotation", "id " + skAnnotation.getUniqueID());


                // All three lists are appended together so the POI and annotation lists stay
                // aligned for the next call.
                currentlyDisplayedAnnotations.add(skAnnotation);
                currentlyDisplayedAnnotationsView.add(annotationViewReusable);
                currentlyDisplayedPOIS.add(pointOfInterst);
            }


        }


        Log.e("Stat AFTER POIS", currentlyDisplayedPOIS.size() + " POIS");


        // now that pois have been displayed, we display the sponsors
        new android.os.Handler().postDelayed(
                new Runnable() {
                    // Runs 500 ms later through a Handler created on the calling thread, the UI
                    // thread here, and redraws the sponsor pins that were just removed.
                    public void run() {
                        addSponsor_Annotation(passedRoute);
                    }
                },
                500);


    }


    /**
     * Places one sponsor pin per GPS coordinate of each sponsor and records every id in that
     * sponsor's id list, so a tap can be mapped back. Example: sponsors with 2 and 1 coordinates
     * receive 200 and 201, then 202; a second call gives 203, 204 and 205.
     */
    private void addSponsor_Annotation(Route mRoute) {


        // if no Sponsor for the route -> then return
        if (mRoute.getTheSponsor() == null) {
            return;
        }


        // loop (and add annotation) around all sponsor of the route
        for (Sponsor sponsor : mRoute.getTheSponsor()) {


            // A sponsor with a null GPS list ends the whole method, so sponsors after it in the
            // list get no pins.
            if (sponsor.getArrayGPS() == null ) {
                return;
            }





            // loop around all the GPS coordinate of that sponsor
            for (SKCoordinate coordinate : sponsor.getArrayGPS()) {


                // Each pin gets its own inflated view showing the sponsor icon.
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout annotationView = (RelativeLayout) inflater.inflate(R.layout.pin_annotation_view, null, false);
                ImageView imageViewPin = (ImageView) annotationView.findViewById(R.id.IMG_Pin);
                imageViewPin.setImageResource(R.drawable.pin_sponsor);


                // add top annotation
                SKAnnotation skAnnotation = new SKAnnotation(this.id_sponsor_Annotation);
                // The annotation id and unique id both use the current sponsor counter before it
                // is advanced.
                SKAnnotationView annotationViewReusable = new SKAnnotationView();
                annotationViewReusable.setView(annotationView);

                skAnnotation.setAnnotationView(annotationViewReusable);
                skAnnotation.setUniqueID(this.id_sponsor_Annotation); // same id as index


                // The id list is created on first use; it is never cleared here, so ids from
                // earlier calls stay in it.
                if(sponsor.getIdAnnotation() == null) {
                    sponsor.setIdAnnotation(new ArrayList<Integer>());

                 }
                // Recording the id lets onAnnotationSelected find this sponsor by indexOf.
                sponsor.getIdAnnotation().add(id_sponsor_Annotation);


                this.id_sponsor_Annotation = this.id_sponsor_Annotation + 1;


                skAnnotation.setLocation(coordinate);

                mapView.addAnnotation(skAnnotation, SKAnimationSettings.ANIMATION_NONE);

                // Tracked so the next displayPOISOnMap call can delete this pin.
                currentlyDisplayedSponsors.add(skAnnotation);

            }


        }


    }


    /**
     * Splits taps by id range. At 1000 or above, id - 1000 indexes arrayPOIS and a callout with
     * the POI name is shown; an index past the end returns. Below 1000, an analytics event is
     * logged and each sponsor whose id list contains the id is shown.
     */
    @Override
    public void onAnnotationSelected(SKAnnotation skAnnotation) {


        if (skAnnotation.getUniqueID() >= StatisticsHistoricActivity.ID_MIN_POI_ANNOTATION) {

        PointOfInterest poi = null;
        // Example: with 3 POIs, id 1002 gives index 2 and is shown, while id 1003 gives 3, which
        // is not below 3, so the tap is ignored.
        if(skAnnotation.getUniqueID() - ID_MIN_POI_ANNOTATION  < arrayPOIS.size()) {
            poi = arrayPOIS.get(skAnnotation.getUniqueID() - ID_MIN_POI_ANNOTATION );
        }else {
            return;
        }

        /**
         * display call out on top of annotation id
         */

        final SKCalloutView calloutView = mapHolder.getCalloutView();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout viewCallout = (RelativeLayout) inflater.inflate(R.layout.item_annotation_title, null, false);
        TextView TXT_titleTextView = (TextView) viewCallout.findViewById(R.id.TXT_Title_Annotation_POI);
        TextView TXT_button_close = (TextView) viewCallout.findViewById(R.id.close_annotation);


        // The callout uses a custom layout holding the POI name and a close control.
        TXT_titleTextView.setText(poi.getName().getValue());

        calloutView.setLeftImage(ContextCompat.getDrawable(getApplicationContext(), R.drawable.clear_drawable));
        calloutView.setCustomView(viewCallout);
        // The callout is set to a transparent left image, the custom view and a vertical offset of
        // 50 before it is shown.
        calloutView.setVerticalOffset(50);

        // The close text hides the shared callout view of the holder.
        TXT_button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calloutView.hide();
            }
        });

        // The callout is anchored at the tapped annotation's location.
        calloutView.showAtLocation(skAnnotation.getLocation(), false);
    }else if (skAnnotation.getUniqueID() < StatisticsHistoricActivity.ID_MIN_POI_ANNOTATION) {

            // we tapped on a sponsor annotation
            mFirebaseAnalytics.logEvent("sponsor_pin_clicked", null);

        // Sponsor pins exist only when the route's sponsor list is non-null, because
        // addSponsor_Annotation returns otherwise, so it can be read here.
        Log.w("Sponsors", "list of size " + passedRoute.getTheSponsor().size());




        // finally check if this sponsor corresponds to the id taken
        for (Sponsor currentSponsor : passedRoute.getTheSponsor()) {
            Log.w("id sponsor ", skAnnotation.getUniqueID() + " " + currentSponsor.getName());

            // Every sponsor whose recorded ids include the tapped id is shown, so a match on more
            // than one sponsor opens more than one sheet.
            if (currentSponsor.getIdAnnotation() != null && currentSponsor.getIdAnnotation().indexOf(Integer.valueOf(skAnnotation.getUniqueID())) != -1) {
                // we found the sponsor corresponding to the annotation id
                showSponsor(currentSponsor);
            }
        }


    }

    }



    /**
     * Rebuilds the horizontal sponsor strip: one clickable logo per sponsor, loaded from its logo
     * URL by Glide, and tapping a logo calls showSponsor.
     */
    private void fetchAndDisplayLogoAllSponsors(final Route mRoute) {


        // no sponsor, so return
        if (mRoute.getTheSponsor() == null) {
            return;
        }

        // display the logo of every sponsor of the route

        logoSponsorContainer.removeAllViews();
        Log.d("sponsor container", "visible : " + logoSponsorContainer.getVisibility());


        // removeAllViews above runs first, so calling this again replaces the logos rather than
        // adding duplicates.
        for (final Sponsor currentSponsor : mRoute.getTheSponsor()) {

            Log.d("Sponsor fetched", currentSponsor.getName() + " " + currentSponsor.getLogoURL());


            // The ImageView is created empty; Glide fills it asynchronously from the URL.
            final ImageView currentLogoButton = new ImageView(getBaseContext());

            Glide.with(this)
                    .load(currentSponsor.getLogoURL())
                    .into(currentLogoButton);

            currentLogoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            currentLogoButton.setBackground(getResources().getDrawable(R.color.clear));
            // Each listener captures its own sponsor through the final loop variable.
            currentLogoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSponsor(currentSponsor);
                }
            });


            // Logos are as wide as their content and as tall as the strip, with 20 px horizontal
            // margins.
            LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

            imageButtonParams.setMargins(20, 0, 20, 0);
            currentLogoButton.setLayoutParams(imageButtonParams);
            currentLogoButton.setPadding(0, 0, 0, 0);

            // The view is added on the UI thread because this method runs from a Firebase
            // callback.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    logoSponsorContainer.addView(currentLogoButton);
                }
            });


        }


    }


    /**
     * Opens a new sponsor bottom sheet with the given sponsor, but only when the sponsor has GPS
     * coordinates: the map first animates to the first coordinate, then the sheet is shown. A
     * sponsor without coordinates gets no visible response.
     */
    public void showSponsor(Sponsor mSponsor) {
        Log.i("sponsor", "showing");

        // A fresh sheet is created on every call and receives the sponsor before it is shown.
        SponsorAnnotationBottomSheet mDialog = new SponsorAnnotationBottomSheet();

        if (mDialog != null) {
            Log.i("sponsor", "not null : " + mSponsor.toString());

            mDialog.setmSponsor(mSponsor);
            mDialog.reloadSponsorAnnotation();

            if (mSponsor.getArrayGPS() != null && !mSponsor.getArrayGPS().isEmpty()) {
                Log.i("sponsor", "has gps coords");

                // animate map to center on sponsor
                SKCoordinate currentCoordinate = mSponsor.getArrayGPS().get(0);

                // 400 is passed as the animation duration for moving the map to the sponsor's
                // first point.
                mapView.animateToLocation(currentCoordinate, 400);
                mDialog.show(getSupportFragmentManager(), "SPONSOR_FRAG");
            }


        }

    }



    /**
     * Method to build the ListView with the information passed into the parameter
     */
    private void buildListView(final ArrayList<Statistic> listStat) {
        // Converts each run's stored date string to a Date used for sorting; if neither pattern
        // parses, the fixed fallback date set on the calendar is kept.
        for (Statistic stat : listStat) {


            // The fallback is a constant calendar date, so runs with unparseable dates sort
            // together.
            Calendar calendar = Calendar.getInstance();
            calendar.set(2000, 0, 1, 0, 0); // default date when parsing fails
            Date formateDate = calendar.getTime();


            // the date may be stored with '/' or '-' separators
            try {
                // A value with "/" separators parses here; a value with "-" separators throws
                // ParseException and is retried with the dash pattern.
                formateDate = dateFormatterFirebaseStorage.parse(stat.getDate());
            } catch (ParseException e) {

                try {
                    formateDate = dateFormatterFirebaseStorageBIS.parse(stat.getDate());
                } catch (ParseException e1) {

                    Log.d("Stat ParseException", e1.getLocalizedMessage());

                }

            }

            // The parsed or fallback date is stored on the Statistic and later read by its
            // comparison when the list is sorted.
            stat.setDateTime(formateDate);
        }


        // Sorts the given list in place in the reverse of Statistic's natural ordering, so the
        // adapter positions match historicList.
        Collections.sort(listStat, Collections.<Statistic>reverseOrder());

        // The adapter receives this activity as its delete callback, which leads to
        // deleteHistoric.
        final StatisticsHistoricAdapter adapter = new StatisticsHistoricAdapter(this, listStat, this);
        // A new adapter is set on the UI thread each time, which replays the layout animation.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.setAdapter(adapter);
            }
        });

    }

    /**
     * Asks for confirmation before deleting a run. On agreement, the run's Firebase node is
     * removed, the entry at the given position is removed from historicList and the list is
     * rebuilt; declining does nothing.
     */
    @Override
    public void deleteHistoric(final Statistic theStat, final int position) {
        FragmentManager fm = getSupportFragmentManager();
        // The dialog is built with a callback object whose onAgreed and onDeclined methods are
        // called by the user's choice.
        DialogDeleteHistoryConfirmation dialog = DialogDeleteHistoryConfirmation.newInstance(new OnDialogActionClicked() {
            @Override
            public void onAgreed() {
                // Any exception, such as a missing signed-in user or a position outside the list,
                // is caught and printed, and the list is then left unchanged.
                try {
                    String currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

                    // The removal request is not awaited; the local list is updated right away.
                    AppUtils.getInstance().getRootUser().child(currentUserId + "/Historic/" + theStat.getKey()).removeValue();

                    // The position must index historicList in its sorted order, which holds
                    // because the adapter shows that same list.
                    historicList.remove(position);
                    buildListView(historicList);
                } catch (Exception e) {
                    e.printStackTrace();
                }



            }

            // Declining leaves both Firebase and the list unchanged.
            @Override
            public void onDeclined() {

            }
        });
        dialog.show(fm, "fragment_delete_historic_confirmation");
    }




    /**
     * Back simply closes the activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * Position updates are received but ignored.
     */
    @Override
    public void onCurrentPositionUpdate(SKPosition skPosition) {

    }


}
