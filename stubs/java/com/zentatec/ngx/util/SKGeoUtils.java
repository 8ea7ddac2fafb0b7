// Stand-in for the maps SDK's geometry helpers (SDK not served): great-circle distances and bearings
// on a sphere of the mean earth radius.
package com.zentatec.ngx.util;

import com.zentatec.ngx.SKCoordinate;

public class SKGeoUtils {
    public static final double EARTH_RADIUS_METERS = 6371008.8;

    /** Haversine distance in metres. */
    public static double calculateAirDistanceBetweenCoordinates(SKCoordinate a, SKCoordinate b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Initial bearing from a to b in degrees, 0 = north, clockwise, in [0, 360). */
    public static double bearing(SKCoordinate a, SKCoordinate b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
}
