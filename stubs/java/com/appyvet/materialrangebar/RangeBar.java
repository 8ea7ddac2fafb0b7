/*
 * Stand-in for materialrangebar's RangeBar (not served): a View with ticks from tickStart to
 * tickEnd (interval 1) and two pins on ticks. Changing the ticks puts the pins at both ends;
 * setRangePinsByValue or dragging a pin moves them, and every move reaches the listener with the
 * pin indexes and their values as text ("3" for whole values).
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    /**
     * The interval is fixed at 1 in this stub; the library's RangeBar lets it be set through
     * setTickInterval or a layout attribute.
     */
    private static final float TICK_INTERVAL = 1f;

    private float tickStart = 0f;
    private float tickEnd = 5f;
    private int leftIndex = 0;
    private int rightIndex = 5;
    private boolean draggingLeftPin;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes reach View only; the library reads its own layout attributes such as the tick
     * start and end, while this stub always starts with ticks 0 to 5.
     */
    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public float getTickStart() {
        return tickStart;
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public void setTickStart(float value) {
        tickStart = value;
        tickEnd = Math.max(tickEnd, tickStart);
        setPins(0, lastIndex());
    }

    public void setTickEnd(float value) {
        tickEnd = value;
        tickStart = Math.min(tickStart, tickEnd);
        setPins(0, lastIndex());
    }

    public void setRangePinsByValue(float leftValue, float rightValue) {
        setPins(indexOf(leftValue), indexOf(rightValue));
    }

    public String getLeftPinValue() {
        return valueText(leftIndex);
    }

    public String getRightPinValue() {
        return valueText(rightIndex);
    }

    private int lastIndex() {
        return Math.round((tickEnd - tickStart) / TICK_INTERVAL);
    }

    private int indexOf(float value) {
        return Math.max(0, Math.min(lastIndex(), Math.round((value - tickStart) / TICK_INTERVAL)));
    }

    private String valueText(int index) {
        float value = tickStart + index * TICK_INTERVAL;
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private void setPins(int left, int right) {
        leftIndex = Math.min(left, right);
        rightIndex = Math.max(left, right);
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
        }
    }

    private float xOf(int index) {
        int last = lastIndex();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (last == 0 ? 0 : width * index / last);
    }

    private int indexAt(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float fraction = width <= 0 ? 0 : (x - getPaddingLeft()) / width;
        return Math.max(0, Math.min(lastIndex(), Math.round(fraction * lastIndex())));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingLeftPin = Math.abs(index - leftIndex) <= Math.abs(index - rightIndex);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int left = draggingLeftPin ? Math.min(index, rightIndex) : leftIndex;
                int right = draggingLeftPin ? rightIndex : Math.max(index, leftIndex);
                if (left != leftIndex || right != rightIndex) {
                    setPins(left, right);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (48 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float y = getHeight() / 2f;
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        canvas.drawCircle(xOf(leftIndex), y, 8 * density, paint);
        canvas.drawCircle(xOf(rightIndex), y, 8 * density, paint);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getLeftPinValue(), xOf(leftIndex), y - 14 * density, paint);
        canvas.drawText(getRightPinValue(), xOf(rightIndex), y - 14 * density, paint);
    }
}
