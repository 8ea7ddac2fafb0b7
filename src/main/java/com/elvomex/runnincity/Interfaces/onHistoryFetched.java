package com.elvomex.runnincity.Interfaces;

import java.util.ArrayList;

/**
 * Ids of the routes the user has run, or why they could not be read.
 */
public interface onHistoryFetched {
    void onCompletion(ArrayList<String> routeIds);

    void onInternetError();

    void onInvalidToken();
}
