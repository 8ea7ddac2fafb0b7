// Stand-in for the maps SDK (not served): map version events of SKVersioningManager.
package com.zentatec.ngx.versioning;

public interface SKMapVersioningListener {
    void onNewVersionDetected(int version);

    void onMapVersionSet(int version);

    void onVersionFileDownloadTimeout();

    void onNoNewVersionDetected();
}
