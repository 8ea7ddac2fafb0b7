// Stand-in for the maps SDK's logger (SDK not served): writes through android.util.Log.
package com.zentatec.ngx.util;

import android.util.Log;

public class SKLogging {
    /** level 0 debug, 1 info, 2 warning, 3 error. */
    public static void writeLog(String tag, String message, int level) {
        int priority = level <= 0 ? Log.DEBUG : level == 1 ? Log.INFO : level == 2 ? Log.WARN : Log.ERROR;
        Log.println(priority, tag, message);
    }
}
