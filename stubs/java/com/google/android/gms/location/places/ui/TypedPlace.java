/*
 * Part of the Places stand-in (Places service not available): a place that is just the typed name.
 */
package com.google.android.gms.location.places.ui;

import com.google.android.gms.location.places.Place;

class TypedPlace implements Place {

    private final String name;

    TypedPlace(String name) {
        this.name = name;
    }

    @Override
    public CharSequence getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Place{name=" + name + "}";
    }
}
