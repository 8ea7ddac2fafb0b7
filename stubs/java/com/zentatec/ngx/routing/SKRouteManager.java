// Stand-in for the maps SDK's routing engine (SDK not served). A route goes straight through the
// given points (legs between them, great-circle lengths); an advice is made at each point where the
// bearing turns by 30 degrees or more (slight under 60, hard over 135; right when the bearing grows)
// plus one at the destination. Routes are kept by unique id; the latest becomes the current route.
// The listener hears onRouteCalculationCompleted then onAllRoutesCompleted, or
// onRouteCalculationFailed for fewer than two distinct points, on the main looper.
package com.zentatec.ngx.routing;

import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.util.SKGeoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SKRouteManager {
    private static final SKRouteManager INSTANCE = new SKRouteManager();
    private static final double MIN_TURN_DEGREES = 30;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, List<SKCoordinate>> coordinates = new HashMap<>();
    private final Map<Integer, List<SKRouteAdvice>> advices = new HashMap<>();
    private SKRouteListener routeListener;
    private int nextRouteId = 1;
    private int currentRouteId = -1;

    public static SKRouteManager getInstance() {
        return INSTANCE;
    }

    public void setRouteListener(SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }

    public void calculateRoute(SKRouteSettings settings) {
        List<SKCoordinate> points = new ArrayList<>();
        if (settings.getStartCoordinate() != null && settings.getDestinationCoordinate() != null) {
            points.add(settings.getStartCoordinate());
            points.add(settings.getDestinationCoordinate());
        }
        calculate(points);
    }

    public void calculateRouteWithPoints(List<SKPosition> positions, SKRouteSettings settings) {
        List<SKCoordinate> points = new ArrayList<>();
        for (SKPosition position : positions) {
            points.add(position.getCoordinate());
        }
        calculate(points);
    }

    public List<SKCoordinate> getCoordinatesForRouteByUniqueId(int routeId) {
        List<SKCoordinate> route = coordinates.get(routeId);
        return route == null ? null : new ArrayList<>(route);
    }

    public List<SKRouteAdvice> getAdviceListForRouteByUniqueId(int routeId) {
        List<SKRouteAdvice> list = advices.get(routeId);
        return list == null ? null : new ArrayList<>(list);
    }

    /** Unique id of the current route, or -1. */
    public int getCurrentRouteUniqueId() {
        return currentRouteId;
    }

    public void setCurrentRouteByUniqueId(int routeId) {
        if (coordinates.containsKey(routeId)) {
            currentRouteId = routeId;
        }
    }

    public void clearCurrentRoute() {
        currentRouteId = -1;
    }

    /** Forgets every route except the current one. */
    public void clearAllRoutesFromCache() {
        Iterator<Integer> ids = coordinates.keySet().iterator();
        while (ids.hasNext()) {
            int id = ids.next();
            if (id != currentRouteId) {
                ids.remove();
                advices.remove(id);
            }
        }
    }

    /** Fits the shown map view to the route's extent. */
    public void zoomMapToCurrentRoute(int routeId) {
        List<SKCoordinate> route = coordinates.get(routeId);
        SKMapSurfaceView mapView = SKMapSurfaceView.getShownMapView();
        if (route == null || mapView == null) {
            return;
        }
        double north = -90, south = 90, west = 180, east = -180;
        for (SKCoordinate c : route) {
            north = Math.max(north, c.getLatitude());
            south = Math.min(south, c.getLatitude());
            west = Math.min(west, c.getLongitude());
            east = Math.max(east, c.getLongitude());
        }
        mapView.fitBoundingBox(new SKBoundingBox(new SKCoordinate(north, west), new SKCoordinate(south, east)), 60, 60, 60, 60);
    }

    /** Builds and keeps the route, makes it current, and tells the listener. */
    private void calculate(List<SKCoordinate> input) {
        final List<SKCoordinate> points = new ArrayList<>();
        for (SKCoordinate c : input) {
            if (points.isEmpty() || SKGeoUtils.calculateAirDistanceBetweenCoordinates(points.get(points.size() - 1), c) > 0.5) {
                points.add(new SKCoordinate(c.getLatitude(), c.getLongitude()));
            }
        }
        if (points.size() < 2) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (routeListener != null) {
                        routeListener.onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode.ROUTE_CANNOT_BE_CALCULATED);
                    }
                }
            });
            return;
        }
        List<SKRouteAdvice> list = new ArrayList<>();
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += SKGeoUtils.calculateAirDistanceBetweenCoordinates(points.get(i - 1), points.get(i));
            if (i < points.size() - 1) {
                double turn = SKGeoUtils.bearing(points.get(i), points.get(i + 1)) - SKGeoUtils.bearing(points.get(i - 1), points.get(i));
                turn = (turn + 540) % 360 - 180;
                if (Math.abs(turn) >= MIN_TURN_DEGREES) {
                    SKRouteAdvice.SKStreetDirection direction = direction(turn);
                    list.add(new SKRouteAdvice(list.size(), points.get(i), (int) Math.round(length), direction, instruction(direction), ""));
                }
            }
        }
        list.add(new SKRouteAdvice(list.size(), points.get(points.size() - 1), (int) Math.round(length),
                SKRouteAdvice.SKStreetDirection.DIRECTION_NO_TURN, "you have reached your destination", ""));
        final int id = nextRouteId++;
        coordinates.put(id, points);
        advices.put(id, list);
        currentRouteId = id;
        final SKRouteInfo info = new SKRouteInfo(id, (int) Math.round(length));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (routeListener != null) {
                    routeListener.onRouteCalculationCompleted(info);
                    routeListener.onAllRoutesCompleted();
                }
            }
        });
    }

    private static SKRouteAdvice.SKStreetDirection direction(double turn) {
        double a = Math.abs(turn);
        if (turn > 0) {
            return a < 60 ? SKRouteAdvice.SKStreetDirection.DIRECTION_SLIGHT_RIGHT
                    : a <= 135 ? SKRouteAdvice.SKStreetDirection.DIRECTION_RIGHT : SKRouteAdvice.SKStreetDirection.DIRECTION_HARD_RIGHT;
        }
        return a < 60 ? SKRouteAdvice.SKStreetDirection.DIRECTION_SLIGHT_LEFT
                : a <= 135 ? SKRouteAdvice.SKStreetDirection.DIRECTION_LEFT : SKRouteAdvice.SKStreetDirection.DIRECTION_HARD_LEFT;
    }

    private static String instruction(SKRouteAdvice.SKStreetDirection direction) {
        switch (direction) {
            case DIRECTION_SLIGHT_LEFT:
                return "bear left";
            case DIRECTION_LEFT:
                return "turn left";
            case DIRECTION_HARD_LEFT:
                return "turn sharply left";
            case DIRECTION_SLIGHT_RIGHT:
                return "bear right";
            case DIRECTION_RIGHT:
                return "turn right";
            case DIRECTION_HARD_RIGHT:
                return "turn sharply right";
            default:
                return "carry straight on";
        }
    }
}
