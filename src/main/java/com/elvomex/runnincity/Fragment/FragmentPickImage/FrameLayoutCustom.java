package com.elvomex.runnincity.Fragment.FragmentPickImage;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Frame that lets FrameLayout measure normally, then forces a square.
 */
public class FrameLayoutCustom extends FrameLayout {
    public FrameLayoutCustom(@NonNull Context context) {
        super(context);
    }

    public FrameLayoutCustom(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutCustom(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FrameLayoutCustom(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

        // square size from the latest measure pass, starts larger than any screen
        int squareDim = 1000000000;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int h = this.getMeasuredHeight();
            int w = this.getMeasuredWidth();

            int min = Math.min(w, h); // use math.min to get the smaller size, get bigger size using Math.max()
            // When one side measured 0, the other side is used, so 0 x 600 gives 600.
            if(min==0){
                min=Math.max(w, h);
            }

            // squareDim follows each pass: after a pass of 300, a later pass of 500 gives 500. If
            // both sides are 0 it is 0 until a later pass measures a size.
            squareDim=min;
        Log.d("SQR squareDim", "h "+h + "w "+w+"squareDim "+squareDim);
        // force it to be a square of squareDim
            setMeasuredDimension(squareDim,squareDim);
    }
}
