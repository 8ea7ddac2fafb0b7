package com.elvomex.runnincity.Util;

import java.text.DecimalFormat;

/**
 * Unit conversions for display.
 */
public class UnitsUtil {

    public static int floatToInt(Float value) {
        return Math.round(value);
    }

    /**
     * Metres as kilometres with at most one decimal, without the unit: 1530 gives "1.5",
     * 2000 gives "2" (the decimal separator follows the default locale).
     */
    public static String formatDistanceToKM(float metres) {
        return new DecimalFormat("#.#").format(metres / 1000f);
    }
}
