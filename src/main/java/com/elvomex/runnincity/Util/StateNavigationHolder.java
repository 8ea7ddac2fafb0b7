package com.elvomex.runnincity.Util;

/**
 * Process-wide one-shot flags telling the navigation screen which screen started it
 * ("fromDetailsActivity", "fromRouteListActivity"); a store of its own, beside ExtendedDataHolder's.
 */
public class StateNavigationHolder extends ExtendedDataHolder {

    private static final StateNavigationHolder instance = new StateNavigationHolder();

    private StateNavigationHolder() {
    }

    public static StateNavigationHolder getInstance() {
        return instance;
    }
}
