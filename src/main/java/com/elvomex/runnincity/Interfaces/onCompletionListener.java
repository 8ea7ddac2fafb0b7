package com.elvomex.runnincity.Interfaces;

/**
 * A user update finished, successfully or not.
 */
public interface onCompletionListener {
    void onSuccess(boolean success);
}
