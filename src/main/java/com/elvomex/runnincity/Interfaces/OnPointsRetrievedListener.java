package com.elvomex.runnincity.Interfaces;

import com.elvomex.runnincity.Model.Point.UserPoints;
import com.elvomex.runnincity.Util.FirebaseRequestError;

import java.util.ArrayList;

/**
 * Points given to the user, or the error.
 */
public interface OnPointsRetrievedListener {
    void onCompletion(ArrayList<UserPoints> userPoints);

    void onFirebaseError(FirebaseRequestError.Error error);
}
