package com.elvomex.runnincity.Interfaces;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Picture loaded from storage, or no connection.
 */
public interface onBitmapFetched {
    void onCompletion(Bitmap bitmap) throws IOException;

    void onInternetError();
}
