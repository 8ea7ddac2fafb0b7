/*
 * Lets its scrolling be switched off by refusing touch events while disabled. Children still
 * receive their own touches, and scrolling from code is unaffected.
 */
package com.elvomex.runnincity.Util;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A NestedScrollView whose scrolling by touch can be switched off.
 */
public class LockableNestedScrollView extends NestedScrollView {

    /**
     * Enabled by default, so it behaves like a plain NestedScrollView until it is disabled.
     */
    private boolean scrollingEnabled = true;

    public LockableNestedScrollView(Context context) {
        super(context);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled, it never takes the gesture away from its children, so taps on them still
        // work.
        return scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for the down event means this view gets no more events of that gesture,
        // so no scroll starts.
        return scrollingEnabled && super.onTouchEvent(event);
    }
}
