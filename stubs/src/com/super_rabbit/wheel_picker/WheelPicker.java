/*
 * Small replacement for the super_rabbit wheel-picker library (com.super_rabbit.wheel_picker),
 * which is not served here. Only the members the app calls, plus scrollTo/getCurrentItem to move
 * and read the wheel from code.
 *
 * A vertical wheel of the adapter's values: the selected value in the middle, its neighbours above
 * and below. A tap on the upper half steps to the previous value, a tap on the lower half to the
 * next one, and a fling steps several values. Every change of the selected value is reported to
 * the OnValueChangeListener with the old and new texts. Positions stay within the adapter's
 * getMinIndex()..getMaxIndex(); the first selected position is 0 (or the nearest one in range).
 */
package com.super_rabbit.wheel_picker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class WheelPicker extends View {

    /** Values drawn above and below the selected one. */
    private static final int SIDE_ROWS = 2;

    private WheelAdapter adapter;
    private OnValueChangeListener onValueChangeListener;
    private int selectedTextColor = Color.BLACK;
    private int unselectedTextColor = Color.GRAY;
    private int position = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics()));
        setClickable(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                scrollTo(position + (e.getY() < getHeight() / 2f ? -1 : 1));
                performClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int steps = Math.max(1, Math.min(10, Math.round(Math.abs(velocityY) / 1000f)));
                // A downward fling turns the wheel back to earlier values, as a real wheel would.
                scrollTo(position + (velocityY > 0 ? -steps : steps));
                return true;
            }
        });
    }

    /** Takes a colour resource id (R.color.x) or a colour value. */
    public void setSelectedTextColor(int color) {
        selectedTextColor = resolveColor(color);
        invalidate();
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }

    /** Takes a colour resource id (R.color.x) or a colour value. */
    public void setUnselectedTextColor(int color) {
        unselectedTextColor = resolveColor(color);
        invalidate();
    }

    public int getUnselectedTextColor() {
        return unselectedTextColor;
    }

    /** Shows the adapter's values, starting at position 0 (or the nearest one in range). */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        position = clamp(0);
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        onValueChangeListener = listener;
    }

    /** The selected value's text ("" without an adapter). */
    public String getCurrentItem() {
        return adapter == null ? "" : adapter.getValue(position);
    }

    /**
     * Selects a position (kept within the adapter's range) and reports the change to the
     * listener when the selected value changes.
     */
    public void scrollTo(int position) {
        if (adapter == null) {
            return;
        }
        int newPosition = clamp(position);
        if (newPosition == this.position) {
            return;
        }
        String oldVal = adapter.getValue(this.position);
        this.position = newPosition;
        invalidate();
        String newVal = adapter.getValue(newPosition);
        if (onValueChangeListener != null && !newVal.equals(oldVal)) {
            onValueChangeListener.onValueChange(this, oldVal, newVal);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String longest = adapter == null ? null : adapter.getTextWithMaximumLength();
        if (longest == null) {
            longest = "";
        }
        // Where text is not measured (no font data), about 0.6 em per character.
        float textWidth = Math.max(paint.measureText(longest), paint.getTextSize() * 0.6f * longest.length());
        int wantedWidth = (int) Math.ceil(textWidth) + getPaddingLeft() + getPaddingRight();
        int wantedHeight = (int) Math.ceil(rowHeight() * (2 * SIDE_ROWS + 1))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(Math.max(wantedWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantedHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null) {
            return;
        }
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float rowHeight = rowHeight();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baselineOffset = -(metrics.ascent + metrics.descent) / 2f;
        for (int offset = -SIDE_ROWS; offset <= SIDE_ROWS; offset++) {
            int p = position + offset;
            if (p < adapter.getMinIndex() || p > adapter.getMaxIndex()) {
                continue;
            }
            int color = offset == 0 ? selectedTextColor : unselectedTextColor;
            if (offset != 0) {
                // Values further from the middle fade out.
                int alpha = Color.alpha(color) * (SIDE_ROWS + 1 - Math.abs(offset)) / (SIDE_ROWS + 1);
                color = (color & 0x00FFFFFF) | (alpha << 24);
            }
            paint.setColor(color);
            paint.setFakeBoldText(offset == 0);
            canvas.drawText(adapter.getValue(p), centerX, centerY + offset * rowHeight + baselineOffset, paint);
        }
    }

    private float rowHeight() {
        return Math.max(paint.getFontSpacing(), paint.getTextSize()) * 1.5f;
    }

    private int clamp(int p) {
        if (adapter == null) {
            return p;
        }
        int min = adapter.getMinIndex();
        int max = adapter.getMaxIndex();
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, p));
    }

    private int resolveColor(int color) {
        int packageId = color >>> 24;
        if (packageId == 0x7f || packageId == 0x01) {
            try {
                return getContext().getColor(color);
            } catch (Resources.NotFoundException e) {
                // not a colour resource: a colour value
            }
        }
        return color;
    }
}
