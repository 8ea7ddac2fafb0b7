// Stand-in for the maps SDK's entry point (SDK not served). initializeSKMaps keeps the settings,
// creates the map folders, sets the local map version to the requested one if none is stored yet,
// and reports success to the listener on the main looper. No native library, no rendering.
package com.zentatec.ngx;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.versioning.SKVersioningManager;

import java.io.File;

public class SKMaps {
    public enum SKLanguage { LANGUAGE_EN, LANGUAGE_FR }

    public enum SKDistanceUnitType { DISTANCE_UNIT_KILOMETER_METERS }

    private static final SKMaps INSTANCE = new SKMaps();

    /** Set by the app after an app upgrade; the stand-in has no library data to refresh. */
    public boolean updateToLatestSDKVersion;

    private SKMapsInitSettings mapInitSettings;
    private boolean initialized;
    private byte connectivityMode;

    public static SKMaps getInstance() {
        return INSTANCE;
    }

    public void initializeSKMaps(Application application, final SKMapsInitializationListener listener,
                                 SKMapsInitSettings settings) {
        mapInitSettings = settings;
        new File(settings.getMapsPath(), "downloads").mkdirs();
        SKVersioningManager.getInstance().loadLocalVersion();
        initialized = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLibraryInitialized(true);
                }
            }
        });
    }

    public boolean isSKMapsInitialized() {
        return initialized;
    }

    public SKMapsInitSettings getMapInitSettings() {
        return mapInitSettings;
    }

    /** 1 offline, 2 online (as the app passes them); kept only. */
    public void setConnectivityMode(byte connectivityMode) {
        this.connectivityMode = connectivityMode;
    }

    public byte getConnectivityMode() {
        return connectivityMode;
    }
}
