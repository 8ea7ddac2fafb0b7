// Stand-in for Google Play services' geofencing client (not served). The fences of the process are
// kept here; a LocationFeed (LocationManager GPS fixes) runs while any fence is kept. On each fix
// (and at once from the last known fix when fences are added) every fence's inside/outside state is
// worked out; a fence seen for the first time fires according to the request's initial trigger,
// later ones on a change. For each PendingIntent and transition, PendingIntent.send(context, 0,
// fillIn) carries the transition, the triggering fences and the fix, read back by
// GeofencingEvent.fromIntent. Adding a fence with a kept request id replaces it. A request that would
// take the app past 100 fences fails with GEOFENCE_TOO_MANY_GEOFENCES and adds none.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    /**
     * The fences live only in this process's memory, so they vanish when the app's process dies.
     * The library's geofences stay registered with Play services until they are removed, they
     * expire or the device reboots.
     */
    private static final List<Fence> FENCES = new ArrayList<>();
    private static final int MAX_FENCES = 100;
    private static Context appContext;
    private static LocationFeed feed;

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (FENCES) {
            int kept = 0;
            for (Fence fence : FENCES) {
                boolean replaced = false;
                for (Geofence geofence : request.getGeofences()) {
                    replaced |= geofence.getRequestId().equals(fence.geofence.getRequestId());
                }
                kept += replaced ? 0 : 1;
            }
            if (kept + request.getGeofences().size() > MAX_FENCES) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES,
                        GeofenceStatusCodes.getStatusCodeString(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES))));
            }
            for (Geofence geofence : request.getGeofences()) {
                removeWhere(null, geofence.getRequestId());
                FENCES.add(new Fence(geofence, pendingIntent, request.getInitialTrigger()));
            }
            try {
                startFeed(context);
            } catch (SecurityException e) {
                removeWhere(pendingIntent, null);
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, e.getMessage())));
            }
        }
        final Location last = LocationFeed.locationManager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFix(last);
                }
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            removeWhere(pendingIntent, null);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (FENCES) {
            for (String id : requestIds) {
                removeWhere(null, id);
            }
        }
        return Tasks.forResult(null);
    }

    /** Removes the fences of a PendingIntent, or the fence with a request id; stops the feed when none is left. */
    private static void removeWhere(PendingIntent pendingIntent, String requestId) {
        Iterator<Fence> it = FENCES.iterator();
        while (it.hasNext()) {
            Fence fence = it.next();
            if ((pendingIntent != null && pendingIntent.equals(fence.pendingIntent))
                    || (requestId != null && requestId.equals(fence.geofence.getRequestId()))) {
                it.remove();
            }
        }
        if (FENCES.isEmpty() && feed != null) {
            feed.stop(appContext);
            feed = null;
        }
    }

    private static void startFeed(Context context) {
        if (feed != null) {
            return;
        }
        appContext = context;
        LocationFeed newFeed = new LocationFeed() {
            @Override
            public void onLocationChanged(Location location) {
                onFix(location);
            }
        };
        // Fences are checked only against GPS fixes from LocationManager, whereas the library uses
        // fused location from several sources.
        newFeed.start(context, Looper.getMainLooper());
        feed = newFeed;
    }

    private static void onFix(Location location) {
        Map<PendingIntent, List<Geofence>> entered = new LinkedHashMap<>();
        Map<PendingIntent, List<Geofence>> left = new LinkedHashMap<>();
        synchronized (FENCES) {
            for (Fence fence : FENCES) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        fence.geofence.getLatitude(), fence.geofence.getLongitude(), distance);
                boolean inside = distance[0] <= fence.geofence.getRadius();
                // The initial trigger here honours only ENTER and EXIT. INITIAL_TRIGGER_DWELL,
                // which the library supports, never fires.
                boolean fires = fence.inside == null
                        ? (fence.initialTrigger & (inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT)) != 0
                        : fence.inside != inside;
                fence.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if (fires && (fence.geofence.getTransitionTypes() & transition) != 0) {
                    Map<PendingIntent, List<Geofence>> target = inside ? entered : left;
                    if (!target.containsKey(fence.pendingIntent)) {
                        target.put(fence.pendingIntent, new ArrayList<Geofence>());
                    }
                    target.get(fence.pendingIntent).add(fence.geofence);
                }
            }
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, location);
        send(left, Geofence.GEOFENCE_TRANSITION_EXIT, location);
    }

    private static void send(Map<PendingIntent, List<Geofence>> triggered, int transition, Location location) {
        for (Map.Entry<PendingIntent, List<Geofence>> entry : triggered.entrySet()) {
            List<Geofence> fences = entry.getValue();
            String[] ids = new String[fences.size()];
            double[] latitudes = new double[fences.size()];
            double[] longitudes = new double[fences.size()];
            float[] radii = new float[fences.size()];
            for (int i = 0; i < fences.size(); i++) {
                ids[i] = fences.get(i).getRequestId();
                latitudes[i] = fences.get(i).getLatitude();
                longitudes[i] = fences.get(i).getLongitude();
                radii[i] = fences.get(i).getRadius();
            }
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putExtra(GeofencingEvent.EXTRA_IDS, ids)
                    .putExtra(GeofencingEvent.EXTRA_LATITUDES, latitudes)
                    .putExtra(GeofencingEvent.EXTRA_LONGITUDES, longitudes)
                    .putExtra(GeofencingEvent.EXTRA_RADII, radii)
                    .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
            try {
                entry.getKey().send(appContext, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.w("GeofencingClient", "PendingIntent cancelled; its geofences are dropped");
                synchronized (FENCES) {
                    removeWhere(entry.getKey(), null);
                }
            }
        }
    }
}
