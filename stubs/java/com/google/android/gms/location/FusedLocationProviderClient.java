// Stand-in for Google Play services' fused location client (not served): hands on the GPS fixes of
// android.location.LocationManager (see LocationFeed). Without the location permission the request
// throws SecurityException, as the real client does.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, LocationFeed> feeds = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(LocationFeed.locationManager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * This stub ignores the LocationRequest, so interval and priority change nothing, and every
     * fix comes from the GPS provider. The library fuses several sources to honour the request.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationFeed feed = new LocationFeed() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        feed.start(context, looper);
        feeds.put(callback, feed);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationFeed feed = feeds.remove(callback);
        if (feed != null) {
            feed.stop(context);
        }
        return Tasks.forResult(null);
    }
}
