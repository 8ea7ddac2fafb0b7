package com.elvomex.runnincity.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide one-shot flags telling the navigation screen which screen started it
 * ("fromDetailsActivity", "fromRouteListActivity").
 */
public class StateNavigationHolder {

    private static final StateNavigationHolder instance = new StateNavigationHolder();

    private final Map<String, Object> extras = new HashMap<>();

    private StateNavigationHolder() {
    }

    public static StateNavigationHolder getInstance() {
        return instance;
    }

    public synchronized void putExtra(String name, Object object) {
        extras.put(name, object);
    }

    public synchronized Object getExtra(String name) {
        return extras.get(name);
    }

    public synchronized boolean hasExtra(String name) {
        return extras.containsKey(name);
    }

    public synchronized void clear() {
        extras.clear();
    }
}
