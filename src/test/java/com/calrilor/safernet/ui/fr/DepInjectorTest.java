/*
 * Builds the off-time schedule editor by hand on a bare AppCompatActivity and checks its bound
 * views and touch-driven clicks. The editor's save callback adds each request to saved, and a
 * counting IDialogBinder records every dismiss and cancel.
 */
package com.calrilor.safernet.ui.fr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.calrilor.safernet.R;
import com.calrilor.safernet.StandIn;
import com.calrilor.safernet.model.request.SetProfileScheduleRuleReq;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * DepInjector as the off-time editor uses it: @Bind fields (one view, an array in id order) and
 * @OnClick(fromTouch = true) methods, on the app's z_mgr_fr_off_time_editor layout.
 */
@RunWith(RobolectricTestRunner.class)
public class DepInjectorTest {

    /**
     * Collects each request the editor passes to its save callback.
     */
    private final List<SetProfileScheduleRuleReq> saved = new ArrayList<>();
    /**
     * Counts the calls to both dismiss and cancel.
     */
    private int dismissed;
    private OffTimeFragment.DailyScheduleHolder holder;

    @BeforeClass
    public static void settings() throws Exception {
        StandIn.fresh();
    }

    @Before
    public void showEditor() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A new schedule (the binder gives none), as the "add" button opens it.
        holder = new OffTimeFragment.DailyScheduleHolder(null, activity, null, () -> null, saved::add);
        // Set before inflate() and setup().
        holder.context = activity;
        holder.inflate();
        activity.setContentView(holder.getView(), new ViewGroup.LayoutParams(480, 800));
        holder.setup(holder.getView());
        holder.binder = new AccountFragment.IDialogBinder() {
            @Override
            public void dismiss() {
                dismissed++;
            }

            @Override
            public void cancel() {
                dismissed++;
            }
        };
        View root = holder.getView();
        // Measured and laid out to 480 x 800 so the save button has real bounds; with zero size, a
        // touch at (1, 1) would also fall outside it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    @Test
    public void boundViewsAndTouchClicksDriveTheEditor() {
        holder.title.setText("Weekend");
        holder.btns[5].setSelected(true);
        View save = holder.getView().findViewById(R.id.btn_save);

        // Lifted 10 px past the right edge, outside the button, so this gives no click.
        touch(save, save.getWidth() + 10, 1);
        assertTrue("a touch lifted outside is no click", saved.isEmpty());

        touch(save, 1, 1);
        assertEquals(1, saved.size());
        assertEquals("Weekend", saved.get(0).title);
        // The bound array is read in id order: Monday to Friday from the new schedule, then Saturday.
        assertEquals("mon,tue,wed,thu,fri,sat", saved.get(0).day);
        // The save dismissed the dialog once.
        assertEquals(1, dismissed);

        View cancel = holder.getView().findViewById(R.id.btn_cancel);
        // Cancel is fired with performClick and also reaches the binder, so the count goes to 2.
        cancel.performClick();
        assertEquals(2, dismissed);
    }

    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // The up event comes 50 ms after the down; the looper is idled afterwards so that a click
        // posted from the up runs before the asserts.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
