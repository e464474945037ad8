/*
 * Holds swipe settings for a list item. It keeps click-to-close and swipe-enabled flags behind
 * getters and setters. Its constructors do no work beyond chaining to one another.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.customview.widget.ViewDragHelper;

import java.util.HashMap;
import java.util.Map;

public class StickyHeaderedListViewSwipeLayoutItemView {
    /**
     * The direction flags are distinct powers of two, so they can be combined with bitwise OR; for
     * example, DRAG_LEFT | DRAG_RIGHT is 3.
     */
    private static final int DRAG_BOTTOM = 8;
    private static final int DRAG_TOP = 4;
    private static final int DRAG_RIGHT = 2;
    private static final int DRAG_LEFT = 1;

    @Deprecated
    public static final int EMPTY_LAYOUT = -1;
    private ViewDragHelper mDragHelper;
    private int mDragDistance = 0;
    private Rect hitSurfaceRect;
    private float[] mEdgeSwipesOffset = new float[4];
    private Map<View, Boolean> mShowEntirely = new HashMap<>();
    private boolean mSwipeEnabled = true;
    /**
     * Copies mSwipeEnabled's value at construction time; later setSwipeEnabled calls do not change
     * these four entries.
     */
    private boolean[] mSwipesEnabled = new boolean[]{mSwipeEnabled, mSwipeEnabled, mSwipeEnabled, mSwipeEnabled};
    private boolean mClickToClose = false;
    private int mTouchSlop;
    private int mEventCounter = 0;
    private float sX = -1;
    private float sY = -1;

    /**
     * The shorter constructors chain down to the three-argument one, passing null attributes and a
     * default style of 0.
     */
    public StickyHeaderedListViewSwipeLayoutItemView(Context context) {
        this(context, null);
    }

    public StickyHeaderedListViewSwipeLayoutItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickyHeaderedListViewSwipeLayoutItemView(Context context, AttributeSet attrs, int defStyleAttr) {

    }

    public boolean isClickToClose() {
        return mClickToClose;
    }

    public void setClickToClose(boolean clickToClose) {
        mClickToClose = clickToClose;
    }

    public void setSwipeEnabled(boolean enable) {
        // Only the overall flag changes; the per-direction array keeps its earlier values.
        mSwipeEnabled = enable;
    }

    public boolean isSwipeEnabled() {
        return mSwipeEnabled;
    }
}
