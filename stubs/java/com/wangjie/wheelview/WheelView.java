/*
 * Stand-in for WheelView (com.wangjie.wheelview, not served): a vertical ScrollView of text rows,
 * padded with `offset` empty rows above and below, showing 2 * offset + 1 rows. Tapping a row, or
 * scrolling and letting go, selects the row in the middle and calls the listener with its index
 * counted from the first padding row and its text. setSeletion selects without calling it.
 */
package com.wangjie.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private final LinearLayout rows;
    private final int rowHeight;
    private final List<String> paddedItems = new ArrayList<>();
    private int offset = 1;
    private int selectedIndex = 1;
    private OnWheelViewListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setVerticalScrollBarEnabled(false);
        rowHeight = (int) (40 * getResources().getDisplayMetrics().density);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<String> items) {
        paddedItems.clear();
        for (int i = 0; i < offset; i++) {
            paddedItems.add("");
        }
        paddedItems.addAll(items);
        for (int i = 0; i < offset; i++) {
            paddedItems.add("");
        }
        rows.removeAllViews();
        for (int i = 0; i < paddedItems.size(); i++) {
            final int index = i;
            TextView row = new TextView(getContext());
            row.setText(paddedItems.get(i));
            row.setGravity(Gravity.CENTER);
            row.setTextSize(18);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index, true);
                }
            });
            rows.addView(row);
        }
        select(offset, false);
        requestLayout();
    }

    /** Selects the item at this position of the list given to setItems. */
    public void setSeletion(int position) {
        select(position + offset, false);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    private void select(int index, boolean notify) {
        if (index < offset || index >= paddedItems.size() - offset) {
            return;
        }
        selectedIndex = index;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((TextView) rows.getChildAt(i)).setTextColor(i == index ? Color.BLACK : Color.GRAY);
        }
        final int y = (index - offset) * rowHeight;
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, y);
            }
        });
        if (notify && listener != null) {
            listener.onSelected(selectedIndex, paddedItems.get(selectedIndex));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The middle row is chosen as soon as the finger lifts, from the scroll position at
            // that moment; the library instead waits until the scroll has come to rest before
            // choosing, so a fling here is judged where it began to coast.
            int middle = offset + Math.round(getScrollY() / (float) rowHeight);
            if (middle != selectedIndex) {
                select(middle, true);
            }
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = rowHeight * (offset * 2 + 1);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
