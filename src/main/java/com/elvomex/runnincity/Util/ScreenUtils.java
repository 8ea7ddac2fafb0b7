/*
 * Reads system bar sizes from the platform's own resources rather than the app's.
 */
package com.elvomex.runnincity.Util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Sizes of the system bars, in pixels.
 */
public class ScreenUtils {

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        // Looks the platform dimension up by name at runtime.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the name is not found, so in that case the result is 0
        // instead of an exception.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Height of the action bar of the system material theme.
     */
    public static int getActionBarHeight() {
        Resources resources = Resources.getSystem();
        Resources.Theme theme = resources.newTheme();
        // A fresh system theme is used, so actionBarSize overrides in the app's own theme are
        // ignored.
        theme.applyStyle(android.R.style.Theme_Material, true);
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            // Converts the dimension using the screen density: 56 dp at density 3 gives 168 px.
            return TypedValue.complexToDimensionPixelSize(value.data, resources.getDisplayMetrics());
        }
        return 0;
    }
}
