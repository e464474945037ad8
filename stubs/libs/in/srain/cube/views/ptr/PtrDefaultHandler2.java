// Stand-in for the load-more PtrDefaultHandler2: refresh when the content is at its top, load more when it is at its end.
package in.srain.cube.views.ptr;

import android.view.View;
import android.view.ViewGroup;

public abstract class PtrDefaultHandler2 implements PtrHandler2 {

    /**
     * True when the view, or any visible view inside it, can still scroll in the direction
     * (negative: up, positive: down).
     */
    public static boolean canChildScroll(View view, int direction) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return false;
        if (view.canScrollVertically(direction))
            return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canChildScroll(group.getChildAt(i), direction))
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return !canChildScroll(content, -1);
    }

    @Override
    public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
        return !canChildScroll(content, 1);
    }
}
