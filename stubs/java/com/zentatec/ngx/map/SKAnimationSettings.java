// Stand-in for the maps SDK (not served): how an annotation appears; kept, nothing is animated.
package com.zentatec.ngx.map;

public class SKAnimationSettings {
    public enum SKAnimationType { NONE, PIN_DROP }

    public enum SKEasingType { LINEAR, EASE_IN_OUT_QUART }

    public static final SKAnimationSettings ANIMATION_NONE =
            new SKAnimationSettings(SKAnimationType.NONE, SKEasingType.LINEAR, 0);

    private final SKAnimationType animationType;
    private final SKEasingType easingType;
    private final int duration;

    public SKAnimationSettings(SKAnimationType animationType, SKEasingType easingType, int duration) {
        this.animationType = animationType;
        this.easingType = easingType;
        this.duration = duration;
    }

    public SKAnimationType getAnimationType() {
        return animationType;
    }

    public SKEasingType getEasingType() {
        return easingType;
    }

    public int getDuration() {
        return duration;
    }
}
