// Stand-in for the Firebase core SDK (not served): the default app, which only hands the
// application context to the other Firebase stand-ins.
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp DEFAULT = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return DEFAULT;
    }

    /** The running application (Firebase finds it through its init provider; here, the process's app). */
    public Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
