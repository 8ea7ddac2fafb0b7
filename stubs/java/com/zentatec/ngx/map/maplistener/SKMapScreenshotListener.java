// Stand-in for the maps SDK (not served): told of the bitmap asked for with SKMapSurfaceView.requestScreenshot.
package com.zentatec.ngx.map.maplistener;

import android.graphics.Bitmap;

public interface SKMapScreenshotListener {
    void onScreenshotReady(Bitmap bitmap);
}
