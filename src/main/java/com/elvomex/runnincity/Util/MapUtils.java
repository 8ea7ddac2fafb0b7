package com.elvomex.runnincity.Util;

import android.app.Activity;
import android.util.Log;

import com.elvomex.runnincity.Model.City;
import com.elvomex.runnincity.R;
import com.zentatec.ngx.SKMaps;

/**
 * Map helpers shared by the screens that show a city's map.
 */
public class MapUtils {

    private static final String TAG = "MapUtils";

    /**
     * Uses the offline map (connectivity mode 2) when the city's map package is installed,
     * otherwise the online map (mode 1), and warns when the online map has no network.
     */
    public static void switchMapStateForCity(Activity activity, City city) {
        boolean installed = city != null && city.checkIfMapInstalled();
        try {
            SKMaps.getInstance().setConnectivityMode(installed ? (byte) 2 : (byte) 1);
        } catch (IllegalStateException e) {
            Log.d(TAG, "map not ready: " + e.getLocalizedMessage());
        }
        if (!installed && !AppUtils.isInternetAvailable(activity)) {
            AlertCreator.createAlert(activity.getString(R.string.INFORMATION), activity.getString(R.string.ERROR_MAP_NO_INTERNET),
                    activity.getString(R.string.OK), activity).show();
        }
    }
}
