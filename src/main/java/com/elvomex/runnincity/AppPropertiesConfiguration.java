package com.elvomex.runnincity;

import java.util.List;

/**
 * Static, mutable settings shared across the whole app; any code can reassign them at runtime, so
 * readers see the current value, not necessarily the default.
 */
public class AppPropertiesConfiguration {

    // Parameters
    public static String idCity = "V0"; // default 'V0'

    public static boolean isBreezometerFeatureActivated = true; // default 'true'
    public static boolean isAllergensFeatureActivated = true; // default 'true'
    public static boolean isPictureSharingFeatureActivated = true; // default 'true'
    public static boolean isGeofenceNotificationFeatureActivated = true; // default 'true'
    public static boolean isDecathlonLoginActivated = true; // default 'true'
    public static boolean isRouteListFiltersFeatureActivated = true; // default 'true'
    public static boolean isLoginAnonymousOnly = true; // default 'true'

    /**
     * Null means no route ids are set; readers must check for null before use.
     */
    public static List<String> idRoutesManualNavigation = null; // default 'null'
    public static List<String> idRoutesMightBeClosed = null; // default 'null'

}
