/*
 * Animation that linearly resizes a view's layout params from a start height to an end height over
 * 300 ms, optionally resizing the width as well, and requests a layout on each frame.
 */
package com.calrilor.safernet.ui.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation
        extends Animation {
    private float mToHeight;
    private float mFromHeight;
    private float mToWidth;
    /**
     * A start width of -1 means the width is not animated, which is what the height-only factory
     * passes.
     */
    private float mFromWidth = -1;
    private View mView;

    public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        mToHeight = toHeight;
        mToWidth = toWidth;
        mFromHeight = fromHeight;
        mFromWidth = fromWidth;
        mView = v;
        setDuration(300);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: animating from 100 to 300 at interpolatedTime 0.5 gives (300 -
        // 100) * 0.5 + 100 = 200.
        float height =
                (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
        float width = mFromWidth;
        // Width is written only when the start width is not -1; otherwise the target width is
        // ignored.
        if(width != -1){
            width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
            ViewGroup.LayoutParams p = mView.getLayoutParams();
            p.width = (int) width;
        }
        ViewGroup.LayoutParams p = mView.getLayoutParams();
        // The int cast truncates fractional pixels, so 199.7 becomes 199.
        p.height = (int) height;
        mView.requestLayout();
    }

    public static ResizeAnimation of(View v, float fromHeight, float toHeight) {
        return new ResizeAnimation(v, -1, fromHeight, -1, toHeight);
    }
}
