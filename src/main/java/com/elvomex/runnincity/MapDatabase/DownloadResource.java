package com.elvomex.runnincity.MapDatabase;

import com.zentatec.ngx.sdktools.download.SKToolsDownloadItem;

/**
 * Something the user can download (a map package), with the state of its download:
 * 0 idle, 1 queued, 2 downloading, 3 paused, 4 downloaded, 5 installing, 6 installed.
 */
public abstract class DownloadResource {

    private String code;
    private String name;
    private byte downloadState;
    private long noDownloadedBytes;
    private String downloadPath;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /**
     * The item handed to the download manager: the code with the current state and progress.
     */
    public SKToolsDownloadItem toDownloadItem() {
        SKToolsDownloadItem item = new SKToolsDownloadItem(code);
        item.setDownloadState(downloadState);
        item.setNoDownloadedBytes(noDownloadedBytes);
        return item;
    }
}
