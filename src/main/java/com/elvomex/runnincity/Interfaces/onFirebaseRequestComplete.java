package com.elvomex.runnincity.Interfaces;

import com.elvomex.runnincity.Util.FirebaseRequestError;

/**
 * Result of a Firebase request: completion (true, false or null when nothing was fetched) or an error.
 */
public interface onFirebaseRequestComplete {
    void onCompletion(Boolean complete);

    void onFirebaseError(FirebaseRequestError.Error error);
}
