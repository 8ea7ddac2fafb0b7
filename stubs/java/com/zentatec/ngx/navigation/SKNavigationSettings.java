// Stand-in for the maps SDK (not served): how SKNavigationManager guides; kept only.
package com.zentatec.ngx.navigation;

import com.zentatec.ngx.SKMaps;

public class SKNavigationSettings {
    public enum SKNavigationType { REAL, SIMULATION }

    public enum SKNavigationMode { PEDESTRIAN, BIKE, CAR }

    private SKNavigationType navigationType = SKNavigationType.REAL;
    private SKNavigationMode navigationMode = SKNavigationMode.PEDESTRIAN;
    private SKMaps.SKDistanceUnitType distanceUnit = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;
    private boolean showStreetNamesPopusOnRoute;

    public SKNavigationType getNavigationType() {
        return navigationType;
    }

    public void setNavigationType(SKNavigationType navigationType) {
        this.navigationType = navigationType;
    }

    public SKNavigationMode getNavigationMode() {
        return navigationMode;
    }

    public void setNavigationMode(SKNavigationMode navigationMode) {
        this.navigationMode = navigationMode;
    }

    public SKMaps.SKDistanceUnitType getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(SKMaps.SKDistanceUnitType distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public boolean isShowStreetNamesPopusOnRoute() {
        return showStreetNamesPopusOnRoute;
    }

    public void setShowStreetNamesPopusOnRoute(boolean showStreetNamesPopusOnRoute) {
        this.showStreetNamesPopusOnRoute = showStreetNamesPopusOnRoute;
    }
}
