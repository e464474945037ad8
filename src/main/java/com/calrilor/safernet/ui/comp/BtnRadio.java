/*
 * Selectable button that shows its selected flag by swapping between two background colors and two
 * text colors, at index 0 for not selected and index 1 for selected. Clicks land on an inner
 * click-handler layout. In TOGGLE mode every click flips the state; in GROUP mode a click can only
 * select. Click-driven changes always notify the listener, while programmatic changes notify only
 * when asked. Title, colors, type and initial state can come from XML attributes.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;

public class BtnRadio
        extends RelativeLayout {
    private LinearLayout wr;
    private TextView title;
    private LinearLayout wrClickHandler;
    private Type type = Type.GROUP;
    private boolean selected = false;
    private OnItemSelectionListener onItemSelectedListener;
    /**
     * Slot 0 is the not-selected color and slot 1 the selected one; both start transparent until
     * attributes or setters fill them.
     */
    private int[] bgColors = {Color.TRANSPARENT, Color.TRANSPARENT};
    private int[] textColors = {Color.TRANSPARENT, Color.TRANSPARENT};

    public BtnRadio(Context context) {
        super(context);
        // With no attributes, setup still inflates the layout and wires clicks, but keeps
        // transparent colors and the GROUP type.
        setup(context, null);
    }

    public BtnRadio(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup(context, attributeSet);
    }

    public BtnRadio(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setup(context, attributeSet);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BtnRadio(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
        setup(context, attr);
    }

    public void setOnItemSelectionListener(OnItemSelectionListener listener) {
        this.onItemSelectedListener = listener;
    }

    private void setup(Context ctx, AttributeSet attr) {
        inflate(ctx, R.layout.z_mgr_radio_btn, this);
        wr = findViewById(R.id.wr);
        wrClickHandler = findViewById(R.id.wr_item_click_handler);
        // Clicks are taken on the inner handler layout, not on this view, so listeners set on the
        // BtnRadio itself are not the ones that change selection.
        wrClickHandler.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });
        title = findViewById(R.id.txt_title);
        if (null != attr) {
            TypedArray a = ctx.obtainStyledAttributes(attr, R.styleable.z_mgr_btn);
            try {
                String text = a.getString(R.styleable.z_mgr_btn_br6_title);
                setTitle(text);
                int bgSelectedColor = a.getColor(R.styleable.z_mgr_btn_br4_bg_color_selected, Color.BLACK);
                int bgNotSelectedColor = a.getColor(R.styleable.z_mgr_btn_br0_bg_color, Color.WHITE);
                bgColors = new int[]{bgNotSelectedColor, bgSelectedColor};
                int textNotSelectedColor = a.getColor(R.styleable.z_mgr_btn_br1_text_color, Color.BLACK);
                int textSelectedColor = a.getColor(R.styleable.z_mgr_btn_br5_text_color_selected, Color.WHITE);
                textColors = new int[]{textNotSelectedColor, textSelectedColor};
                // The attribute integer is mapped by array position in Type.valueOf: 0 gives GROUP
                // and 1 gives TOGGLE.
                type = Type.valueOf(a.getInt(R.styleable.z_mgr_btn_br2_type, 0));
                this.selected = a.getBoolean(R.styleable.z_mgr_btn_br3_selected, false);
                // Paints the initial colors without notifying, since no listener can be registered
                // during construction.
                setSelected(this.selected);
            } catch (Exception e) {
                Utils.log("ERR", e);
                a.recycle();
            }
        }
    }

    public void setTextAppearance(int id) {
        // Uses the overload of setTextAppearance that takes a context.
        title.setTextAppearance(getContext(), id);
    }

    private void handleClick() {
        // Example: a GROUP button that is already selected ignores further clicks, so it can only
        // be cleared programmatically, as TabLayout does when another tab is chosen.
        if (this.type == Type.TOGGLE) {
            setSelected(!selected, true);
        } else if (this.type == Type.GROUP) {
            if (!selected) {
                setSelected(true, true);
            }
        }
    }


    public void setSelected(boolean s, boolean notifyListeners) {
        selected = s;
        // The flag picks the color slot: true gives 1 (the selected colors), false gives 0.
        int index = selected ? 1 : 0;
        int bg = bgColors[index];
        int textColor = textColors[index];
        wr.setBackgroundColor(bg);
        title.setTextColor(textColor);
        wr.invalidate();

        if (notifyListeners) {
            if (null != onItemSelectedListener) {
                onItemSelectedListener.onChanged(this, selected);
            }
        }
    }

    /**
     * Replaces View.setSelected without calling super, so View's own selected flag and drawable
     * state stay unchanged; isSelected reads this class's field instead. This overload never
     * notifies.
     */
    public void setSelected(boolean s) {
        setSelected(s, false);
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Each color setter stores its color in its slot and paints it immediately, whatever the
     * current state. The next setSelected call repaints from the stored pair.
     */
    public void setNotSelectedTextColor(int textColorNotSelected) {
        this.textColors[0] = textColorNotSelected;
        this.title.setTextColor(textColorNotSelected);
    }

    public void setNotSelectedBackgroundColor(int bgColorNotSelected) {
        this.bgColors[0] = bgColorNotSelected;
        this.wr.setBackgroundColor(bgColorNotSelected);
        this.wr.invalidate();
    }

    public void setSelectedTextColor(int textColorSelected) {
        this.textColors[1] = textColorSelected;
        this.title.setTextColor(textColorSelected);
    }

    public void setSelectedBackgroundColor(int bgColorSelected) {
        this.bgColors[1] = bgColorSelected;
        this.wr.setBackgroundColor(bgColorSelected);
        this.wr.invalidate();
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public enum Type {
        TOGGLE(1), GROUP(0);

        /**
         * Looks up by position, not by the stored value: valueOf(0) is GROUP and valueOf(1) is
         * TOGGLE.
         */
        static Type valueOf(int i) {
            Type[] ret = new Type[]{Type.GROUP, Type.TOGGLE};
            return ret[i];
        }

        private int value;

        Type(int i) {
            value = i;
        }
    }

    /**
     * Receives the button and its new state on click-driven changes, and on setSelected(s, true).
     */
    public interface OnItemSelectionListener {
        void onChanged(BtnRadio btn, boolean isSelected);
    }
}
