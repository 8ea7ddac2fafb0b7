/*
 * Stand-in for the chip widget (com.robertlevonyan.views.chip, not served): a TextView (android:text)
 * on a rounded background. A tap toggles its selected state and reaches the OnSelectClickListener
 * when one is set, otherwise the OnChipClickListener.
 */
package com.robertlevonyan.views.chip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class Chip extends TextView {

    private final GradientDrawable background = new GradientDrawable();
    private OnChipClickListener chipClickListener;
    private OnSelectClickListener selectClickListener;

    public Chip(Context context) {
        this(context, null);
    }

    public Chip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Corner radius, grey fill and padding are fixed here, and no chip-specific XML attribute
        // is read (attrs reach only TextView), unlike the library, which styles the chip from its
        // own attributes.
        background.setCornerRadius(16 * density);
        background.setColor(Color.LTGRAY);
        setBackground(background);
        setGravity(Gravity.CENTER);
        setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChipTapped();
            }
        });
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        chipClickListener = listener;
    }

    public void setOnSelectClickListener(OnSelectClickListener listener) {
        selectClickListener = listener;
    }

    public void changeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    private void onChipTapped() {
        setSelected(!isSelected());
        if (selectClickListener != null) {
            selectClickListener.onSelectClick(this, isSelected());
        } else if (chipClickListener != null) {
            chipClickListener.onChipClick(this);
        }
    }
}
