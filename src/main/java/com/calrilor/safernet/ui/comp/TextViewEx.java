package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that reports each setVisibility call to a listener.
 */
public class TextViewEx extends TextView {
    private VisibilityListener visibilityListener;

    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnVisibilityChanged(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /**
     * The listener gets the new visibility and the one the view had before the call.
     */
    @Override
    public void setVisibility(int visibility) {
        int current = getVisibility();
        super.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(this, visibility, current);
        }
    }

    public interface VisibilityListener {
        void onVisibilityChanged(TextViewEx view, int visibility, int current);
    }
}
