// Stand-in for the maps SDK tools (not served): progress of SKToolsDownloadManager, on the main looper.
package com.zentatec.ngx.sdktools.download;

public interface SKToolsDownloadListener {
    void onDownloadProgress(SKToolsDownloadItem item);

    void onDownloadCancelled(String itemCode);

    void onAllDownloadsCancelled();

    void onDownloadPaused(SKToolsDownloadItem item);

    void onInternetConnectionFailed(SKToolsDownloadItem item, boolean retry);

    void onNotEnoughMemoryOnCurrentStorage(SKToolsDownloadItem item);

    void onInstallStarted(SKToolsDownloadItem item);

    void onInstallFinished(SKToolsDownloadItem item);
}
