/*
 * CheckBox that can take its label from a custom text attribute, which is passed through
 * Utils.norm before being set. Without that attribute, the standard text handling applies.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.annotation.RequiresApi;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;

public class CheckBoxEx
        extends CheckBox {

    public CheckBoxEx(Context context) {
        super(context);
    }

    public CheckBoxEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CheckBoxEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * This constructor skips init, so the custom text attribute is ignored for views built through
     * it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CheckBoxEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context ctx, AttributeSet attr) {
        if (null != attr) {
            TypedArray a = ctx.obtainStyledAttributes(attr, R.styleable.safernet_attrs);
            try {
                // hasValue ensures that text set by the standard attribute is replaced only when
                // the custom one is actually present.
                boolean hasSafeText = a.hasValue(R.styleable.safernet_attrs_sa0_text);
                if(hasSafeText){
                    // Concatenation turns the attribute's CharSequence into a String, dropping any
                    // styling spans.
                    String text = a.getText(R.styleable.safernet_attrs_sa0_text) + "";
                    super.setText(Utils.norm(text));
                }

            } catch (Exception e) {

            } finally {
                // Recycling in finally returns the typed array even when reading fails; read
                // errors are swallowed and leave the existing text.
                a.recycle();
            }
        }
    }


}
