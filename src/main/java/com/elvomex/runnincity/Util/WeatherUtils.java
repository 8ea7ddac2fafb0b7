package com.elvomex.runnincity.Util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Weather icons for the weather conditions the cloud function returns (icon codes 1 to 44 of the
 * weather service, with a day or night flag).
 */
public class WeatherUtils {

    private static final String SUN = "\u2600";
    private static final String MOON = "\u263E";
    private static final String CLOUD = "\u2601";
    private static final String RAIN = "\u2602";
    private static final String STORM = "\u26A1";
    private static final String SNOW = "\u2744";
    private static final String FOG = "\u2248";
    private static final String WIND = "\u224B";

    /**
     * A white symbol for the condition (the screens tint it): clear sky (sun or moon), clouds, fog,
     * rain, storm, snow or wind. A missing or unknown code gives a cloud.
     */
    public static Drawable getIconWeather(Integer iconCode, Boolean isDayTime) {
        int code = iconCode == null ? 0 : iconCode;
        boolean day = isDayTime == null || isDayTime;
        return new SymbolDrawable(symbolFor(code, day));
    }

    private static String symbolFor(int code, boolean day) {
        if (code >= 1 && code <= 5 || code == 30 || code >= 33 && code <= 37) {
            return day && code < 33 ? SUN : MOON;
        }
        if (code == 11) {
            return FOG;
        }
        if (code >= 12 && code <= 14 || code == 18 || code == 26 || code >= 39 && code <= 40) {
            return RAIN;
        }
        if (code >= 15 && code <= 17 || code >= 41 && code <= 42) {
            return STORM;
        }
        if (code >= 19 && code <= 25 || code == 29 || code == 31 || code >= 43 && code <= 44) {
            return SNOW;
        }
        if (code == 32) {
            return WIND;
        }
        return CLOUD;
    }

    /**
     * Draws one text symbol centred in its bounds; 24 dp by default.
     */
    private static class SymbolDrawable extends Drawable {

        private final String symbol;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        SymbolDrawable(String symbol) {
            this.symbol = symbol;
            this.size = Math.round(24 * Resources.getSystem().getDisplayMetrics().density);
            paint.setColor(0xFFFFFFFF);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            paint.setTextSize(bounds.height() * 0.8f);
            float baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(symbol, bounds.exactCenterX(), baseline, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
