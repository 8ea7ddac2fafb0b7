/*
 * An image view that positions its drawable through its own matrix each time its frame is set. The
 * drawable is scaled up uniformly to cover the view when needed, centred horizontally, and pinned
 * to the top or bottom. The pinning mode comes from an XML attribute read once in the constructor.
 */
package com.elvomex.runnincity.Util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.elvomex.runnincity.R;

public class ImageScaleView extends AppCompatImageView {

    public enum MatrixCropType {
        TOP_CENTER(0),
        BOTTOM_CENTER(1);

        private int mValue;

        MatrixCropType(int value) {
            mValue = value;
        }

        public static MatrixCropType fromValue(int value) {
            for (MatrixCropType type : MatrixCropType.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            // Unknown values fall back to TOP_CENTER.
            return TOP_CENTER;
        }
    }

    private MatrixCropType mMatrixType = MatrixCropType.TOP_CENTER;

    public ImageScaleView(Context context) {
        this(context, null);
    }

    public ImageScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ImageScaleView, 0, 0);
            try {
                // Reads the first attribute of the ImageScaleView styleable, defaulting to 0,
                // which is TOP_CENTER. The finally block releases the TypedArray even if reading
                // throws.
                mMatrixType = MatrixCropType.fromValue(a.getInteger(0, 0));
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (getDrawable() != null) {
            float width = r - l;
            float height = b - t;

            float scaleX = 1.0f;
            float scaleY = 1.0f;

            float drawableWidth = getDrawable().getIntrinsicWidth();
            float drawableHeight = getDrawable().getIntrinsicHeight();

            // Scales only when the view exceeds the drawable in some dimension, using the larger
            // ratio so both sides cover the view. Example: a 200×100 view and a 100×100 drawable
            // give ratios 2 and 1, so scale 2 and a 200×200 image.
            if (width > drawableWidth ||
                    height > drawableHeight) {
                scaleX = width / drawableWidth;
                scaleY = height / drawableHeight;

                float scaleMax = Math.max(scaleX, scaleY);

                scaleX = scaleMax;
                scaleY = scaleMax;
            }

            drawableWidth *= scaleX;
            drawableHeight *= scaleY;

            Matrix mtrx = getImageMatrix();
            mtrx.setScale(scaleX, scaleY, 0, 0);
            switch (mMatrixType) {
                case TOP_CENTER:
                    mtrx.postTranslate((width - drawableWidth) / 2, 0);
                    break;
                case BOTTOM_CENTER:
                    // Shifts up by the overflow: the 200×200 image in a 100-high view moves by y =
                    // -100, aligning its bottom edge.
                    mtrx.postTranslate((width - drawableWidth) / 2, height - drawableHeight);
                    break;
            }

            setImageMatrix(mtrx);
        }

        return super.setFrame(l, t, r, b);
    }
}
