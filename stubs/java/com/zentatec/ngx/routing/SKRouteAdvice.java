// Stand-in for the maps SDK (not served): a turn instruction at a point of a route. distance is
// measured from the route's start along the route, in metres. The stand-in has no street data, so
// street names are empty.
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;

public class SKRouteAdvice {
    public enum SKStreetDirection {
        DIRECTION_NO_TURN, DIRECTION_SLIGHT_LEFT, DIRECTION_LEFT, DIRECTION_HARD_LEFT,
        DIRECTION_SLIGHT_RIGHT, DIRECTION_RIGHT, DIRECTION_HARD_RIGHT
    }

    private final int adviceID;
    private final SKCoordinate coordinate;
    private final int distanceFromStart;
    private final SKStreetDirection streetDirection;
    private final String adviceInstruction;
    private final String streetName;

    public SKRouteAdvice(int adviceID, SKCoordinate coordinate, int distanceFromStart,
                         SKStreetDirection streetDirection, String adviceInstruction, String streetName) {
        this.adviceID = adviceID;
        this.coordinate = coordinate;
        this.distanceFromStart = distanceFromStart;
        this.streetDirection = streetDirection;
        this.adviceInstruction = adviceInstruction;
        this.streetName = streetName;
    }

    public int getAdviceID() {
        return adviceID;
    }

    public SKCoordinate getCoordinate() {
        return coordinate;
    }

    public int getDistanceFromStart() {
        return distanceFromStart;
    }

    public SKStreetDirection getStreetDirection() {
        return streetDirection;
    }

    public String getAdviceInstruction() {
        return adviceInstruction;
    }

    public String getStreetName() {
        return streetName;
    }
}
