// Stand-in for the maps SDK (not served): what SKRouteManager.calculateRoute goes between, and how.
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;

public class SKRouteSettings {
    public enum SKRouteMode { PEDESTRIAN, BICYCLE, CAR }

    public enum SKRouteConnectionMode { OFFLINE, ONLINE, HYBRID }

    private SKCoordinate startCoordinate;
    private SKCoordinate destinationCoordinate;
    private boolean requestAdvices;
    private SKRouteMode routeMode = SKRouteMode.PEDESTRIAN;
    private SKRouteConnectionMode routeConnectionMode = SKRouteConnectionMode.OFFLINE;

    public SKCoordinate getStartCoordinate() {
        return startCoordinate;
    }

    public void setStartCoordinate(SKCoordinate startCoordinate) {
        this.startCoordinate = startCoordinate;
    }

    public SKCoordinate getDestinationCoordinate() {
        return destinationCoordinate;
    }

    public void setDestinationCoordinate(SKCoordinate destinationCoordinate) {
        this.destinationCoordinate = destinationCoordinate;
    }

    public boolean isRequestAdvices() {
        return requestAdvices;
    }

    public void setRequestAdvices(boolean requestAdvices) {
        this.requestAdvices = requestAdvices;
    }

    public SKRouteMode getRouteMode() {
        return routeMode;
    }

    public void setRouteMode(SKRouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public SKRouteConnectionMode getRouteConnectionMode() {
        return routeConnectionMode;
    }

    public void setRouteConnectionMode(SKRouteConnectionMode routeConnectionMode) {
        this.routeConnectionMode = routeConnectionMode;
    }
}
