/*
 * Card-backed button view that inflates its own layout and styles it from XML attributes. The
 * title gets its text, its color (white by default) and an optional text appearance; the card gets
 * its background color (green by default). Touch listeners are routed to the title, and the title
 * text can be changed at runtime.
 */
package com.calrilor.safernet.ui.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;

import com.calrilor.safernet.R;
import com.calrilor.safernet.tools.Utils;

public class BtnPrimary
        extends FrameLayout {


    private TextView title;
    private CardView wrapper;
    /**
     * Unlike the other constructors, this one builds no child views, so title and wrapper remain
     * null.
     */
    public BtnPrimary(@NonNull Context context) {
        super(context);
    }

    public BtnPrimary(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup(context,attrs);
    }

    public BtnPrimary(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context,attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BtnPrimary(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup(context,attrs);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // The listener goes on the title view rather than this frame, so it sees only touches that
        // the title receives.
        title.setOnTouchListener(l);
    }

    public void setTitle(String t){
        title.setText(t);
    }

    private void setup(Context ctx, AttributeSet attr){
        // inflate attaches the layout to this view, so the lookups below must come after it.
        inflate(ctx, R.layout.z_mgr_btn_primary, this);
        title = findViewById(R.id.btn_title);
        wrapper = findViewById(R.id.wr);

        TypedArray a = ctx.obtainStyledAttributes(attr, R.styleable.z_mgr_btn_primary);
        try {
            String text = a.getString(R.styleable.z_mgr_btn_primary_bp2_text);
            title.setText(Utils.norm(text));
            int color = a.getColor(R.styleable.z_mgr_btn_primary_bp3_text_color, Color.WHITE);
            title.setTextColor(color);
            // -1 stands for no text appearance attribute given, in which case the appearance step
            // is skipped.
            int app = a.getResourceId(R.styleable.z_mgr_btn_primary_bp1_text_appearance, -1);
            if (app != -1) {
                // The single-argument setTextAppearance exists from API 23 onward; older devices
                // use the overload that takes a context.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    title.setTextAppearance(app);
                } else {
                    title.setTextAppearance(ctx, app);
                }
            }
            int bg = a.getColor(R.styleable.z_mgr_btn_primary_bp0_bg_color, Color.GREEN);
            wrapper.setCardBackgroundColor(bg);
        } catch (Exception e) {
            Utils.log("ERR", e);
            a.recycle();
        }


    }
}
