/*
 * Models a country record read from a Firebase snapshot: its key, its localized name and a flag
 * picture held as a Base64 string. Instances can be passed between Android components as a
 * Parcelable, but only the key and name travel through the parcel.
 */
package com.elvomex.runnincity.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.elvomex.runnincity.Util.AppUtils;

/**
 * Class encapsulant un pays
 */
public class Country implements Parcelable {

    // Clef Firebase
    private String key;

    // Drapeau du pays encodé en Base64
    private String FlagBase64;

    // Nom du pays
    private String name;

    public Country() {
        this.key = "";
        this.name = "";
        FlagBase64 = "";
    }

    public Country(String key) {
        this.key = key;
        this.name = "";
        FlagBase64 = "";
    }

    /**
     * Takes the name in the user's language through AppUtils. The flag is only set when a
     * FlagPicture child exists, so without one the flag stays null rather than empty. A
     * FlagPicture value that is not a String falls back to an empty flag and is logged with the
     * country key.
     */
    public Country(DataSnapshot data) {
        this.key = data.getKey();
        this.name = AppUtils.getInstance().fetchParameterWithUserLanguage(data,"Name").getValue();
        if (data.hasChild("FlagPicture"))
            try {
                FlagBase64 = (String) data.child("FlagPicture").getValue();
            } catch (ClassCastException ex) {
                FlagBase64 = "";
                Log.d("CastException", ex.getLocalizedMessage() + " Country ID : " + this.key);
            }
    }

    public String getKey() {
        return key;
    }

    public String getFlagCountry() {
        return FlagBase64;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setFlagCountry(String flagBase64) {
        FlagBase64 = flagBase64;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Country{" +
                "key='" + key + '\'' +
                ", FlagBase64='" + FlagBase64 + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only key then name; the flag is not parceled, so a country rebuilt from a parcel has
     * a null flag.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(key);
        parcel.writeString(this.name);
    }

    /**
     * Must read in the same order writeToParcel writes: key first, then name.
     */
    private Country(Parcel source){
        this.key = source.readString();
        this.name = source.readString();
    }

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>(){

        @Override
        public Country createFromParcel(Parcel parcel) {
            return new Country(parcel);
        }

        @Override
        public Country[] newArray(int i) {
            return new Country[i];
        }
    };
}
