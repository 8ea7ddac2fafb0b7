/*
 * Models a city and loads its related data (routes, pending routes, points of interest, facts,
 * urban furniture, picture) from the Firebase Realtime Database into the object's own fields. A
 * City is built from a DataSnapshot, from a Parcel, from defaults, or from a key alone; the fetch
 * methods then fill their lists asynchronously and report through an onFirebaseRequestComplete
 * listener. Each fetch method writes to a field that callers read only after the listener's
 * callback, so the order of calls matters. For example, checkCityBestTranslation needs
 * fetchPOIArrayList to have filled the POI list first. Cities sort case-insensitively by name, and
 * a subset of the fields survives parceling.
 */
package com.elvomex.runnincity.Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Interfaces.onBitmapFetched;
import com.elvomex.runnincity.Interfaces.onCityPictureFetched;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Model.SmartVide.SmartVide;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.zentatec.ngx.packages.SKPackage;
import com.zentatec.ngx.packages.SKPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import timber.log.Timber;

public class City implements Parcelable, Comparable<City> {
    /**
     * Required by Parcelable to rebuild instances; it delegates to the private Parcel constructor,
     * so the read order there must match writeToParcel.
     */
    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        public City[] newArray(int size) {
            return new City[size];
        }
    };
    /**
     * Database node key of the city under "City/". It is "" by default, and fetchData does nothing
     * while it is empty.
     */
    private String key;
    private Double Latitude;
    private Double Longitude;
    private String MapReference;
    private String Name;
    private Map<String, String> ImageCity;
    /**
     * Set only from fetchData or the setter; it is not parceled and not read by the DataSnapshot
     * constructor.
     */
    private boolean isPending = false;
    /**
     * Stays null until fetchPOIArrayList finds data. The Parcel constructor also leaves it null
     * when the parceled list was empty, and checkCityBestTranslation requires it non-null.
     */
    private ArrayList<PointOfInterest> pointOfInterestArrayList = null;
    /**
     * Starts empty in every constructor through this initializer. fetchRouteArrayList and
     * fetchRouteArrayList2 replace it with a new list, and fetchPendingRouteArrayList appends to
     * whatever list is current.
     */
    private ArrayList<Route> routeArrayList = new ArrayList<>();
    /**
     * Only changed through its setter; no fetch here fills it.
     */
    private ArrayList<Route> filteredRouteArrayList = null;
    /**
     * Null until the first fetchUrbanFurniture finds data. Each later call then appends to the
     * same list.
     */
    private ArrayList<UrbanFurniture> urbanFurnitureArray = null;
    /**
     * Filled only by the DataSnapshot constructor when an "imageURL" child exists; otherwise it
     * stays null.
     */
    private String urlPicture;
	/**
	 * Defaults to 20000 in the no-argument and snapshot constructors. The Parcel constructor does
	 * not set it, so an unparceled city holds 0.
	 */
	private int radius;
	private Country country;
    private String spotifyURL;

	/**
	 * Null until fetchSmartVideArrayList finds data for this key.
	 */
	private ArrayList<SmartVide> smartVideArrayList;
	/**
	 * isVoted and nbVote change only through their setters and are not parceled.
	 */
	private Boolean isVoted = false;
	private Long nbVote = 0L;


    /**
     * Public no-argument constructor, which Firebase's getValue(City.class) mapping needs in the
     * snapshot constructor and in fetchData. It sets empty strings, zero coordinates and the 20000
     * default radius.
     */
    public City() {
        ImageCity = new HashMap<>();
        key = "";
        Latitude = 0.0;
        Longitude = 0.0;
        MapReference = "";
        Name = "";
        smartVideArrayList = null;
        radius = 20000;
        spotifyURL = "";
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: country, key, Name,
     * Latitude, Longitude, MapReference, spotifyURL, ImageCity, POI list. Reordering either side
     * misreads every later field. Radius, urlPicture, routes and the other lists are not carried.
     */
    private City(Parcel in) {
        ImageCity = new HashMap<>();
        country = in.readParcelable(Country.class.getClassLoader());
        key = in.readString();
        Name = in.readString();
        Latitude = in.readDouble();
        Longitude = in.readDouble();
        MapReference = in.readString();
        spotifyURL = in.readString();
        in.readMap(ImageCity, Object.class.getClassLoader());
        ArrayList<PointOfInterest> arrayListPOI = new ArrayList<>();
        in.readList(arrayListPOI, PointOfInterest.class.getClassLoader());
        // writeToParcel writes a null POI list as an empty one, so an empty list read here stays
        // null and keeps the "not fetched" meaning.
        if(arrayListPOI.size()!= 0){
            pointOfInterestArrayList = arrayListPOI;
        }
    }

    /**
     * Builds a city from a City node snapshot. The mapped value supplies coordinates, map
     * reference, images and radius, while name, country, Spotify URL and picture URL come from
     * explicit children. The key comes from the snapshot itself.
     */
    public City(DataSnapshot dataSnapshot) {
        ImageCity = new HashMap<>();
        City city = dataSnapshot.getValue(City.class);
        key = dataSnapshot.getKey();
        // A snapshot with no value maps to null. The default City then supplies empty fields, so
        // the reads below do not throw and the key is still kept.
        if(city == null){
            Log.d("ERROR","null exception for nameCitySmartRun id " + key);
            Crashlytics.log("null exception for nameCitySmartRun id " + key);
            city = new City();
        }
        Latitude = city.getLatitude();
        Longitude = city.getLongitude();
        MapReference = city.getMapReference();
        ImageCity = city.getImageCity();
        // The child's value is turned to text with toString; without the child, the field is ""
        // rather than null.
        if(dataSnapshot.hasChild("spotifyURL"))
        {
            spotifyURL = dataSnapshot.child("spotifyURL").getValue().toString();
        }else{
            spotifyURL = "";
        }

        // Country is built from each child key of "Country", so with several children the last one
        // wins, and with none the field stays null.
        for(DataSnapshot countryDataSnapshot : dataSnapshot.child("Country").getChildren()){        //Probably one time loop
            country = new Country(countryDataSnapshot.getKey());
        }

        // urlPicture is left null when the child is absent.
        if(dataSnapshot.hasChild("imageURL"))
        {
            urlPicture = dataSnapshot.child("imageURL").getValue().toString();
        }

        // The name is chosen for the user's language from the "Name" child instead of taken from
        // the mapped value.
        Name = AppUtils.getInstance().fetchParameterWithUserLanguage(dataSnapshot, "Name").getValue();


        smartVideArrayList = null;
        // A radius of 0, which is also what a missing value maps to, is replaced with 20000. For
        // example, a stored 5000 is kept, and an absent one becomes 20000.
        if(city.getRadius()!= 0){ //Fall back to the default radius when none is defined
            radius = city.getRadius();
        }else{
            radius = 20000;
        }

    }

    /**
     * Builds a default city that only knows its key, ready for fetchData and the other fetch
     * methods.
     */
    public City(String cityKey) {
        this();
        key = cityKey;
    }




    /*
     *     ________________ Get Basic informations   ____________________
     */

    /**
     * Get the city Picture
     *
     * @param context  Context
     * @param listener onCityPictureFetched listener
     */
    public void getCityPicture(final Context context, final onCityPictureFetched listener) {
        // Looks first for a thumbnail cached under this city's key. Only when none exists is the
        // image named by the "I0" entry of ImageCity downloaded from the "/ImageCity/" folder.
        Bitmap imageBitmap = AppUtils.getThumbnail(key, context);
        if (imageBitmap == null) {
            String imageNamePlanet = ImageCity.get("I0");
            if (imageNamePlanet != null) {
                AppUtils.getInstance().loadImageFileWithName(imageNamePlanet, "/ImageCity/", new onBitmapFetched() {
                    @Override
                    public void onCompletion(Bitmap bitmap) {
                        // Saving under the key before answering lets the next call find the
                        // thumbnail in the cache and skip the download.
                        AppUtils.saveImageToInternalStorage(bitmap, key, context);
                        listener.onCompletion(bitmap);
                    }

                    // Nothing is reported here, so on a network failure the listener never gets a
                    // callback.
                    @Override
                    public void onInternetError() {

                    }
                });
            } else {
                // No cached thumbnail and no "I0" image name: the listener receives null.
                listener.onCompletion(imageBitmap);
            }
        } else {
            listener.onCompletion(imageBitmap);
        }
    }


    /*
    *     ________________ Get and Set Methods   ____________________
    */

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Double getLatitude() {
        return Latitude;
    }

    public void setLatitude(Double latitude) {
        Latitude = latitude;
    }

    public Double getLongitude() {
        return Longitude;
    }

    public void setLongitude(Double longitude) {
        Longitude = longitude;
    }

    public String getMapReference() {
        return MapReference;
    }

    public void setMapReference(String mapReference) {
        MapReference = mapReference;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSpotifyURL() {
        return spotifyURL;
    }

    public void setSpotifyURL(String spotifyURL) {
        this.spotifyURL = spotifyURL;
    }

    public void setImageCity(Map<String, String> imageCity) {
        ImageCity = imageCity;
    }

    public Map<String, String> getImageCity() {
        return ImageCity;
    }

    public ArrayList<SmartVide> getSmartVideArrayList() {
        return smartVideArrayList;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setSmartVideArrayList(ArrayList<SmartVide> smartVideArrayList) {
        this.smartVideArrayList = smartVideArrayList;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public ArrayList<PointOfInterest> getPointOfInterestArrayList() {
        return pointOfInterestArrayList;
    }

    public void setPointOfInterestArrayList(ArrayList<PointOfInterest> pointOfInterestArrayList) {
        this.pointOfInterestArrayList = pointOfInterestArrayList;
    }

    public ArrayList<Route> getRouteArrayList() {
        return routeArrayList;
    }

    public void setRouteArrayList(ArrayList<Route> routeArrayList) {
        this.routeArrayList = routeArrayList;
    }

    public ArrayList<Route> getFilteredRouteArrayList() {
        return filteredRouteArrayList;
    }

    public void setFilteredRouteArrayList(ArrayList<Route> filteredRouteArrayList) {
        this.filteredRouteArrayList = filteredRouteArrayList;
    }

    public ArrayList<UrbanFurniture> getUrbanFurnitureArray() {
        return urbanFurnitureArray;
    }

    public void setUrbanFurnitureArray(ArrayList<UrbanFurniture> urbanFurnitureArray) {
        this.urbanFurnitureArray = urbanFurnitureArray;
    }

    public Boolean getVoted() {
        return isVoted;
    }

    public void setVoted(Boolean voted) {
        isVoted = voted;
    }

    public Long getNbVote() {
        return nbVote;
    }

    public void setNbVote(Long nbVote) {
        this.nbVote = nbVote;
    }

    public String getUrlPicture() {
        return urlPicture;
    }

    public void setUrlPicture(String urlPicture) {
        this.urlPicture = urlPicture;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }


	/*
	*     ________________ Fetch Data City   ____________________
	*/

    /**
     * Fetch City Data
     *
     * @param listener onFirebaseRequestComplete listener
     */
    public void fetchData(final Context context, final onFirebaseRequestComplete listener) {
        // An empty key returns at once without calling the listener, so a caller waiting on the
        // callback never hears back.
        if (key.equals("")) {
            return;
        }
        //Get data while offline
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        final DatabaseReference cityRef = mDatabase.child("City/" + key);
        // keepSynced(true) keeps this node in Firebase's local cache, so the single read can be
        // answered while offline.
        cityRef.keepSynced(true);
        cityRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Only coordinates, map reference, images, pending flag and Spotify URL are
                    // refreshed. Country, radius and urlPicture keep their current values.
                    City city = dataSnapshot.getValue(City.class);

                    Latitude = city.getLatitude();
                    Longitude = city.getLongitude();
                    MapReference = city.getMapReference();
                    ImageCity = city.getImageCity();
                    isPending = city.isPending();
                    spotifyURL = city.getSpotifyURL();
                    // The name comes from the language-aware "Name" lookup, as in the snapshot
                    // constructor.
                    Name = AppUtils.getInstance().fetchParameterWithUserLanguage(dataSnapshot, "Name").getValue();
                    listener.onCompletion(true);
                } else {
                    listener.onCompletion(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The Firebase error is translated into the app's own error type before being
                // handed to the listener.
                FirebaseRequestError.Error firebaseError = FirebaseRequestError.checkDatabaseError(databaseError);
                listener.onFirebaseError(firebaseError);
            }
        });
    }

    /**
     * Two-stage load: first reads the index of route ids under City/key/Route, then reads each
     * listed id from the top-level Route node. It replaces routeArrayList with the activated
     * routes whose idCity matches this key, and calls onCompletion(true) once every index entry
     * has been handled.
     */
    public void fetchRouteArrayList(Context context, final onFirebaseRequestComplete listener) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        final Query queryForIndexOfRoutesInCity = mDatabase.child("City").child(key).child("Route");
        final DatabaseReference queryForFullRoutes = mDatabase.child("Route");

        // Start time, used only to log elapsed milliseconds for each stage.
        final long start = System.currentTimeMillis();
        // The shared counter is reset per call; it limits additions and is logged as routes
        // arrive.
        numberRoutesAdded = 0;
        Log.d("fetchRoute", queryForIndexOfRoutesInCity.getRef().toString());
        queryForIndexOfRoutesInCity.keepSynced(true);
        queryForIndexOfRoutesInCity.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The number of index entries is the completion target: handled entries must reach
                // this count.
                final int numberRoutesFound = (int) dataSnapshot.getChildrenCount();
                //Route data
                if (dataSnapshot.exists()) {
                    Log.w("fetchRoute", "time to find routes from nameCitySmartRun : " + (System.currentTimeMillis() - start) + " ms");

                    // A fresh list is installed, and its identity is captured below, so callbacks
                    // from an earlier call can tell that their list has been replaced and drop
                    // their results.
                    routeArrayList = new ArrayList<>();
                    final ArrayList<Route> routesOfThisLoad = routeArrayList;
                    // A one-element array lets the anonymous callbacks increment a counter shared
                    // by the whole load.
                    final int[] numberRoutesHandled = {0};
                    for (final DataSnapshot routeSnapshot : dataSnapshot.getChildren()) {
                        if (routeSnapshot.hasChild("Status")) {
                            try {
                                Long active = (Long) routeSnapshot.child("Status").getValue();
                                // An entry whose Status is 5 is counted as handled without being
                                // read. A Status that is not a Long raises ClassCastException,
                                // which is logged, and the route is read anyway.
                                if(active == 5){   //Sup 5
                                    numberRoutesHandled[0]++;
                                    continue;
                                }

                            } catch (ClassCastException e) {
                                Log.d("CastException", e.getLocalizedMessage() + " Route range : " + routeSnapshot.getKey());
                            }
                        }//End of status check
                        Log.d("fetchRoute routeChild", routeSnapshot.getKey());
                        Log.d("fetchRoute directRef", queryForFullRoutes.child(routeSnapshot.getKey()).toString());
                        // One single-value read per remaining id, so the callbacks can arrive in
                        // any order.
                        queryForFullRoutes.child(routeSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Log.w("fetchRoute", "time to find routes from route : " + (System.currentTimeMillis() - start) + " ms");
                                // A later load has replaced the list; its own callbacks fill it
                                // and complete.
                                if (routesOfThisLoad != routeArrayList) {
                                    return;
                                }
                                numberRoutesHandled[0]++;
                                DataSnapshot dsp = dataSnapshot.child("idCity");
                                // A route is built only while fewer routes than index entries have
                                // been added, and only if its idCity equals this key. Entries that
                                // fail these checks still count as handled.
                                if (numberRoutesAdded < numberRoutesFound
                                        && dsp.getValue() != null && dsp.getValue().equals(key)){
                                    try{
                                        Route route = new Route(dataSnapshot, false);
                                        route.setCity(City.this);

                                        Log.d("fetchRoute", "new route FETCHED + " + route.getName().getValue());
                                        // Inactive routes are read and counted as handled, but
                                        // never added to the list.
                                        if(route.getActivated()) {
                                            Log.d("fetchRoute", "new route ADDED " + route.getName().getValue());
                                            routeArrayList.add(route);
                                            numberRoutesAdded++;   //For synchronization

                                            Log.d("fetchData", numberRoutesAdded +" vs "+ numberRoutesFound);
                                        }
                                    }catch(ClassCastException e){
                                        Log.d("CastException", e.getLocalizedMessage() + " SmartRun : " + dataSnapshot.getKey());
                                    }
                                }
                                // Completion is signalled once every index entry has been
                                // handled, whether or not its route was added.
                                if (numberRoutesHandled[0] == numberRoutesFound) {
                                    Log.i("fetchRoute", "all routes fetched, triggering onSuccess");
                                    listener.onCompletion(true);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                FirebaseRequestError.Error firebaseError = FirebaseRequestError.checkDatabaseError(databaseError);
                                listener.onFirebaseError(firebaseError);
                            }
                        });
                    }
                    // Only catches the case where no read was started, because every entry was
                    // skipped for Status 5. For example, with 3 entries all at Status 5, handled
                    // reaches 3 here and completion fires immediately.
                    if (numberRoutesHandled[0] == numberRoutesFound) {
                        listener.onCompletion(true);
                    }
                } else {
                    // No index node under this city: the listener gets false and routeArrayList
                    // keeps its previous list.
                    Log.e("fetchRoute", "nameCitySmartRun not found");
                    listener.onCompletion(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                FirebaseRequestError.Error firebaseError = FirebaseRequestError.checkDatabaseError(databaseError);
                listener.onFirebaseError(firebaseError);
            }
        });
    }

    /**
     * Count of routes added by the current fetchRouteArrayList call; each call resets it before
     * its reads begin.
     */
    int numberRoutesAdded = 0;

    /**
     * Single-read alternative: reads every child of the City node ordered by "Length", skips
     * Status 5, and for each child whose "City" children include this key, builds a Route from
     * that child. Completion is called once, after the whole pass.
     */
    public void fetchRouteArrayList2(final Context context, final onFirebaseRequestComplete listener) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        final Query originOfCityRoutes = mDatabase.child("City").orderByChild("Length");
        originOfCityRoutes.keepSynced(true);
        originOfCityRoutes.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //Route data
                if (dataSnapshot.exists()) {
                    // Replaces the list up front, so even a pass that matches nothing leaves an
                    // empty list and reports true.
                    routeArrayList = new ArrayList<>();
                    for (DataSnapshot routeSnapshot : dataSnapshot.getChildren()) {
                        if (routeSnapshot.hasChild("Status")) {
                            try {
                                Long activstate = (Long) routeSnapshot.child("Status").getValue();
                                if(activstate == 5){   //Sup 5
                                    continue;
                                }

                            } catch (ClassCastException e) {
                                Log.d("CastException", e.getLocalizedMessage() + " Route range : " + routeSnapshot.getKey());
                            }
                        }//End of status check
                        final DataSnapshot citySnapshot = routeSnapshot.child("City");
                        // Keys within one snapshot are unique, so each child adds at most one
                        // route.
                        for (DataSnapshot listRouteCitySnapshot : citySnapshot.getChildren()) {  //is there any route city
                            if(listRouteCitySnapshot.getKey().equals(key)) {
                                try {
                                    Route route = new Route(routeSnapshot, false);
                                    route.setCity(City.this);
                                    if(route.getActivated()) {
                                        routeArrayList.add(route);
                                    }
                                } catch (ClassCastException e) {
                                    Log.d("CastException", e.getLocalizedMessage() + " SmartRun : " + routeSnapshot.getKey());
                                }
                            }
                        }
                    }
                    // Everything is built synchronously inside this callback, so one completion
                    // call covers all routes.
                    listener.onCompletion(true);
                } else {
                    listener.onCompletion(false);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                FirebaseRequestError.Error firebaseError = FirebaseRequestError.checkDatabaseError(databaseError);
                listener.onFirebaseError(firebaseError);
            }
        });
    }


    /**
     * Appends the current user's pending routes for this city to routeArrayList. It reads the
     * user's pending ids, then reads each id from Route_Pending. When there is no user or no
     * pending ids, the listener gets null instead of a Boolean.
     */
    public void fetchPendingRouteArrayList(final onFirebaseRequestComplete listener) {
        final ArrayList<String> pendingRouteID = new ArrayList<>();
        if (User.getInstance().exists()) {

            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

            // Requires a signed-in FirebaseAuth user, because the uid picks the per-user node
            // User/uid/Route_Pending_V2/cityKey.
            final DatabaseReference pendingRoutesUserRef = mDatabase.child("User/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).child("Route_Pending_V2").child(getKey());
            // This per-user index is not kept in the local sync cache, unlike the route nodes read
            // below.
            pendingRoutesUserRef.keepSynced(false);
            pendingRoutesUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataRouteSnapshot) {
                    if (dataRouteSnapshot.exists()) {

                        for (DataSnapshot routeIndexSnpashot : dataRouteSnapshot.getChildren()) {
                            pendingRouteID.add(routeIndexSnpashot.getKey());
                            Log.d("Pending route", routeIndexSnpashot.toString());
                        }
                        //Fetch the route
                        final int[] pendingRoutesHandled = {0};
                        for (String routeLocalID : pendingRouteID) {
                            final Query pendingRouteRef = mDatabase.child("Route_Pending/" + routeLocalID);
                            pendingRouteRef.keepSynced(true);
                            pendingRouteRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    //Route data
                                    if (dataSnapshot.exists()) {
                                        //Verification of origin city character
                                        if(dataSnapshot.hasChild("idCity")){
                                            try{
                                                String idCity = (String) dataSnapshot.child("idCity").getValue();
                                                // A pending route is kept only when its idCity
                                                // equals this city's key; any other route is counted
                                                // and skipped.
                                                if(idCity.equals(key)){

                                                    try {
                                                        // Pending routes are built with the second argument
                                                        // true, while routes read from the published nodes
                                                        // use false.
                                                        final Route route = new Route(dataSnapshot, true);
                                                        route.setCity(City.this);
                                                        // The route is appended only after its GPX fetch
                                                        // answers, so the count waits for both reads.
                                                        route.fetchGPX(new onFirebaseRequestComplete() {
                                                            @Override
                                                            public void onCompletion(Boolean exists) {
                                                                // The route is added whatever fetchGPX reports, so
                                                                // the handled count still reaches its target when a
                                                                // GPX is absent.
                                                                routeArrayList.add(route);
                                                                Log.d("city", "we fetched a test route : " + route.getName() + " "+ route.getLength() + " "+ route.getArrayGPXLocation());
                                                                // Completion fires once every pending id has been
                                                                // handled, whether its route was added or skipped.
                                                                if (++pendingRoutesHandled[0] == pendingRouteID.size()) {
                                                                    listener.onCompletion(true);
                                                                }
                                                            }

                                                            @Override
                                                            public void onFirebaseError(FirebaseRequestError.Error e) {
                                                                if (++pendingRoutesHandled[0] == pendingRouteID.size()) {
                                                                    listener.onCompletion(true);
                                                                }
                                                            }
                                                        });
                                                        // Returning here leaves the counting to the fetchGPX
                                                        // callback, so this id is not counted twice.
                                                        return;

                                                    } catch (ClassCastException e) {
                                                        Log.d("CastException", e.getLocalizedMessage() + " SmartRun : " + dataSnapshot.getKey());
                                                    }
                                                }
                                            }catch (ClassCastException e){
                                                Log.d("Cast exc","error downcast City");
                                            }
                                        }
                                    }
                                    // Example: 3 pending ids, one belonging to another city. The
                                    // mismatch is counted here (1), the two GPX callbacks bring
                                    // the count to 2 and then 3, and the third count triggers
                                    // completion.
                                    if (++pendingRoutesHandled[0] == pendingRouteID.size()) {
                                        listener.onCompletion(true);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                    FirebaseRequestError.Error firebaseError = FirebaseRequestError.checkDatabaseError(databaseError);
                                    listener.onFirebaseError(firebaseError);
                                }
                            });
                        }
                    } else {
                        // The user has no pending routes for this city.
                        listener.onCompletion(null);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    FirebaseRequestError.Error firebaseError = FirebaseRequestError.checkDatabaseError(databaseError);
                    listener.onFirebaseError(firebaseError);
                }
            });
        } else {
            // No user: null is reported without touching the database.
            listener.onCompletion(null);
        }
    }

    /**
     * Loads published points of interest from POI_V2/key, skipping Status 5, then always loads
     * POI_Pending/key and appends those. The pending read is nested inside the first, so
     * completion comes only after both reads have answered.
     */
    public void fetchPOIArrayList(final onFirebaseRequestComplete listener) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        final DatabaseReference POIRef = mDatabase.child("POI_V2/" + key);
        POIRef.keepSynced(true);
        POIRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //POI data
                if (dataSnapshot.exists()) {
                    ArrayList<PointOfInterest> POIArrayAdd = new ArrayList<>();
                    for (final DataSnapshot POISnapshot : dataSnapshot.getChildren()) {
                        if (POISnapshot.hasChild("Status")) {
                            try {
                                Long active = (Long) POISnapshot.child("Status").getValue();
                                if(active == 5){   //Sup 5
                                    continue;
                                }

                            } catch (ClassCastException e) {
                                Log.d("CastException", e.getLocalizedMessage() + " POI range : " + POISnapshot.getKey());
                            }
                        }
                        PointOfInterest pointOfInterest = new PointOfInterest(POISnapshot);
                        POIArrayAdd.add(pointOfInterest);
                    }
                    // Published points replace the whole list, which drops pending points appended
                    // by an earlier call.
                    pointOfInterestArrayList = POIArrayAdd;
                } else {
                    // With no published node, the previous list, or null, is kept, and pending
                    // points are appended to it.
                    Log.d("fetchPOI", "no deployed POI for " + key);
                }

                // Read even when the published node was absent, so a city with only pending points
                // still gets a list.
                final DatabaseReference POIRef = mDatabase.child("POI_Pending/" + key);
                POIRef.keepSynced(true);
                POIRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            ArrayList<PointOfInterest> POIArrayAdd = new ArrayList<>();
                            for (final DataSnapshot POISnapshot : dataSnapshot.getChildren()) {
                                if (POISnapshot.hasChild("Status")) {
                                    try {
                                        Long active = (Long) POISnapshot.child("Status").getValue();
                                        if(active == 5){   //Sup 5
                                            continue;
                                        }

                                    } catch (ClassCastException e) {
                                        Log.d("CastException", e.getLocalizedMessage() + " POI range : " + POISnapshot.getKey());
                                    }
                                }
                                PointOfInterest pointOfInterest = new PointOfInterest(POISnapshot);

                                POIArrayAdd.add(pointOfInterest);
                            }

                            // Creates the list only when neither this nor an earlier call produced
                            // one.
                            if(pointOfInterestArrayList == null){
                                pointOfInterestArrayList = new ArrayList<>();
                            }
                            pointOfInterestArrayList.addAll(POIArrayAdd);
                        }
                        listener.onCompletion(true);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A failed pending read still completes with true, so the published points
                        // already loaded are kept and the caller proceeds.
                        listener.onCompletion(true);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                FirebaseRequestError.Error firebaseError = FirebaseRequestError.checkDatabaseError(databaseError);
                listener.onFirebaseError(firebaseError);
            }
        });
    }


    /**
     * Loads the facts under SmartVide/key, skipping Status 5. It prepends one built-in fact,
     * shuffles the whole list, and reports true; with no node, the field is untouched and false is
     * reported.
     */
    public void fetchSmartVideArrayList(final onFirebaseRequestComplete listener) {
        //SmartVide list
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference().child("SmartVide/"+key);
        mDatabase.keepSynced(true);
        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    smartVideArrayList = new ArrayList<>();
                    //Add the custom smartfact here
                    SmartVide customSmartFact = new SmartVide("custom_smartfact_pickup_litter",  ApplicationRunner.instance.getAppContext().getString(R.string.smart_fact_pickup_litter));
                    smartVideArrayList.add(customSmartFact);


                    for (final DataSnapshot smartVideSnapshot : dataSnapshot.getChildren()) {
                        //Check if smartVid is inactive
                        if (smartVideSnapshot.hasChild("Status")) {
                            try {
                                Long active = (Long) smartVideSnapshot.child("Status").getValue();
                                // This Status check also tests for null before comparing, unlike
                                // the route and POI checks.
                                if (active != null && active == 5) {   //Sup 5
                                    continue;
                                }
                            } catch (ClassCastException e) {
                                Timber.d(e.getLocalizedMessage() + " SV range : " + smartVideSnapshot.getKey());
                            }
                        }//End check for smartVid inactive

                        SmartVide smartVide = new SmartVide(smartVideSnapshot);

                        smartVideArrayList.add(smartVide);
                    }


                    //Randomize smartvid array list
                    final Random random = new Random(System.nanoTime());
                    // Seeding from System.nanoTime gives a different order on each load, and it
                    // also moves the built-in fact away from position 0.
                    Collections.shuffle(smartVideArrayList, random);
                    listener.onCompletion(true);
                } else {
                    listener.onCompletion(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                FirebaseRequestError.Error firebaseError = FirebaseRequestError.checkDatabaseError(databaseError);
                listener.onFirebaseError(firebaseError);
            }
        });
    }



    /**
     * Loads Urban_Furniture/key, where children named "Fountain" and "Fitness" group items of that
     * type. Each item becomes an UrbanFurniture of the matching type, and any other group name is
     * ignored.
     */
    public void fetchUrbanFurniture(final onFirebaseRequestComplete listener) {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        final DatabaseReference urbanFurnitureRef = mDatabase.child("Urban_Furniture/"+key);
        urbanFurnitureRef.keepSynced(true);
        urbanFurnitureRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //Urban furniture data
                if (dataSnapshot.exists()) {
                    // The list is created once and appended to afterwards, so a second call adds
                    // its items again next to those from the first.
                    if(urbanFurnitureArray == null){
                        urbanFurnitureArray = new ArrayList<>();
                    }
                    for(DataSnapshot typeFurnitureSnapshot : dataSnapshot.getChildren()){

                        // Group names are compared exactly, case-sensitive, against "Fountain" and
                        // "Fitness".
                        if(typeFurnitureSnapshot.getKey().equals("Fountain")){
                            for (DataSnapshot furnitureFountainSnapshot : typeFurnitureSnapshot.getChildren()) {
                                UrbanFurniture urbanFurniture = new UrbanFurniture(furnitureFountainSnapshot, UrbanFurniture.TypeFurniture.fountain);
                                urbanFurnitureArray.add(urbanFurniture);
                            }
                    }
                        if(typeFurnitureSnapshot.getKey().equals("Fitness")){
                            for (DataSnapshot furnitureFitnessSnapshot : typeFurnitureSnapshot.getChildren()) {
                                UrbanFurniture urbanFurniture = new UrbanFurniture(furnitureFitnessSnapshot, UrbanFurniture.TypeFurniture.fitness);
                                urbanFurnitureArray.add(urbanFurniture);
                            }
                        }

                    }

                    // True means the node exists, even if it held no fountain or fitness items.
                    listener.onCompletion(true);
                } else {
                    listener.onCompletion(false);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {  //Show error if cancelled or no connection

                FirebaseRequestError.Error firebaseError = FirebaseRequestError.checkDatabaseError(databaseError);
                listener.onFirebaseError(firebaseError);

            }
        });
    }

    /**
     * Check if map is installed
     *
     * @return Boolean if map is installed or not
     */
    public Boolean checkIfMapInstalled() {
        // Looks through the map packages installed with SKPackageManager for one whose name equals
        // MapReference. It returns true only when that package is at or above the fixed minimum
        // version, and false when there are no packages or no match.
        SKPackage[] skPackages = SKPackageManager.getInstance().getInstalledPackages();
        if ((skPackages != null) && (skPackages.length > 0)) {
            for (SKPackage skPackage : skPackages) {
                if (skPackage.getName().equals(getMapReference())) {
                    // Returns on the first package whose name matches, so later entries with the
                    // same name are never checked.
                    if (skPackage.getVersion() < 20170626) {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Loop of POI to check the best description language for a city
     */
    @Nullable
    public Language.LanguageAvailable checkCityBestTranslation() {
        // Counts the description language code of every point of interest and returns the language
        // with the highest count, converted through getEnumByCode. An empty list returns null.
        HashMap<String, Integer> listLanguageCode = new HashMap<>();
        // Requires pointOfInterestArrayList to be non-null, so fetchPOIArrayList must have found
        // data or the list must have been set before this call.
        for (PointOfInterest pointOfInterest : pointOfInterestArrayList) {
            //We add one occurence to that language, create the first one if null
            if (listLanguageCode.get(pointOfInterest.getDescription().getLanguageCode()) == null) {
                listLanguageCode.put(pointOfInterest.getDescription().getLanguageCode(), 1);

            } else {
                Integer numberCodeLanguage = listLanguageCode.get(pointOfInterest.getDescription().getLanguageCode());
                listLanguageCode.put(pointOfInterest.getDescription().getLanguageCode(), numberCodeLanguage + 1);
            }
        }
        Integer maxOccurence = 0;
        Language.LanguageAvailable bestLanguage = null;
        ArrayList<String> stringArrayList = new ArrayList<>(listLanguageCode.keySet());
        for (String languageCode : stringArrayList) {
            // The first key visited seeds the maximum. A later key replaces it only with a
            // strictly larger count, so among equal counts the winner depends on the HashMap's
            // iteration order.
            if (maxOccurence == 0){
                maxOccurence = listLanguageCode.get(languageCode);
                bestLanguage = Language.LanguageAvailable.getEnumByCode(languageCode);
            }
            if (maxOccurence < listLanguageCode.get(languageCode)) {
                maxOccurence = listLanguageCode.get(languageCode);
                bestLanguage = Language.LanguageAvailable.getEnumByCode(languageCode);
            }
        }
        // Example: codes fr, en, fr give fr=2 and en=1. Whichever key is visited first seeds the
        // maximum, and fr ends up as the result because 2 beats 1.
        return bestLanguage;
    }

    @Override
    public String toString() {
        // Only the scalar fields appear; routes, points of interest, facts, furniture, radius and
        // urlPicture are omitted.
        return "City{" +
                "key='" + key + '\'' +
                ", Latitude=" + Latitude +
                ", Longitude=" + Longitude +
                ", MapReference='" + MapReference + '\'' +
                ", Name='" + Name + '\'' +
                ", ImageCity=" + ImageCity +
                ", isPending=" + isPending +
                ", country=" + country +
                ", spotifyURL=" + spotifyURL +
                ", isVoted=" + isVoted +
                ", nbVote=" + nbVote +
                '}';
    }



    @Override
    public int compareTo(City o) {
        // Case-insensitive name order. Both names must be non-null, which the constructors ensure
        // unless a name lookup or setName yields null.
        return this.getName().compareToIgnoreCase(o.getName());
    }



    /*
	     *     ________________ From Parcelable   ____________________
	     */
    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract for the Parcel constructor; any field added must be
        // added at the same position on both sides.
        dest.writeParcelable(country, flags);
        dest.writeString(key);
        dest.writeString(Name);
        dest.writeDouble(Latitude);
        dest.writeDouble(Longitude);
        dest.writeString(MapReference);
        dest.writeString(spotifyURL);
        dest.writeMap(ImageCity);
        // A null list is written as an empty one, because writeList needs a list to write. The
        // reader turns an empty list back into null.
        if(pointOfInterestArrayList != null){
            dest.writeList(pointOfInterestArrayList);
        }else{
            dest.writeList(new ArrayList<PointOfInterest>());
        }

    }
}
