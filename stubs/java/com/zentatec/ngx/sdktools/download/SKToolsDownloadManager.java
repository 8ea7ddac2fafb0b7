// Stand-in for the maps SDK tools' download manager (SDK not served), and for the map server behind
// it: no network. Items are handled one after the other on the main looper: the package's bytes
// arrive in CHUNKS steps (state 2, onDownloadProgress; step index 0 for the first half, 1 for the
// second), then state 4 (onDownloadProgress), onInstallStarted (state 5), the package folder is
// written through SKPackageManager.installPackage with the local map version, and
// onInstallFinished (state 6).
package com.zentatec.ngx.sdktools.download;

import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.packages.SKPackageManager;
import com.zentatec.ngx.versioning.SKVersioningManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;

public class SKToolsDownloadManager {
    private static final int CHUNKS = 4;

    private static SKToolsDownloadManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<SKToolsDownloadItem> queue = new ArrayDeque<>();
    private SKToolsDownloadListener listener;
    private boolean running;

    public static synchronized SKToolsDownloadManager getInstance(SKToolsDownloadListener listener) {
        if (instance == null) {
            instance = new SKToolsDownloadManager();
        }
        instance.listener = listener;
        return instance;
    }

    /** mapResourcesPath is the one SKMaps was initialised with; packages go under its Maps/downloads/. */
    public void startDownload(List<SKToolsDownloadItem> items, String mapResourcesPath) {
        for (SKToolsDownloadItem item : items) {
            item.setDownloadState((byte) 1);
            queue.add(item);
        }
        if (!running && !queue.isEmpty()) {
            running = true;
            handler.post(step);
        }
    }

    public boolean isDownloadProcessRunning() {
        return running;
    }

    public void cancelAllDownloads() {
        handler.removeCallbacks(step);
        queue.clear();
        running = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAllDownloadsCancelled();
            }
        });
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            SKToolsDownloadItem item = queue.peek();
            if (item == null) {
                running = false;
                return;
            }
            long total = Math.max(item.getTotalBytes(), 1);
            if (item.getNoDownloadedBytes() < total) {
                long chunk = (total + CHUNKS - 1) / CHUNKS;
                long bytes = Math.min(total, item.getNoDownloadedBytes() + chunk);
                item.setNoDownloadedBytes(bytes);
                item.setCurrentStepIndex((byte) (bytes * 2 <= total ? 0 : 1));
                item.setDownloadState((byte) 2);
                listener.onDownloadProgress(item);
            } else {
                queue.poll();
                item.setDownloadState((byte) 4);
                listener.onDownloadProgress(item);
                item.setDownloadState((byte) 5);
                listener.onInstallStarted(item);
                try {
                    SKPackageManager.getInstance().installPackage(item.getItemCode(),
                            SKVersioningManager.getInstance().getLocalMapVersion(), item.getNoDownloadedBytes());
                } catch (IOException e) {
                    item.setDownloadState((byte) 0);
                    listener.onNotEnoughMemoryOnCurrentStorage(item);
                    handler.post(this);
                    return;
                }
                item.setDownloadState((byte) 6);
                listener.onInstallFinished(item);
            }
            handler.post(this);
        }
    };
}
