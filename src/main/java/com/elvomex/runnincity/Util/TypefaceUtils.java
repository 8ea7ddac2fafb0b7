/*
 * Caches one Typeface per font style, so each font asset is read from disk at most once per
 * process.
 */
package com.elvomex.runnincity.Util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's Gotham Rounded fonts, read once from assets/fonts/gothamrounded_<style>.otf.
 */
public class TypefaceUtils {

    /**
     * Shared by every caller and guarded by the synchronized getter.
     */
    private static final Map<FontStyle, Typeface> cache = new EnumMap<>(FontStyle.class);

    /**
     * Synchronized so two threads asking for the same style cannot both read the asset. The file
     * name is taken from the enum constant's name.
     */
    public static synchronized Typeface getGothamFont(FontStyle style, Context context) {
        Typeface typeface = cache.get(style);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/gothamrounded_" + style.name() + ".otf");
            cache.put(style, typeface);
        }
        return typeface;
    }
}
