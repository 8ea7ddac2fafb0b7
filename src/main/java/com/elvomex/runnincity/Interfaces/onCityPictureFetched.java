package com.elvomex.runnincity.Interfaces;

import android.graphics.Bitmap;

/**
 * Picture of a city once loaded.
 */
public interface onCityPictureFetched {
    void onCompletion(Bitmap bitmap);
}
