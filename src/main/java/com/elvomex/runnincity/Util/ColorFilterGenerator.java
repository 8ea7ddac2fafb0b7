package com.elvomex.runnincity.Util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Colour filters for pictures shown behind text.
 */
public class ColorFilterGenerator {

    /**
     * Contrast change applied to city and route pictures, from -100 (flat grey) to 100 (double).
     */
    public static final int CONTRAST_FILTER_VALUE = -20;

    /**
     * Scales every colour channel around mid-grey: value 0 leaves the picture unchanged,
     * negative values lower the contrast and positive values raise it.
     */
    public static ColorFilter adjustContrast(int value) {
        float scale = (100f + Math.max(-100, Math.min(100, value))) / 100f;
        float translate = (1f - scale) * 127.5f;
        ColorMatrix matrix = new ColorMatrix(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0
        });
        return new ColorMatrixColorFilter(matrix);
    }
}
