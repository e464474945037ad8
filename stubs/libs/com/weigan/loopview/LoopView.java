// Stand-in for the loopview library's LoopView: a looping vertical wheel showing the selected item and its neighbours.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {

    private static final int VISIBLE_AROUND = 2;

    private final List<String> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final float itemHeight;
    private final GestureDetector detector;
    private int selected;
    private float scrollOffset;
    private OnItemSelectedListener listener;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float sp = context.getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(16 * sp);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        centerPaint.set(textPaint);
        centerPaint.setTextSize(18 * sp);
        centerPaint.setColor(Color.DKGRAY);
        linePaint.setColor(Color.LTGRAY);
        itemHeight = 36 * context.getResources().getDisplayMetrics().density;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollOffset -= distanceY;
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // About a fifth of a second of travel at the fling speed.
                scrollOffset += velocityY * 0.2f;
                // The fling jumps straight to its settled item here, while the library's LoopView
                // animates the fling with inertia before it settles.
                settle();
                return true;
            }
        });
    }

    public void setItems(List<String> items) {
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
        if (selected >= this.items.size())
            selected = 0;
        requestLayout();
        invalidate();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedItem() {
        return selected;
    }

    /**
     * Moves the wheel without telling the listener.
     */
    public void setCurrentPosition(int position) {
        if (position >= 0 && position < items.size()) {
            selected = position;
            scrollOffset = 0;
            invalidate();
        }
    }

    private int wrap(int index) {
        int n = items.size();
        return ((index % n) + n) % n;
    }

    private void settle() {
        int steps = Math.round(-scrollOffset / itemHeight);
        scrollOffset = 0;
        if (items.isEmpty())
            return;
        int old = selected;
        selected = wrap(selected + steps);
        invalidate();
        if (selected != old && listener != null)
            listener.onItemSelected(selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean fling = detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (!fling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))
            settle();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (String s : items)
            width = Math.max(width, centerPaint.measureText(s));
        int w = (int) width + (int) itemHeight + getPaddingLeft() + getPaddingRight();
        int h = (int) (itemHeight * (2 * VISIBLE_AROUND + 1)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawLine(0, cy - itemHeight / 2, getWidth(), cy - itemHeight / 2, linePaint);
        canvas.drawLine(0, cy + itemHeight / 2, getWidth(), cy + itemHeight / 2, linePaint);
        if (items.isEmpty())
            return;
        int shift = Math.round(scrollOffset / itemHeight);
        float rest = scrollOffset - shift * itemHeight;
        for (int i = -VISIBLE_AROUND - 1; i <= VISIBLE_AROUND + 1; i++) {
            String text = items.get(wrap(selected - shift + i));
            // Rows are drawn flat at a fixed spacing and size, without the curved,
            // perspective-scaled wheel the library draws.
            float y = cy + i * itemHeight + rest;
            Paint p = Math.abs(y - cy) < itemHeight / 2 ? centerPaint : textPaint;
            canvas.drawText(text, cx, y - (p.ascent() + p.descent()) / 2, p);
        }
    }
}
