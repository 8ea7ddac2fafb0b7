/*
 * Sets up the process-wide services once in onCreate and exposes them through the static instance.
 * Startup plants logging, sets the default font, initialises Facebook when an app id exists, and
 * creates the preferences, user configuration, location clients and two Retrofit APIs. Location
 * has shared state: startLocationUpdates registers one callback on the main looper, each fix flows
 * into onLocationFetched, which stores it and hands it once to a pending listener set through
 * setUserLocationListener. A listener set before the next fix gets it, and a permission failure
 * during start delivers the failure to that listener instead.
 */
package com.elvomex.runnincity;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.elvomex.runnincity.Interfaces.OnUserLocationFetched;
import com.elvomex.runnincity.Model.User;
import com.elvomex.runnincity.Service.CloudFunctionsRepository;
import com.elvomex.runnincity.Service.DecathlonAPIRepository;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: sets up logging, fonts and Facebook, owns the app preferences, keeps the
 * user's last location fix from the fused location client and builds the Retrofit clients of the
 * cloud functions and the Decathlon API (base URLs from string resources).
 */
public class ApplicationRunner extends Application {

    /**
     * Set first in onCreate, before any activity runs, so other classes reach these services
     * through it.
     */
    public static ApplicationRunner instance;

    /**
     * Updates come every 10 s; the fastest interval below is half of that, 5000 ms.
     */
    private static final long LOCATION_INTERVAL_MS = 10000;

    private AppPreferences appPrefs;
    private FusedLocationProviderClient fusedLocationClient;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set only after requestLocationUpdates returns without throwing, so a call that failed for
     * lack of permission can be retried.
     */
    private boolean requestingLocationUpdates = false;
    private Location userLocation;
    /**
     * A one-shot listener: onLocationFetched and the permission failure branch both clear it when
     * they use it.
     */
    private OnUserLocationFetched userLocationListener;

    private Retrofit cloudFunctionsRetrofit;
    private CloudFunctionsRepository cloudFunctionsRepository;
    private DecathlonAPIRepository decathlonAPIRepository;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                // Only the newest fix of a batch is passed on.
                onLocationFetched(locationResult.getLastLocation());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The debug tree is planted unconditionally, so logs are written in every build.
        Timber.plant(new Timber.DebugTree());
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/gothamrounded_book.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        initFacebook();

        // The preferences are created before User.configure runs.
        appPrefs = new AppPreferences(this);
        User.getInstance().configure(this);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Built with the location API only; it is not connected here.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();

        // Both clients use Gson conversion with base URLs from resources; this Retrofit instance
        // is also kept and exposed through getCloudFunctionsRetrofitHandler.
        cloudFunctionsRetrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.cloud_functions_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        cloudFunctionsRepository = cloudFunctionsRetrofit.create(CloudFunctionsRepository.class);
        decathlonAPIRepository = new Retrofit.Builder()
                .baseUrl(getString(R.string.decathlon_api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DecathlonAPIRepository.class);
    }

    /**
     * The Facebook SDK needs its app id (meta-data com.facebook.sdk.ApplicationId); without it the
     * SDK is left uninitialised.
     */
    @SuppressWarnings("deprecation")
    private void initFacebook() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares no meta-data at all, hence both checks
            // before the SDK is initialised.
            if (metaData != null && metaData.get(FacebookSdk.APPLICATION_ID_PROPERTY) != null) {
                FacebookSdk.sdkInitialize(getApplicationContext());
            } else {
                Timber.w("No Facebook app id in the manifest, Facebook SDK not initialised");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is only logged, and startup continues without Facebook.
            Timber.e(e);
        }
    }

    public AppPreferences getAppPrefs() {
        return appPrefs;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * The last fix received, or null before the first one.
     */
    public Location getUserLocation() {
        return userLocation;
    }

    /**
     * Starts the fused location updates once; each fix replaces the last one. Needs the location
     * permission, otherwise the pending listener gets the failure.
     */
    public void startLocationUpdates() {
        // A second call while updates are running returns without registering the callback twice.
        if (requestingLocationUpdates) {
            return;
        }
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(LOCATION_INTERVAL_MS);
        locationRequest.setFastestInterval(LOCATION_INTERVAL_MS / 2);
        try {
            // Without the location permission this throws SecurityException. The flag then stays
            // false, and a waiting listener gets the failure.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            requestingLocationUpdates = true;
        } catch (SecurityException e) {
            Timber.e(e, "Location permission missing");
            if (userLocationListener != null) {
                userLocationListener.onFailure(e);
                userLocationListener = null;
            }
        }
    }

    /**
     * The listener is called once, with the next fix.
     */
    public void setUserLocationListener(OnUserLocationFetched listener) {
        userLocationListener = listener;
    }

    /**
     * Keeps the fix and hands it to the waiting listener (also used by LocationUpdatesService).
     */
    public void onLocationFetched(Location location) {
        // A null fix is ignored, so the previous one is kept.
        if (location == null) {
            return;
        }
        userLocation = location;
        if (userLocationListener != null) {
            // The field is cleared before the call, so a listener that registers itself again
            // inside onSuccess is kept for the next fix rather than wiped.
            OnUserLocationFetched listener = userLocationListener;
            userLocationListener = null;
            listener.onSuccess(location);
        }
    }

    public FusedLocationProviderClient getFusedLocationClient() {
        return fusedLocationClient;
    }

    public GoogleApiClient getmGoogleApiClient() {
        return mGoogleApiClient;
    }

    public Retrofit getCloudFunctionsRetrofitHandler() {
        return cloudFunctionsRetrofit;
    }

    public CloudFunctionsRepository getCloudFunctionsRepository() {
        return cloudFunctionsRepository;
    }

    public DecathlonAPIRepository getDecathlonAPIRepository() {
        return decathlonAPIRepository;
    }
}
