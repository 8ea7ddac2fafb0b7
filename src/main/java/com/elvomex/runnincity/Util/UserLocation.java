/*
 * Answers exactly once per request. It first takes the newest cached fix among the enabled GPS and
 * network providers. If none exists, it listens on those providers and reports the first new fix.
 * A null result means the service is missing, no provider is enabled, or permission was refused.
 */
package com.elvomex.runnincity.Util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * One-shot current position: the freshest last known fix of the GPS or network provider, or else
 * the next fix one of them reports. The callers check the location permission first.
 */
public class UserLocation {

    /**
     * Receives the position, or null when no provider is enabled or allowed.
     */
    public interface LocationResult {
        /**
         * May be called before getLocation returns, when the result comes from a cached fix or a
         * failure, or later on the main thread when a new fix arrives.
         */
        void locationFetched(Location location);
    }

    public void getLocation(Context context, final LocationResult result) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no location service, null is delivered at once.
        if (manager == null) {
            result.locationFetched(null);
            return;
        }
        try {
            Location best = null;
            boolean anyEnabled = false;
            // Checks GPS before network.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!manager.isProviderEnabled(provider)) {
                    continue;
                }
                anyEnabled = true;
                Location last = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time. Because the comparison is strict, GPS wins a
                // tie.
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
            // If a cached fix exists, no updates are requested. If no provider is enabled, best is
            // still null, so null is delivered.
            if (best != null || !anyEnabled) {
                result.locationFetched(best);
                return;
            }
            final LocationListener listener = new LocationListener() {
                // One listener serves both providers. The flag stops a second fix that is already
                // queued from calling the result again after removeUpdates.
                private boolean delivered = false;

                @Override
                public void onLocationChanged(Location location) {
                    manager.removeUpdates(this);
                    if (!delivered) {
                        delivered = true;
                        result.locationFetched(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    // Passing 0 time and 0 distance asks for the first fix as soon as possible,
                    // delivered on the main looper. There is no timeout, so the result is called
                    // only once some provider reports a fix.
                    manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // Thrown when location permission is refused, which is delivered as null.
            result.locationFetched(null);
        }
    }
}
