/*
 * Robolectric tests that drive the app through real clicks against a StandInServer and then check
 * both the views and the server's own records. Each test starts from a new server and an empty
 * Space.storage. It logs in with StandIn.login, then either walks the chooser, the parent panel
 * and the member panel with openMember, or opens the geo-fence editor with geoFence. The helpers
 * idle the main looper after each click so that posted UI work runs before the asserts. call and
 * serverDevice query the server over OkHttp with the stored login token, so checks on saved state
 * do not depend on what the screens show. Map tests get the GoogleMap through getMapAsync and feed
 * its view synthetic touch events.
 */
package com.calrilor.safernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.calrilor.safernet.fr.ZMonitorFragment;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.standin.StandInServer;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.ui.comp.BtnRadio;
import com.calrilor.safernet.ui.comp.TabLayout;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.geo.ZSafernetGeoFenceActivity;
import com.calrilor.safernet.ui.holder.DeviceBottomMenuHolder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kyleduo.switchbutton.SwitchButton;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A member's dashboard reached from the app's start (log in, the parent panel, a
 * member), its Monitor page's device actions, the map and the geo-fence editor.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberDashboardTest {

    /**
     * Reassigned before every test. The tests that call setPaid or read getAnswered use whatever
     * instance is held here.
     */
    private static StandInServer server;

    /**
     * Runs once for the class. freshStart replaces the server again before each test.
     */
    @BeforeClass
    public static void settings() throws Exception {
        server = StandIn.fresh();
    }

    @Before
    public void freshStart() throws Exception {
        // A new server per test keeps renames, deletions, pauses and polygons from one test out of
        // the next.
        server = StandIn.fresh();
        Space.storage = new Space.Storage(); // static: would carry the last test's login
    }

    /** Log in, open the parent panel from the chooser, tap the member in the given panel row. */
    private static SafernetMgrParentControlMemberPanelActivityV1 openMember(int row) throws Exception {
        // A login is needed first: call and the screens below read its token from Space.storage.
        SafernetMainActivity main = StandIn.login("parent@example.com", "secret12");
        // The panel is built from the intent the main screen recorded, so it receives the same
        // extras as in a real start.
        main.findViewById(R.id.btn_settings).performClick();
        SafernetMgrParentControlPanelActivity panel = Robolectric.buildActivity(SafernetMgrParentControlPanelActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Row 0 is Sam and row 1 is Alex, as the dashboard tab test asserts.
        clickRow(panel.findViewById(R.id.lv_profiles), row);
        SafernetMgrParentControlMemberPanelActivityV1 a = Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivityV1.class,
                shadowOf(panel).getNextStartedActivity()).setup().get();
        // Callers read getCount and getItem on this adapter, so they must not get the activity
        // before it is set.
        StandIn.await(() -> devices(a).getAdapter() != null);
        return a;
    }

    /**
     * Rows are bound only after layout passes, so this waits for the view holder. The click goes
     * to wr_item_click_handler inside the row rather than to itemView, and idle then runs whatever
     * the click posted.
     */
    private static void clickRow(UIRecyclerListView list, int row) throws Exception {
        RecyclerView rv = list.getRecyclerView();
        StandIn.await(() -> rv.findViewHolderForAdapterPosition(row) != null);
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.wr_item_click_handler).performClick();
        idle();
    }

    /**
     * Finds the page by type rather than by tag or position. If it is missing, the test fails as
     * an assertion instead of a NullPointerException.
     */
    private static ZMonitorFragment monitor(SafernetMgrParentControlMemberPanelActivityV1 a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ZMonitorFragment) {
                return (ZMonitorFragment) f;
            }
        }
        throw new AssertionError("no Monitor page");
    }

    private static ListView devices(SafernetMgrParentControlMemberPanelActivityV1 a) {
        return monitor(a).getView().findViewById(android.R.id.list);
    }

    /** A view of the device row (0 = Sam's phone, connected; 1 = Sam's tablet, disconnected). */
    private static View row(SafernetMgrParentControlMemberPanelActivityV1 a, int row, int id) {
        ListView lv = devices(a);
        // Under Robolectric a ListView has no children until it is measured and laid out. A fixed
        // 480 by 2000 box fits both rows, so getChildAt(row) is adapter position row. Laying out
        // on every call also rebinds the rows, so they show the latest adapter data.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        return lv.getChildAt(row).findViewById(id);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Idles first because the dialog is shown from posted work. The cast throws if the latest
     * dialog is not a MaterialDialog, and the method returns null if no dialog was shown.
     */
    private static MaterialDialog dialog() {
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the dialog's action button, then idles so the button's callback and its follow-up
     * steps run before the caller asserts.
     */
    private static void press(Dialog d, WhichButton which) {
        DialogActionExtKt.getActionButton((MaterialDialog) d, which).performClick();
        idle();
    }

    /**
     * Runs only the tasks that are due now. Delayed tasks wait for idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock. This lets postDelayed work and animations finish, for example the
     * member strip opening within 1000 ms.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Reads the stand-in's state as the app's own account sees it. */
    private static JsonObject call(String path, String json) {
        JsonObject body = JsonParser.parseString(json).getAsJsonObject();
        // Needs an active login: the token of whoever logged in last is attached, so the server
        // answers as the app's own account.
        body.addProperty("token", Space.storage.getActiveLoginResponse(RuntimeEnvironment.getApplication()).token);
        Request req = new Request.Builder().url(RemoteEndpointFactory.getApiBase() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        // try-with-resources closes the response body. The IOException is rethrown unchecked so
        // that callers, including the conditions passed to StandIn.await, need no throws clause.
        try (Response r = new OkHttpClient().newCall(req).execute()) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject serverDevice(String deviceId) {
        // Profile 102 is the member whose devices every device test uses.
        for (JsonElement e : call("getProfileDevices", "{\"profileId\":\"102\"}").getAsJsonArray("devices")) {
            if (deviceId.equals(e.getAsJsonObject().get("device_id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // A missing device gives null. The remove test relies on this to prove that the tablet was
        // deleted.
        return null;
    }

    private static GoogleMap map(SafernetBaseActivity a) throws Exception {
        // A one-element array lets the callback lambda hand back the map. The method then waits
        // until the callback has run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        StandIn.await(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void dashboardTabsFollowTheMemberAndTheNotification() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        assertEquals("Sam", text(a.findViewById(R.id.txt_profile_name)));
        StandIn.await(() -> devices(a).getCount() == 2);

        ViewPager vp = a.findViewById(R.id.vp_item_details);
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(4, tabs.getChildCount());
        // Walking from the last tab down to the first means each click moves the pager, and the
        // loop ends back on page 0.
        for (int i = 3; i >= 0; i--) {
            tabs.getChildAt(i).findViewById(R.id.wr_item_click_handler).performClick();
            idle();
            assertEquals(i, vp.getCurrentItem());
        }

        a.findViewById(R.id.wr_profile_click_handler).performClick(); // opens the member strip
        // Gives the strip time to open before its rows are clicked.
        idleFor(1000);
        clickRow(a.findViewById(R.id.lv_profiles), 1);
        assertEquals("Alex", text(a.findViewById(R.id.txt_profile_name)));
        // Switching to Alex reloads the Monitor page, and this member has no devices.
        StandIn.await(() -> devices(a).getCount() == 0);

        // The tab to open comes from storage, while the intent carries the member index, 1 for
        // Alex, and the from-notif flag.
        Space.storage.putExtra("notif-tab-index", 2);
        Intent fromNotif = new Intent(a, SafernetMgrParentControlMemberPanelActivityV1.class)
                .putExtra("current", 1).putExtra("from-notif", true);
        SafernetMgrParentControlMemberPanelActivityV1 b = Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivityV1.class, fromNotif).setup().get();
        // The new activity must open on page 2 with Alex's name without any click.
        assertEquals(2, ((ViewPager) b.findViewById(R.id.vp_item_details)).getCurrentItem());
        assertEquals("Alex", text(b.findViewById(R.id.txt_profile_name)));
    }

    @Test
    public void tabsHearAPageOnceAndShowOneSelected() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        ViewPager vp = a.findViewById(R.id.vp_item_details);
        TabLayout tabs = a.findViewById(R.id.tabs);
        List<Integer> selected = new ArrayList<>();
        tabs.setOnTabSelectionListener(new TabLayout.ITabSelectionListener() {
            @Override
            public void onSelected(int index) {
                selected.add(index);
            }

            @Override
            public void onUnSelected(int index) {
            }
        });
        // Changing the page directly stands in for a finished swipe. The listener must hear index
        // 2 exactly once, with no echo from the tab strip itself.
        vp.setCurrentItem(2); // where a swipe ends
        idle();
        assertEquals(Arrays.asList(2), selected);

        tabs.setSelection(3, false);
        // After setSelection(3, false), exactly one BtnRadio is selected: checking all four
        // confirms that the earlier page-2 selection was cleared.
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 3, ((BtnRadio) tabs.getChildAt(i)).isSelected());
        }
    }

    @Test
    public void monitorShowsDevicesReputationSlotsAndUsage() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        StandIn.await(() -> devices(a).getCount() == 2);
        View page = monitor(a).getView();
        // Row 0 is the connected phone and row 1 the disconnected tablet. That is why only row 1's
        // subtitle gives a last-seen date.
        assertEquals("sam's phone", text(row(a, 0, android.R.id.text1)));
        assertTrue(text(row(a, 1, android.R.id.text2)).startsWith("Last seen on Apr 20, 2024"));
        assertEquals("0.9 of 100", text(page.findViewById(R.id.wri_indicator)));
        assertEquals("Total devices in package: 3", text(page.findViewById(R.id.txt_total_device)));
        // Three package slots less the two listed devices leaves 1. The remove test checks that
        // this becomes 2 once one device is gone.
        assertEquals("You have 1 slot(s) remaining", text(page.findViewById(R.id.txt_active_device)));
        assertTrue(text(page.findViewById(R.id.txt_usage)).endsWith(" of 2h"));
        // the loaded devices are stored with the member; the parent stays stored too
        assertEquals(3, Space.storage.readActiveLoginResponse(a).profiles.size());
    }

    @Test
    public void renameDevice() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        StandIn.await(() -> devices(a).getCount() == 2);
        row(a, 0, R.id.z_mgr_btn_edit).performClick();
        MaterialDialog d = dialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText("Sam's old phone");
        press(d, WhichButton.POSITIVE);
        // Waits for the list to show the new name before reading the server, so the app has
        // finished its own update first.
        StandIn.await(() -> "Sam's old phone".equals(text(row(a, 0, android.R.id.text1))));
        assertEquals("Sam's old phone", serverDevice("child-phone-1").get("name").getAsString());
    }

    @Test
    public void removeSignsOutAConnectedDeviceAndDeletesADisconnectedOne() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        StandIn.await(() -> devices(a).getCount() == 2);

        row(a, 0, R.id.z_mgr_btn_remove).performClick();
        press(dialog(), WhichButton.POSITIVE);
        StandIn.await(() -> devices(a).getCount() == 1);
        // A connected device is signed out rather than deleted: the server keeps it with enabled
        // set to "0", and it drops out of the list.
        assertEquals("0", serverDevice("child-phone-1").get("enabled").getAsString());
        assertEquals("You have 2 slot(s) remaining", text(monitor(a).getView().findViewById(R.id.txt_active_device)));

        // Pull to refresh: the signed-out phone comes back as a disconnected device.
        SwipeRefreshLayout refresher = monitor(a).getView().findViewById(R.id.refresher);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // on it directly does what a completed pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        StandIn.await(() -> devices(a).getCount() == 2 && !refresher.isRefreshing());
        // After the refresh the phone is back in row 0 and reported as disconnected. This means
        // row 1 is the tablet for the next removal.
        assertTrue(text(row(a, 0, android.R.id.text2)).startsWith("Last seen on"));

        row(a, 1, R.id.z_mgr_btn_remove).performClick();
        press(dialog(), WhichButton.POSITIVE);
        StandIn.await(() -> devices(a).getCount() == 1);
        // A disconnected device is deleted outright, so the server no longer returns it at all.
        assertEquals(null, serverDevice("child-tablet-1"));
    }

    @Test
    public void deviceInternetSwitchGoesBackWhenTheCallFails() throws Exception {
        // The family plan is set before logging in, so the login's account has it when the device
        // rows are drawn.
        server.setPaid("parent@example.com", "family");
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        StandIn.await(() -> devices(a).getCount() == 2);
        SwitchButton sb = (SwitchButton) row(a, 0, R.id.sb_device_inet);
        assertTrue(sb.isChecked());
        sb.setChecked(false);
        // Turning the switch off must reach the server as internet 0, and the row must still show
        // it off after rebinding.
        StandIn.await(() -> serverDevice("child-phone-1").get("internet").getAsInt() == 0);
        assertFalse(((SwitchButton) row(a, 0, R.id.sb_device_inet)).isChecked());

        // The new server is not stored in server. It only makes the next call from the app fail.
        StandIn.fresh(); // the service no longer knows this login
        SwitchButton again = (SwitchButton) row(a, 0, R.id.sb_device_inet);
        again.setChecked(true);
        // The failure surfaces as a toast, and the switch must fall back to off rather than keep
        // the user's change.
        StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(again.isChecked());
    }

    @Test
    public void internetTurnedOnForADeviceWithoutTheFlag() throws Exception {
        // The two strings passed to fresh set the devices' internet and last_login fields. With
        // them, row 0's switch starts off.
        server = StandIn.fresh("\"internet\": 1, \"last_login\": \"2024-05-02 08:00:00\"", "\"internet\": null, \"last_login\": \"2024-05-02 08:00:00\"");
        server.setPaid("parent@example.com", "family");
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        StandIn.await(() -> devices(a).getCount() == 2);
        SwitchButton sb = (SwitchButton) row(a, 0, R.id.sb_device_inet);
        assertFalse(sb.isChecked());
        sb.setChecked(true);
        StandIn.await(() -> serverDevice("child-phone-1").get("internet").getAsInt() == 1);
        // Lets delayed UI work run, so the check shows the switch stays on after the call
        // succeeds.
        idleFor(500);
        assertTrue(((SwitchButton) row(a, 0, R.id.sb_device_inet)).isChecked());
    }

    @Test
    public void refreshDrawsTheDevicesWhenTheAccountDetailsFail() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        StandIn.await(() -> devices(a).getCount() == 2);
        // Deletes the tablet behind the app's back: the list still shows 2 until it refreshes.
        call("doDeleteDevice", "{\"profileId\":\"102\",\"deviceId\":\"child-tablet-1\"}");
        // Answers recorded before the refresh are skipped, so only the refresh's own
        // getProfileDevices answer counts.
        int from = server.getAnswered().size();
        SwipeRefreshLayout refresher = monitor(a).getView().findViewById(R.id.refresher);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        // The device list is answered; then the service no longer knows this login.
        for (int n = 0; n < 1000 && !server.getAnswered().subList(from, server.getAnswered().size()).contains("getProfileDevices 200"); n++) {
            Thread.sleep(10);
        }
        StandIn.fresh();
        StandIn.await(() -> !refresher.isRefreshing());
        // The one remaining device is still drawn even though the later call failed. The toast
        // reports that failure, and the spinner must stop.
        assertEquals(1, devices(a).getCount());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseDeviceForTheChosenMinutes() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        StandIn.await(() -> devices(a).getCount() == 2);
        row(a, 0, R.id.z_mgr_btn_pause).performClick();
        RecyclerView options = DialogListExtKt.getRecyclerView(dialog());
        // The dialog's RecyclerView has no view holders until it is measured and laid out.
        options.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 480, 800);
        // Option 1 is the 30-minute choice, as the server's minutes field then confirms.
        options.findViewHolderForAdapterPosition(1).itemView.performClick();
        idleFor(200);
        StandIn.await(() -> "waiting".equals(serverDevice("child-phone-1").get("pause_status").getAsString()));
        assertEquals("30", serverDevice("child-phone-1").get("minutes").getAsString());
        // The row shows the waiting text only after the app learns the server's pause_status.
        StandIn.await(() -> row(a, 0, R.id.txt_pause_status).getVisibility() == View.VISIBLE);
        assertEquals("Waiting for response to pause protection.", text(row(a, 0, R.id.txt_pause_status)));
    }

    @Test
    public void deviceMenuShownAgainForADisconnectedDevice() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        StandIn.await(() -> devices(a).getCount() == 2);
        DeviceListResponse.Device phone = (DeviceListResponse.Device) devices(a).getAdapter().getItem(0);
        // Marks the adapter's own item as paused, so the menu sees a paused connected device
        // without a server round trip.
        phone.pauseStatus = "paused";
        phone.devicePaused = "1";
        DeviceBottomMenuHolder menu = new DeviceBottomMenuHolder(a);
        menu.show(phone, devices(a), () -> new ProfileDto(), null);
        View shown = a.findViewById(R.id.dialogplus_content_container);
        // These views are looked up once, from the first show. Asserting on them after the second
        // show checks that the same content is reused and updated.
        View status = shown.findViewById(R.id.txt_pause_status), pin = shown.findViewById(R.id.z_mgr_btn_mappin);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.VISIBLE, pin.getVisibility());
        menu.hide();
        // Lets the hide finish before the menu is shown again.
        idleFor(1000);
        // Item 1 is the disconnected tablet: both the pause status and the map pin must be hidden
        // for it.
        menu.show((DeviceListResponse.Device) devices(a).getAdapter().getItem(1), devices(a), () -> new ProfileDto(), null);
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.GONE, pin.getVisibility());
    }

    @Test
    public void locateDeviceOpensTheMapAtItsLastLocation() throws Exception {
        server.setPaid("parent@example.com", "family");
        SafernetMgrParentControlMemberPanelActivityV1 a = openMember(0);
        StandIn.await(() -> devices(a).getCount() == 2);
        row(a, 0, R.id.z_mgr_btn_mappin).performClick();
        // peekNextStartedActivity waits without using up the intent. getNextStartedActivity then
        // takes it.
        StandIn.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent toMap = shadowOf(a).getNextStartedActivity();
        assertEquals(ZsafernetMapActivity.class.getName(), toMap.getComponent().getClassName());
        // Opening the map also asks the server to locate the device.
        assertNotNull(serverDevice("child-phone-1").get("location_requested"));

        ZsafernetMapActivity m = Robolectric.buildActivity(ZsafernetMapActivity.class, toMap).setup().get();
        GoogleMap map = map(m);
        // Waits for the camera move, which may be animated or posted after the map is ready.
        StandIn.await(() -> map.getCameraPosition().target.equals(new LatLng(52.521, 13.41)));
    }

    @Test
    public void geoFenceIsDrawnSavedAndLoadedAgain() throws Exception {
        ZSafernetGeoFenceActivity g = geoFence();
        GoogleMap map = map(g);
        View surface = g.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Tapping the first corner again closes the shape. The saved polygon holds only the three
        // distinct corners, as the size check shows.
        float[][] taps = {{100, 100}, {200, 120}, {150, 220}, {100, 100}}; // three corners, then the first again
        for (float[] t : taps) {
            tap(surface, t[0], t[1]);
        }
        navigate(g);
        // Polygons are keyed by "1" in the server's answer, and each point has "first" and
        // "second" fields for latitude and longitude.
        StandIn.await(() -> call("getPolygons", "{}").getAsJsonObject("polygons").has("1"));
        JsonArray saved = call("getPolygons", "{}").getAsJsonObject("polygons").getAsJsonArray("1");
        assertEquals(3, saved.size());

        // A second editor with no intent must load the saved polygon by itself.
        ZSafernetGeoFenceActivity again = Robolectric.buildActivity(ZSafernetGeoFenceActivity.class).setup().get();
        GoogleMap reloaded = map(again);
        JsonObject first = saved.get(0).getAsJsonObject();
        // On reload the camera zooms to 7 and centres on the polygon's first saved point.
        StandIn.await(() -> reloaded.getCameraPosition().zoom == 7f);
        assertEquals(new LatLng(first.get("first").getAsDouble(), first.get("second").getAsDouble()), reloaded.getCameraPosition().target);
    }

    @Test
    public void geoFenceSavedAfterAClearThenAMarkerDeleted() throws Exception {
        ZSafernetGeoFenceActivity g = geoFence();
        GoogleMap map = map(g);
        View surface = g.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Clearing with nothing drawn leaves the editor open: the navigation icon stays the back
        // arrow.
        shadowOf(g).clickMenuItem(R.id.mnu_geo_clear); // nothing drawn: the back arrow
        tap(surface, 100, 100);
        tap(surface, 200, 120);
        tap(surface, 150, 220); // the icon saves again
        navigate(g);
        StandIn.await(() -> call("getPolygons", "{}").getAsJsonObject("polygons").has("1"));
        // Saving through the check icon must not close the editor.
        assertFalse(g.isFinishing());

        shadowOf(g).clickMenuItem(R.id.mnu_geo_delete); // the last corner, selected
        tap(surface, 100, 100); // nothing is selected: the first corner is
        tap(surface, surface.getWidth() / 2f, surface.getHeight() / 2f); // the first corner, now centred, keeps its line
        // GoogleMap keeps its lines in the private field polylines. After the delete, one line is
        // left between the two remaining corners.
        Field lines = GoogleMap.class.getDeclaredField("polylines");
        lines.setAccessible(true);
        assertEquals(1, ((java.util.List<?>) lines.get(map)).size());
        navigate(g);
        // The saved polygon drops from three corners to the two left after the delete.
        StandIn.await(() -> call("getPolygons", "{}").getAsJsonObject("polygons").getAsJsonArray("1").size() == 2);
    }

    /** Logs in and opens the geo-fence editor once its map has a size. */
    private static ZSafernetGeoFenceActivity geoFence() throws Exception {
        StandIn.login("parent@example.com", "secret12");
        ZSafernetGeoFenceActivity g = Robolectric.buildActivity(ZSafernetGeoFenceActivity.class).setup().get();
        map(g);
        // Taps are dispatched to the map's view, so it must have a laid-out size first.
        StandIn.await(() -> g.getSupportFragmentManager().findFragmentById(R.id.map).getView().getWidth() > 0);
        return g;
    }

    private static void tap(View surface, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the same down time, so they form one gesture. The up comes 50 ms
        // later, as a short tap would.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the map's tap handling before the next tap or assert.
        idle();
    }

    /** Presses the toolbar's navigation icon (back arrow or save check). */
    private static void navigate(ZSafernetGeoFenceActivity g) {
        Toolbar toolbar = g.findViewById(R.id.toolbar);
        // Clicks every ImageButton among the toolbar's children. The comment above says the
        // navigation icon is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }
}
