/*
 * Holds one running route read from the Firebase Realtime Database and lets it travel between
 * Android components as a Parcelable. A route is first built from its database node, then filled
 * in by separate asynchronous fetches (points of interest, GPX track, park hours, work site,
 * sponsors), each of which writes into the route's own fields and reports through an
 * onFirebaseRequestComplete callback. Synchronous helpers then read that shared state:
 * checkHourForAvaibility uses the dates merged by fetchOpeningHours, and checkBestLanguage
 * rewrites the list built by fetchPOIArrayList, so it has to run after that fetch.
 * fetchPOIArrayList itself needs the city set before it is called. Two orderings are offered: by
 * distance to the closest point and by use count.
 */
package com.elvomex.runnincity.Model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.elvomex.runnincity.Util.LanguageUtils;
import com.zentatec.ngx.SKCoordinate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Serves both as its own natural order (compareTo, by distance) and as a Comparator (compare, by
 * use count), so an instance can be handed to a sort as the comparator while the natural order of
 * a list stays distance-based.
 */
public class Route implements Parcelable, Comparable<Route>, Comparator<Route>{

    private static final String TAG = Route.class.getSimpleName();

    private LanguageUtils name;
    private LanguageUtils description;
    /**
     * Database key of the route node; every fetch builds its path from it, for example
     * Route/<key>/POI or GPX/<key>/Coordinates.
     */
    private String key;
    private double Ascent;
    private double Length;
    private int LengthCategorie;
    private int Easiness;
    /**
     * Needed before fetchPOIArrayList, which filters this city's points of interest; the snapshot
     * constructor creates it from the idCity value alone.
     */
    private City city;
    /**
     * Use count; compare sorts routes on it in descending order.
     */
    private int used;
    /**
     * Stays null until fetchPOIArrayList succeeds or a parcel carrying points is read; null and
     * empty both count as zero touristic points.
     */
    private ArrayList<PointOfInterest> pointOfInterestArrayList = null;
    private String imageURL = "";
    /**
     * Replaced as a whole by fetchGPX, which repeats the first point at the end.
     */
    private ArrayList<SKCoordinate> arrayGPXLocation;
    /**
     * Nullable distance used by compareTo, which unboxes it, so both routes being compared need it
     * set.
     */
    private Integer distanceClosestPoint;
    private boolean alreadyUsed;
    /**
     * Selects the Route_Pending and GPX_Pending nodes instead of the production ones in
     * fetchPOIArrayList and fetchGPX.
     */
    private boolean isPendingForRelease;
    /**
     * Null when the database node has no Sponsors child, in which case fetchSponsor completes with
     * false.
     */
    private ArrayList<Sponsor> theSponsor;
    /**
     * Three states: null means no orientation is known, and invertRouteOrientation leaves null
     * untouched.
     */
    private Boolean isHoraire;
    /**
     * Only the hour of day of the opening and closing dates is used by checkHourForAvaibility;
     * fetchOpeningHours narrows them to the latest opening and earliest closing across the route's
     * parks.
     */
    private Date openingDate;
    private Date closingDate;
    private Boolean isSmartFactsEnabled;
    /**
     * Set together with workSiteOnRoute by fetchWorkSite when the work-site event exists; may stay
     * null if the event has no Zone child.
     */
    private String workSiteZone;
    /**
     * False until fetchWorkSite finds the event; null on a route rebuilt from a parcel, since the
     * parcel constructor does not set it.
     */
    private Boolean workSiteOnRoute;
    private AirQuality airGrade;
    private Boolean hasAgres;
    private Category category;
    private Boolean isStartingPointStatic;
    private Boolean isActivated;

    private String deepLink;

    /**
     * Numeric ids match the idCategory values stored in the database; keyOf maps an id back
     * through a table filled once when the enum class initialises, so keyOf(2) gives training and
     * an unknown id such as 7 gives null.
     */
    public enum Category {
        touristic(0),
        challenge(1),
        training(2),
        thematic(3);

        /**
         * Raw map keyed by the boxed int value, which is why keyOf casts its result and why
         * keyOf's int argument is autoboxed to find the entry.
         */
        private static Map map = new HashMap<>();
        private int value;

        private Category(int value) {
            this.value = value;
        }
        public static Category keyOf(int key) {
            return (Category) map.get(key);
        }
        static {
            // Static initialisers run after all constants are created, so values() already returns
            // every category when the table is filled.
            for (Category category : Category.values()) {
                map.put(category.value, category);
            }
        }

    }

    /**
     * keyOf("C") returns C; any other string, including lowercase "c", returns null.
     */
    public enum AirQuality{
        A("A"),
        B("B"),
        C("C"),
        D("D"),
        E("E");

        private static Map map = new HashMap<>();
        private String value;

        private AirQuality(String value){
            this.value = value;
        }
        public static AirQuality keyOf(String key){
            return (AirQuality) map.get(key);
        }
        static {
            for(AirQuality airQuality : AirQuality.values()){
                map.put(airQuality.value, airQuality);
            }
        }

    }

    /**
     * Result type of checkHourForAvaibility.
     */
    public enum StatusParc{
        opened,
        closed,
        aboutToClose,
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later read. Fields absent from the parcel keep their
     * declaration or default values, so for example category and airGrade come back null.
     */
    public Route(Parcel in){
        this.key = in.readString();
        this.name = in.readParcelable(LanguageUtils.class.getClassLoader());
        this.description = in.readParcelable(LanguageUtils.class.getClassLoader());
        this.Length = in.readDouble();
        this.Ascent = in.readDouble();
        this.city = in.readParcelable(City.class.getClassLoader());
        // One byte per boolean: any non-zero byte is true.
        this.isPendingForRelease = in.readByte() != 0;
        ArrayList<Sponsor> tempSponsor = new ArrayList<>();
        in.readList(tempSponsor, Sponsor.class.getClassLoader());
        // An empty list maps back to null, so a sponsor list that was null or empty when written
        // arrives here as null.
        if (tempSponsor.size() != 0) {
            this.theSponsor = tempSponsor;
        }
        byte tmpIsHoraire = in.readByte();
        // A byte of -1 stands for a null orientation, 0 for false and anything else for true.
        this.isHoraire = tmpIsHoraire == -1 ? null : tmpIsHoraire != 0;

        ArrayList<PointOfInterest> tempPOI= new ArrayList<>();
        in.readList(tempPOI,PointOfInterest.class.getClassLoader());
        // Same rule as for sponsors: an empty point-of-interest list stays null.
        if(tempPOI.size() != 0) {
            this.pointOfInterestArrayList = tempPOI;
        }

        // Same pattern as writeToParcel, so a written date parses back to the same instant to the
        // millisecond; Z expects a numeric offset such as +0100.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            String str = in.readString();
            // A null string means no date was written; a parse failure prints the trace and leaves
            // the field at its default null.
            if (str != null && !str.equals(null)) {
                this.openingDate = df.parse(str);
            }else{
                this.openingDate = null;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            String str = in.readString();
            if (str != null && !str.equals(null)) {
                this.closingDate = df.parse(str);
            }else{
                this.closingDate = null;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A null hasAgres is written as 0, so after a round trip it reads as false rather than
        // null.
        this.hasAgres = in.readByte() != 0;
        this.isSmartFactsEnabled = in.readByte() != 0;
        this.isStartingPointStatic = in.readByte() != 0;
    }

    /**
     * Defaults for a route built without data, including the intermediate object Firebase's
     * getValue(Route.class) creates through this no-argument constructor. Smart facts default to
     * enabled and the category to touristic, matching the fallbacks of the snapshot constructor.
     */
    public Route(){
        this.name = null;
        this.description = null;
        this.key = "";
        this.Ascent = 0.;
        this.Length = 0.;
        this.LengthCategorie = 0;
        this.Easiness = 0;
        this.city = null;
        this.arrayGPXLocation = new ArrayList<>();
        this.distanceClosestPoint = null;
        this.isPendingForRelease = false;
        this.theSponsor = new ArrayList<>();
        this.isHoraire = null;
        this.openingDate = null;
        this.closingDate = null;
        this.isSmartFactsEnabled = true;
        this.workSiteOnRoute = false;
        this.airGrade = null;
        this.hasAgres = null;
        this.category = Category.touristic;
        this.imageURL = null;
        this.isStartingPointStatic = false;
        this.deepLink = null;
    }

    public Boolean getHasAgres() {
        return hasAgres;
    }

    public void setHasAgres(Boolean hasAgres) {
        this.hasAgres = hasAgres;
    }

    /**
     * Builds a route from its database node: numeric fields come from an intermediate Route mapped
     * by Firebase, while the key, language-dependent text and optional children are read by hand.
     * An optional boolean child holding a non-Boolean value is logged and left unset, except
     * isStartingPointStatic, which falls back to false.
     */
    public Route(DataSnapshot dataSnapshot, Boolean isPendingForRelease){
        Route route = dataSnapshot.getValue(Route.class);

        this.key = dataSnapshot.getKey();
        // Name and Description are picked for the user's language by AppUtils, which returns them
        // as LanguageUtils values.
        this.name = AppUtils.getInstance().fetchParameterWithUserLanguage(dataSnapshot, "Name");
        this.description = AppUtils.getInstance().fetchParameterWithUserLanguage(dataSnapshot, "Description");
        // Only the numeric values of the mapped route are copied; its other fields are ignored.
        this.Ascent = route.getAscent();
        this.Length = route.getLength();
        this.LengthCategorie = route.getLengthCategorie();
        this.Easiness = route.getEasiness();
        this.arrayGPXLocation = new ArrayList<>();
        this.distanceClosestPoint = null;
        this.workSiteOnRoute = false;
        this.isPendingForRelease = isPendingForRelease;

        if(dataSnapshot.hasChild("idCity")) {
            this.city = new City(dataSnapshot.child("idCity").getValue().toString());
        }

        if(dataSnapshot.hasChild("imageURL")) {
            this.imageURL = dataSnapshot.child("imageURL").getValue().toString();
        }

        // Only the child keys are kept; each Sponsor is filled later by fetchSponsor through
        // fetchAllData.
        if(dataSnapshot.hasChild("Sponsors")) {
            this.theSponsor = new ArrayList<>();
            for (DataSnapshot child : dataSnapshot.child("Sponsors").getChildren()) {
                this.theSponsor.add(new Sponsor(child.getKey()));
            }
        }else{
            this.theSponsor = null;
        }

        if (dataSnapshot.hasChild("isHoraire")) {
            try {
                this.isHoraire = (Boolean) dataSnapshot.child("isHoraire").getValue();
            } catch (ClassCastException e) {
                Log.d("CastException", e.getLocalizedMessage() + " Route ID : " + dataSnapshot.getKey());
            }
        } else {
            this.isHoraire = null;
        }
        // An absent flag means enabled; a non-Boolean value leaves the field null, since this
        // constructor sets no earlier value.
        if (dataSnapshot.hasChild("isSmartFactsEnabled")) {
            try {
                this.isSmartFactsEnabled = (Boolean) dataSnapshot.child("isSmartFactsEnabled").getValue();
            } catch (ClassCastException e) {
                Log.d("CastException", e.getLocalizedMessage() + " Route ID : " + dataSnapshot.getKey());

            }
        } else {
            this.isSmartFactsEnabled = true;
        }
        // An absent flag means activated.
        if (dataSnapshot.hasChild("isActivated")) {
            try {
                this.isActivated = (Boolean) dataSnapshot.child("isActivated").getValue();
            } catch (ClassCastException e) {
                Log.d("CastException", e.getLocalizedMessage() + " Route ID : " + dataSnapshot.getKey());
            }
        } else {
            this.isActivated = true;
        }

        // An unknown grade string yields null through AirQuality.keyOf.
        if(dataSnapshot.hasChild("AirGrade")) {
            this.airGrade = AirQuality.keyOf(dataSnapshot.child("AirGrade").getValue().toString());
        }

        if(dataSnapshot.hasChild("hasAgres")) {
            try {
                this.hasAgres = (Boolean) dataSnapshot.child("hasAgres").getValue();
            } catch (ClassCastException e) {
                Log.d("CastException", e.getLocalizedMessage() + " Route ID : " + dataSnapshot.getKey());
            }
        }

        if(dataSnapshot.hasChild("idCategory")) {
            // The stored value is read as text and parsed, so a number 2 and a string "2" both
            // give training; an id outside 0 to 3 gives null.
            this.category = Category.keyOf(Integer.parseInt(dataSnapshot.child("idCategory").getValue().toString()));
        }else{
            this.category = Category.touristic;
        }

        if(dataSnapshot.hasChild("isStartingPointStatic")) {
            try {
                this.isStartingPointStatic = (Boolean) dataSnapshot.child("isStartingPointStatic").getValue();
            } catch (ClassCastException e) {
                Log.d("CastException", e.getLocalizedMessage() + " Route ID : " + dataSnapshot.getKey());
                this.isStartingPointStatic = false;
            }
        }else{
            this.isStartingPointStatic = false;
        }

        // The French share URL child is the gate, but the link itself is looked up under shareUrl
        // in the user's language.
        if(dataSnapshot.hasChild("shareUrlFR")){
            this.deepLink = AppUtils.getInstance().fetchParameterWithUserLanguage(dataSnapshot, "shareUrl").getValue();
        }else{
            this.deepLink = null;
        }

    }

    public void invertRouteOrientation(){
        // With no orientation known there is nothing to flip, and the null state is kept.
        if(isHoraire == null){
            return;
        }
        //invert
        isHoraire = ! isHoraire;
    }

    /**
     * Completes with true when the city needs no hours or the city's park node was read, and with
     * false when the route has no Parc node or the city has no park node; database errors go to
     * onFirebaseError instead.
     */
    public void fetchOpeningHours(City city, onFirebaseRequestComplete onFirebaseRequestComplete){
        //in order to get parc opening hour, we need to go through Route/parc_id to get each route parc id.
        // then with these parc id we get the Parc node in the dedicated city to get opening and closing hours.

        //if city provided doesn't need opening Hours, we don't bother searching and return immediately with a true value to indicate that everything is fine
        if(!AppUtils.getInstance().getArrayIDCityWithOpeningTimes().contains(city.getKey())) {
            onFirebaseRequestComplete .onCompletion(true);
            return;
        }

        // Filled by the first read and consulted inside the nested listener, which is why it is
        // final.
        final ArrayList arrayParcID = new ArrayList();
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference parcRouteRef = mDatabase.child("Route/" + this.key + "/Parc");

        // keepSynced keeps this node cached and refreshed locally, so later reads also work
        // offline.
        parcRouteRef.keepSynced(true);

        parcRouteRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        arrayParcID.add(child.getKey());
                    }

                    if(!arrayParcID.isEmpty()){
                        // The city read starts only once the route's park ids are known; the two
                        // reads are chained, not run in parallel.
                        DatabaseReference parcCityRef = mDatabase.child("Parc/" + city.getKey());

                        parcCityRef.keepSynced(true);

                        parcCityRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if(dataSnapshot.exists()) {
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                                        if (arrayParcID.contains(child.getKey())) {
                                            // This is a specific parc
                                            //now we have to compare the parcOpenings and ClosingHour!
                                            if(child.hasChild("beginsAt")){
                                                String beginString = child.child("beginsAt").getValue().toString();
                                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                                                try {
                                                    Date d = df.parse(beginString);
                                                    // Keeps the latest opening across parks, so parks
                                                    // opening at 7 and 8 give 8. The comparison includes
                                                    // a date already in the field, so repeated calls can
                                                    // only narrow the window.
                                                    if(openingDate == null) {
                                                        openingDate = d;
                                                    }else {
                                                        if(openingDate.before(d)){
                                                            openingDate = d;
                                                        }
                                                    }
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if(child.hasChild("endsAt")){
                                                String endString = child.child("endsAt").getValue().toString();
                                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                                                try {
                                                    Date d = df.parse(endString);
                                                    // Keeps the earliest closing, so parks closing at 21
                                                    // and 20 give 20.
                                                    if(closingDate == null) {
                                                        closingDate = d;
                                                    }else {
                                                        if(closingDate.after(d)){
                                                            closingDate = d;
                                                        }
                                                    }
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }

                                    // Reports true even when none of the city's parks matched the
                                    // route's ids, in which case both dates are left as they were.
                                    onFirebaseRequestComplete.onCompletion(true);
                                }else{
                                    //No parc in that city ? nothing to get here then
                                    onFirebaseRequestComplete.onCompletion(false);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                onFirebaseRequestComplete.onFirebaseError(FirebaseRequestError.checkDatabaseError(databaseError));
                            }
                        });
                    }
                }else{
                    //no parc on that route ? nothing to get here then
                    onFirebaseRequestComplete.onCompletion(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onFirebaseRequestComplete.onFirebaseError(FirebaseRequestError.checkDatabaseError(databaseError));
            }
        });
    }

    /**
     * Reads Route/<key>, takes a work-site id under WorkSite, then looks up
     * Events/<city>/WorkSite/<id> and completes with true only when that event exists. It is gated
     * on the same city list as opening hours, and a city outside that list completes with true
     * without setting anything.
     */
    public void fetchWorkSite(City city, onFirebaseRequestComplete onFirebaseRequestComplete){
        if(!AppUtils.getInstance().getArrayIDCityWithOpeningTimes().contains(city.getKey())) {
            onFirebaseRequestComplete.onCompletion(true);
            return;
        }

        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference routeReference = mDatabase.child("Route/" + this.key);

        routeReference.keepSynced(true);

        routeReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    if(dataSnapshot.hasChild("WorkSite")) {
                        //There is a worksite ID!!
                      String workSiteID = null;
                        // When several work sites are listed, only the last child key is kept.
                        for (DataSnapshot child : dataSnapshot.child("WorkSite").getChildren()) {
                            workSiteID = child.getKey();
                        }

                        if(workSiteID != null){
                            DatabaseReference parcCityRef = mDatabase.child("Events/" + city.getKey() + "/WorkSite/" + workSiteID);
                            parcCityRef.keepSynced(true);
                            parcCityRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if(dataSnapshot.exists()) {
                                        workSiteOnRoute = true;
                                        if(dataSnapshot.hasChild("Zone")){
                                            workSiteZone = dataSnapshot.child("Zone").getValue().toString();
                                        }
                                        onFirebaseRequestComplete.onCompletion(true);
                                    }else {
                                        //No worksite ? nothing to get here then
                                        onFirebaseRequestComplete.onCompletion(false);
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    onFirebaseRequestComplete.onFirebaseError(FirebaseRequestError.checkDatabaseError(databaseError));
                                }
                            });
                        }
                    }else{
                        //No worksite on that route ? nothing to get here then
                        onFirebaseRequestComplete.onCompletion(false);
                    }
                }else{
                    //no route ? nothing to get here then
                    onFirebaseRequestComplete.onCompletion(false);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                onFirebaseRequestComplete.onFirebaseError(FirebaseRequestError.checkDatabaseError(databaseError));
            }
        });

    }

    @Override
    public int compareTo(Route o) {
        //ascending order of the distance to the closest point
        Log.d("compare", distanceClosestPoint + " vs " + o.distanceClosestPoint );
        // Ascending by subtraction: 120 against 300 gives -180, so the nearer route sorts first.
        return distanceClosestPoint - o.distanceClosestPoint;
    }

    /**
     * Check Opening and ClosingTime and
     * @return a Enum type value named StatusParc that describe the parc's openining status to help the user
     * be aware of when to run.
     */


    public Enum<StatusParc> checkHourForAvaibility(){
        // Without both dates the park is treated as always open.
        if(this.getOpeningDate() == null || this.getClosingDate() == null){
            return StatusParc.opened;
        }else {
            Date currentDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.getOpeningDate());
            // Only whole hours are compared; minutes and the calendar day of each date are
            // ignored.
            Integer openingTime = calendar.get(Calendar.HOUR_OF_DAY);
            calendar.setTime(this.getClosingDate());
            Integer closingTime = calendar.get(Calendar.HOUR_OF_DAY);
            calendar.setTime(currentDate);
            Integer currentTime = calendar.get(Calendar.HOUR_OF_DAY);
            // The last hour before closing takes precedence over the other checks: with opening 8
            // and closing 20, hour 19 is aboutToClose, hours 8 to 18 are opened, and 20 onwards or
            // before 8 are closed. A closing hour of 0 makes this target -1, which never matches.
            if(currentTime == closingTime - 1) {
                return StatusParc.aboutToClose;
            }else {
                if (!(currentTime >= openingTime && currentTime < closingTime)) {
                    return StatusParc.closed;
                } else {
                    return StatusParc.opened;
                }
            }
        }
    }

    /**
     * Reads the ids under the route's POI node and keeps, in the city's list order, the city
     * points of interest whose key is among them; ids with no match in the city are ignored.
     * Completes with false when no city is set, the node is missing, or the city has no
     * point-of-interest list.
     */
    public void fetchPOIArrayList(onFirebaseRequestComplete listener) {
        //Check the corresponding POI list
        if(this.city == null){
            //No cityfetched yet!
            listener.onCompletion(false);
            return ;
        }

        Log.d(TAG,"is route pending : " + isPendingForRelease);

        //Node different if the route is in prod or in preprod!
        String nodeProdOrPending = "Route/";
        if(this.isPendingForRelease){
            nodeProdOrPending = "Route_Pending/";
        }

        DatabaseReference routeReference = FirebaseDatabase.getInstance().getReference().child(nodeProdOrPending + this.key + "/POI");
        routeReference.keepSynced(true);
        routeReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ArrayList POI_ID = new ArrayList();
                    for(DataSnapshot child : dataSnapshot.getChildren()){
                        POI_ID.add(child.getKey());
                    }

                    // The city field is read again when the data arrives, so the city held at that
                    // moment is the one filtered.
                    if(city != null  && city.getPointOfInterestArrayList() != null ) {
                        ArrayList<PointOfInterest> listOfPOI = new ArrayList<PointOfInterest>();
                        for (PointOfInterest poi : city.getPointOfInterestArrayList() ){
                            if (!POI_ID.contains(poi.getKey()))
                            continue;
                           listOfPOI.add(poi);
                        }
                        // Replaces the whole list, so any earlier result, including one already
                        // rewritten by checkBestLanguage, is discarded.
                        pointOfInterestArrayList = listOfPOI;
                        listener.onCompletion(true);
                    }else
                        listener.onCompletion(false);
                }else{
                    listener.onCompletion(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onFirebaseError(FirebaseRequestError.checkDatabaseError(databaseError));
            }
        });

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeString(this.key);
        out.writeParcelable(this.name, flags);
        out.writeParcelable(this.description, flags);
        out.writeDouble(this.Length);
        out.writeDouble(this.Ascent);
        out.writeParcelable(this.city, flags);
        out.writeByte((byte) (isPendingForRelease ? 1 : 0));
        // A null list is written as empty, which the constructor turns back into null.
        if(theSponsor != null){
            out.writeList( theSponsor );
        }else{
            out.writeList( new ArrayList<Sponsor>() );
        }
        if(isHoraire != null){
            out.writeByte((byte) (isHoraire ? 1 : 0));
        }else{
            // The constructor reads this slot as one byte and treats -1 as null.
            out.writeValue(null);
        }
        if(pointOfInterestArrayList != null ){
            out.writeList(pointOfInterestArrayList);
        }else{
        out.writeList(new ArrayList<PointOfInterest>());}

        // Dates travel as text in the pattern the constructor parses; a missing date is written as
        // a null string.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        if(openingDate != null) {
            out.writeString(df.format(openingDate));
        }else out.writeString(null);
        if(closingDate != null) {
            out.writeString(df.format(closingDate));}
        else out.writeString(null);

        if(hasAgres != null){
            out.writeByte((byte) (hasAgres? 1 : 0));
        }else
            out.writeByte((byte) 0);

        // A null smart-facts flag is written as false.
        out.writeByte((byte) (Boolean.TRUE.equals(isSmartFactsEnabled) ? 1 : 0));

        // Unboxed here, so the flag must not be null when writing; all three constructors set it.
        out.writeByte((byte) (isStartingPointStatic? 1 : 0));

    }

    /**
     * Required by Parcelable; Android uses it to rebuild single routes and route arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    public void setName(LanguageUtils name) {
        this.name = name;
    }

    public LanguageUtils getName() {
        return name;
    }


    public void setDescription(LanguageUtils description) {
        this.description = description;
    }

    public LanguageUtils getDescription() {
        return description;
    }


    public String getKey() {
        return key;
    }


    public void setKey(String key) {
        this.key = key;
    }


    public double getAscent() {
        return Ascent;
    }


    public void setAscent(double ascent) {
        Ascent = ascent;
    }


    public double getLength() {
        return Length;
    }


    public void setLength(double length) {
        Length = length;
    }


    public int getLengthCategorie() {
        return LengthCategorie;
    }

    public int getEasiness() {
        return Easiness;
    }


    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }


    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public ArrayList<PointOfInterest> getPointOfInterestArrayList() {
        return pointOfInterestArrayList;
    }

    public boolean isPendingForRelease() {
        return isPendingForRelease;
    }
    public void setPointOfInterestArrayList(ArrayList<PointOfInterest> pointOfInterestArrayList) {
        this.pointOfInterestArrayList = pointOfInterestArrayList;
    }

    public ArrayList<SKCoordinate> getArrayGPXLocation() {
        return arrayGPXLocation;
    }

    public void setArrayGPXLocation(ArrayList<SKCoordinate> arrayGPXLocation) {
        this.arrayGPXLocation = arrayGPXLocation;
    }

    public Integer getDistanceClosestPoint() {
        return distanceClosestPoint;
    }

    public void setDistanceClosestPoint(Integer distanceClosestPoint) {
        this.distanceClosestPoint = distanceClosestPoint;
    }

    public boolean isAlreadyUsed() {
        return alreadyUsed;
    }

    public void setAlreadyUsed(boolean isAUsedRoute) {
        this.alreadyUsed = isAUsedRoute;
    }

    public ArrayList<Sponsor> getTheSponsor() {
        return theSponsor;
    }

    public void setTheSponsor(ArrayList<Sponsor> theSponsor) {
        this.theSponsor = theSponsor;
    }

    public Boolean isHoraire() {
        return isHoraire;
    }

    public void setHoraire(Boolean horaire) {
        isHoraire = horaire;
    }

    //Here we implement compare function

    @Override
    public int compare(Route s1, Route s2) {
        // Descending by use count: used 5 against 2 gives a negative result, so the more-used
        // route comes first. It ignores the instance it is called on.
        return (Integer.compare(s2.getUsed(), s1.getUsed()));
    }

    public Boolean getActivated() {
        return isActivated;
    }

    public void setActivated(Boolean activated) {
        isActivated = activated;
    }

    public Date getOpeningDate() {
        return openingDate;
    }

    public void setOpeningDate(Date theHour) {
        this.openingDate = theHour;
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Date theHour) {
        this.closingDate = theHour;
    }

    public Boolean getWorkSiteOnRoute() {
        return workSiteOnRoute;
    }

    public String getWorkSiteZone() {
        return workSiteZone;
    }

    public AirQuality getAirGrade() {
        return airGrade;
    }

    public void setAirGrade(AirQuality airGrade) {
        this.airGrade = airGrade;
    }

    public Boolean getSmartFactseEnable(){
        return this.isSmartFactsEnabled;
    }

    public Category getCategory(){
        return this.category;
    }
    public void setCategory(Category category){
        this.category = category;
    }

    public Boolean getStartingPointStatic() {
        return isStartingPointStatic;
    }

    public void setStartingPointStatic(Boolean startingPointStatic) {
        isStartingPointStatic = startingPointStatic;
    }


    public String getImageURL(){
        return imageURL;
    }

    public void setImageURL(String imagURL){
        this.imageURL = imagURL;
    }

    /**
     * Starts fetchAllData on every sponsor at once and forwards completion only from a callback
     * that finds every sponsor's getDataFetched true, normally the last one to finish; the success
     * value passed on is that callback's own. Errors are forwarded one by one as they happen, so a
     * caller may receive several.
     */
    public void fetchSponsor(Context context, onFirebaseRequestComplete onFirebaseRequestComplete) {
        // get all sponsor data


        //no sponsor to fetch
        if(theSponsor == null){
            onFirebaseRequestComplete.onCompletion(false);
            return;
        }
        for(Sponsor sponsor : theSponsor){
            sponsor.fetchAllData(context, new onFirebaseRequestComplete(){

                @Override
                public void onCompletion(Boolean success) {
                    boolean isReady = true;
                    // All sponsors are rechecked, not only the one that just finished, since
                    // completions can arrive in any order; a null getDataFetched counts as not
                    // fetched.
                    for(Sponsor sponsor1 : theSponsor){
                        if(sponsor1.getDataFetched() == null || ! sponsor1.getDataFetched()){
                            isReady = false;
                        }
                    }

                    if(isReady)
                        onFirebaseRequestComplete.onCompletion(success);

                }

                @Override
                public void onFirebaseError(FirebaseRequestError.Error error) {
                    onFirebaseRequestComplete.onFirebaseError(error);
                }
            });
        }
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    /**
     * Reads GPX/<key>/Coordinates, or the GPX_Pending node for a route pending release, into a
     * fresh list that replaces arrayGPXLocation; completes with false when the node is missing.
     */
    public void fetchGPX(onFirebaseRequestComplete listener) {
        //For the prod as for the pending_version, we want to get the GPX.
        String nodeProdOrPending = "GPX/";
        if(this.isPendingForRelease){
            nodeProdOrPending = "GPX_Pending/";
        }
        DatabaseReference GPXRef = FirebaseDatabase.getInstance().getReference().child(nodeProdOrPending + this.key + "/Coordinates");
        GPXRef.keepSynced(true);
        GPXRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    ArrayList<SKCoordinate> GPXArrayList = new ArrayList<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        // A missing coordinate, or one stored as something other than a number,
                        // stays at 0. Whole numbers come back from Firebase as Long and are read
                        // through Number.
                        Double latitude = 0.;
                        Double longitude = 0.;
                        if (child.hasChild("Latitude")) {
                            try {
                                // Casting through Number accepts both Long and Double values from
                                // the database.
                                latitude = ((Number) child.child("Latitude").getValue()).doubleValue();
                            } catch (ClassCastException e) {
                                Log.d("CastException", e.getLocalizedMessage() + " GPXChild : " + child.getKey());

                            }
                        }
                        if (child.hasChild("Longitude")) {
                            try {
                                longitude = ((Number) child.child("Longitude").getValue()).doubleValue();
                            } catch (ClassCastException e) {
                                Log.d("CastException", e.getLocalizedMessage() + " GPXChild : " + child.getKey());

                            }
                        }

                        GPXArrayList.add(new SKCoordinate(latitude, longitude));
                    }
                    arrayGPXLocation = GPXArrayList;
                    // With points A, B and C the stored track becomes A, B, C, A, and the appended
                    // entry is the same SKCoordinate object as the first.
                    arrayGPXLocation.add(arrayGPXLocation.get(0)); //close the loop by adding again the first location
                    listener.onCompletion(true);
                } else {
                    //nothing in db,
                    listener.onCompletion(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                FirebaseRequestError.Error error = FirebaseRequestError.checkDatabaseError(databaseError);
                listener.onFirebaseError(error);
            }
        });
    }

    @Nullable
    public Language.LanguageAvailable checkBestLanguage(){
       HashMap<String, Integer> scoreLanguage = new HashMap<>();
        ArrayList<Language> preferredLanguages = User.getInstance().getPreferredLanguages();

        String bestlang = "fr";
        Language.LanguageAvailable id = null;
        // With no touristic points the first preferred language is taken directly, so the
        // preference list must hold at least one entry.
        if(getNumberOfPOITouristics() == 0){
            //we take the user's first preferred language
          bestlang = preferredLanguages.get(0).getCode();
            id = (Language.LanguageAvailable.getEnumByCode(bestlang));
        }else {
            for (Language lang : preferredLanguages) {
                // Once a language has produced an enum value the remaining languages are skipped,
                // so preference order decides between languages that both qualify.
                if(id ==null) {
                    String l = lang.getCode();
                    int score = 0;
                    for (PointOfInterest poi : pointOfInterestArrayList) {
                        if ((poi.getType() == PointOfInterest.Type.directionnelAntiHoraire)||
                                poi.getType() == PointOfInterest.Type.directionnelHoraire){
                            continue;
                        }
                        if (poi.getDescriptionDict() != null && poi.getDescriptionDict().get(l) != null)
                            score++;
                    }

                    // Integer percentage, truncated: with 10 touristic points, 7 described gives
                    // 70 and qualifies while 6 gives 60 and does not; 699 out of 1000 would
                    // truncate to 69 and fail.
                    if (((score * 100) / getNumberOfPOITouristics().intValue()) >= 70 ) {
                        bestlang = l;
                        id = (Language.LanguageAvailable.getEnumByCode(bestlang));

                    }
                }
            }
        }

        //On enregistre la liste des fiches poi mais uniquement pour cette traduction
        ArrayList<PointOfInterest> temp = new ArrayList<>();
        // Points are changed in place and their dictionaries cleared, so this method should run
        // once per freshly fetched list; a second call would find no dictionaries and drop every
        // point. Directional points are rewritten too, and any point whose conversion throws, for
        // example with a null dictionary, is logged and left out of the new list.
        if(pointOfInterestArrayList != null) {
            for(PointOfInterest poi : pointOfInterestArrayList){
                try {
                    poi.setDescription(new LanguageUtils(bestlang, (String) poi.getDescriptionDict().get(bestlang)));
                    poi.setDescriptionDict(null);
                    poi.setName(new LanguageUtils(bestlang, (String) poi.getNameDict().get(bestlang)));
                    poi.setNameDict(null);
                    temp.add(poi);
                }catch (Exception e){
                    Timber.e(e.getLocalizedMessage());
                }
            }
            setPointOfInterestArrayList(temp);
        }

        return id != null ? id : Language.LanguageAvailable.french;

    }

    /**
     * Counts points that are of neither directional type; this is the denominator of
     * checkBestLanguage's 70 percent rule. A null list counts as 0.
     */
    public Integer getNumberOfPOITouristics(){
        Integer i = 0;
        if(pointOfInterestArrayList == null){
            return 0;
        }
        for (PointOfInterest poi : pointOfInterestArrayList){
            if(poi.getType() == PointOfInterest.Type.directionnelAntiHoraire|| poi.getType() == PointOfInterest.Type.directionnelHoraire ) continue;
            i = i + 1;
        }
        return i;
    }

    /**
     * Chooses one of three bundled pictures by imageTheme % 3: touristic and thematic routes get
     * the city set, every other category, including null, the park set. A theme of 7 gives 1 and
     * picture 1; a negative theme such as -1 gives -1, which falls to default and picture 3.
     */
    public static Drawable getDefaultPicture(int imageTheme, Category _category){
        //we get a theme image by getting the modulo to the first number of the theme ID.
        //we will try to get images with the following structure default_picture_city_1, default_picture_city_2,...
        if (_category == Category.touristic || _category == Category.thematic) {
            switch (imageTheme % 3){
                case 1 :
                    // Loaded through the application context held by ApplicationRunner, so the
                    // method needs no caller context.
                    return ApplicationRunner.instance.getAppContext().getResources().getDrawable(R.drawable.default_picture_city_1);
                case 2 :
                    return ApplicationRunner.instance.getAppContext().getResources().getDrawable(R.drawable.default_picture_city_2);
                default :
                case 0 :
                    return ApplicationRunner.instance.getAppContext().getResources().getDrawable(R.drawable.default_picture_city_3);

            }
        }
        switch (imageTheme % 3){
            case 1 :
                return ApplicationRunner.instance.getAppContext().getResources().getDrawable(R.drawable.default_picture_park_1);
            case 2 :
                return ApplicationRunner.instance.getAppContext().getResources().getDrawable(R.drawable.default_picture_park_2);
            default :
            case 0 :
                return ApplicationRunner.instance.getAppContext().getResources().getDrawable(R.drawable.default_picture_park_3);

        }
    }
}
