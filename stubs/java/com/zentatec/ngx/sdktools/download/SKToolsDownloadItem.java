// Stand-in for the maps SDK tools' download item (SDK not served): one map package to fetch and
// install. States as the app uses them: 0 idle, 1 queued, 2 downloading, 3 paused, 4 downloaded,
// 5 installing, 6 installed.
package com.zentatec.ngx.sdktools.download;

public class SKToolsDownloadItem {
    private final String itemCode;
    private byte downloadState;
    private long noDownloadedBytes;
    private long totalBytes;
    private byte currentStepIndex;

    public SKToolsDownloadItem(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemCode() {
        return itemCode;
    }

    public byte getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(byte downloadState) {
        this.downloadState = downloadState;
    }

    public long getNoDownloadedBytes() {
        return noDownloadedBytes;
    }

    public void setNoDownloadedBytes(long noDownloadedBytes) {
        this.noDownloadedBytes = noDownloadedBytes;
    }

    /** Size of the whole package (all its files). */
    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /** Index of the package file being fetched (0 map data, 1 texts). */
    public byte getCurrentStepIndex() {
        return currentStepIndex;
    }

    public void setCurrentStepIndex(byte currentStepIndex) {
        this.currentStepIndex = currentStepIndex;
    }
}
