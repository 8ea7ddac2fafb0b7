// Part of the Google Play services location stand-in (not served): the fused provider is played by
// android.location.LocationManager's GPS provider (a Robolectric run sets fixes with
// shadowOf(locationManager).simulateLocation). Registers a listener for every fix, no minimum
// time or distance.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

abstract class LocationFeed implements android.location.LocationListener {
    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Throws SecurityException without the location permission. */
    void start(Context context, Looper looper) {
        locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this,
                looper != null ? looper : Looper.getMainLooper());
    }

    void stop(Context context) {
        locationManager(context).removeUpdates(this);
    }

    @Override
    public abstract void onLocationChanged(Location location);

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
