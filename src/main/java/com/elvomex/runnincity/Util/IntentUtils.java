package com.elvomex.runnincity.Util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Intents to other screens of the system.
 */
public class IntentUtils {

    /**
     * Opens the system settings page of this app (permissions, storage, ...).
     */
    public static void startInfoAppIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
