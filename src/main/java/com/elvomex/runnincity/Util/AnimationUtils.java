package com.elvomex.runnincity.Util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AnimationUtils {

    /**
     * Will display the image on a page with fading in animation
     * @param imageView instance of imageview in which to place the picture
     * @param picture bitmap to display
     */
    public static void displayImageWithFade(ImageView imageView, Bitmap picture){
        // The bitmap is set before the animation, so the fade reveals the new picture starting
        // from fully transparent.
        imageView.setImageBitmap(picture);
        // Alpha runs from 0 (invisible) to 1 (opaque) over 1000 ms. The decelerate interpolator
        // makes it change fast at first and slowly near the end.
        Animation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(1000);
        // false means each child keeps its own interpolator instead of sharing the set's.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        imageView.setAnimation(animationSet);
    }

    /**
     * Will display drawable background with fading animation
     * @param element linear layout whose background will be set
     * @param background drawable
     * @param duration duration of the fade in
     */
    public static void displayImageWithFade(LinearLayout element, Drawable background, int duration){
        // The duration is in milliseconds, so 500 gives a half-second fade.
        Animation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(duration);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        element.setAnimation(animationSet);
        element.setBackground(background);
    }

}
