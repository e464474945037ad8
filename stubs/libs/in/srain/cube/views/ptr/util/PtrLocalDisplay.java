// Stand-in for android-Ultra-Pull-To-Refresh's PtrLocalDisplay: dp to pixel conversion with the display density.
package in.srain.cube.views.ptr.util;

import android.content.res.Resources;

public class PtrLocalDisplay {

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
