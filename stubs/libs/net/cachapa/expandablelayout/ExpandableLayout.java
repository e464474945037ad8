// Stand-in for the ExpandableLayout library: a FrameLayout whose content is shown (fraction 1) or hidden (fraction 0).
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    public interface State {
        int COLLAPSED = 0;
        int EXPANDED = 3;
    }

    public interface OnExpansionUpdateListener {
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private int duration = 300;
    private float expansion;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean expanded = false;
        if (attrs != null) {
            duration = attrs.getAttributeIntValue(APP_NS, "el_duration", duration);
            expanded = attrs.getAttributeBooleanValue(APP_NS, "el_expanded", false);
        }
        expansion = expanded ? 1f : 0f;
        setVisibility(expanded ? VISIBLE : GONE);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isExpanded() {
        return expansion == 1f;
    }

    public void toggle(boolean animate) {
        setExpanded(!isExpanded(), animate);
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    public void setExpanded(boolean expand) {
        setExpanded(expand, true);
    }

    /**
     * The change is applied at once, with or without animate.
     */
    public void setExpanded(boolean expand, boolean animate) {
        if (expand == isExpanded())
            return;
        expansion = expand ? 1f : 0f;
        setVisibility(expand ? VISIBLE : GONE);
        // The listener hears only the end fraction, 0 or 1, with one of two states; the library
        // also reports EXPANDING and COLLAPSING, with the fractions in between, while it animates.
        if (listener != null)
            listener.onExpansionUpdate(expansion, expand ? State.EXPANDED : State.COLLAPSED);
    }

    public float getExpansion() {
        return expansion;
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }
}
