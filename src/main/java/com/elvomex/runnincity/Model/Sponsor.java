/*
 * Loads one sponsor's display data from the realtime database into mutable fields and carries it
 * between screens as a Parcelable. A Sponsor starts from its key alone, with empty strings and no
 * pins, until fetchAllData fills it asynchronously and sets dataFetched, which readers should
 * check first. The parcel keeps the fetched fields, the pins and the flag, but not the annotation
 * ids, which come back empty.
 */
package com.elvomex.runnincity.Model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvomex.runnincity.Interfaces.onFirebaseRequestComplete;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.FirebaseRequestError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zentatec.ngx.SKCoordinate;

import java.util.ArrayList;

/**
 * A route's sponsor, read from /Sponsor/<key>: Name, Description<LANG>, UrlWeb, LogoName and
 * IllustrationName (Storage files under /Sponsor/Logo/ and /Sponsor/Image/), LogoURL, ImageURL,
 * Vocal (the name as spoken) and GPS/<id>/{Latitude,Longitude} (map pins).
 */
public class Sponsor implements Parcelable {

    private String key;
    private String name = "";
    private String description = "";
    private String urlWeb = "";
    private String logoNameURL = "";
    private String illustrationURL = "";
    private String logoURL = "";
    private String imageURL = "";
    private String vocal = "";
    /**
     * Map pins, in the order the GPS children are read. Each fetch replaces this with a fresh
     * list, so a list taken earlier through getArrayGPS no longer follows the sponsor.
     */
    private ArrayList<SKCoordinate> arrayGPS = new ArrayList<>();
    /**
     * Unique ids of the map annotations showing this sponsor; not parcelled.
     */
    private ArrayList<Integer> idAnnotation = new ArrayList<>();
    /**
     * Set to true after a fetch finds the node or finds it missing. It stays false when the read
     * is cancelled, so false means either not loaded yet or failed.
     */
    private Boolean dataFetched = false;

    public Sponsor(String key) {
        this.key = key;
    }

    /**
     * Must read in exactly the order writeToParcel writes: the pin count, then a latitude and a
     * longitude per pin. Adding a field in only one of the two methods shifts every later value.
     */
    protected Sponsor(Parcel in) {
        key = in.readString();
        name = in.readString();
        description = in.readString();
        urlWeb = in.readString();
        logoNameURL = in.readString();
        illustrationURL = in.readString();
        logoURL = in.readString();
        imageURL = in.readString();
        vocal = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            arrayGPS.add(new SKCoordinate(in.readDouble(), in.readDouble()));
        }
        // Stored as one byte, with 1 for true; any other byte reads back as false.
        dataFetched = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(name);
        out.writeString(description);
        out.writeString(urlWeb);
        out.writeString(logoNameURL);
        out.writeString(illustrationURL);
        out.writeString(logoURL);
        out.writeString(imageURL);
        out.writeString(vocal);
        out.writeInt(arrayGPS.size());
        for (SKCoordinate coordinate : arrayGPS) {
            out.writeDouble(coordinate.getLatitude());
            out.writeDouble(coordinate.getLongitude());
        }
        // A null flag is written as 0, so it comes back as false.
        out.writeByte((byte) (dataFetched != null && dataFetched ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Sponsor> CREATOR = new Creator<Sponsor>() {
        @Override
        public Sponsor createFromParcel(Parcel in) {
            return new Sponsor(in);
        }

        @Override
        public Sponsor[] newArray(int size) {
            return new Sponsor[size];
        }
    };

    /**
     * Reads /Sponsor/<key> once. The listener gets true once the data is set, false when the node
     * does not exist, and the error when the read is cancelled.
     */
    public void fetchAllData(Context context, final onFirebaseRequestComplete listener) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("Sponsor").child(key);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node still marks the sponsor as fetched and leaves every field as it
                // was before the call.
                if (!snapshot.exists()) {
                    dataFetched = true;
                    listener.onCompletion(false);
                    return;
                }
                name = childString(snapshot, "Name");
                // Takes the language variant of Description chosen by AppUtils. Its value is
                // assigned directly, without the empty-string fallback that childString gives.
                description = AppUtils.getInstance().fetchParameterWithUserLanguage(snapshot, "Description").getValue();
                urlWeb = childString(snapshot, "UrlWeb");
                logoNameURL = childString(snapshot, "LogoName");
                illustrationURL = childString(snapshot, "IllustrationName");
                logoURL = childString(snapshot, "LogoURL");
                imageURL = childString(snapshot, "ImageURL");
                // Falls back to the display name when no spoken form is stored, so getVocal has
                // text whenever Name exists.
                vocal = snapshot.hasChild("Vocal") ? childString(snapshot, "Vocal") : name;
                arrayGPS = new ArrayList<>();
                for (DataSnapshot gps : snapshot.child("GPS").getChildren()) {
                    Object latitude = gps.child("Latitude").getValue();
                    Object longitude = gps.child("Longitude").getValue();
                    // Pins with a missing or non-numeric coordinate are skipped. Number covers
                    // both Long and Double, so a whole-number coordinate such as 2 is kept as 2.0.
                    if (latitude instanceof Number && longitude instanceof Number) {
                        arrayGPS.add(new SKCoordinate(((Number) latitude).doubleValue(), ((Number) longitude).doubleValue()));
                    }
                }
                // The fields are set before the flag and the listener call, so a listener that
                // reads the sponsor sees the new data.
                dataFetched = true;
                listener.onCompletion(true);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // dataFetched keeps its previous value, and FirebaseRequestError maps the error
                // before it reaches the listener.
                listener.onFirebaseError(FirebaseRequestError.checkDatabaseError(databaseError));
            }
        });
    }

    /**
     * Returns "" for an absent child and toString otherwise, so a number stored under Name becomes
     * its decimal text.
     */
    private static String childString(DataSnapshot snapshot, String child) {
        Object value = snapshot.child(child).getValue();
        return value == null ? "" : value.toString();
    }

    public String getKey() {
        return key;
    }

    public Boolean getDataFetched() {
        return dataFetched;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrlWeb() {
        return urlWeb;
    }

    public String getLogoNameURL() {
        return logoNameURL;
    }

    public String getIllustrationURL() {
        return illustrationURL;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getVocal() {
        return vocal;
    }

    public ArrayList<SKCoordinate> getArrayGPS() {
        return arrayGPS;
    }

    public ArrayList<Integer> getIdAnnotation() {
        // Returns the live list, so callers add annotation ids to it in place.
        return idAnnotation;
    }

    public void setIdAnnotation(ArrayList<Integer> idAnnotation) {
        this.idAnnotation = idAnnotation;
    }

    @Override
    public String toString() {
        return "Sponsor{" + key + ", " + name + "}";
    }
}
