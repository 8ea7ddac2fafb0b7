// Stand-in for the maps SDK's position provider (SDK not served): hands on android.location
// LocationManager fixes (GPS and/or network provider, listener on the main looper) as SKPosition.
package com.zentatec.ngx.positioner;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public class SKCurrentPositionProvider {
    private final LocationManager locationManager;
    private SKCurrentPositionListener listener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onCurrentPositionUpdate(new SKPosition(location));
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

    public SKCurrentPositionProvider(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setCurrentPositionListener(SKCurrentPositionListener listener) {
        this.listener = listener;
    }

    public void requestLocationUpdates(boolean useGps, boolean useNetwork, boolean useMockLocation) {
        stopLocationUpdates();
        if (useGps) {
            request(LocationManager.GPS_PROVIDER);
        }
        if (useNetwork) {
            request(LocationManager.NETWORK_PROVIDER);
        }
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    private void request(String provider) {
        try {
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w("SKCurrentPositionProvider", "no updates from " + provider + ": " + e.getMessage());
        }
    }
}
