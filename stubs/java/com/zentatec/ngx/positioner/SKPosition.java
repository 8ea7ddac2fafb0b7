// Stand-in for the maps SDK (not served): a position fix (coordinate, speed m/s, heading degrees,
// accuracies and altitude in metres).
package com.zentatec.ngx.positioner;

import android.location.Location;

import com.zentatec.ngx.SKCoordinate;

public class SKPosition {
    private final SKCoordinate coordinate;
    private double speed;
    private double heading;
    private double horizontalAccuracy;
    private double verticalAccuracy;
    private double altitude;

    public SKPosition(Location location) {
        this(location.getLatitude(), location.getLongitude());
        speed = location.getSpeed();
        heading = location.getBearing();
        horizontalAccuracy = location.getAccuracy();
        verticalAccuracy = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : 0;
        altitude = location.getAltitude();
    }

    public SKPosition(SKCoordinate coordinate) {
        this(coordinate.getLatitude(), coordinate.getLongitude());
    }

    public SKPosition(double latitude, double longitude) {
        coordinate = new SKCoordinate(latitude, longitude);
    }

    public SKCoordinate getCoordinate() {
        return coordinate;
    }

    public double getSpeed() {
        return speed;
    }

    public double getHeading() {
        return heading;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }
}
