// Stand-in for the maps SDK's map version manager (SDK not served). The local map version is kept
// in <mapResourcesPath>/Maps/<Config.VERSION_FILE_NAME>; at initialisation it starts as the
// requested version when the file does not exist yet. updateMapsVersion stores a new version and
// tells the listener on the main looper. There is no version server.
package com.zentatec.ngx.versioning;

import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.Config;
import com.zentatec.ngx.SKMaps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SKVersioningManager {
    private static final SKVersioningManager INSTANCE = new SKVersioningManager();

    private int requestedMapVersion;
    private int localMapVersion;
    private SKMapVersioningListener mapUpdateListener;

    public static SKVersioningManager getInstance() {
        return INSTANCE;
    }

    public void setRequestedMapVersion(int version) {
        requestedMapVersion = version;
    }

    public int getLocalMapVersion() {
        return localMapVersion;
    }

    public void setMapUpdateListener(SKMapVersioningListener listener) {
        mapUpdateListener = listener;
    }

    public boolean updateMapsVersion(final int version) {
        localMapVersion = version;
        writeVersionFile();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mapUpdateListener != null) {
                    mapUpdateListener.onMapVersionSet(version);
                }
            }
        });
        return true;
    }

    /** Called by SKMaps.initializeSKMaps once the settings are known. */
    public void loadLocalVersion() {
        File file = versionFile();
        try {
            if (file.exists()) {
                localMapVersion = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
                return;
            }
        } catch (IOException | NumberFormatException e) {
            // an unreadable file counts as missing
        }
        localMapVersion = requestedMapVersion;
        writeVersionFile();
    }

    private File versionFile() {
        return new File(SKMaps.getInstance().getMapInitSettings().getMapsPath(), Config.VERSION_FILE_NAME);
    }

    private void writeVersionFile() {
        File file = versionFile();
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), String.valueOf(localMapVersion).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
