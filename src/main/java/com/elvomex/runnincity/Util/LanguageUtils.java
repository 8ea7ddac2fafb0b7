/*
 * Carries one translated text together with its language code as an immutable pair. It is
 * Parcelable so it can be passed in an Intent or a Bundle. The Parcel constructor must read the
 * two strings in exactly the order writeToParcel writes them.
 */
package com.elvomex.runnincity.Util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A translated text together with the code of its language ("fr", "en", ...).
 */
public class LanguageUtils implements Parcelable {

    private final String languageCode;
    private final String value;

    public LanguageUtils(String languageCode, String value) {
        this.languageCode = languageCode;
        this.value = value;
    }

    /**
     * Reads the code first and the value second, matching writeToParcel. Swapping either order
     * would silently exchange the two fields.
     */
    protected LanguageUtils(Parcel in) {
        languageCode = in.readString();
        value = in.readString();
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Only the text is returned, without the code, so putting the object straight into a view
        // or a string concatenation shows just the translation. A null value gives null here.
        return value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(languageCode);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Parcel uses this to rebuild instances and arrays when unmarshalling.
     */
    public static final Creator<LanguageUtils> CREATOR = new Creator<LanguageUtils>() {
        @Override
        public LanguageUtils createFromParcel(Parcel in) {
            return new LanguageUtils(in);
        }

        @Override
        public LanguageUtils[] newArray(int size) {
            return new LanguageUtils[size];
        }
    };
}
