// Stand-in for the Alerter library: a plain banner TextView on top of the activity's decor view, removed after the duration.
package com.tapadoo.alerter;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public final class Alerter {

    private final Activity activity;
    private CharSequence text;
    private int backgroundColorRes;
    private int iconRes;
    private int textAppearanceRes;
    private boolean swipeToDismiss;
    private long duration = 3000;
    private OnHideAlertListener onHideListener;

    private Alerter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Unlike Alerter, which clears an alert still on screen when a new one is created, this stub
     * leaves earlier banners in place until their own tap, swipe or timer removes them.
     */
    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }

    public Alerter setIcon(int drawableRes) {
        this.iconRes = drawableRes;
        return this;
    }

    public Alerter setTextAppearance(int styleRes) {
        this.textAppearanceRes = styleRes;
        return this;
    }

    public Alerter enableSwipeToDismiss() {
        this.swipeToDismiss = true;
        return this;
    }

    public Alerter setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Alerter setOnHideListener(OnHideAlertListener listener) {
        this.onHideListener = listener;
        return this;
    }

    /**
     * Adds the banner; a tap, a sideways swipe (when enabled) or the end of the duration removes
     * it and calls the hide listener once.
     */
    public void show() {
        // The banner appears and leaves at once, without Alerter's slide animation, and the icon
        // is drawn as a plain compound drawable at the start of the text.
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final TextView banner = new TextView(activity);
        if (textAppearanceRes != 0) {
            if (Build.VERSION.SDK_INT >= 23)
                banner.setTextAppearance(textAppearanceRes);
            else
                banner.setTextAppearance(activity, textAppearanceRes);
        }
        banner.setText(text);
        if (backgroundColorRes != 0)
            banner.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        if (iconRes != 0) {
            banner.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            banner.setCompoundDrawablePadding(pad);
        }
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(pad, pad + statusBarHeight(), pad, pad);

        final Runnable hide = new Runnable() {
            @Override
            public void run() {
                if (banner.getParent() == null)
                    return;
                decor.removeView(banner);
                if (onHideListener != null)
                    onHideListener.onHide();
            }
        };
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide.run();
            }
        });
        if (swipeToDismiss) {
            banner.setOnTouchListener(new View.OnTouchListener() {
                float downX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = event.getRawX();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        v.setTranslationX(event.getRawX() - downX);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        boolean swiped = Math.abs(event.getRawX() - downX) > v.getWidth() / 3f;
                        v.setTranslationX(0);
                        if (swiped) {
                            hide.run();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner.postDelayed(hide, duration);
    }

    private int statusBarHeight() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
