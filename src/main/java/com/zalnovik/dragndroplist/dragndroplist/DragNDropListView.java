/*
 * Reorders list rows by touch: a press that lands on a row's drag handle, caught in
 * onInterceptTouchEvent or onTouchEvent, makes startDrag copy the row into a bitmap, hide the row
 * and tell the DragNDropAdapter and the listener. Later move events only update dragY and redraw,
 * and dispatchDraw paints the bitmap at dragY minus the press offset inside the row. A release
 * maps the finger's height to a row through positionAt and calls stopDrag; a cancel drops the row
 * back at its start. stopDrag clears the shared drag state before the drop callbacks run, then
 * refreshes the rows.
 */
package com.zalnovik.dragndroplist.dragndroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows can be reordered by dragging them by their drag handle (the view whose id
 * the DragNDropAdapter gives; the whole row when the id is 0). While dragging, a picture of the row
 * follows the finger; on release the adapter and the listener get onItemDrop with the start and
 * end positions, and the list is redrawn.
 */
public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private OnItemDragNDropListener listener;
    private DragNDropAdapter dragNDropAdapter;

    /**
     * True from a successful startDrag until stopDrag; while it is set, onTouchEvent handles every
     * event itself and the base ListView sees none.
     */
    private boolean dragging = false;
    private int startPosition = INVALID_POSITION;
    /**
     * The row hidden during the drag; stopDrag makes it visible again.
     */
    private View draggedView;
    private Bitmap dragBitmap;
    /**
     * Distance from the row's top to the press point, so the floating picture keeps the finger on
     * the same spot: a press at y 130 on a row whose top is 100 gives 30, and a later move to y
     * 200 draws the picture at 170.
     */
    private int dragOffsetY;
    private int dragY;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        setAdapter(adapter);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any adapter that is not a DragNDropAdapter leaves this null, and startDrag then refuses
        // every drag, so the list acts as a plain ListView.
        dragNDropAdapter = adapter instanceof DragNDropAdapter ? (DragNDropAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking the down event here keeps it from child views on the handle, so the moves that
        // follow come to onTouchEvent.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && startDrag((int) event.getX(), (int) event.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drag running, a down that hits a handle starts one; everything else goes to the
        // normal ListView scrolling and clicks.
        if (!dragging) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && startDrag((int) event.getX(), (int) event.getY())) {
                return true;
            }
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The drop row is the one under the finger's height at release; x plays no part.
                stopDrag(positionAt((int) event.getY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture reports a drop at the start position, so nothing moves.
                stopDrag(startPosition);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Starts dragging the row under (x, y) when the point lies on the row's drag handle.
     */
    private boolean startDrag(int x, int y) {
        if (dragNDropAdapter == null) {
            return false;
        }
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // pointToPosition gives an adapter position, while child views are counted from the first
        // visible row.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        int handlerId = dragNDropAdapter.getDragHandler();
        // An id of 0 makes the whole row the handle.
        View handle = handlerId == 0 ? row : row.findViewById(handlerId);
        if (handle == null) {
            return false;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        // getDrawingRect is in the handle's own coordinates; this shifts it into the list's
        // coordinates, where x and y are.
        offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains(x, y)) {
            return false;
        }

        dragging = true;
        startPosition = position;
        draggedView = row;
        dragOffsetY = y - row.getTop();
        dragY = y;
        // A row with no size yet gets no bitmap; the drag still runs, but nothing is drawn
        // following the finger.
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragBitmap));
        }
        // The row keeps its place but is hidden, so only the floating picture shows where it is
        // going.
        row.setVisibility(INVISIBLE);

        long id = getItemIdAtPosition(position);
        dragNDropAdapter.onItemDrag(this, row, position, id);
        if (listener != null) {
            listener.onItemDrag(this, row, position, id);
        }
        invalidate();
        return true;
    }

    private void stopDrag(int endPosition) {
        View row = draggedView;
        int start = startPosition;
        row.setVisibility(VISIBLE);
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        dragging = false;
        draggedView = null;
        startPosition = INVALID_POSITION;

        // The id is taken from the saved start position, since startPosition has already been
        // reset.
        long id = getItemIdAtPosition(start);
        // The adapter is told of the drop before the listener.
        dragNDropAdapter.onItemDrop(this, row, start, endPosition, id);
        if (listener != null) {
            listener.onItemDrop(this, row, start, endPosition, id);
        }
        // A BaseAdapter is told its data changed, so the rows are rebuilt in the new order; any
        // other adapter only has its views redrawn.
        if (getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        } else {
            invalidateViews();
        }
        invalidate();
    }

    /**
     * The visible row at height y; above the list gives the first visible row, below it the last.
     */
    private int positionAt(int y) {
        int first = getFirstVisiblePosition();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // A point in the divider below a row counts for that row: with row bottoms at 100 and
            // 200 and a divider of 2, y 101 gives the first row and y 102 the second.
            if (y < getChildAt(i).getBottom() + getDividerHeight()) {
                return first + i;
            }
        }
        // Below every row, the last visible one is chosen; with no children, count is 0 and the
        // max gives the first visible position.
        return Math.max(first, first + count - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the picture lies above every row.
        super.dispatchDraw(canvas);
        if (dragging && dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, null);
        }
    }
}
