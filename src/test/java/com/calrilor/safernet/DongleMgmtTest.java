/*
 * Robolectric tests of the dongle management activity. Each test logs in through StandIn, opens
 * the activity from the chooser fragment's dongle menu item and waits until the router list has
 * loaded. Tab 0 holds an expandable list with routers as groups and their devices as children, and
 * tab 1 holds a profile list. Actions are made by clicking views or dialog buttons. settle() then
 * waits for the reply, and results are checked both on screen and in what the server stores, which
 * stored() reads back over the server's own HTTP API. Space.storage and the server are replaced
 * before each test, so no login or data carries over.
 */
package com.calrilor.safernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.calrilor.safernet.fr.ProfileChooserFragment;
import com.calrilor.safernet.standin.StandInServer;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.ui.adapter.ViewPagerFragmentAdapter;
import com.calrilor.safernet.ui.fr.dongle.GpsUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * The dongle screen, opened from the chooser's menu after logging in, against the stand-in's
 * seeded router SN-0001 ("Living room") with the devices Console (status 0) and Smart TV (bound to Sam).
 */
@RunWith(RobolectricTestRunner.class)
public class DongleMgmtTest {

    /**
     * Replaced before every test and by tests that seed their own data; api() takes its base URL
     * from it.
     */
    private static StandInServer server;
    /**
     * The activity under test and its router list, both set by open().
     */
    private ZSafernetDongleMgmtActivity a;
    private ExpandableListView lv;

    @BeforeClass
    public static void up() throws Exception {
        server = StandIn.fresh();
    }

    @Before
    public void fresh() throws Exception {
        // each test is a fresh process: no login kept in the static store from the one before
        Space.storage = new Space.Storage();
        // A new server for each test, so edits made by one test never reach the next.
        server = StandIn.fresh();
    }

    private void open() throws Exception {
        SafernetMainActivity main = StandIn.login("parent@example.com", "secret12");
        ProfileChooserFragment f = (ProfileChooserFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.mnu_dongle));
        // Robolectric only records the started intent, so the activity is built from it; the 300
        // ms of looper time lets posted startup work run.
        a = Robolectric.buildActivity(ZSafernetDongleMgmtActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The list's adapter is set only once routers arrive, so the wait is for it to be
        // non-null.
        lv = tab(0).findViewById(android.R.id.list);
        StandIn.await(() -> lv.getExpandableListAdapter() != null);
        settle();
    }

    private View tab(int i) {
        ViewPager vp = a.findViewById(R.id.vp);
        // getItem gives the fragment at position i, and its view holds that tab's list and
        // buttons.
        return ((ViewPagerFragmentAdapter) vp.getAdapter()).getItem(i).getView();
    }

    /** Runs until the reply has landed and the progress dialog is gone; returns the dialog then on top. */
    private MaterialDialog settle() throws InterruptedException {
        // Ends when there is no dialog, the top dialog is hidden, or it can be cancelled; the
        // progress dialog is the one that cannot be cancelled, so a cancelable prompt that follows
        // also ends the wait.
        StandIn.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing() || shadowOf(d).isCancelable();
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static View content(Dialog d) {
        return DialogCustomViewExtKt.getCustomView((MaterialDialog) d);
    }

    private static void press(Dialog d, WhichButton b) {
        DialogActionExtKt.getActionButton((MaterialDialog) d, b).performClick();
        // Runs the work the click posted on the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The header row of group g, as the list builds it; its edit and Wi-Fi icons are live. */
    private View header(int g) {
        // Builds a new header view on each call, with no view to reuse, so clicks on its icons go
        // through the adapter's own listeners.
        return lv.getExpandableListAdapter().getGroupView(g, true, null, lv);
    }

    /** Asks the stand-in itself over its own API. */
    private static JsonObject api(String call, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getApiBase() + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // With no token this is a login with the test account; otherwise the token is the only
        // field sent.
        String body = token == null ? "{\"email\":\"parent@example.com\",\"password\":\"secret12\"}" : "{\"token\":\"" + token + "\"}";
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The whole reply body is read and parsed as one JSON object.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static JsonObject stored() throws Exception {
        JsonObject login = api("doLogin", null);
        // The getRouters reply also carries the devices array the tests read; the login's profiles
        // are added so one object covers routers, devices and profiles.
        JsonObject r = api("getRouters", login.get("token").getAsString());
        r.add("profiles", login.get("profiles"));
        return r;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            JsonElement v = e.getAsJsonObject().get(key);
            // Missing or JSON-null fields never match; the first element whose value is an equal
            // string is returned, and null if there is none.
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void loadsRoutersAndProfiles() throws Exception {
        open();
        // Seed data: one router with two devices, expanded on load, and three profiles in tab 1.
        assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
        assertEquals(2, lv.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(lv.isGroupExpanded(0));
        assertEquals("Living room", ((TextView) header(0).findViewById(android.R.id.text1)).getText().toString());
        ListView profiles = tab(1).findViewById(android.R.id.list);
        assertEquals(3, profiles.getAdapter().getCount());
    }

    @Test
    public void devicesOfNoKnownRouterShowNoGroup() throws Exception {
        // Reseeded through StandIn.fresh with one router object and an empty second argument; the
        // list then shows no group at all.
        server = StandIn.fresh("{\"id\": 701, \"name\": \"Living room\", \"serial\": \"SN-0001\", \"status\": 1, \"osVersion\": \"1.2\", \"appVersion\": \"0.9\"}", "");
        open();
        assertEquals(0, lv.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void addsDongleFromButton() throws Exception {
        open();
        tab(0).findViewById(R.id.btnAddRouter).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View v = content(d);
        // The name field is disabled in the add dialog, so only the serial is typed.
        assertFalse(v.findViewById(android.R.id.text1).isEnabled());
        type(v, android.R.id.text2, "SN-0002");
        v.findViewById(R.id.btn_save).performClick();
        settle();
        assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
        // The router is added without a name, so the server stores it under the default name
        // checked here.
        assertEquals("SaferNet-WiFi", find(stored().getAsJsonArray("routers"), "serial", "SN-0002").get("name").getAsString());
    }

    /** Location access granted, and the host's Wi-Fi service will report these networks. */
    private static void wifiAround(String... ssids) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanResult[] found = new ScanResult[ssids.length];
        for (int i = 0; i < ssids.length; i++) {
            found[i] = new ScanResult();
            found[i].SSID = ssids[i];
            // Each result gets a BSSID ending in its index; the second network, for example, gets
            // 02:00:00:00:00:01.
            found[i].BSSID = "02:00:00:00:00:0" + i;
        }
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Arrays.asList(found));
    }

    @Test
    public void addsDongleFoundByWifiScan() throws Exception {
        wifiAround("HomeNet", "SaferNet-7F");
        open();
        // The scan prompt is cancelable, so settle() stops on it while it is still showing.
        MaterialDialog ask = settle();
        assertTrue(ask.isShowing());
        press(ask, WhichButton.POSITIVE);
        View v = content(ShadowDialog.getLatestDialog());
        type(v, android.R.id.text2, "SN-7F");
        v.findViewById(R.id.btn_save).performClick();
        settle();
        // one prompt only (HomeNet is no dongle), and a rescan does not offer the added one again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
        assertTrue(find(stored().getAsJsonArray("routers"), "serial", "SN-7F") != null);
        a.loadRouters(null);
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scansOnlyOnceLocationIsTurnedOn() throws Exception {
        wifiAround("SaferNet-7F");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With location off, the screen first sends the user to the location settings under
        // GpsUtils.GPS_REQUEST.
        shadowOf(lm).setLocationEnabled(false);
        open();
        ShadowActivity.IntentForResult asked;
        do {
            // Activities started for result earlier are skipped until the one with GPS_REQUEST.
            asked = shadowOf(a).getNextStartedActivityForResult();
        } while (asked.requestCode != GpsUtils.GPS_REQUEST);
        Intent settings = asked.intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // No dongle prompt is showing while location is still off.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a scan the system ran for others reports in while the prompt is still open
        a.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The dongle prompt is expected only after RESULT_OK comes back from the settings screen.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(settle().isShowing());
    }

    @Test
    public void renamesDongle() throws Exception {
        open();
        // The header's icon opens the edit dialog, which shows the serial in text2 and takes the
        // new name in text1.
        header(0).findViewById(android.R.id.icon).performClick();
        View v = content(ShadowDialog.getLatestDialog());
        assertEquals("SN-0001", ((TextView) v.findViewById(android.R.id.text2)).getText().toString());
        type(v, android.R.id.text1, "Den");
        v.findViewById(R.id.btn_save).performClick();
        settle();
        assertEquals("Den", find(stored().getAsJsonArray("routers"), "serial", "SN-0001").get("name").getAsString());
        // The rebuilt header shows the new name, so the rename holds both on screen and on the
        // server.
        assertEquals("Den", ((TextView) header(0).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void deletesDongle() throws Exception {
        open();
        header(0).findViewById(android.R.id.icon).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // Remove asks for confirmation; once it is confirmed, the edit dialog closes too and the
        // router is gone from both the list and the server.
        content(edit).findViewById(R.id.z_mgr_btn_remove).performClick();
        press(ShadowDialog.getLatestDialog(), WhichButton.POSITIVE);
        settle();
        assertFalse(edit.isShowing());
        assertEquals(0, lv.getExpandableListAdapter().getGroupCount());
        assertEquals(0, stored().getAsJsonArray("routers").size());
    }

    @Test
    public void resetsDongleWifiPassword() throws Exception {
        open();
        header(0).findViewById(R.id.btnWifi).performClick();
        View v = content(ShadowDialog.getLatestDialog());
        type(v, android.R.id.text1, "Strong#123");
        type(v, android.R.id.text2, "Strong#123");
        v.findViewById(R.id.btn_save).performClick();
        // A successful reset ends on a dialog still showing; the stored ssid stays the router's
        // name, and only the password changes.
        MaterialDialog done = settle();
        assertTrue(done.isShowing());
        JsonObject router = find(stored().getAsJsonArray("routers"), "serial", "SN-0001");
        assertEquals("Living room", router.get("ssid").getAsString());
        assertEquals("Strong#123", router.get("wifi_password").getAsString());
    }

    @Test
    public void bindsAndUnbindsDevice() throws Exception {
        open();
        // Smart TV (status 1) goes straight to the profile list; the parent's own profile is left out
        lv.performItemClick(null, 2, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = content(d).findViewById(android.R.id.list);
        // Two of the three profiles are offered; row 1 binds the TV to profile 103.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        settle();
        assertEquals("103", find(stored().getAsJsonArray("devices"), "name", "Smart TV").get("profileId").getAsString());

        // After binding, the list reloads and keeps group 0 expanded.
        assertTrue("expanded after reload", lv.isGroupExpanded(0));
        lv.performItemClick(null, 2, 0);
        // Clicking the bound device again offers to unbind it through the negative button, which
        // clears profileId and sets status back to 0.
        press(ShadowDialog.getLatestDialog(), WhichButton.NEGATIVE);
        settle();
        JsonObject tv = find(stored().getAsJsonArray("devices"), "name", "Smart TV");
        assertNull(tv.get("profileId"));
        assertEquals(0, tv.get("status").getAsInt());
    }

    @Test
    public void deletesDevice() throws Exception {
        open();
        // Console (status 0) asks: Delete or Manage
        lv.performItemClick(null, 1, 0);
        press(ShadowDialog.getLatestDialog(), WhichButton.POSITIVE);
        settle();
        assertEquals(1, lv.getExpandableListAdapter().getChildrenCount(0));
        assertNull(find(stored().getAsJsonArray("devices"), "name", "Console"));
    }

    @Test
    public void switchesProfilePasswordProtection() throws Exception {
        open();
        ListView profiles = tab(1).findViewById(android.R.id.list);
        // Row 1 is built directly from the adapter; unchecking its switch sends the change for
        // profile 102, which then stores pass_protected 0.
        View row = profiles.getAdapter().getView(1, null, profiles);
        ((SwitchButton) row.findViewById(R.id.sb_password_protected)).setChecked(false);
        settle();
        assertEquals(0, find(stored().getAsJsonArray("profiles"), "profile_id", "102").get("pass_protected").getAsInt());
    }

    @Test
    public void addRefusesEmptyAndKnownSerial() throws Exception {
        open();
        tab(0).findViewById(R.id.btnAddRouter).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty serial and a serial that is already stored are both refused with a toast, the
        // dialog stays open, and the server keeps one router.
        content(d).findViewById(R.id.btn_save).performClick();
        assertEquals("Please enter dongle serial", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        type(content(d), android.R.id.text2, "SN-0001");
        content(d).findViewById(R.id.btn_save).performClick();
        assertEquals("'SN-0001' is already added as 'Living room'", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().getAsJsonArray("routers").size());
    }

    @Test
    public void wifiResetRefusesBadInput() throws Exception {
        open();
        header(0).findViewById(R.id.btnWifi).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View v = content(d);
        // Each row holds a name, a password, a confirmation and the expected toast start. The name
        // of a single space is refused as empty, and the fourth password is 23 characters, over
        // the 20 limit.
        String[][] cases = {
                {" ", "Strong#123", "Strong#123", "Please enter dongle name!"},
                {"Home", "", "", "Please enter dongle wifi password!"},
                {"Home", "weakpassword", "weakpassword", "Please enter a password including"},
                {"Home", "Strong#1234567890123456", "Strong#1234567890123456", "Password is longer than 20 characters"},
                {"Home", "Strong#123", "Strong#124", "Your password and confirmation password do not match!"},
        };
        for (String[] c : cases) {
            type(v, android.R.id.title, c[0]);
            type(v, android.R.id.text1, c[1]);
            type(v, android.R.id.text2, c[2]);
            v.findViewById(R.id.btn_save).performClick();
            // The match is on the start only, because the weak-password message goes on past the
            // text given here.
            assertTrue(c[3], ShadowToast.getTextOfLatestToast().startsWith(c[3]));
            assertTrue(d.isShowing());
        }
        // None of the cases reaches the server, so the router still has no wifi_password.
        assertNull(find(stored().getAsJsonArray("routers"), "serial", "SN-0001").get("wifi_password"));
    }
}
