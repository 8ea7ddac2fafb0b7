// Stand-in for Google Play services availability (the services' host program is not on these
// machines; the stand-ins in stubs/ play its part, so it counts as available).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    /** The device's part: the services' status on this device (a test may take them away). */
    public static int deviceStatus = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return deviceStatus;
    }

    /** The status code's name, as the real basement library spells it (e.g. "SUCCESS"). */
    public String getErrorString(int errorCode) {
        return GoogleApiAvailabilityLight.getInstance().getErrorString(errorCode);
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Already available: a completed, successful task; otherwise a failed one (nothing to install here). */
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        if (deviceStatus != ConnectionResult.SUCCESS) {
            return Tasks.forException(new IllegalStateException(getErrorString(deviceStatus)));
        }
        return Tasks.forResult(null);
    }
}
