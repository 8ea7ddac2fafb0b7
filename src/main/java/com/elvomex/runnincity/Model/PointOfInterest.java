/*
 * Builds a point of interest from a Firebase snapshot: its GPS points, route keys, localized name
 * and description, trigger range, type and orientation flag. During a run, isReadyToSpeak and
 * checkIfInPOIDirectionZone compare the runner's position with each GPS point against the range in
 * meters. createAudioDescription then builds the spoken text, optionally preceded by a direction
 * from CoordinateUtils. fetchDescAndName later fills per-language name and description maps with a
 * separate database read. The seen flag is shared state: once set, isReadyToSpeak returns false
 * for this point.
 */
package com.elvomex.runnincity.Model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.CoordinateUtils;
import com.elvomex.runnincity.Util.LanguageRessource;
import com.elvomex.runnincity.Util.LanguageUtils;
import com.zentatec.ngx.positioner.SKPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PointOfInterest implements Parcelable {

    private LanguageUtils name;
    private LanguageUtils description;
    private Type type;

    /**
     * Maps a language code to its text and is filled by fetchDescAndName; blank texts are never
     * stored.
     */
    private HashMap<String, String> nameDict = new HashMap<>();
    private HashMap<String, String> descriptionDict = new HashMap<>();

    /**
     * Null when the snapshot has no GPS child, so every user here checks for null before
     * iterating.
     */
    private ArrayList<Location> arrayGPS;
    /**
     * Set by isReadyToSpeak the first time the point triggers, so it fires once until
     * setSeen(false) is called.
     */
    private boolean seen = false;
    /**
     * Trigger radius in meters, compared with Location.distanceTo. It stays null when absent or
     * not stored as a whole number, and a null range means the point never triggers.
     */
    private Long range;
    private ArrayList<String> arrayRouteID;

    /**
     * Defaults to true; setType forces it to false for the two directional types.
     */
    private Boolean automaticOrientation = true;

    private String key;

    public PointOfInterest(DataSnapshot snapshot){
        // The key is later used as the last path segment in fetchDescAndName.
        key = snapshot.getKey();
        if (snapshot.hasChild("GPS")) {
            arrayGPS = new ArrayList<>();
            for (DataSnapshot locationSnapshot : snapshot.child("GPS").getChildren()) {
                // A point missing Latitude or Longitude, or holding a non-numeric value, is still
                // added with 0.0 for that coordinate.
                Location location = new Location("");
                try {
                    if (locationSnapshot.hasChild("Latitude")) {
                        try {
                            // Firebase returns whole numbers as Long, so a coordinate stored
                            // without a fraction (e.g. 45) is read through Number.
                            location.setLatitude(((Number) locationSnapshot.child("Latitude").getValue()).doubleValue());
                        }catch (ClassCastException e){
                            Log.d("CastException", e.getLocalizedMessage() + " GPSChild : " + locationSnapshot.getKey());
                        }
                    }

                    if (locationSnapshot.hasChild("Longitude")) {
                        try {
                            location.setLongitude(((Number) locationSnapshot.child("Longitude").getValue()).doubleValue());
                        }catch (ClassCastException e){
                            Log.d("CastException", e.getLocalizedMessage() + " GPSChild : " + locationSnapshot.getKey());
                        }
                    }
                    arrayGPS.add(location);
                }catch (ClassCastException e){
                    Log.d("CastException", e.getLocalizedMessage() + " keyGPS : " + locationSnapshot.getKey() + " parcours : " + snapshot.getKey());
                }
            }
        }

        if (snapshot.hasChild("Route")) {
            arrayRouteID = new ArrayList<>();
            // Only the child keys are kept as route IDs; the values under Route are ignored.
            for(DataSnapshot id : snapshot.child("Route").getChildren()){
                arrayRouteID.add(id.getKey());
            }
        }

        name = AppUtils.getInstance().fetchParameterWithUserLanguage(snapshot,"Name");
        description = AppUtils.getInstance().fetchParameterWithUserLanguage(snapshot,"Description");

        if (snapshot.hasChild("Range")) {
            try {
                // A Range stored with a fraction arrives as a Double, fails the Long cast and
                // leaves range null.
                range = (Long) snapshot.child("Range").getValue();
            }catch (ClassCastException e){
                Log.d("CastException", e.getLocalizedMessage() + " POI range : " + snapshot.getKey());
            }
        }

        // Because this runs before idType is read, a directional type set below overrides whatever
        // flag is stored here with false.
        if (snapshot.hasChild("isAutoDirectionActivated")) {
            try {
                automaticOrientation = (Boolean) snapshot.child("isAutoDirectionActivated").getValue();
            }catch (ClassCastException e){
                Log.d("CastException", e.getLocalizedMessage() + " POI range : " + snapshot.getKey());
            }
        }

        if (snapshot.hasChild("idType")) {
            try {
                // The double cast unboxes a Long. A value of another type throws and leaves type
                // null rather than undefined, while an unknown number becomes undefined through
                // Type.valueOf.
                setType((int) (long) snapshot.child("idType").getValue());
            }catch (ClassCastException e) {
                Log.d("CastException", e.getLocalizedMessage() + " POI autoDirection : " + snapshot.getKey());
            }
        }else {
            type = Type.undefined;
        }
    }

    public void fetchDescAndName(String routekey, final onFirebaseRequestComplete listener){
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // keepSynced keeps this node cached locally by the Firebase client, and the single-value
        // listener fires once.
        DatabaseReference ref = database.getReference("/POI_V2/"+routekey+"/"+this.key);
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    // Preferred languages are read in order. For the code "fr" the keys are
                    // DescriptionFR and NameFR, while the map key stays "fr".
                    for (Language lang : User.getInstance().getPreferredLanguages()) {
                        String child = "Description".concat(lang.getCode().toUpperCase());
                        if (dataSnapshot.hasChild(child)) {
                            String value = dataSnapshot.child(child).getValue().toString();
                            if (PointOfInterest.this.descriptionDict == null) {
                                PointOfInterest.this.descriptionDict = new HashMap<>();
                            }
                            // Whitespace-only values are skipped, so an existing entry is not
                            // replaced by a blank one.
                            if(!value.trim().isEmpty())
                                PointOfInterest.this.descriptionDict.put(lang.getCode(), value);
                        }
                        child = "Name".concat(lang.getCode().toUpperCase());
                        if (dataSnapshot.hasChild(child)) {
                            String value = dataSnapshot.child(child).getValue().toString();
                            if (PointOfInterest.this.nameDict == null) {
                                PointOfInterest.this.nameDict = new HashMap<>();
                            }
                            if(!value.trim().isEmpty())
                                PointOfInterest.this.nameDict.put(lang.getCode(), value);
                        }
                    }

                    // Reports true whenever the node exists, even if no language key matched and
                    // both maps are unchanged.
                    listener.onCompletion(true);
                }else {
                    listener.onCompletion(false);
                }
            }

            // A cancelled read calls no listener method.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Returns true if the position is strictly closer than a POI's range to any of that POI's GPS
     * points, whatever its type. POIs lacking GPS or range are skipped. With range 30, a distance
     * of 29.5 m gives true and exactly 30 m gives false.
     */
    public static boolean checkIfInPOIDirectionZone(ArrayList<PointOfInterest> poiArray, SKPosition coordinate){
        if(poiArray == null)
            return false;

        boolean bool = false;
        for(PointOfInterest poi : poiArray){
            if(poi.getArrayGPS() == null || poi.getRange() == null)
                continue;
            for(Location location : poi.getArrayGPS()){
                // The loop continues after a hit; the result can only go from false to true.
                if(CoordinateUtils.upgradetoLocation(coordinate).distanceTo(location) < poi.getRange()){
                    bool = true;
                }
            }
        }

        return bool;
    }

    /**
     * Returns true for the first GPS point within range and marks the point seen, so later calls
     * return false. Directional types fire only when route.isHoraire() matches:
     * directionnelHoraire when true, directionnelAntiHoraire when false. A mismatch returns false
     * without setting seen, so the point can still fire on a later route.
     */
    public Boolean isReadyToSpeak(SKPosition coordinatePosition, Route route){
        if(!this.isSeen() && this.getArrayGPS() != null && this.getRange() != null){
            for(Location location: this.getArrayGPS()){
                if(!this.isSeen() && CoordinateUtils.upgradetoLocation(coordinatePosition.getCoordinate()).distanceTo(location) < this.getRange()){
                    Log.d("POI", "poi in range ");
                    if(this.getType() == Type.directionnelAntiHoraire || this.getType() == Type.directionnelHoraire){
                        if(route.isHoraire() && this.getType() == Type.directionnelHoraire){
                            this.setSeen(true);
                            return true;
                        }else if(!route.isHoraire() && this.getType() == Type.directionnelAntiHoraire){
                            this.setSeen(true);
                            return true;
                        }
                    }
                    else {
                        this.setSeen(true);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public String createAudioDescription(SKPosition startCoordinatePosition, SKPosition coordinatePosition, LanguageRessource languageRessource, Boolean ignoreOrientation, Language.LanguageAvailable languageAvailable){
        // Returns an empty string unless the description's language code equals the code of the
        // requested language.
        if(!this.description.getLanguageCode().equals(languageAvailable.getLanguage().getCode()))
            return "";

        // When orientation is used, both positions are required, and the direction text goes on
        // its own line before the description.
        if(!ignoreOrientation && automaticOrientation){
            if(startCoordinatePosition != null && coordinatePosition != null) {
                //on peut faire ça
                String direction = CoordinateUtils.giveDirectionFrom(startCoordinatePosition.getCoordinate(), coordinatePosition.getCoordinate(), this, languageRessource);
                return direction.concat("\n").concat(description.getValue());
            }else {
                //on ne peut pas faire ça
                return "";
            }
        }else {
            return description.getValue();
        }
    }

    public void setType(int type) {
        // Type.valueOf maps the stored number, not the ordinal.
        this.type = Type.valueOf(type);
        if(this.type == Type.directionnelAntiHoraire || this.type == Type.directionnelHoraire)
            this.automaticOrientation = false;
    }

    public Type getType() {
        return type;
    }

    public LanguageUtils getName() {
        return name;
    }

    public LanguageUtils getDescription() {
        return description;
    }

    public void setDescription(LanguageUtils description) {
        this.description = description;
    }

    public ArrayList<Location> getArrayGPS() {
        return arrayGPS;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public Long getRange() {
        return range;
    }

    public void setRange(Long range) {
        this.range = range;
    }

    public ArrayList<String> getArrayRouteID() {
        return arrayRouteID;
    }

    public Boolean getAutomaticOrientation() {
        return automaticOrientation;
    }

    public void setAutomaticOrientation(Boolean automaticOrientation) {
        this.automaticOrientation = automaticOrientation;
    }

    public String getKey() {
        return key;
    }

    /**
     * Each constant carries the number stored in the database as idType. The numbers follow
     * declaration order, so ordinal and value agree for every constant.
     */
    public enum Type{
        undefined(0),
        monument(1),
        culture(2),
        divertissement(3),
        marchand(4),
        ruePlaceQuartier(5),
        religion(6),
        nature(7),
        eau(8),
        directionnelHoraire(9),
        directionnelAntiHoraire(10),
        noAnnotation(11),
        theme(12);

        /**
         * Lookup from stored number to constant, filled once by the static block after all
         * constants exist.
         */
        private static Map map = new HashMap<>();

        static {
            for (Type typePOI : Type.values()) {
                map.put(typePOI.value, typePOI);
            }
        }

        /**
         * Returns the declaration position, which writeToParcel uses to encode the type.
         */
        public int getIndex() {
            return ordinal();
        }

        private int value;
        Type(int value) {
            this.value = value;
        }

        /**
         * Falls back to undefined for numbers without a constant: valueOf(9) is
         * directionnelHoraire, but valueOf(42) is undefined.
         */
        public static Type valueOf(int typePOI){
            if(map.get(typePOI) != null)
                return (Type) map.get(typePOI);
            return undefined;
        }
        public int getValue() {
            return value;
        }
    }

    public HashMap<String, String> getDescriptionDict() {
        return descriptionDict;
    }

    public void setDescriptionDict(HashMap<String, String> descriptionDict) {
        this.descriptionDict = descriptionDict;
    }

    public HashMap<String, String> getNameDict() {
        return nameDict;
    }

    public void setNameDict(HashMap<String, String> nameDict) {
        this.nameDict = nameDict;
    }

    public void setName(LanguageUtils name) {
        this.name = name;
    }

    public boolean isValidToShow(){
        // Directional and noAnnotation points are hidden; any other type, including a null type,
        // returns true.
        if(PointOfInterest.this.getType() != Type.directionnelAntiHoraire && PointOfInterest.this.getType() != Type.directionnelHoraire && PointOfInterest.this.getType() != Type.noAnnotation)
            return true;
        return false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing only one side
     * misaligns every later field.
     */
    protected PointOfInterest(Parcel in) {
        key = in.readString();
        name = in.readParcelable(LanguageUtils.class.getClassLoader());
        description = in.readParcelable(LanguageUtils.class.getClassLoader());
        arrayGPS = in.createTypedArrayList(Location.CREATOR);
        seen = in.readByte() != 0;
        range = (Long) in.readValue(Long.class.getClassLoader());
        int tmpType = in.readInt();
        // -1 restores a null type, and any other value indexes Type.values() by ordinal.
        type = tmpType == -1 ? null : Type.values()[tmpType];
        arrayRouteID = in.createStringArrayList();
        automaticOrientation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // The unchecked casts rely on writeToParcel having written HashMaps.
        nameDict = (HashMap<String, String>) in.readSerializable();
        descriptionDict = (HashMap<String, String>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeParcelable(name, flags);
        dest.writeParcelable(description, flags);
        dest.writeTypedList(arrayGPS);
        dest.writeByte((byte) (seen ? 1 : 0));
        dest.writeValue(range);
        // Encodes the type by ordinal, using -1 for null, to match the read in the parcel
        // constructor.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeStringList(arrayRouteID);
        dest.writeValue(automaticOrientation);
        dest.writeSerializable(nameDict);
        dest.writeSerializable(descriptionDict);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PointOfInterest> CREATOR = new Creator<PointOfInterest>() {
        @Override
        public PointOfInterest createFromParcel(Parcel in) {
            return new PointOfInterest(in);
        }

        @Override
        public PointOfInterest[] newArray(int size) {
            return new PointOfInterest[size];
        }
    };
}
