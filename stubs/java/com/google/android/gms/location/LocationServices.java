// Stand-in for Google Play services location's entry point (not served): the API token, the older
// FusedLocationApi, the fused location client and the geofencing client.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * FusedLocationApi ignores the LocationRequest's priority and intervals and passes on every GPS
 * fix from LocationManager on the main looper; it does not check that the GoogleApiClient is
 * connected, where Play services throws IllegalStateException.
 */
public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, LocationFeed> feeds = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return LocationFeed.locationManager(client.getContext()).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            LocationFeed feed = new LocationFeed() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            feed.start(client.getContext(), Looper.getMainLooper());
            feeds.put(listener, feed);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            LocationFeed feed = feeds.remove(listener);
            if (feed != null) {
                feed.stop(client.getContext());
            }
        }
    };

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
