package com.elvomex.runnincity.Interfaces;

/**
 * An information dialog was closed.
 */
public interface OnAlertClosed {
    void onClosed();
}
