/*
 * Owns the fused-location subscription for a run and forwards the latest fix of each batch to
 * ApplicationRunner on the main thread. A bound client calls requestLocationUpdates and
 * removeLocationUpdates through LocalBinder, and the requestingLocationUpdates flag makes repeated
 * calls do nothing. Binding drops foreground state. Unbinding while updates are on starts the
 * service and promotes it to the foreground, so it outlives the unbind. onDestroy removes the
 * subscription.
 */
package com.elvomex.runnincity.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.elvomex.runnincity.Activity.NavigationActivity;
import com.elvomex.runnincity.ApplicationRunner;
import com.elvomex.runnincity.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import timber.log.Timber;

/**
 * Keeps receiving fused-location fixes during a run and hands each one to ApplicationRunner (the
 * app's last known position). Bound by NavigationActivity; when the screen unbinds (goes to the
 * background) while updates are on, the service runs in the foreground with a notification so
 * the fixes keep coming; it leaves the foreground when the screen binds again.
 */
public class LocationUpdatesService extends Service {

    /**
     * Used both to create the channel on Android O and later and to build the notification, so the
     * two must match.
     */
    private static final String CHANNEL_ID = "channel_location_updates";
    private static final int NOTIFICATION_ID = 12345678;
    /**
     * One fix per second is requested; the fastest interval is half of this, 500 ms.
     */
    private static final long UPDATE_INTERVAL_MS = 1000;

    private final IBinder mBinder = new LocalBinder();
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Set only after the request call returns without a SecurityException, so a refused permission
     * leaves it false and onUnbind will not go to the foreground.
     */
    private boolean requestingLocationUpdates = false;

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // When ApplicationRunner.instance is null, the fix is dropped.
            if (locationResult != null && ApplicationRunner.instance != null) {
                ApplicationRunner.instance.onLocationFetched(locationResult.getLastLocation());
            }
        }
    };

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.location_updates_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound screen is in front, so the service leaves the foreground; true also removes the
        // notification.
        stopForeground(true);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
        super.onRebind(intent);
    }

    /**
     * The screen left: keep the updates alive in the foreground.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (requestingLocationUpdates) {
            // startService makes the service a started one, so it keeps running after the last
            // client unbinds instead of being destroyed.
            startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // Returning true makes the system call onRebind rather than onBind when the screen binds
        // again, and onRebind also drops the foreground state.
        return true;
    }

    @Override
    public void onDestroy() {
        removeLocationUpdates();
        super.onDestroy();
    }

    /**
     * Starts the updates (once); needs the location permission.
     */
    public void requestLocationUpdates() {
        if (requestingLocationUpdates) {
            return;
        }
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL_MS);
        locationRequest.setFastestInterval(UPDATE_INTERVAL_MS / 2);
        try {
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
            requestingLocationUpdates = true;
        } catch (SecurityException e) {
            Timber.e(e, "Location permission missing");
        }
    }

    public void removeLocationUpdates() {
        if (requestingLocationUpdates) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            requestingLocationUpdates = false;
        }
    }

    private Notification buildNotification() {
        Intent openRun = new Intent(this, NavigationActivity.class);
        openRun.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. SINGLE_TOP and
        // REORDER_TO_FRONT bring back the existing run screen instead of stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openRun,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.location_updates_notification_title))
                .setContentText(getString(R.string.location_updates_notification_text))
                .setSmallIcon(R.drawable.logo_notification)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
    }
}
