/*
 * Handles geofence transitions in an IntentService. On an enter event it takes the triggering
 * cities not yet notified, picks the one nearest the user's current location, and posts a
 * notification that opens that city's route list, but only if none was sent in the last four days
 * and the app is not running. On an exit event it sends a local broadcast asking for the geofence
 * service to be restarted. Cities come from the intent extras or, when those are missing or empty,
 * from the Firebase Country and City nodes. The keys of notified cities and the last send time
 * persist in the "UserPrefs" shared preferences.
 */
package com.elvomex.runnincity.Service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.Activity.MainActivity;
import com.elvomex.runnincity.Activity.RouteListActivity;
import com.elvomex.runnincity.Exceptions.GeofenceErrorMessages;
import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.Model.Country;
import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.CoordinateUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.UserLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeofenceNotificationHandlerService extends IntentService {

    private static final String TAG = GeofenceNotificationHandlerService.class.getSimpleName();
    private static final String LAST_TIME_GEOFENCE_NOTIF_SENT = "LAST_TIME_GEOFENCE_NOTIF_SENT";
    /**
     * 4 days × 86,400,000 ms per day = 345,600,000 ms; the time since the last notification must
     * be greater than this.
     */
    private static final Long INTERVAL_BETWEEN_NOTIFICATION = 345600000l; // 4 Days in MS
    private static final String CHANNEL_ID = "runnincity_channel_01";
    private DatabaseReference mDatabase;
    private Query countryRef;
    private Query cityRef;
    //Tableau
    private ArrayList<Country> tabCountryFull = new ArrayList<>();
    private ArrayList<Country> tabCountry = new ArrayList<>();
    private ArrayList<City> tabCityFull = new ArrayList<>();
    private ArrayList<City> tabCity = new ArrayList<>();
    /**
     * Candidate cities whose keys are matched against the geofence request ids; filled from the
     * intent extras or by fetchCityData.
     */
    private List<City> cityList ;
    private SharedPreferences appSharedPrefs;
    private SharedPreferences.Editor prefsEditor;


    /**
     * Kept in a field so the Firebase callback in fetchCityData can handle the event after the
     * data arrives.
     */
    private GeofencingEvent geofencingEvent;

    /**
     * Keys of cities already notified; a geofence whose request id is in this set never produces
     * another notification.
     */
    private Set<String> listKeysOfRegisteredGeofences;

    public Location currentUserLocation;

    /**
     * The TAG names the IntentService worker thread.
     */
    public GeofenceNotificationHandlerService() {
        super(TAG);

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Database references and preferences are rebuilt for each intent, before the event is
        // read.
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Both queries order children by the key held in the NAME string resource.
        String TAG_CHILD = getResources().getString(R.string.NAME);

        countryRef = mDatabase.child("Country").orderByChild(TAG_CHILD);
        cityRef = mDatabase.child("City").orderByChild(TAG_CHILD);

        cityList = new ArrayList<>();

        appSharedPrefs = getApplicationContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        prefsEditor = appSharedPrefs.edit();

        // Copy the stored set, since the instance returned by SharedPreferences must not be modified
        listKeysOfRegisteredGeofences = new HashSet<>(appSharedPrefs.getStringSet("triggered_geofences_keys", new HashSet<String>()));


        if (intent != null) {
            geofencingEvent = GeofencingEvent.fromIntent(intent);
            Log.w(TAG, "NEW EVENT TRIGGERED");
            Log.w(TAG, geofencingEvent.toString());
            if ( intent.getExtras() != null ) {
                // This returns null when the extras have no "cityList"; the next check catches
                // that.
                cityList = intent.getExtras().getParcelableArrayList("cityList");
            }
            // With no cities supplied, fetchCityData loads them and then handles the event in its
            // listener. Otherwise the event is handled at once with the supplied list.
            if (cityList == null || cityList.size() == 0  ) {
                cityList = new ArrayList<>();
                fetchCityData();
            } else {
                handleGeofencingEvent(geofencingEvent);
            }

            // In the fetch path this usually logs 0, because the Firebase listener fills cityList
            // only after this method returns.
            Log.i(TAG, "Geofence service with " + cityList.size() + " cities");
        } else {
            Log.e(TAG, "Intent is null");
        }
    }


    /**
     * Posts a notification for the chosen city, creating the channel first on Android O and later.
     * It records the city key and the send time before notify, so later events respect the
     * four-day gap and the notified-keys set. Id 0 is used for every post, so a new notification
     * replaces the previous one.
     */
    private void sendNotification( City city ) {

        //Get an instance of NotificationManager//

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService( Context.NOTIFICATION_SERVICE );

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

            // Set the Notification Channel for the Notification Manager.
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // RouteListActivity receives the city as a Parcelable under the "cityFromGeofence" key.
        Intent startActivityIntent = new Intent(getApplicationContext(), RouteListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("cityFromGeofence", city );
        startActivityIntent.putExtras(bundle);
        Log.i(TAG, "Sending notification for " + city.toString() );
        TaskStackBuilder stackBuilder =  TaskStackBuilder.create(this);
        // Adds the parent activities that the manifest declares for MainActivity beneath
        // RouteListActivity, so Back from the notification walks that chain.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(startActivityIntent);

        // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused, and its
        // extras are replaced with the newest city.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent( 0,
                PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);

        // The primary color tint is applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            notification.setSmallIcon(R.drawable.logo_notification).setColor(getResources().getColor(R.color.colorPrimary));
        }else{
            notification.setSmallIcon(R.drawable.logo_notification);;
        }
        notification.setLargeIcon( BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        // Only the size of the route list is used; for a city with 3 routes the title is "3 "
        // followed by the title string.
        notification.setContentTitle(city.getRouteArrayList().size()+ " " + getString(R.string.notification_city_geofence_title));
        notification.setContentText(getString(R.string.notification_city_geofence_content) + " " + city.getName());
        notification.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(CHANNEL_ID);
        }
        notification.setAutoCancel(true);
        saveSentGeofences(city);
        saveTimeNotificationSent();
        mNotificationManager.notify( 0 , notification.build() );
    }


    /**
     * Fetch city data from firebase
     */
    public void fetchCityData() {

        //Debut country load data

        countryRef.keepSynced(true);
        // Countries load before cities so each city can be linked to a fully loaded Country. Both
        // requests are single reads, and keepSynced keeps their local cache fresh.
        countryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                tabCountry.clear();
                tabCountryFull.clear();
                // Each child snapshot becomes one Country, added to both lists.
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    final Country c = new Country(ds);
                    //Ajoute ento tableau
                    tabCountry.add(c);
                    tabCountryFull.add(c);
                }

                cityRef.keepSynced(true);
                cityRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        tabCity.clear();
                        tabCityFull.clear();
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            ArrayList<Route> routeArrayList = new ArrayList<>();

                            // Cities with status 5 are skipped
                            if ( ds.hasChild("Status")) {
                                try {
                                    // A whole number under Status arrives as a Long. Any other
                                    // type throws ClassCastException, which is logged, and the
                                    // city is still kept.
                                    if ( (long)ds.child("Status").getValue() == 5 ){
                                        continue;
                                    }
                                } catch ( ClassCastException e ) {
                                    Log.d("CastException", e.getLocalizedMessage() + " City range : " + ds.getKey() );
                                }
                            }

                            if (ds.hasChild("Route")) {
                                try {
                                    // Only the number of children under Route matters: that many
                                    // empty Route objects are created, and the notification title
                                    // shows their count.
                                    int totalRoute = (int) ds.child("Route").getChildrenCount();
                                    for (int i = 0; i < totalRoute; i++) {
                                        routeArrayList.add(new Route());
                                    }
                                } catch ( ClassCastException e ) {
                                    Log.d("CastException", e.getLocalizedMessage() + " City range : " + ds.getKey() );
                                }
                            }
                            // Built after the Status check, so skipped cities are never
                            // constructed.
                            final City c = new City(ds);

                            Log.d( c.getName() , c.toString() );
                            c.setRouteArrayList(routeArrayList);
                            // Matches the city's country key against the loaded countries. With no
                            // match the city keeps the country object built from its own snapshot.
                            for (Country country : tabCountryFull) {
                                if (c.getCountry().getKey().equals(country.getKey())) {
                                    c.setCountry(country);
                                    break;
                                }
                            }

                            //Ajoute ento tableau
                            tabCity.add(c);
                            tabCityFull.add(c);
                        }

                        // The event is handled once, with the first city snapshot.
                        cityList.addAll(tabCityFull);

                        // Runs only after the city snapshot arrives; if either read is cancelled,
                        // the event is never handled.
                        handleGeofencingEvent(geofencingEvent);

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
                //handle databaseError
                System.out.println(databaseError.toException());
                FirebaseRequestError.checkDatabaseError(databaseError);
            }

        });

    }

    /**
     * Handles a geofence enter or exit event for the loaded cities.
     *
     * @param geofencingEvent the event to handle
     */
    protected void handleGeofencingEvent(GeofencingEvent geofencingEvent ) {

        /*
         * Retrieve the transition type coupled with the triggering geofences.
         */
        // when the user enters or exits from city radius.
        if (geofencingEvent.hasError()) {
            // A failed event is logged and shown as a short toast, then handling stops.
            String errorMessage = GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

            // Cities whose geofence was triggered and which have not been notified yet
            List<City> triggeredCities = new ArrayList<>();


            // Keeps each city whose key equals a triggering request id not already stored in the
            // notified set. Example: triggers A and B with A already notified gives only city B.
            for ( City city : cityList ) {
                for ( Geofence geofence : triggerList ) {
                    if ( (!listKeysOfRegisteredGeofences.contains(geofence.getRequestId())) && geofence.getRequestId().equals(city.getKey())) {
                        triggeredCities.add(city);
                    }
                }
            }

            // Runs once the user's location is available. A null location ends handling without a
            // notification.
            UserLocation.LocationResult locationResult = new UserLocation.LocationResult(){
                @Override
                public void locationFetched(Location location) {
                    if ( location == null ) {
                        // Don't send notification
                    } else {
                        // Only latitude and longitude are copied into a fresh Location for the
                        // distance computation.
                        currentUserLocation = new Location("");
                        currentUserLocation.setLatitude( location.getLatitude() );
                        currentUserLocation.setLongitude( location.getLongitude() );

                        City nearestCity = new City();
                        // A distance of 0 means no candidate yet. Example: distances 1200 then 800
                        // give nearestCity as the second city, with distance 800.
                        int distanceFromNearestCity = 0;
                        // Distances are computed only when several cities triggered; a single city
                        // is taken directly, and none gives null.
                        if ( triggeredCities.size() > 1  ) {
                            for ( City city : triggeredCities ) {
                                Location cityLocation = new Location("");
                                cityLocation.setLatitude(city.getLatitude());
                                cityLocation.setLongitude(city.getLongitude());

                                int distance = CoordinateUtils.computeDistanceBetweenTwoLocations( currentUserLocation , cityLocation );
                                if ( distanceFromNearestCity == 0 || distance < distanceFromNearestCity ) {
                                    nearestCity = city;
                                    distanceFromNearestCity = distance;
                                }
                            }
                        } else if ( triggeredCities.size() == 1 ) {
                            nearestCity = triggeredCities.get(0);
                        } else {
                            nearestCity = null;
                        }
                        // Display Notification

                         /*
                         Only notify if no notification has been sent within INTERVAL_BETWEEN_NOTIFICATION
                         (compared with the time saved in shared preferences) and the app is not running.
                         */
                        if ( nearestCity != null && ( System.currentTimeMillis() - appSharedPrefs.getLong( LAST_TIME_GEOFENCE_NOTIF_SENT, 0 ) > INTERVAL_BETWEEN_NOTIFICATION ) && (! AppUtils.isAppRunning(GeofenceNotificationHandlerService.this, "com.elvomex.runnincity") )) {
                            sendNotification( nearestCity );
                        }
                    }
                }
            };

            UserLocation userLocation = new UserLocation();
            // The lookup result is delivered to locationResult above, which decides whether to
            // notify.
            userLocation.getLocation(this, locationResult);

        } else if ( geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Reboot Service
            // We will reboot the service to have a new list of cities to check for geofences.
            Intent localIntent = new Intent( "reboot-geofence-service" );
            // Receivers registered for the "reboot-geofence-service" action in this process get
            // this broadcast.
            LocalBroadcastManager.getInstance(this).sendBroadcast( localIntent );
            Log.i(TAG, "Restarting GeofenceService");
        } else {
            // Log the error.
            Log.e(TAG, "Invalid transition");
        }
    }

    /**
     * Adds the city key to the in-memory set and writes the whole set back under
     * "triggered_geofences_keys", so later events skip this city.
     */
    private void saveSentGeofences( City city ) {
        Log.d( TAG , "Before saving preference, size of pref is  : " + listKeysOfRegisteredGeofences.size() );
        listKeysOfRegisteredGeofences.add(city.getKey());
        Log.d( TAG , "After adding preference, size of pref is  : " + listKeysOfRegisteredGeofences.size() );
        appSharedPrefs.edit().putStringSet( "triggered_geofences_keys" , listKeysOfRegisteredGeofences).apply();
        Log.i("Geofence", "List of " + listKeysOfRegisteredGeofences.size() + "triggered geofences has been registered in preferences" );
        for ( String key : listKeysOfRegisteredGeofences ) {
            Log.d( TAG , key + " has been triggered and registered in preferences" );
        }
    }

    private void saveTimeNotificationSent() {
        // Stores the current time, which handleGeofencingEvent compares against
        // INTERVAL_BETWEEN_NOTIFICATION.
        appSharedPrefs.edit().putLong( LAST_TIME_GEOFENCE_NOTIF_SENT , System.currentTimeMillis() ).apply();
    }
}
