/*
 * Turns a geofencing status code into a fixed English message through one static switch, for logs
 * or display.
 */
package com.elvomex.runnincity.Exceptions;

import android.content.Context;

/**
 * Readable text for the error codes of a geofencing event.
 */
public class GeofenceErrorMessages {

    // Status codes of the geofencing API.
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;
    private static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    private static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now (location may be turned off).";
            case GEOFENCE_TOO_MANY_GEOFENCES:
                return "Your app has registered too many geofences.";
            case GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "You have provided too many PendingIntents to the addGeofences() call.";
            default:
                // Any code other than the three above, for example 0, gets the generic text with
                // the number appended.
                return "Unknown geofence error (code " + errorCode + ").";
        }
    }
}
