/*
 * Keeps Google Play services geofences around the device's last position: one exit fence around
 * the user and enter fences around nearby cities. onStartCommand takes an optional city list from
 * the start intent, connects the API client and clears earlier fences; once connected,
 * startGeofenceHandling asks UserLocation for a fix. That fix either builds the fences from the
 * current cityList or first loads countries and cities from the Firebase database, whose City
 * listener rebuilds the fences on every later change. setupGeofenceBasedOnLocation keeps cities
 * within the distance cut-off, rebuilds mGeofenceList and registers it with a PendingIntent aimed
 * at GeofenceNotificationHandlerService. isGeofenceSystemActive, cityList and currentUserLocation
 * are shared by these callbacks, and the provider-change and local reboot receivers restart the
 * flow.
 */
package com.elvomex.runnincity.Service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.AppPropertiesConfiguration;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Country;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.CollectionUtils;
import com.elvomex.runnincity.Util.CoordinateUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.UserLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class GeofenceService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnCompleteListener<Void> {

    public static final String TAG = "GeofenceService";

    /**
     * Built in onCreate; connecting it leads to onConnected, which starts geofence handling and
     * requests hourly location updates.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Assigned on every start command; removeGeofences and addGeofences both call through it, so a
     * start command must have run before either is used.
     */
    private GeofencingClient mGeofencingClient;

    /**
     * Fences to register: the user exit fence first, then at most 99 city enter fences, rebuilt
     * from scratch by each setupGeofenceBasedOnLocation.
     */
    private ArrayList<Geofence> mGeofenceList;
    /**
     * Holds only latitude and longitude of the last non-null fix; setupGeofenceBasedOnLocation
     * reads it without a null check, so it must be set before that method runs.
     */
    public Location currentUserLocation;

    /**
     * Set once the first location fix has built the geofences, so later fixes and provider changes
     * don't rebuild them. Only mRebootServiceReceiver and a start while connected clear it again.
     */
    public boolean isGeofenceSystemActive = false;

    IBinder mBinder;
    boolean mAllowRebind;

    /**
     * Empty after onCreate, then replaced by the start intent's extra or by each city load from
     * the database.
     */
    private List<City> cityList;

    /**
     * Filled by the country read; tabCountryFull is searched by key to attach full Country objects
     * to each loaded city, and tabCountry receives the same items.
     */
    private ArrayList<Country> tabCountryFull = new ArrayList<>();
    private ArrayList<Country> tabCountry = new ArrayList<>();
    /**
     * Both receive every city the City listener keeps and are cleared at the start of each data
     * change; cityList is copied from tabCityFull.
     */
    private ArrayList<City> tabCityFull = new ArrayList<>();
    private ArrayList<City> tabCity = new ArrayList<>();

    /**
     * Queries on the Country and City nodes, ordered by the child named by the NAME string
     * resource.
     */
    private Query countryRef;
    private Query cityRef;
    /**
     * Kept so fetchCityData can replace the persistent City listener and onDestroy can detach it.
     */
    private ValueEventListener cityListener;

    public GeofenceService() {
        super(TAG);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // New lists for each service instance; after a sticky restart with no extras cityList
        // stays empty, so the first fix falls through to fetchCityData.
        mGeofenceList = new ArrayList<>();
        cityList = new ArrayList<>();
        // Only builds the client; connect() is called in onStartCommand.
        buildGoogleApiClient();


        final String name = getResources().getString(R.string.NAME);
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        countryRef = databaseReference.child("Country").orderByChild(name);
        cityRef = databaseReference.child("City").orderByChild(name);

        // Both receivers registered here are unregistered in onDestroy, so registration and
        // teardown stay paired.
        registerReceiver(
                mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mRebootServiceReceiver, new IntentFilter("reboot-geofence-service"));
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        String dataString = intent.getDataString();
        Log.d(TAG, dataString);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "on start command");
        // connect() is asynchronous. Geofence handling starts from onConnected, or from here when
        // the client is already connected.
        mGoogleApiClient.connect();

        // Extras, when present, replace cityList; an intent without extras, including the null
        // intent of a sticky restart, keeps the current list.
        if (intent != null && intent.getExtras() != null) {
            cityList = intent.getExtras().getParcelableArrayList("cityList");
        }

        mGeofencingClient = LocationServices.getGeofencingClient(this);

        // Old fences under the same PendingIntent are cleared first. An already connected client
        // gets no new onConnected, so the flag is reset and handling starts here; otherwise
        // onConnected starts it.
        removeGeofences();
        if (mGoogleApiClient.isConnected()) {
            isGeofenceSystemActive = false;
            startGeofenceHandling();
        }

        // START_STICKY has the system recreate the service after it is killed and call this with a
        // null intent, which the extras check above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Teardown mirrors onCreate and fetchCityData: client, both receivers, then the City
        // listener so database changes no longer rebuild fences for a destroyed service.
        if (mGoogleApiClient.isConnecting() || mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();

        unregisterReceiver(this.mGpsSwitchStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mRebootServiceReceiver);
        if (cityListener != null) cityRef.removeEventListener(cityListener);
        super.onDestroy();
    }

    /**
     * Builds the request from mGeofenceList; with INITIAL_TRIGGER_ENTER a city fence that already
     * contains the device fires an enter event as soon as it is registered. Exceptions while
     * adding are logged and the request is still built.
     */
    private GeofencingRequest getGeofencingRequest() {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        try {
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            // mGeofenceList holds the geofences of the last setupGeofenceBasedOnLocation.
            builder.addGeofences(mGeofenceList);
        } catch (Exception e) {
            Timber.e(e.getLocalizedMessage());
        }
        return builder.build();
    }

    /**
     * Same target class, request code 0 and FLAG_UPDATE_CURRENT on every call, so each call yields
     * a PendingIntent matching earlier ones; removeGeofences relies on this to drop fences added
     * by a previous addGeofences.
     */
    private PendingIntent getGeofencePendingIntent() {

        Intent intent = new Intent(this, GeofenceNotificationHandlerService.class);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // The fence work runs here after connect() completes, and a SecurityException from it is
        // logged instead of ending the callback.
        if (mGoogleApiClient.isConnected()) {
            try {
                Timber.i("Google API Client now connected");
                startGeofenceHandling();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            Timber.d("google api client is connected " + mGoogleApiClient.isConnected());
        }

        // onLocationChanged only logs these hourly updates; in this class currentUserLocation
        // changes only through startGeofenceHandling.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        mLocationRequest.setInterval(1000 * 60 * 60); // request location every hour

        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Either fine or coarse permission is enough; with neither, no updates are requested,
        // while startGeofenceHandling makes its own check.
        if (fineLocationPermission == PackageManager.PERMISSION_GRANTED || coarseLocationPermission == PackageManager.PERMISSION_GRANTED)
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        else
            Timber.e("Location permissions not granted");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Timber.d("Error : Google API Connection Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Timber.d("Error " + connectionResult.getErrorMessage() + " " + connectionResult.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
        Timber.tag(TAG).i(location.toString());
    }

    private void addGeofences() {
        Timber.i("Now adding geofences");
        mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(this);
    }

    private void removeGeofences() {
        mGeofencingClient.removeGeofences(getGeofencePendingIntent()).addOnCompleteListener(this);
    }

    /**
     * Does nothing unless the feature flag is on and a location permission is granted. The
     * callback handed to UserLocation acts on a non-null fix only while isGeofenceSystemActive is
     * false: it clears old fences, builds fences from cityList or starts the database load, and
     * sets the flag. A null fix leaves the flag false, so a provider change or reboot broadcast
     * can retry.
     */
    public void startGeofenceHandling() {

        if (AppPropertiesConfiguration.isGeofenceNotificationFeatureActivated) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                UserLocation.LocationResult locationResult = new UserLocation.LocationResult() {

                    @Override
                    public void locationFetched(Location location) {
                        if (location != null) {

                            // Only latitude and longitude are copied; the other fields of the fix
                            // are dropped.
                            currentUserLocation = new Location("");
                            currentUserLocation.setLatitude(location.getLatitude());
                            currentUserLocation.setLongitude(location.getLongitude());

                            Timber.d("Current user location " + currentUserLocation.getLatitude() + " " + currentUserLocation.getLongitude());

                            if (!isGeofenceSystemActive) {

                                removeGeofences(); // remove any previous geofence

                                if (cityList.size() > 0)
                                    setupGeofenceBasedOnLocation();
                                else {
                                    Timber.d("No city in list to add geofence, fetching data from firebase.");
                                    fetchCityData();
                                }
                                // Set even when the fences come from the asynchronous database
                                // load, so fixes arriving before that load finishes do not start
                                // another one.
                                isGeofenceSystemActive = true;
                            }
                        }
                    }
                };
                UserLocation myUserLocation = new UserLocation();
                myUserLocation.getLocation(this, locationResult);
            } else {
                Timber.tag(TAG).e("Cannot retrieve current user location");
            }
        }
    }

    /**
     * Example: cities at distances 50000, 150000 and 250000 from
     * computeDistanceBetweenTwoLocations give two entries that pass the 200000 cut-off, so the
     * list ends with the user fence plus two city fences, three in all.
     */
    public void setupGeofenceBasedOnLocation() {

        Map<City, Integer> hashMapSortedCity = new HashMap<>();

        if (cityList.size() != 0) {

            for (City cityItem : cityList) {

                Location currentLatLon = new Location("");
                currentLatLon.setLatitude(cityItem.getLatitude());
                currentLatLon.setLongitude(cityItem.getLongitude());

                int distance = CoordinateUtils.computeDistanceBetweenTwoLocations(this.currentUserLocation, currentLatLon);
                if (distance <= 200000) { // if city is in a 200 km radius, we consider it important
                    hashMapSortedCity.put(cityItem, distance);
                    Log.i("Geofence", cityItem.getName() + " selected");
                }
            }
        } else {
            Log.e("Geofence", "No city in list, cannot produce geofence");
        }

        // Cities are taken in the iteration order of the map this returns, and that order decides
        // which ones fit under the cap below.
        Map<City, Integer> sortedCities = CollectionUtils.sortHashMapByValues(hashMapSortedCity);

        // The list is rebuilt from scratch, so a restart does not add the fences again.
        mGeofenceList.clear();

        // User geofence
        mGeofenceList.add(new Geofence.Builder()
                .setRequestId("USER_GEOFENCE")
                .setCircularRegion(
                        currentUserLocation.getLatitude(),
                        currentUserLocation.getLongitude(),
                        40000
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
        );

        // The user fence above is a 40000 metre circle around the last fix that fires only on
        // exit, so leaving that area triggers the handler service.
        Timber.i("User location " + currentUserLocation.getLatitude() + "," + currentUserLocation.getLongitude() + " is being added as a geofence");

        // counter starts at 1 for the user fence and the loop stops when it reaches 100, so at
        // most 99 cities are added and the list never exceeds 100 fences.
        int counter = 1;

        Iterator it = sortedCities.entrySet().iterator();

        Timber.i("We have " + sortedCities.size() + " cities to add : ");

        while (it.hasNext() && counter < 100) {

            Map.Entry pair = (Map.Entry) it.next();
            Timber.d(pair.getKey() + " = " + pair.getValue());

            City city = (City) pair.getKey();

            // The default is written back to the City object, so it stays in cityList for later
            // rebuilds.
            if (city.getRadius() == 0) {
                city.setRadius(20000); // ensure that radius are not 0, radius set to 20 km
            }

            // The city key becomes the request ID, which the handler service receives when the
            // fence fires on entry.
            mGeofenceList.add(new Geofence.Builder()
                    .setRequestId(city.getKey())
                    .setCircularRegion(
                            city.getLatitude(),
                            city.getLongitude(),
                            city.getRadius()
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .build());

            counter++;
            Timber.i(city.getName() + " is being added as a geofence");
        }

        Timber.i("Now we have " + mGeofenceList.size() + " geofences to register");
        // Registration is asynchronous; its outcome is only logged in onComplete.
        addGeofences();
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) Timber.i("Geofences have been added successfully !");
        else Timber.i("Geofences could not be added.");
    }

    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // matches treats its argument as a regular expression. A provider change restarts
            // handling only while no fence set is active, for example after a fix came back null.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION) && !isGeofenceSystemActive) {
                startGeofenceHandling();
                Log.i(TAG, "User has changed its location provider");
            }
        }
    };

    // Check if the service needs to be restarted
    private BroadcastReceiver mRebootServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag first lets the next fix rebuild even when fences are already
            // active.
            isGeofenceSystemActive = false;
            startGeofenceHandling();
        }
    };

    /**
     * Reads all countries once, then attaches the City listener inside that callback, so cities
     * are parsed only after tabCountryFull is filled. In this class it is called only after a fix
     * has set currentUserLocation.
     */
    public void fetchCityData() {

        // keepSynced keeps the local copy of each query up to date in the background.
        countryRef.keepSynced(true);
        countryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot countrySnapshot) {
                // Cleared first, so a repeated read does not duplicate countries.
                tabCountry.clear();
                tabCountryFull.clear();

                for (DataSnapshot snapshot : countrySnapshot.getChildren()) {
                    Country country = new Country(snapshot);
                    tabCountry.add(country);
                    tabCountryFull.add(country);
                }

                cityRef.keepSynced(true);
                // addValueEventListener stays attached until onDestroy. Each later change under City
                // runs this block again, replaces cityList and rebuilds the geofences.
                if (cityListener != null) cityRef.removeEventListener(cityListener);
                cityListener = cityRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        // clean data
                        tabCity.clear();
                        tabCityFull.clear();

                        for (DataSnapshot cityData : snapshot.getChildren()) {
                            // Get city object value
                            ArrayList<Route> routeList = new ArrayList<>();

                            // Cities whose Status child equals 5 are left out; a Status stored as
                            // a non-integer type throws ClassCastException, which is logged, and
                            // the city is kept.
                            if (cityData.hasChild("Status")) {
                                try {
                                    long status = (Long) cityData.child("Status").getValue();
                                    if (status == 5l) {
                                        //skip
                                        continue;
                                    }
                                } catch (ClassCastException e) {
                                    Timber.d(e.getLocalizedMessage() + " City range : " + cityData.getKey());
                                }
                            }

                            if (cityData.hasChild("Route")) {
                                try {
                                    // Only the number of Route children is used: one empty Route
                                    // per child, so the list's size matches the stored count.
                                    int count = (int) cityData.child("Route").getChildrenCount();
                                    for (int i = 0; i < count; i++) {
                                        Route route = new Route();
                                        routeList.add(route);
                                    }
                                } catch (ClassCastException e) {
                                    Timber.d(e.getLocalizedMessage() + " City range : " + cityData.getKey());
                                }
                            }

                            City city = new City(cityData);
                            Log.d(city.getName(), city.toString());

                            city.setRouteArrayList(routeList);

                            // Swaps in the full Country with the same key; if none matches, the
                            // city keeps the Country its constructor built.
                            for (Country country : tabCountryFull) {
                                if (city.getCountry().getKey().equals(country.getKey())) {
                                    city.setCountry(country);
                                    break;
                                }
                            }

                            tabCity.add(city);
                            tabCityFull.add(city);
                        }

                        // Replaces cityList, so cities from an earlier load are not kept.
                        cityList = new ArrayList<>(tabCityFull);

                        // Runs on every City change, rebuilding the fences from the new cityList
                        // and the last currentUserLocation.
                        setupGeofenceBasedOnLocation();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Errors are printed and passed to FirebaseRequestError; cityList and the
                        // registered fences stay as they were.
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
}
