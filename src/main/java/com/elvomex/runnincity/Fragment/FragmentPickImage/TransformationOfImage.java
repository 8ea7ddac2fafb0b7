package com.elvomex.runnincity.Fragment.FragmentPickImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Bitmap helpers of the share screen: a picture of a view as it is drawn, and a copy of a picture with
 * rounded corners.
 */
public class TransformationOfImage {
    private static final float CORNER_RATIO = 0.05f;
    private static TransformationOfImage instance;

    public static TransformationOfImage getInstance() {
        if (instance == null) {
            instance = new TransformationOfImage();
        }
        return instance;
    }

    /** Draws the view, with its children, into a bitmap of its size. */
    public Bitmap createBitmapFromView(View view, Context context) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A copy of the bitmap clipped to a rectangle with rounded corners. */
    public Bitmap drawIntoRectangeRounded(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) * CORNER_RATIO;
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }
}
