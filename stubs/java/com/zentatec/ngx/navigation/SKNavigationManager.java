// Stand-in for the maps SDK's navigation engine (SDK not served). While navigating, each position
// given to SKPositionerManager is matched to the current route of SKRouteManager (nearest point on
// the legs from the last matched place to 200 m ahead, so a loop's end is not taken for its start).
// From that place it works out the distances to the destination and to the next advice and tells
// the listener on the main looper: onUpdateNavigationState each time, onVisualAdviceChanged when the
// next advice changes, onSignalNewAdviceWithInstruction once an advice is within ANNOUNCE_METERS,
// onDestinationReached once within 20 m of the end. More than 50 m off the route it calls
// onReRoutingStarted and has a new route calculated from the position through the rest of the route.
package com.zentatec.ngx.navigation;

import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.positioner.SKPosition;
import com.zentatec.ngx.routing.SKRouteAdvice;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.util.SKGeoUtils;

import java.util.ArrayList;
import java.util.List;

public class SKNavigationManager {
    public static final int ANNOUNCE_METERS = 50;
    private static final double DESTINATION_METERS = 20;
    private static final double OFF_ROUTE_METERS = 50;
    private static final double LOOK_AHEAD_METERS = 200;
    private static final double LOOK_BACK_METERS = 30;

    private static final SKNavigationManager INSTANCE = new SKNavigationManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SKNavigationListener navigationListener;
    private SKMapSurfaceView mapView;
    private SKNavigationSettings settings;
    private boolean navigating;
    private int routeId = -1;
    private double progress;
    private int nextAdviceIndex = -1;
    private int announcedAdviceIndex = -1;
    private boolean destinationReached;

    public static SKNavigationManager getInstance() {
        return INSTANCE;
    }

    public void setMapView(SKMapSurfaceView mapView) {
        this.mapView = mapView;
    }

    public void setNavigationListener(SKNavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    public void startNavigation(SKNavigationSettings settings) {
        this.settings = settings;
        navigating = true;
        routeId = -1;
    }

    public void stopNavigation() {
        navigating = false;
        routeId = -1;
    }

    public boolean isNavigating() {
        return navigating;
    }

    /** Called by SKPositionerManager for every reported position. */
    public void onNewPosition(SKPosition position) {
        SKRouteManager routes = SKRouteManager.getInstance();
        int currentRoute = routes.getCurrentRouteUniqueId();
        if (!navigating || navigationListener == null || currentRoute < 0) {
            return;
        }
        if (currentRoute != routeId) {
            routeId = currentRoute;
            progress = 0;
            nextAdviceIndex = -1;
            announcedAdviceIndex = -1;
            destinationReached = false;
        }
        List<SKCoordinate> points = routes.getCoordinatesForRouteByUniqueId(routeId);
        List<SKRouteAdvice> advices = routes.getAdviceListForRouteByUniqueId(routeId);
        SKCoordinate here = position.getCoordinate();

        double legStart = 0;
        double bestDistance = Double.MAX_VALUE;
        double bestAlong = progress;
        int bestLeg = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            double legLength = SKGeoUtils.calculateAirDistanceBetweenCoordinates(points.get(i), points.get(i + 1));
            if (legStart + legLength >= progress - LOOK_BACK_METERS && legStart <= progress + LOOK_AHEAD_METERS) {
                double t = fractionAlong(points.get(i), points.get(i + 1), here);
                SKCoordinate onLeg = new SKCoordinate(
                        points.get(i).getLatitude() + t * (points.get(i + 1).getLatitude() - points.get(i).getLatitude()),
                        points.get(i).getLongitude() + t * (points.get(i + 1).getLongitude() - points.get(i).getLongitude()));
                double distance = SKGeoUtils.calculateAirDistanceBetweenCoordinates(here, onLeg);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestAlong = legStart + t * legLength;
                    bestLeg = i;
                }
            }
            legStart += legLength;
        }
        double length = legStart;

        if (bestDistance > OFF_ROUTE_METERS) {
            List<SKPosition> rest = new ArrayList<>();
            rest.add(position);
            for (int i = bestLeg + 1; i < points.size(); i++) {
                rest.add(new SKPosition(points.get(i)));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    navigationListener.onReRoutingStarted();
                }
            });
            routes.calculateRouteWithPoints(rest, null);
            return;
        }
        progress = bestAlong;

        int next = advices.size() - 1;
        for (int i = 0; i < advices.size(); i++) {
            if (advices.get(i).getDistanceFromStart() > progress) {
                next = i;
                break;
            }
        }
        SKRouteAdvice advice = advices.get(next);
        final SKNavigationState state = new SKNavigationState();
        state.distanceToDestination = Math.max(0, length - progress);
        state.currentAdviceDistanceToAdvice = (int) Math.max(0, Math.round(advice.getDistanceFromStart() - progress));
        state.adviceInstruction = state.currentAdviceDistanceToAdvice <= ANNOUNCE_METERS ? advice.getAdviceInstruction() : "";
        state.currentAdviceCurrentStreetName = next > 0 ? advices.get(next - 1).getStreetName() : "";
        state.currentAdviceNextStreetName = advice.getStreetName();
        state.currentStreetDirection = advice.getStreetDirection();
        if (next + 1 < advices.size()) {
            state.nextStreetDirection = advices.get(next + 1).getStreetDirection();
        }

        final boolean adviceChanged = next != nextAdviceIndex;
        nextAdviceIndex = next;
        final boolean announce = !state.adviceInstruction.isEmpty() && announcedAdviceIndex != next;
        if (announce) {
            announcedAdviceIndex = next;
        }
        final boolean arrived = !destinationReached && state.distanceToDestination <= DESTINATION_METERS;
        destinationReached |= arrived;
        handler.post(new Runnable() {
            @Override
            public void run() {
                navigationListener.onUpdateNavigationState(state);
                if (adviceChanged) {
                    navigationListener.onVisualAdviceChanged(true, false, state);
                }
                if (announce) {
                    navigationListener.onSignalNewAdviceWithInstruction(state.getAdviceInstruction());
                }
                if (arrived) {
                    navigationListener.onDestinationReached();
                }
            }
        });
    }

    /** Where on the leg a-b (0..1) the point nearest to p lies, on a local flat projection. */
    private static double fractionAlong(SKCoordinate a, SKCoordinate b, SKCoordinate p) {
        double cos = Math.cos(Math.toRadians(a.getLatitude()));
        double bx = (b.getLongitude() - a.getLongitude()) * cos;
        double by = b.getLatitude() - a.getLatitude();
        double px = (p.getLongitude() - a.getLongitude()) * cos;
        double py = p.getLatitude() - a.getLatitude();
        double squared = bx * bx + by * by;
        if (squared == 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, (px * bx + py * by) / squared));
    }
}
