/*
 * Models a fitness or fountain spot read from a Firebase DataSnapshot, where the snapshot key
 * becomes the id and the Range, Latitude and Longitude children fill the range and coordinate.
 * Missing or non-numeric children leave those values null instead of failing. isReadyToSpeak
 * reports true once, when a position first comes within range, and then marks the spot as seen.
 * Callers must set seen, and must have a non-null range and location, before calling it.
 */
package com.elvomex.runnincity.Model;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.util.SKGeoUtils;

public class UrbanFurniture {

    private String id;
    /**
     * Stays null when the child is missing or holds a value that is not a number.
     */
    private Integer range; //régler le type du range (int / long / etc..)
    private SKCoordinate location;
    private TypeFurniture type;
    private Boolean seen;

    public enum TypeFurniture {
        fitness,
        fountain,
        /**
         * Used by the no-argument constructor when no kind is given.
         */
        defaut
    }

    public UrbanFurniture() {
        this.id = null;
        this.range = null;
        this.location = null;
        this.type = TypeFurniture.defaut;
        this.seen = null;
    }

    public UrbanFurniture(DataSnapshot datas, TypeFurniture type) {
        this.id = datas.getKey();
        this.type = type;

        if (datas.hasChild("Range")) {
            try {
                // Firebase may return a Long or a Double, so both are read through Number. A
                // fractional value is truncated, for example 25.7 becomes 25.
                this.range = ((Number) datas.child("Range").getValue()).intValue();
            } catch (ClassCastException exception) {
                Log.d("CastException", exception.getLocalizedMessage() + " Urban Furniture ID : " + datas.getKey());
            }
        } else {
            this.range = null;
        }

        Double latitude;
        if (datas.hasChild("Latitude")) {
            try {
                latitude = ((Number) datas.child("Latitude").getValue()).doubleValue();
            } catch (ClassCastException exception) {
                latitude = null;
                Log.d("CastException", exception.getLocalizedMessage() + " Urban Furniture ID : " + datas.getKey());
            }
        } else {
            latitude = null;
        }

        Double longitude;
        if (datas.hasChild("Longitude")) {
            try {
                longitude = ((Number) datas.child("Longitude").getValue()).doubleValue();
            } catch (ClassCastException exception) {
                longitude = null;
                Log.d("CastException", exception.getLocalizedMessage() + " Urban Furniture ID : " + datas.getKey());
            }
        } else {
            longitude = null;
        }

        // A coordinate is built only when both values parsed; otherwise location stays null.
        if (longitude == null || latitude == null) {
            this.location = null;
        } else {
            this.location = new SKCoordinate(latitude, longitude);
        }
    }

    /**
     * seen is unboxed here, so it must have been set first, since both constructors leave it null.
     * range and location must also be non-null.
     */
    public Boolean isReadyToSpeak(SKCoordinate currentPosition) {
        if (!this.seen) {
            Double distancePOI = Math.abs(SKGeoUtils.calculateAirDistanceBetweenCoordinates(currentPosition, this.location));
            // The distance is compared directly with range, so both must be in the same unit.
            if (distancePOI < this.range) {
                // Marking the spot as seen makes later calls return false until setSeen(false) is
                // called.
                this.seen = true;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    //--------------------------------------------------------------------
    // GETTERS AND SETTERS
    //--------------------------------------------------------------------

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getRange() {
        return range;
    }

    public void setRange(Integer range) {
        this.range = range;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public TypeFurniture getType() {
        return type;
    }

    public void setType(TypeFurniture type) {
        this.type = type;
    }

    public Boolean getSeen() {
        return seen;
    }

    public void setSeen(Boolean seen) {
        this.seen = seen;
    }
}
