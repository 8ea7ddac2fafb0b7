// Stand-in for the maps SDK (not served): a calculated route's unique id and length in metres.
package com.zentatec.ngx.routing;

public class SKRouteInfo {
    private final int routeID;
    private final int distance;

    public SKRouteInfo(int routeID, int distance) {
        this.routeID = routeID;
        this.distance = distance;
    }

    public int getRouteID() {
        return routeID;
    }

    public int getDistance() {
        return distance;
    }
}
