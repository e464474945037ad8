package com.calrilor.safernet.ui.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrilor.safernet.R;
import com.calrilor.safernet.StandIn;
import com.calrilor.safernet.ui.UIArrayAdapter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ui.comp views and UIArrayAdapter used directly, for the paths no screen takes: views built
 * in code, the circle selectors' touches, the wheels' taps and repeats, the adapter's clear and filter.
 */
@RunWith(RobolectricTestRunner.class)
public class CompViewsTest {

    private Activity activity;
    /** The parent's answer to its child's last requestDisallowInterceptTouchEvent. */
    private boolean disallowed;

    @BeforeClass
    public static void settings() throws Exception {
        StandIn.fresh();
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Puts v alone in a parent on screen (once), sized w x h, lays it out and draws it. */
    private <V extends View> V show(V v, int w, int h) {
        FrameLayout parent = (FrameLayout) v.getParent();
        if (parent == null) {
            parent = new FrameLayout(activity) {
                @Override
                public void requestDisallowInterceptTouchEvent(boolean disallow) {
                    disallowed = disallow;
                    super.requestDisallowInterceptTouchEvent(disallow);
                }
            };
            parent.addView(v, new FrameLayout.LayoutParams(w, h));
            activity.setContentView(parent);
        }
        parent.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, w, h);
        v.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        return v;
    }

    private static boolean touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        boolean ret = v.dispatchTouchEvent(e);
        e.recycle();
        return ret;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circleSelectorsDrawAndFollowTheFinger() {
        // Built in code: the 12 default ticks are drawn.
        show(new UICircleRangeSelector(activity), 300, 300);

        // No ticks, smooth: the start thumb (at 3 o'clock, track radius 125) dragged to 6 o'clock
        // stays there on release, its value in degrees.
        UICircleRangeSelector noTicks = show(new UICircleRangeSelector(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.ui_tickCount, "0").build()), 300, 300);
        assertTrue(touch(noTicks, MotionEvent.ACTION_DOWN, 275, 150));
        touch(noTicks, MotionEvent.ACTION_MOVE, 150, 290);
        touch(noTicks, MotionEvent.ACTION_UP, 150, 290);
        assertEquals(90f, noTicks.getRange()[0], 0.01f);

        // The ring selector takes padding from XML, and its top seeker is picked by the first
        // touch and dragged with the parent kept out.
        UICircleRangeSelector1 ring = show(new UICircleRangeSelector1(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.padding, "20px").build()), 440, 440);
        assertEquals(20, ring.getPaddingLeft());
        assertTrue(touch(ring, MotionEvent.ACTION_DOWN, 220, 30));
        touch(ring, MotionEvent.ACTION_MOVE, 400, 220);
        assertTrue(disallowed);
        assertTrue(touch(ring, MotionEvent.ACTION_UP, 400, 220));
    }

    @Test
    public void wheelsKeepTheirValue() {
        // A tap on the wheel leaves its item in place.
        WheelViewEx wheel = new WheelViewEx(activity);
        ListView lv = wheel.findViewById(android.R.id.list);
        lv.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("1", "2", "3", "4")));
        show(wheel, 200, 300);
        touch(lv, MotionEvent.ACTION_DOWN, 50, 20);
        touch(lv, MotionEvent.ACTION_UP, 50, 20);
        idle(2000);
        assertEquals(0, lv.getFirstVisiblePosition());

        // Hour 24 given twice still gives back the full minutes when the hour leaves 24.
        TimePickerWheelView picker = new TimePickerWheelView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tp0_is24h, "true").build());
        picker.setTime("24:00");
        picker.setTime("24:00");
        picker.setTime("10:00");
        picker.setTime("10:45");
        assertEquals("10:45", picker.getTime());
    }

    @Test
    public void adaptersClearAndFilterTheirItems() throws Exception {
        UIArrayAdapter<String> fromArray = new UIArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"Sam", "Alex", "Sandra"});
        List<Integer> done = new ArrayList<>();
        fromArray.getFilter().filter("sa", done::add);
        StandIn.await(() -> !done.isEmpty());
        assertEquals(2, fromArray.getCount());
        assertEquals("Sandra", fromArray.getItem(1));

        fromArray.clear();
        assertEquals(0, fromArray.getCount());

        UIRecyclerListView list = new UIRecyclerListView(activity);
        list.setAdapter(fromArray);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void viewsBuiltInCodeTakeTitleAndStyle() {
        TimeSelector selector = new TimeSelector(activity);
        selector.setTitle("From");
        assertEquals("From", ((TextView) selector.findViewById(android.R.id.title)).getText().toString());

        TimePickerWheelView picker = new TimePickerWheelView(activity);
        picker.setTitle("Limit");
        assertEquals("Limit", ((TextView) picker.findViewById(android.R.id.title)).getText().toString());

        BtnRadio btn = new BtnRadio(activity);
        btn.setTitle("Apps");
        btn.setTextAppearance(android.R.style.TextAppearance_Large);
        TextView title = btn.findViewById(R.id.txt_title);
        assertEquals("Apps", title.getText().toString());
        assertEquals(22f * activity.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01f);
    }
}
