package com.elvomex.runnincity.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide store for objects handed from one screen to the next that are too large or not
 * fit for an Intent (a route, a map screenshot, weather data, ...).
 */
public class ExtendedDataHolder {

    private static final ExtendedDataHolder instance = new ExtendedDataHolder();

    private final Map<String, Object> extras = new HashMap<>();

    protected ExtendedDataHolder() {
    }

    public static ExtendedDataHolder getInstance() {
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
