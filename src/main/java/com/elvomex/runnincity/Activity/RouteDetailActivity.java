/*
 * Shows the detail screen for one route. It reads what the previous screen left in the shared
 * ExtendedDataHolder: the route, the map screenshot, weather, pollution, allergens and the header
 * image. When pieces are missing it falls back to AppDataHolder's current route and to network
 * fetches through RouteExternalDataService. onCreate binds the views, fills them and wires the
 * listeners; asynchronous callbacks (pollution, allergens, POIs, sponsors, screenshot polling)
 * later update the same fields and views. The start button either initializes the map engine,
 * which reports back through onLibraryInitialized, or opens NavigationActivity for a result. Back
 * and up navigation use the holder's "fromNavigationActivity" flag to choose whether to reopen the
 * route list, then clear the holder.
 */
package com.elvomex.runnincity.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.elvomex.runnincity.Adapters.ArrayAdapters.POISimpleAdapter;
import com.elvomex.runnincity.AppPropertiesConfiguration;
import com.elvomex.runnincity.Fragment.SponsorAnnotationBottomSheet;
import com.elvomex.runnincity.Interfaces.OnAllergensDataFetched;
import com.elvomex.runnincity.Interfaces.OnPollutionDataFetched;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Model.Allergies;
import com.elvomex.runnincity.Model.POJO.City.Weather.CityWeatherData;
import com.elvomex.runnincity.Model.POJO.Route.Allergens.RouteAllergenData;
import com.elvomex.runnincity.Model.POJO.Route.Pollution.RoutePollutionData;
import com.elvomex.runnincity.Model.PointOfInterest;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.Model.Sponsor;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Service.RouteExternalDataService;
import com.elvomex.runnincity.Util.AlertCreator;
import com.elvomex.runnincity.Util.AppDataHolder;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.ColorFilterGenerator;
import com.elvomex.runnincity.Util.ExtendedDataHolder;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.ModelUtils;
import com.elvomex.runnincity.Util.StateNavigationHolder;
import com.elvomex.runnincity.Util.UnitsUtil;
import com.elvomex.runnincity.Util.WeatherUtils;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.SKMapsInitSettings;
import com.zentatec.ngx.SKMapsInitializationListener;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.versioning.SKVersioningManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitHelper;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements SKMapsInitializationListener so that the initializeSKMaps call in the start button
 * handler can report its outcome to onLibraryInitialized on this activity.
 */
public class RouteDetailActivity extends AppCompatActivity implements SKMapsInitializationListener {


    public static String TAG = RouteDetailActivity.class.getSimpleName();
    private TextView routeDetailsNameTextView;
    public TextView ascentRouteTextView;
    public TextView distanceRouteTextView;
    public TextView categoryRouteTextView;
    public TextView descriptionRouteTextView;
    public TextView titleRouteTextView;
    private TextView cityTemperatureTextView;
    private TextView labelPollutionTextView;
    private TextView allergensTextView;
    private TextView pollutionTextView;
    private FloatingActionButton startNavigationFAB;
    private FloatingActionButton shareRunFAB;
    private ArrayList<PointOfInterest> listPOISSelected;
    private Toolbar mToolbar;
    public LinearLayout smartRunContainer;
    private int savedIndexCurrentRoute;
    public ListView POISRouteListView;
    public ImageView mapScreenshot;
    private ImageView headerToolbarImageView;
    private ImageView cityWeatherIcon;
    private RouteExternalDataService mRouteExternalDataService;
    private TextView poisCategoryTitle;

    /**
     * Raw image bytes, set either directly from the holder in onCreate or later by the polling
     * runnable, and decoded into mapScreenshotBitmap for the map preview.
     */
    byte[] bytesMapScreenshot;
    /**
     * Stays false when the holder has no "isDataAvailable" entry or the cast fails. When true,
     * onCreate shows the three spinners and loads pollution and allergen data; when false, the
     * city data strip is hidden.
     */
    private boolean isDataAvailable;
    public LinearLayout distanceFromUserContainer;
    public TextView distanceFromUserTextView;
    /**
     * Cleared only when the route has no sponsor entries; it starts true so a sponsored route
     * keeps the default.
     */
    private boolean isSponsorVisible = true;
    private Route selectedRoute;
    public LinearLayout sponsorContainer;
    public LinearLayout logoSponsorContainer;
    private ProgressBar progressBarWeather;
    private ProgressBar progressBarPollution;
    private ProgressBar progressBarAllergens;
    private Bitmap mapScreenshotBitmap;
    private byte[] routeImage;
    /**
     * Refreshed from the holder on every onResume; falls back to false whenever the read or the
     * cast to a primitive boolean throws.
     */
    private boolean fromNavigationActivity;
    private AppBarLayout appBarLayout;
    public LinearLayout allergensContainer;
    public LinearLayout pollutionContainer;
    public LinearLayout weatherContainer;
    public LinearLayout dataContainer;
    private NestedScrollView scrollView;
    /**
     * Set only from holder extras in onCreate. Results from fetchRoutePollution and
     * fetchRouteAllergens are displayed but not kept in these two fields, so the data container
     * click handler sees only holder-supplied data.
     */
    private RoutePollutionData currentRoutePollutionData;
    private RouteAllergenData currentRouteAllergensData;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, otherwise every lookup
        // returns null.
        setContentView(R.layout.activity_route_detail);
        mToolbar = findViewById(R.id.my_toolbar);
        headerToolbarImageView = findViewById(R.id.image_header_toolbar);
        ascentRouteTextView = findViewById(R.id.ascent_textview);
        distanceRouteTextView = findViewById(R.id.distance_textview);
        distanceFromUserTextView = findViewById(R.id.distance_from_user_textview);
        descriptionRouteTextView = findViewById(R.id.description_textview);
        titleRouteTextView = findViewById(R.id.run_title_textview);
        smartRunContainer = findViewById(R.id.smart_run_container);
        POISRouteListView = findViewById(R.id.pois_listview);
        mapScreenshot = findViewById(R.id.map_imageview);
        distanceFromUserContainer = findViewById(R.id.distance_from_user_container);
        categoryRouteTextView = findViewById(R.id.category_textview);
        poisCategoryTitle = findViewById(R.id.pois_category_title);
        sponsorContainer = findViewById(R.id.sponsor_container);
        pollutionTextView = findViewById(R.id.city_pollution_textview);
        startNavigationFAB = findViewById(R.id.start_navigation_fab);
        shareRunFAB = findViewById(R.id.share_run_fab);
        cityTemperatureTextView = findViewById(R.id.city_temperature_textview);
        scrollView = findViewById(R.id.scrollableview);
        labelPollutionTextView = findViewById(R.id.toolbar_air_quality_textview);
        progressBarWeather = findViewById(R.id.view_progress_weather);
        progressBarPollution = findViewById(R.id.view_progress_pollution);
        cityWeatherIcon = findViewById(R.id.city_weather_icon);
        logoSponsorContainer = findViewById(R.id.logo_sponsor_container);
        progressBarAllergens = findViewById(R.id.view_progress_allergens);
        allergensTextView = findViewById(R.id.city_allergens_textview);
        allergensContainer = findViewById(R.id.toolbar_container_allergies);
        pollutionContainer = findViewById(R.id.toolbar_container_air_quality);
        weatherContainer = findViewById(R.id.toolbar_container_weather);
        dataContainer = findViewById(R.id.container_city_data);

        // Autofit shrinks each text until it fits on one line; the three metric labels stop
        // shrinking at 10 sp, while the title has no explicit floor.
        AutofitHelper.create(titleRouteTextView).setMaxLines(1);
        AutofitHelper.create(labelPollutionTextView).setMaxLines(1).setMinTextSize(10.f);
        AutofitHelper.create(pollutionTextView).setMaxLines(1).setMinTextSize(10.f);
        AutofitHelper.create(cityTemperatureTextView).setMaxLines(1).setMinTextSize(10.f);

        // One list instance is reused by every POI callback; each fill clears it first, so
        // repeated callbacks never accumulate duplicates.
        listPOISSelected = new ArrayList<>();
        mRouteExternalDataService = new RouteExternalDataService();

        // getSupportActionBar only returns the toolbar after setSupportActionBar, so this order is
        // what makes the up arrow appear.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same decision as onBackPressed. If reading or casting the flag throws for any
                // reason, the screen falls back to a plain transition-aware finish.
                try {
                    if ((Boolean) ExtendedDataHolder.getInstance().getExtra("fromNavigationActivity")){
                        // The screen finishes before the route list starts; that list is opened
                        // with CLEAR_TOP so an existing instance is brought forward.
                        RouteDetailActivity.this.finish();
                        startRouteListActivityWithData();
                    }
                    else supportFinishAfterTransition();
                }
                catch (Exception e) {
                    supportFinishAfterTransition();
                }
                // Runs after either branch and after startRouteListActivityWithData has read
                // "indexDisplayedItem"; moving the clear earlier would make that read fail.
                // Clearing means the next detail screen starts from an empty holder.
                ExtendedDataHolder.getInstance().clear();
            }
        });

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int i, int i1, int i2, int i3) {
                Log.d("scroll", "scrollY : " + i1 + " old scroll Y : " + i3);
                // i1 is the new scrollY in pixels. The share button hides past 300 px and returns
                // when scrolled back, only for a route that has a link to share.
                if (i1 > 300) {
                    shareRunFAB.hide();
                } else if (selectedRoute != null && selectedRoute.getDeepLink() != null) {
                    shareRunFAB.show();
                }
            }
        });

        // The tap target exists only when the allergens feature is switched on; otherwise tapping
        // the strip does nothing.
        if (AppPropertiesConfiguration.isAllergensFeatureActivated) {
            dataContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(RouteDetailActivity.this , DetailsDataBreezometerActivity.class);
                    if (currentRouteAllergensData != null)
                        i.putExtra("routeAllergens", currentRouteAllergensData);
                    if (currentRoutePollutionData != null)
                        i.putExtra("routePollution", currentRoutePollutionData);
                    // Each extra is attached only when its data is present, and the details screen
                    // opens only if at least one of the two is set.
                    if(currentRouteAllergensData != null || currentRoutePollutionData != null)
                        startActivity(i);
                }
            });
        }

        if (ExtendedDataHolder.getInstance() != null) {

            try {
                // The cast to primitive boolean throws if the extra is missing or of another type;
                // the catch then leaves the field at its default false.
                isDataAvailable = (boolean) ExtendedDataHolder.getInstance().getExtra("isDataAvailable");
            } catch (Exception e) {
                Timber.e("No data available.");
            }

            if (isDataAvailable) {
                // Spinners are shown first so each metric stays hidden until its own data arrives,
                // whether from the holder just below or from a later fetch.
                showLoadingWeather(true);
                showLoadingPollution(true);
                showLoadingAllergens(true);
            } else {
                // Without external data the whole weather, pollution and allergen strip is
                // removed, and the toolbar gets an 8 px elevation instead.
                dataContainer.setVisibility(View.GONE);
                mToolbar.setElevation(8.f);
            }
            if (ExtendedDataHolder.getInstance().hasExtra("routeSelected")) {
                // A route passed explicitly wins; otherwise the app-wide current route is used.
                // Either can be null, which is why later route code is guarded.
                selectedRoute = (Route) ExtendedDataHolder.getInstance().getExtra("routeSelected");
            } else {
                selectedRoute = AppDataHolder.getCurrentRoute();
            }
            if (ExtendedDataHolder.getInstance().hasExtra("mapScreenshot")) {
                bytesMapScreenshot = (byte[]) ExtendedDataHolder.getInstance().getExtra("mapScreenshot");
            } else {
                // the screenshot may not be ready yet: poll for it until it is available
                final Handler screenshotFetchingHandler = new Handler();
                // The first check waits 1000 ms. Because the Handler was created on the main
                // thread, run() already executes there and runOnUiThread calls the inner runnable
                // immediately.
                screenshotFetchingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bytesMapScreenshot = (byte[]) ExtendedDataHolder.getInstance().getExtra("mapScreenshot");
                        RouteDetailActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (bytesMapScreenshot != null) {
                                    Log.i("Screenshot", bytesMapScreenshot.length + " bytes");
                                    // The preview container is made visible only on this
                                    // late-arrival path; when the bytes come in with the holder,
                                    // its visibility is left as the layout defines it.
                                    smartRunContainer.setVisibility(View.VISIBLE);
                                    mapScreenshotBitmap = BitmapFactory.decodeByteArray(bytesMapScreenshot, 0, bytesMapScreenshot.length);
                                    mapScreenshot.setImageBitmap(mapScreenshotBitmap);
                                } else {
                                    bytesMapScreenshot = (byte[]) ExtendedDataHolder.getInstance().getExtra("mapScreenshot");
                                    Timber.e("retrieved and null");
                                    // Reposting `this` re-runs only the inner check, so the next
                                    // tick sees whatever the read just above stored in
                                    // bytesMapScreenshot. Polling continues every 500 ms until the
                                    // screenshot appears or the screen is destroyed.
                                    if (!isDestroyed()) screenshotFetchingHandler.postDelayed(this, 500);
                                }
                            }
                        });
                    }
                }, 1000);
            }
            if (ExtendedDataHolder.getInstance().hasExtra("cityTemperature")) {
                // Example: a temperature of 21.6 with units "C" rounds to 22 and shows "22 °C".
                // Any exception while reading the temperature, its units or the icon hides the
                // weather block rather than leaving a spinner.
                CityWeatherData cityWeather = (CityWeatherData) ExtendedDataHolder.getInstance().getExtra("cityTemperature");
                try {
                    Double temperatureValue = cityWeather.getTemperature().getValue();
                    DecimalFormat df = new DecimalFormat("#");
                    cityTemperatureTextView.setText(Math.round(temperatureValue.doubleValue()) + " °" + cityWeather.getTemperature().getUnits());
                    cityWeatherIcon.setImageDrawable(WeatherUtils.getIconWeather(cityWeather.getIconCode(), cityWeather.getIsDayTime()));
                    // Tints the weather icon white with SRC_ATOP so it reads on the header
                    // whatever its original colors are.
                    cityWeatherIcon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    showLoadingWeather(false);
                } catch (Exception e) {
                    Timber.e(e.getLocalizedMessage());
                    showLoadingWeather(false);
                    weatherContainer.setVisibility(View.GONE);
                }
            } else {
                showLoadingWeather(false);
            }
            if (isDataAvailable) {
                // Holder data is shown only when its category is a non-empty string; an empty or
                // null category hides the pollution block. Without the extra, the data is
                // requested from the network instead.
                if (ExtendedDataHolder.getInstance().hasExtra("routePollution")) {
                    currentRoutePollutionData = (RoutePollutionData) ExtendedDataHolder.getInstance().getExtra("routePollution");
                    Timber.d(currentRoutePollutionData.toString());
                    if (currentRoutePollutionData.getCategorie() != null && !currentRoutePollutionData.getCategorie().equals("")) {
                        displayRoutePollution(currentRoutePollutionData);
                        showLoadingPollution(false);
                    } else {
                        pollutionContainer.setVisibility(View.GONE);
                    }
                } else {
                    Timber.e("no data passed");
                    fetchRoutePollution();
                }
                if (ExtendedDataHolder.getInstance().hasExtra("routeAllergens")) {
                    // Mirrors the pollution case: a null allergen list hides the block, and a
                    // missing extra triggers fetchRouteAllergens.
                    currentRouteAllergensData = (RouteAllergenData) ExtendedDataHolder.getInstance().getExtra("routeAllergens");
                    Timber.d(currentRouteAllergensData.toString());
                    if (currentRouteAllergensData.getAllergens() != null) {
                        displayAllergensData(currentRouteAllergensData);
                        showLoadingAllergens(false);
                    } else {
                        allergensContainer.setVisibility(View.GONE);
                    }

                } else {
                    Timber.e("no data passed");
                    fetchRouteAllergens();
                }
            }

            if (ExtendedDataHolder.getInstance().hasExtra("runImage")) {
                // Sets a provisional header with a contrast filter. A non-empty image URL later in
                // onCreate starts a Glide load into the same view, which replaces this drawable
                // when it arrives.
                Drawable runImage = (Drawable) ExtendedDataHolder.getInstance().getExtra("runImage");
                headerToolbarImageView.setImageDrawable(runImage);
                headerToolbarImageView.setColorFilter(ColorFilterGenerator.adjustContrast(ColorFilterGenerator.CONTRAST_FILTER_VALUE));
            }
            // When the screenshot was not in the holder, the polling handler has not run yet at
            // this point, so this branch only logs. The preview is filled later by the poll.
            if (bytesMapScreenshot != null) {
                Timber.i(bytesMapScreenshot.length + " bytes");
                mapScreenshotBitmap = BitmapFactory.decodeByteArray(bytesMapScreenshot, 0, bytesMapScreenshot.length);
                mapScreenshot.setImageBitmap(mapScreenshotBitmap);
            } else {
                Timber.e("retrieved and null");
            }
            if (routeImage != null) {
                headerToolbarImageView.setImageBitmap(BitmapFactory.decodeByteArray(routeImage, 0, routeImage.length));
            }

            if (selectedRoute != null) {
                titleRouteTextView.setText(selectedRoute.getName().getValue());
                // The ascent is cast to int, which drops the fraction (123.9 becomes "123"), and
                // is inserted into the meters template.
                ascentRouteTextView.setText(String.format(getString(R.string.value_in_meters), String.valueOf((int) selectedRoute.getAscent())));
                DecimalFormat distanceInKMDecimalFormat = new DecimalFormat("#.#");
                Log.d("km", String.valueOf(selectedRoute.getLength()));
                distanceRouteTextView.setText(UnitsUtil.formatDistanceToKM((float) selectedRoute.getLength()));

                descriptionRouteTextView.setText(selectedRoute.getDescription().getValue());
                // Glide is skipped only for an empty-string URL. CenterCrop makes the image fill
                // the header view, cropping whichever side overflows.
                if (!"".equals(selectedRoute.getImageURL())) {
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.transforms(new CenterCrop());
                    Glide.with(this)
                            .load(selectedRoute.getImageURL())
                            .apply(requestOptions)
                            .into(headerToolbarImageView);
                }


                startNavigationFAB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        SKLogging.writeLog("Init", "GO route - SKMaps initialization status="
                                + SKMaps.getInstance().isSKMapsInitialized(), 0);

                        // When the engine is not yet initialized, this click only starts
                        // initialization. onLibraryInitialized does not open navigation, so the
                        // user has to tap again after success.
                        if (!SKMaps.getInstance().isSKMapsInitialized()) {
                            // first we should init the SKMaps engine
                            // create INIT Settings
                            SKMapsInitSettings mapInitSettings = new SKMapsInitSettings();

                            mapInitSettings.setMapResourcesPath(getExternalFilesDir(null).toString() + "/SKMaps/");
                            mapInitSettings.setPreinstalledMapsPath(getExternalFilesDir(null).toString() + "/SKMaps/PreinstalledMaps/");
                            mapInitSettings.setConnectivityMode(1);
                            // The requested map version is set before initialization is requested
                            // so the engine starts with it.
                            SKVersioningManager.getInstance().setRequestedMapVersion(20170828);
                            SKMaps.getInstance().initializeSKMaps(getApplication(), RouteDetailActivity.this, mapInitSettings);
                        } else {
                            Intent intent = new Intent(RouteDetailActivity.this, NavigationActivity.class);
                            Bundle bundle = new Bundle();
                            // The same flag is passed both in the intent extras and through
                            // StateNavigationHolder, so whichever channel the next screen reads,
                            // it sees it.
                            bundle.putBoolean("fromDetailsActivity", true);
                            StateNavigationHolder.getInstance().putExtra("fromDetailsActivity", true);

                            // Publishes the shown route as the app-wide current route just before
                            // NavigationActivity starts.
                            AppDataHolder.setCurrentRoute(selectedRoute);
                            intent.putExtras(bundle);

                            android.content.Intent resultIntent = getIntent();
                            // Sets this screen's own result to RESULT_OK using its launching
                            // intent, then starts navigation with request code 1, which
                            // onActivityResult matches.
                            setResult(RESULT_OK, resultIntent);
                            startActivityForResult(intent, 1);
                        }
                    }
                });

                if (selectedRoute.getCategory() != null)
                    categoryRouteTextView.setText(ModelUtils.getCategoryStringFrom(this, selectedRoute.getCategory()));
                else {
                    categoryRouteTextView.setVisibility(View.GONE);
                }
                // The distance is shown only when 0 < meters < 20000. intValue drops fractional
                // meters; for example, 1534 m becomes 1534 / 1000f = 1.534, formatted as "1.5"
                // using the default locale's decimal separator. Zero, negative, null or far values
                // hide the row.
                if (selectedRoute.getDistanceClosestPoint() != null && selectedRoute.getDistanceClosestPoint().intValue() > 0 && selectedRoute.getDistanceClosestPoint().intValue() < 20000) {
                    String str = String.format("%1$.1f", selectedRoute.getDistanceClosestPoint().intValue() / 1000f);
                    distanceFromUserTextView.setText(String.format(getString(R.string.distance_from_here_in_km), str));
                } else {
                    distanceFromUserContainer.setVisibility(View.GONE);
                }
                List<PointOfInterest> POIArrayList = selectedRoute.getPointOfInterestArrayList();
                listPOISSelected.clear();

                // POIs already on the route are filtered by isValidToShow with no count limit; the
                // debug log runs for every POI, including skipped ones.
                if (POIArrayList != null && POIArrayList.size() > 0) {
                    Log.i(TAG, "Number of POIS in route : " + selectedRoute.getPointOfInterestArrayList().size());
                    for (PointOfInterest poi : POIArrayList) {
                        if (poi.isValidToShow())
                            listPOISSelected.add(poi);
                        Log.d(TAG, "adding a poi to display : " + poi.getName().getValue() + " " + poi.getType().toString());
                    }

                    // When no POI qualifies, the title and list are hidden, but the adapter is
                    // still filled with the empty list.
                    if (listPOISSelected.isEmpty()) {
                        poisCategoryTitle.setVisibility(View.GONE);
                        POISRouteListView.setVisibility(View.GONE);
                    }
                    fillAdapterPOIS(listPOISSelected);
                } else {
                    // POIs are loaded lazily. After the list arrives, each POI's name and
                    // description are fetched separately under the route's city key.
                    selectedRoute.fetchPOIArrayList(new onFirebaseRequestComplete() {
                        @Override
                        public void onCompletion(Boolean isDataFetched) {
                            if (isDataFetched) {
                                for (final PointOfInterest poi : selectedRoute.getPointOfInterestArrayList()) {
                                    poi.fetchDescAndName(selectedRoute.getCity().getKey(), new onFirebaseRequestComplete() {
                                        @Override
                                        public void onCompletion(Boolean isDataFetched) {
                                            // Every per-POI completion rebuilds the whole
                                            // selection from all of the route's POIs, not just the
                                            // one that finished. So the list is redrawn once per
                                            // POI, and the last callback reflects every fetch
                                            // completed so far.
                                            listPOISSelected.clear();
                                            int cpt = 0;
                                            for (PointOfInterest poi : selectedRoute.getPointOfInterestArrayList()) {
                                                // Takes POIs at even positions only (0, 2, 4, ...),
                                                // and a skipped invalid POI still uses up its
                                                // position. The size check admits an add at size 5,
                                                // so the list stops growing at six.
                                                if (cpt % 2 == 0 && listPOISSelected.size() <= 5) {
                                                    if (poi.isValidToShow())
                                                        listPOISSelected.add(poi);
                                                    Log.d(TAG, "adding a poi to display : " + poi.getName().getValue() + " " + poi.getType().toString());
                                                }
                                                cpt++;
                                            }
                                            fillAdapterPOIS(listPOISSelected);
                                        }

                                        @Override
                                        public void onFirebaseError(FirebaseRequestError.Error error) {

                                        }
                                    });
                                }
                            } else {
                                Timber.e("POI fetched with ERROR");
                            }
                        }

                        @Override
                        public void onFirebaseError(FirebaseRequestError.Error error) {

                        }
                    });
                }
            }
        }
        if (selectedRoute != null) {
            // A null or empty sponsor list hides the sponsor area; otherwise the logos are loaded
            // asynchronously.
            if (selectedRoute.getTheSponsor() == null || selectedRoute.getTheSponsor().size() == 0) {
                sponsorContainer.setVisibility(View.GONE);
                isSponsorVisible = false;
                Log.d("SPONSOR", "NULL");
            } else {
                loadSponsor(selectedRoute);
                Log.d("SPONSOR", selectedRoute.getTheSponsor().toString());
            }
            // Sharing is wired only when a deep link exists; otherwise the button is hidden. The
            // scroll listener checks the same condition, so it never brings the button back.
            if (selectedRoute.getDeepLink() != null)
                shareRunFAB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // The shared text is the share message resource, a newline, then the deep
                        // link, offered through the system chooser.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.SHARE_URL_TEXT) + "\n" + selectedRoute.getDeepLink());
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.SHARE_RUN)));
                    }
                });
            else findViewById(R.id.share_run_fab).setVisibility(View.GONE);
        }
    }


@Override
protected void onResume() {
    super.onResume();
    try {
        // The primitive cast throws when the extra is absent or not a boolean, so the catch maps
        // any such case to false.
        fromNavigationActivity = (boolean) ExtendedDataHolder.getInstance().getExtra("fromNavigationActivity");
    } catch (Exception e){
        fromNavigationActivity = false;
    }
}

/**
 * Needs selectedRoute to be set, because its key addresses the request. On success the badge is
 * filled and its spinner hidden; on failure the spinner is hidden too and the whole allergens
 * block is removed.
 */
private void fetchRouteAllergens() {
    mRouteExternalDataService.getRouteAllergensData(selectedRoute.getKey(), new OnAllergensDataFetched() {
        @Override
        public void onSuccess(RouteAllergenData routeAllergenData) {
            displayAllergensData(routeAllergenData);
            showLoadingAllergens(false);
        }

        @Override
        public void onFailure(Exception e) {
            Timber.e(e.getLocalizedMessage());
            showLoadingAllergens(false);
            allergensContainer.setVisibility(View.GONE);
        }
    });
}

/**
 * Same contract as fetchRouteAllergens, applied to the pollution badge and its container.
 */
private void fetchRoutePollution() {
    mRouteExternalDataService.getRoutePollutionData(selectedRoute.getKey(), new OnPollutionDataFetched() {
        @Override
        public void onSuccess(RoutePollutionData routePollutionData) {
            displayRoutePollution(routePollutionData);
            showLoadingPollution(false);
        }

        @Override
        public void onFailure(Exception e) {
            Timber.e(e.getLocalizedMessage());
            showLoadingPollution(false);
            pollutionContainer.setVisibility(View.GONE);
        }

    });
}

/**
 * fetchSponsor is given the application context and fills the route's sponsor data. Logos are
 * built only after a successful fetch; a false result or an error adds nothing.
 */
private void loadSponsor(final Route mRoute){

    if(mRoute.getTheSponsor() == null) return;

    mRoute.fetchSponsor(getApplicationContext(), new onFirebaseRequestComplete() {
        @Override
        public void onCompletion(Boolean isDataFetched) {
            if(!isDataFetched)
                return;
            fetchAndDisplayLogoAllSponsors(mRoute);
        }

        @Override
        public void onFirebaseError(FirebaseRequestError.Error error) {

        }
    });
}

/**
 * removeAllViews first, so calling this again replaces the logos instead of appending duplicates.
 * Each sponsor gets a new ImageView: Glide fills it asynchronously, its width wraps the logo, its
 * height matches the container, it has 20 px side margins, and a tap opens that sponsor's sheet.
 */
private void fetchAndDisplayLogoAllSponsors(Route mRoute) {
    if (mRoute.getTheSponsor() != null) {
        logoSponsorContainer.removeAllViews();
        Log.d("sponsor container", "visible : " + logoSponsorContainer.getVisibility());
        for (final Sponsor currentSponsor : mRoute.getTheSponsor()) {
            Log.d("Sponsor fetched", currentSponsor.getName() + " " + currentSponsor.getLogoURL());
            ImageView logoSponsorimageView = new ImageView(getBaseContext());
            Glide.with(this)
                    .load(currentSponsor.getLogoURL())
                    .into(logoSponsorimageView);

            logoSponsorimageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoSponsorimageView.setBackground(getResources().getDrawable(R.color.clear));
            logoSponsorimageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSponsor(currentSponsor);
                }
            });
            LinearLayout.LayoutParams paramsHeight = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            paramsHeight.setMargins(20, 0, 20, 0);
            logoSponsorimageView.setLayoutParams(paramsHeight);
            logoSponsorimageView.setPadding(0, 0, 0, 0);
            logoSponsorContainer.addView(logoSponsorimageView);
        }
    }
}

/**
 * A global AQI of -1 hides the pollution block. Otherwise the category text is shown, and only
 * "A", "B" and "C" recolor the badge background (good, medium, bad); any other category keeps its
 * current color.
 */
private void displayRoutePollution(RoutePollutionData routePollutionData) {
    if (routePollutionData.getGlobalAQI().intValue() != -1) {
        pollutionTextView.setText(routePollutionData.getCategorie());
        if (routePollutionData.getCategorie().equals("A")) {
            pollutionTextView.getBackground().setColorFilter(getResources().getColor(R.color.allergen_good), PorterDuff.Mode.SRC_ATOP);
        } else if (routePollutionData.getCategorie().equals("B")) {
            pollutionTextView.getBackground().setColorFilter(getResources().getColor(R.color.allergen_medium), PorterDuff.Mode.SRC_ATOP);
        } else if (routePollutionData.getCategorie().equals("C")) {
            pollutionTextView.getBackground().setColorFilter(getResources().getColor(R.color.allergen_bad), PorterDuff.Mode.SRC_ATOP);
        }
    } else {
        pollutionContainer.setVisibility(View.GONE);
    }
}

private void displayAllergensData(RouteAllergenData allergensData) {
    if (allergensData.getAllergens() != null) {
        Log.i("Allergens", allergensData.getAllergens().toString());
        // The index is computed by Allergies from the data and the user's information. 0–1 map to
        // "A" with the good color, 2–3 to "B" with the medium color, and 4–5 to "C" with the bad
        // color. For example, 3 gives a medium-colored "B"; any other value leaves the badge text
        // and color unchanged.
        int allergenLevelIndex = Allergies.Companion.getAllergenIndexBasedOnUserInfo(allergensData);
        Log.i("Allergens", "max allergen fetched : " + allergenLevelIndex);
        switch (allergenLevelIndex) {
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
    } else {
        allergensContainer.setVisibility(View.GONE);
    }
}

private void fillAdapterPOIS(ArrayList<PointOfInterest> poiList) {
    // A new adapter is built for each call, so the list always shows exactly the passed list's
    // current contents.
    POISimpleAdapter adapter = new POISimpleAdapter(getApplicationContext(), poiList);
    POISRouteListView.setAdapter(adapter);

    Log.i("fillAdapterPOIS", "number of items : " + poiList.size());
    // size the list to fit all rows (40dp each) plus dividers
    ViewGroup.LayoutParams mParams = POISRouteListView.getLayoutParams();
    // Row height is rounded down to whole pixels before multiplying. Example: three POIs at
    // density 2.0 give 3 × 80 = 240 px, plus two dividers of 1 px, so 242 px.
    mParams.height = (poiList.size() * (int) (40 * getResources().getDisplayMetrics().density)) + (POISRouteListView.getDividerHeight() *
            (adapter.getCount() - 1));
    POISRouteListView.setLayoutParams(mParams);
}

/**
 * INVISIBLE rather than GONE keeps each slot's layout space, so the strip does not shift when a
 * spinner swaps with its value.
 */
private void showLoadingWeather(boolean isLoading) {

    if (isLoading) {
        progressBarWeather.setVisibility(View.VISIBLE);
        cityTemperatureTextView.setVisibility(View.INVISIBLE);
    } else {
        progressBarWeather.setVisibility(View.INVISIBLE);
        cityTemperatureTextView.setVisibility(View.VISIBLE);
    }
}

private void showLoadingPollution(boolean isLoading) {
    if (isLoading) {
        progressBarPollution.setVisibility(View.VISIBLE);
        pollutionTextView.setVisibility(View.INVISIBLE);
    } else {
        progressBarPollution.setVisibility(View.INVISIBLE);
        pollutionTextView.setVisibility(View.VISIBLE);
    }
}

private void showLoadingAllergens(boolean isLoading) {
    if (isLoading) {
        progressBarAllergens.setVisibility(View.VISIBLE);
        allergensTextView.setVisibility(View.INVISIBLE);
    } else {
        progressBarAllergens.setVisibility(View.INVISIBLE);
        allergensTextView.setVisibility(View.VISIBLE);
    }
}

/**
 * A new bottom sheet is created on every tap. The sponsor must be set before
 * reloadSponsorAnnotation, and the sheet is shown under the tag "SPONSOR_FRAG".
 */
public void showSponsor(Sponsor sponsorToShow) {
    Log.i("sponsor", "showing");
    SponsorAnnotationBottomSheet bottomSheetSponsorAnnotation;
    if ((bottomSheetSponsorAnnotation = new SponsorAnnotationBottomSheet()) != null) {
        Log.i("sponsor", "not null : " + sponsorToShow.toString());
        bottomSheetSponsorAnnotation.setmSponsor(sponsorToShow);
        bottomSheetSponsorAnnotation.reloadSponsorAnnotation();
        bottomSheetSponsorAnnotation.show(getSupportFragmentManager(), "SPONSOR_FRAG");
    }
}

@Override
protected void attachBaseContext(Context newBase) {
    // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
    // inflates.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
}

@Override
public void onLibraryInitialized(boolean isInitialized) {
    // On success, the engine's map resource path is stored in AppUtils for later screens. On
    // failure, an error toast is shown; in neither case does navigation start automatically.
    if (isInitialized) {
        Log.d("SKMAPS", "Library has been restored");
        AppUtils.getInstance().setMapResourcesDirPath(SKMaps.getInstance().getMapInitSettings().getMapResourcesPath());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000);
    } else {
        // print error info
        AlertCreator.createToast(getString(R.string.ERROR), RouteDetailActivity.this).show();
    }
}

/**
 * Uses the same flag logic as the toolbar up arrow, and clears the holder before the default back
 * handling runs.
 */
@Override
public void onBackPressed() {
    try {
        if ((Boolean) ExtendedDataHolder.getInstance().getExtra("fromNavigationActivity")) {
            RouteDetailActivity.this.finish();
            startRouteListActivityWithData();
        } else
            supportFinishAfterTransition();
    } catch (Exception e) {
        supportFinishAfterTransition();
    }
    ExtendedDataHolder.getInstance().clear();
    super.onBackPressed();
}

/**
 * Needs a non-null selectedRoute and an "indexDisplayedItem" entry still present in the holder;
 * the int cast throws if that entry is missing. That is why callers run this before clearing.
 * CLEAR_TOP brings an existing route list forward and removes the screens above it.
 */
private void startRouteListActivityWithData() {
    Intent intent = new Intent(this, RouteListActivity.class);
    Bundle bundle = new Bundle();
    bundle.putParcelable("selectedCity", selectedRoute.getCity());
    bundle.putInt("indexDisplayedItem", (int) ExtendedDataHolder.getInstance().getExtra("indexDisplayedItem"));
    intent.putExtras(bundle);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 comes only from the start navigation button. A RESULT_OK from navigation
    // closes this screen, while any other result leaves it open.
    if (requestCode == 1) {

        if(resultCode == RESULT_OK){

            finish();
        }


    }
}

}
