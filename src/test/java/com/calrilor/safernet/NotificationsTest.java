package com.calrilor.safernet;

import static com.calrilor.safernet.HistoryTest.api;
import static com.calrilor.safernet.HistoryTest.idle;
import static com.calrilor.safernet.HistoryTest.press;
import static com.calrilor.safernet.HistoryTest.row;
import static com.calrilor.safernet.HistoryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.WhichButton;
import com.calrilor.safernet.tools.Space;
import com.daimajia.swipe.SwipeLayout;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The notifications screen from the chooser's menu. The seed holds two notifications about
 * Sam, newest first: "Daily limit" and "Blocked access".
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @BeforeClass
    public static void start() throws Exception {
        HistoryTest.server = StandIn.fresh();
    }

    @Before
    public void fresh() throws Exception {
        HistoryTest.server = StandIn.fresh();
        Space.storage = new Space.Storage();
    }

    @Test
    public void listResetsUnreadAndOpensTheMembersBlockedTab() throws Exception {
        ZSafernetNotificationsActivity screen = open(2);
        // open stored 3 under "ntf.cnt"; opening the screen resets it to 0.
        assertEquals(Integer.valueOf(0), Space.storage.read(screen, "ntf.cnt", Integer.class));
        StickyListHeadersListView lv = screen.findViewById(android.R.id.list);
        assertEquals(2, lv.getAdapter().getCount());
        View first = row(lv, 0);
        assertEquals("Sam", text(first, R.id.txt_profile_name));
        assertEquals("Daily limit", text(first, R.id.txt_title));

        // Row 1 is "Blocked access"; its tap starts the member dashboard with "current" 0, Sam's
        // place in the list.
        row(lv, 1).findViewById(R.id.wr_item).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("current", -1));
        SafernetMgrParentControlMemberPanelActivityV1 panel =
                Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivityV1.class, intent).setup().get();
        // The dashboard opens on page 2, the tab the test name calls Blocked.
        assertEquals(2, ((ViewPager) panel.findViewById(R.id.vp_item_details)).getCurrentItem());
        assertEquals("Sam", text(panel.findViewById(R.id.wr_profile_click_handler), R.id.txt_profile_name));
    }

    @Test
    public void swipeToDeleteAndClearAll() throws Exception {
        ZSafernetNotificationsActivity screen = open(2);
        StickyListHeadersListView lv = screen.findViewById(android.R.id.list);
        SwipeLayout swipe = row(lv, 0).findViewById(R.id.wr_item);
        // Opens the swipe without animation to show the row's delete button.
        swipe.open(false);
        row(lv, 0).findViewById(R.id.btn_del).performClick();
        // The row leaves once its swipe has closed; computeScroll is what each frame runs.
        for (int i = 0; i < 100 && lv.getAdapter().getCount() == 2; i++) {
            idle(16);
            swipe.computeScroll();
        }
        assertEquals(1, lv.getAdapter().getCount());
        // The server also keeps one notification; a page size of 100 covers every row seeded here.
        StandIn.await(() -> api("getNotificationsList", "page", "1", "pageSize", "100").getAsJsonArray("data").size() == 1);

        shadowOf(screen).clickMenuItem(R.id.mnu_clear_all);
        // Clear-all is confirmed with POSITIVE, unlike the panel's confirm dialogs.
        press(WhichButton.POSITIVE);
        StandIn.await(() -> lv.getAdapter().getCount() == 0);
        assertEquals(0, api("getNotificationsList", "page", "1", "pageSize", "100").getAsJsonArray("data").size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_no_activity).getVisibility());
    }

    @Test
    public void pushedNotificationCountsAndItsTapOpensTheMembersBlockedTab() throws Exception {
        SafernetMainActivity main = StandIn.login("parent@example.com", "secret12");
        // A push with the data keys the app reads; Sam's profile id is "102".
        StandIn.push("type", "blocked-access", "profile-id", "102", "title", "Blocked access", "body", "Sam tried to open casino.example.net");
        // Storage was replaced before the test, so the unread count reaches 1 from this one push.
        assertEquals(Integer.valueOf(1), Space.storage.read(main, "ntf.cnt", Integer.class));
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));

        // The tap opens the app, which opens Sam's dashboard on the Blocked tab.
        Intent tap = new Intent(shadowOf(n.contentIntent).getSavedIntent());
        n.contentIntent.send();
        // send() only records the start; each screen of the chain is then built from the next
        // recorded intent of its class.
        ActivityController<SafernetMainActivity> app = Robolectric.buildActivity(SafernetMainActivity.class, started(SafernetMainActivity.class)).setup();
        Robolectric.buildActivity(SafernetMgrParentControlPanelActivity.class, started(SafernetMgrParentControlPanelActivity.class)).setup();
        SafernetMgrParentControlMemberPanelActivityV1 panel = Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivityV1.class,
                started(SafernetMgrParentControlMemberPanelActivityV1.class)).setup().get();
        assertEquals(2, ((ViewPager) panel.findViewById(R.id.vp_item_details)).getCurrentItem());
        assertEquals("Sam", text(panel.findViewById(R.id.wr_profile_click_handler), R.id.txt_profile_name));

        // A tap while the app runs reaches it as a new intent, and opens the member's panel too.
        app.pause().newIntent(tap).resume();
        assertEquals("102", started(SafernetMgrParentControlPanelActivity.class).getStringExtra("profile-id"));
    }

    @Test
    public void pullUpLoadsTheNextPageAndAgainAfterAFailure() throws Exception {
        // 99 older notifications go in front of the seed's two, 101 in all; the first page shows
        // 100 and the pull-up loads the last one.
        StringBuilder older = new StringBuilder("\"notifications\": [");
        for (int i = 0; i < 99; i++)
            older.append("{\"c_id\": \"").append(900 + i).append("\", \"c_member_profile_id\": \"102\", \"c_title\": \"Daily limit\", "
                    + "\"c_body\": \"Sam used 1 hour today\", \"c_date\": \"2024-05-01 10:00:00\"},");
        HistoryTest.server = StandIn.fresh("\"notifications\": [", older.toString());
        ZSafernetNotificationsActivity screen = open(100);
        StickyListHeadersListView lv = screen.findViewById(android.R.id.list);
        PtrFrameLayout refresher = screen.findViewById(R.id.refresher);
        String api = System.getProperty("safernet.api");
        // Port 1 on loopback refuses the connection, so the first pull-up fails; finally puts the
        // address back even if the wait throws.
        System.setProperty("safernet.api", "http://127.0.0.1:1/api/"); // the service out of reach
        try {
            pullUp(screen);
            // The refresher must stop spinning after the failure, or the second pull-up could not
            // start.
            StandIn.await(() -> !refresher.isRefreshing());
        } finally {
            System.setProperty("safernet.api", api);
        }
        pullUp(screen);
        StandIn.await(() -> lv.getAdapter().getCount() == 101);
        assertEquals(View.GONE, screen.findViewById(R.id.txt_no_activity).getVisibility());
    }

    /** A finger drawn up over the end of the list. */
    private static void pullUp(ZSafernetNotificationsActivity screen) {
        StickyListHeadersListView lv = screen.findViewById(android.R.id.list);
        // Selecting the last row scrolls the list to its end, where a drag up counts as a pull-up.
        lv.getWrappedList().setSelection(lv.getAdapter().getCount() - 1);
        idle(0);
        View refresher = screen.findViewById(R.id.refresher);
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y position: down at 400, a small move, then up at 100, a
        // 300-pixel drag upward at a fixed x of 100.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 380}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}};
        for (int[] m : moves)
            refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
        idle(0);
    }

    /** The next activity of this class the app starts, once it has. */
    private static Intent started(Class<?> c) throws InterruptedException {
        Intent[] i = {null};
        // Other classes' intents found on the way are consumed and dropped; unlike
        // ParentPanelTest.started this reads the application-wide queue and keeps polling until a
        // match appears.
        StandIn.await(() -> (i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && c.getName().equals(i[0].getComponent().getClassName()));
        return i[0];
    }

    /** Logs in with an unread count, and opens Notifications from the chooser's menu; waits for its rows. */
    private static ZSafernetNotificationsActivity open(int rows) throws Exception {
        SafernetMainActivity main = StandIn.login("parent@example.com", "secret12");
        // An unread count of 3 is stored first, so the reset to 0 can be seen.
        Space.storage.saveData(main, "ntf.cnt", 3);
        shadowOf(main).clickMenuItem(R.id.mnu_notifications);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ZSafernetNotificationsActivity screen = Robolectric.buildActivity(ZSafernetNotificationsActivity.class, intent).setup().get();
        // Moves the clock 250 ms so the screen's delayed loading can run before the row count is
        // polled.
        idle(250);
        StickyListHeadersListView lv = screen.findViewById(android.R.id.list);
        StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
        return screen;
    }
}
