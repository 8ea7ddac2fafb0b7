package com.elvomex.runnincity.Interfaces;

/**
 * Called once the points rules are loaded (true) or could not be loaded (false).
 */
public interface OnPointsEnumInitialized {
    void onSuccess(Boolean success);
}
