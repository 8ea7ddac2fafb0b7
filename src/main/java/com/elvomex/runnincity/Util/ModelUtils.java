/*
 * Maps a route category to its localized label.
 */
package com.elvomex.runnincity.Util;

import android.content.Context;

import com.elvomex.runnincity.Model.Route;
import com.elvomex.runnincity.R;

/**
 * Display texts for model values.
 */
public class ModelUtils {

    /**
     * Label of a route category; an unknown category reads as touristic.
     */
    public static CharSequence getCategoryStringFrom(Context context, Route.Category category) {
        // The null check must come before the switch, because switching on a null enum throws
        // NullPointerException.
        if (category == null) {
            return context.getString(R.string.category_touristic);
        }
        switch (category) {
            case challenge:
                return context.getString(R.string.category_challenge);
            case training:
                return context.getString(R.string.category_training);
            case thematic:
                return context.getString(R.string.category_thematic);
            // Catches touristic as well as any category without its own case.
            default:
                return context.getString(R.string.category_touristic);
        }
    }
}
