/*
 * On/off button on a card whose background and title colors follow a boolean state. Tapping the
 * title flips the state while touch changes are allowed, and every setSelected call reports the
 * resulting state to a registered listener. After inflation, views are bound and the click handler
 * is wired through DepInjector. Colors and the initial state come from XML attributes.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.dep.Bind;
import com.calrilor.safernet.dep.DepInjector;
import com.calrilor.safernet.dep.OnClick;
import com.calrilor.safernet.tools.Utils;

public class BtnToggle
        extends RelativeLayout {
    /**
     * true means on; it defaults to on and can be overridden by the state attribute during setup.
     */
    private boolean state = true;
    private boolean stateChangeableFromTouch = true;
    private int onBgColor;
    private int offBgColor;
    private int onColor;
    private int offColor;
    private IOnStateChangedListener mStateListener;

    /**
     * This constructor skips setup, so wr and title remain null for a view built this way.
     */
    public BtnToggle(Context context) {
        super(context);
    }

    public BtnToggle(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup(context, attributeSet);
    }

    public BtnToggle(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setup(context, attributeSet);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BtnToggle(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
        setup(context, attr);
    }

    @Bind(R.id.wr)
    CardView wr;

    @Bind(R.id.btn_title)
    TextView title;


    /**
     * The annotation values are passed to DepInjector. The handler only inverts the state, for
     * example on to off, and does nothing after setStateChangeableFromTouch(false).
     */
    @OnClick(value = R.id.btn_title, fromTouch = true, timeout = 200)
    void onClick(View v) {
        if (stateChangeableFromTouch) {
            setSelected(!state);
        }
    }

    private void setup(Context ctx, AttributeSet attr) {
        inflate(ctx, R.layout.z_mgr_btn_toggle, this);
        // Must follow inflate so the bound ids exist among this view's children; title is used
        // right below.
        DepInjector.bind(this, this);


        TypedArray a = ctx.obtainStyledAttributes(attr, R.styleable.z_mgr_btn_toggle);
        try {
            String text = a.getString(R.styleable.z_mgr_btn_toggle_bt5_text);
            title.setText(text);
            onBgColor = a.getColor(R.styleable.z_mgr_btn_toggle_bt2_on_bg_color, Color.BLUE);
            offBgColor = a.getColor(R.styleable.z_mgr_btn_toggle_bt0_off_bg_color, Color.YELLOW);
            onColor = a.getColor(R.styleable.z_mgr_btn_toggle_bt3_on_text_color, Color.WHITE);
            offColor = a.getColor(R.styleable.z_mgr_btn_toggle_bt1_off_text_color, Color.BLACK);
            String initialState = a.getString(R.styleable.z_mgr_btn_toggle_bt4_state);
            // A missing or empty state attribute defaults to "1", meaning on.
            if (Utils.isEmptyString(initialState)) {
                initialState = "1";
            }
            // Only the integer 1 means on: "1" gives true, while "0" or "2" gives false. A
            // non-numeric string makes Integer.valueOf throw, and the finally block still recycles
            // the array.
            this.state = 1 == Integer.valueOf(initialState);

        } finally {
            a.recycle();
        }

    }

    /**
     * Overrides View.isSelected to report this on/off state instead of the framework's selected
     * flag.
     */
    @Override
    public boolean isSelected() {
        return state;
    }

    public void setStateChangedListener(IOnStateChangedListener onStateChangedListener) {
        mStateListener = onStateChangedListener;
    }

    public void setStateChangeableFromTouch(boolean stateChangeableFromTouch) {
        this.stateChangeableFromTouch = stateChangeableFromTouch;
    }

    public void setSelected(boolean b) {
        // Notifies on every call, even when the state does not change.
        state = b;
        wr.setCardBackgroundColor(state ? onBgColor : offBgColor);
        title.setTextColor(state ? onColor : offColor);
        if (null != mStateListener) {
            mStateListener.onStateChanged(this, state);
        }
    }

    public String getTitleText(){
        return this.title.getText().toString();
    }

    public interface IOnStateChangedListener {
        void onStateChanged(BtnToggle toggle, boolean state);
    }
}
