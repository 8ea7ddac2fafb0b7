/*
 * Stand-in for DynamicListView (com.listViewDragAnimation, not served): a ListView whose rows are
 * reordered by dragging. A long press picks a row up; moving over another row swaps the two
 * entries of the data list (setDataList) and refreshes the adapter; letting go calls the reload
 * listener so the caller can rebuild its rows.
 */
package com.listViewDragAnimation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.elvomex.runnincity.Interfaces.onLanguageListChange;

import java.util.Collections;
import java.util.List;

/**
 * A long press stores the row in dragPosition. While it is set, each move swaps that entry with
 * the row under the finger and follows it. Release or cancel clears it, sends ListView a synthetic
 * cancel and calls reloadData.
 */
public class DynamicListView extends ListView {

    private List<?> dataList;
    private onLanguageListChange reloadDataListener;
    private int dragPosition = INVALID_POSITION;

    public DynamicListView(Context context) {
        this(context, null);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                return true;
            }
        });
    }

    public void setDataList(List<?> dataList) {
        this.dataList = dataList;
    }

    public void setReloadDataListener(onLanguageListChange listener) {
        this.reloadDataListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int over = pointToPosition((int) event.getX(), (int) event.getY());
                if (over != INVALID_POSITION && over != dragPosition && dataList != null) {
                    Collections.swap(dataList, dragPosition, over);
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    dragPosition = over;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                if (reloadDataListener != null) {
                    reloadDataListener.reloadData();
                }
                return true;
            default:
                return true;
        }
    }
}
