/*
 * Wraps each touch and nested-scroll hook of the bottom sheet behavior in a check of the locked
 * flag. While the flag is set, touch handling returns false before the base class is consulted,
 * and the nested-scroll steps that would move the sheet are skipped. Changing the flag affects
 * only gestures from then on; it does not move the sheet.
 */
package com.elvomex.runnincity.Util;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A BottomSheetBehavior that ignores the user's drags while locked; the sheet can still be moved
 * from code with setState. Set it as the layout_behavior of the sheet.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts unlocked; only setLocked changes it.
     */
    private boolean locked = false;

    public LockableBottomSheetBehavior() {
        super();
    }

    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Thanks to the short-circuit, super is not called at all while locked, so the base class
        // neither sees nor records the event and never starts a drag.
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return !locked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int axes, int type) {
        // Refusing the start keeps the sheet out of nested scrolls that begin while locked. The
        // guards in the following methods also cover a nested scroll that began before locking was
        // switched on.
        return !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy,
                                  int[] consumed, int type) {
        if (!locked) {
            // When super is skipped, consumed stays untouched, so the inner scrolling view keeps
            // the whole dy and scrolls instead of the sheet.
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type) {
        if (!locked) {
            // Skips the base step that ends a nested drag, so a locked sheet is not settled into
            // another state when the scroll stops.
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        }
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target,
                                    float velocityX, float velocityY) {
        // Returning false leaves the fling to the scrolling child rather than to the sheet.
        return !locked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }
}
