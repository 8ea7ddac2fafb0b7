package com.elvomex.runnincity.Util.Animation;

import android.view.View;

/**
 * Fades views in and out by animating their alpha.
 */
public class AnimationHandler {

    /**
     * Shows the view and animates its alpha from fromAlpha to toAlpha; a fade to 0 leaves the
     * view invisible.
     */
    public static void fadeIn(final View view, long durationMs, float fromAlpha, final float toAlpha) {
        view.animate().cancel();
        view.setAlpha(fromAlpha);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(toAlpha).setDuration(durationMs).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (toAlpha == 0f) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Animates the view's alpha from fromAlpha to 0, then makes it invisible.
     */
    public static void fadeOut(final View view, long durationMs, float fromAlpha) {
        fadeIn(view, durationMs, fromAlpha, 0f);
    }
}
