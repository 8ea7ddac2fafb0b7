// Stand-in for Google Play services location (not served): reads back the geofence transition that
// GeofencingClient put as extras on the fill-in intent of the app's PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the event from extras under this stub's own keys, not those Play services writes, so an
 * intent lacking them gives no fences, error -1 and transition -1; each fence is rebuilt with
 * NEVER_EXPIRE, whatever expiry it was added with.
 */
public class GeofencingEvent {
    static final String EXTRA_ERROR = "com.google.android.gms.location.stand_in.ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.TRANSITION";
    static final String EXTRA_IDS = "com.google.android.gms.location.stand_in.IDS";
    static final String EXTRA_LATITUDES = "com.google.android.gms.location.stand_in.LATITUDES";
    static final String EXTRA_LONGITUDES = "com.google.android.gms.location.stand_in.LONGITUDES";
    static final String EXTRA_RADII = "com.google.android.gms.location.stand_in.RADII";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.stand_in.LOCATION";

    private final int errorCode;
    private final int geofenceTransition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.geofenceTransition = geofenceTransition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> fences = null;
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids != null) {
            double[] latitudes = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
            double[] longitudes = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
            float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
            fences = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                fences.add(new Geofence(ids[i], latitudes[i], longitudes[i], radii[i], Geofence.NEVER_EXPIRE,
                        intent.getIntExtra(EXTRA_TRANSITION, 0)));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                fences, (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** -1 when the intent carries no transition. */
    public int getGeofenceTransition() {
        return geofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }

    @Override
    public String toString() {
        return "GeofencingEvent(transition=" + geofenceTransition + ", error=" + errorCode
                + ", fences=" + (triggeringGeofences == null ? 0 : triggeringGeofences.size()) + ")";
    }
}
