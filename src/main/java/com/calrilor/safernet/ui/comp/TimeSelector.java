/*
 * A titled layout that inflates the time selector view and reads its title from a styled attribute
 * or from setTitle. It stores two range listeners through setters and logs ranges given to
 * setRange.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;

public class TimeSelector extends RelativeLayout {

    private TextView title;

    private long chTimeOut = 2000;
    private IRangeListener mRangeListener;
    private IRangeListener mRangeValueListener;

    public TimeSelector(Context context) {
        super(context);
        setup(context, null);
    }

    public TimeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs);
    }

    public TimeSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs);
    }

    public TimeSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context, attrs);
    }

    private void setup(Context context, AttributeSet attrs) {
        inflate(context, R.layout.z_mgr_time_selector, this);
        title = findViewById(android.R.id.title);
        // The TypedArray is recycled in finally even if reading the title throws.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.z_mgr_time_selector);
        try {
            String ts = styledAttributes.getString(R.styleable.z_mgr_time_selector_ts0_title);
            title.setText(ts);
        } finally {
            styledAttributes.recycle();
        }
    }

    public void setOnRangeListener(IRangeListener listener) {
        this.mRangeListener = listener;
    }

    public void setRangeValueListener(IRangeListener listener) {
        this.mRangeValueListener = listener;
    }

    public void setRange(int start, int end) {
        Utils.log("[range]: [" + start + ", " + end + "]");

        in(start, 0, 48, 0);
        in(end, 0, 48, 48);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * Returns value when it lies within the inclusive range min to max, otherwise def; for
     * example, in(50, 0, 48, 48) gives 48 and in(-1, 0, 48, 0) gives 0.
     */
    private int in(int value, int min, int max, int def) {
        return min <= value && value <= max ? value : def;
    }

    public int[] getRangeValues() {
        return null;
    }

    /**
     * Callback that receives the selector together with the start and end of a range.
     */
    public interface IRangeListener {
        void onChange(TimeSelector selector, int start, int end);
    }
}
