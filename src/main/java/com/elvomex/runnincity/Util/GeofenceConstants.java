/*
 * Fixed geofence settings shared as static constants.
 */
package com.elvomex.runnincity.Util;

public class GeofenceConstants {

    public static final String GEOFENCES_ADDED_KEY = "android.support.multidex.GEOFENCES_ADDED_KEY";
    public static final int RADIUS_GEOFENCE_CITY = 20000;
    public static final int RADIUS_GEOFENCE_USER = 40000;
    public static final int MAX_GEOFENCES_PER_DEVICE = 100;
    /**
     * 1000 × 60 × 60 = 3600000.
     */
    public static final int INTERVAL_GEOFENCE_REFRESH_LOCATION = 1000 * 60 * 60;
    /**
     * Derived from the city radius: 20000 × 10 = 200000.
     */
    public static final int RADIUS_DETECT_GEOFENCES = RADIUS_GEOFENCE_CITY * 10;
}
