/*
 * Adds one fixed pixel margin on every side of each item.
 */
package com.elvomex.runnincity.Util;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same margin around every item of a RecyclerView.
 */
public class RecyclerViewMargin extends RecyclerView.ItemDecoration {

    private final int margin;

    public RecyclerViewMargin(Context context, @DimenRes int marginDimension) {
        // The dimension is converted to pixels once, at construction.
        this.margin = context.getResources().getDimensionPixelSize(marginDimension);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every side gets the margin, so two neighbouring items end up twice the margin apart: an
        // 8 px margin gives a 16 px gap between items, but only 8 px at the list edges.
        outRect.set(margin, margin, margin, margin);
    }
}
