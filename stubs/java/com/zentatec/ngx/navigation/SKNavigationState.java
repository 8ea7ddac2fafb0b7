// Stand-in for the maps SDK (not served): one guidance update. Distances in metres; the stand-in has
// no street data, so street names are empty and street types UNDEFINED; no advice images.
package com.zentatec.ngx.navigation;

import com.zentatec.ngx.routing.SKRouteAdvice;

public class SKNavigationState {
    public enum SKStreetType { UNDEFINED, FOOTWAY, PEDESTRIAN, RESIDENTIAL, PRIMARY }

    double distanceToDestination;
    int currentAdviceDistanceToAdvice;
    String adviceInstruction = "";
    String currentAdviceCurrentStreetName = "";
    String currentAdviceNextStreetName = "";
    SKStreetType currentAdviceNextOsmStreetType = SKStreetType.UNDEFINED;
    SKStreetType nextAdviceNextOsmStreetType = SKStreetType.UNDEFINED;
    SKRouteAdvice.SKStreetDirection currentStreetDirection = SKRouteAdvice.SKStreetDirection.DIRECTION_NO_TURN;
    SKRouteAdvice.SKStreetDirection nextStreetDirection = SKRouteAdvice.SKStreetDirection.DIRECTION_NO_TURN;
    String currentAdviceVisualAdviceFile;

    public double getDistanceToDestination() {
        return distanceToDestination;
    }

    public int getCurrentAdviceDistanceToAdvice() {
        return currentAdviceDistanceToAdvice;
    }

    /** The next advice's instruction once within SKNavigationManager.ANNOUNCE_METERS of it, else "". */
    public String getAdviceInstruction() {
        return adviceInstruction;
    }

    public String getCurrentAdviceCurrentStreetName() {
        return currentAdviceCurrentStreetName;
    }

    public String getCurrentAdviceNextStreetName() {
        return currentAdviceNextStreetName;
    }

    public SKStreetType getCurrentAdviceNextOsmStreetType() {
        return currentAdviceNextOsmStreetType;
    }

    public SKStreetType getNextAdviceNextOsmStreetType() {
        return nextAdviceNextOsmStreetType;
    }

    public SKRouteAdvice.SKStreetDirection getCurrentStreetDirection() {
        return currentStreetDirection;
    }

    public SKRouteAdvice.SKStreetDirection getNextStreetDirection() {
        return nextStreetDirection;
    }

    public String getCurrentAdviceVisualAdviceFile() {
        return currentAdviceVisualAdviceFile;
    }
}
