package com.elvomex.runnincity.Interfaces;

import android.location.Location;

/**
 * Result of a location request.
 */
public interface OnUserLocationFetched {
    void onSuccess(Location location);

    void onFailure(Exception e);
}
