/*
 * Robolectric tests feed the command handler activity, the command broadcast receiver, the ads
 * activity and the Wi-Fi scan receiver the intents they would receive, then check what each one
 * did. setUp resets StandIn, sets the device's ANDROID_ID to DEVICE and logs in, so every test
 * starts with a logged-in main activity held in chooser. locations() and info() read results back
 * through the app's own remote endpoints, keyed on that same DEVICE id. Location tests take a row
 * count before acting and expect exactly one new row after it.
 */
package com.calrilor.safernet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.tools.DeviceLocationSyncHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The commands the app gets while in the background: the command handler's types, the command
 * broadcast, the ads screen and the Wi-Fi scan receiver, each from the intent the system delivers.
 * This device is Sam's phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandHandlerTest {

    /**
     * Written as ANDROID_ID in setUp and used again by locations() and info(), so it links what
     * this device sent to what the tests read back.
     */
    private static final String DEVICE = "child-phone-1";

    private Application app;
    /**
     * Main activity returned by StandIn.login; the menu test starts a location request from its
     * current fragment.
     */
    private SafernetMainActivity chooser;

    @BeforeClass
    public static void settings() throws Exception {
        StandIn.fresh();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state StandIn.fresh() sets up rather
        // than from what an earlier test left.
        StandIn.fresh();
        app = RuntimeEnvironment.getApplication();
        // Gives the emulated device the id DEVICE in secure settings before login runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        chooser = StandIn.login("parent@example.com", "secret12");
    }

    @Test
    public void locationRequestAsksOnceAndSendsTheFix() throws Exception {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Baseline count: only a rise of exactly one over this number is checked, so rows left by
        // earlier requests do not matter.
        int before = locations().size();
        // Refused (one answer is not a grant): nothing is sent and the screen closes.
        ZSafernetCommandHandlerActivity a = pushedLocationRequest();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // The handler must ask for fine and then coarse location under
        // DeviceLocationSyncHandler.REQUEST_CODE, in that order.
        assertEquals(DeviceLocationSyncHandler.REQUEST_CODE, req.requestCode);
        assertEquals(Arrays.asList(perms), Arrays.asList(req.requestedPermissions));
        a.onRequestPermissionsResult(DeviceLocationSyncHandler.REQUEST_CODE, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.isFinishing());

        // Granted: the current fix goes to the server, once.
        ZSafernetCommandHandlerActivity b = pushedLocationRequest();
        // The grant and the fix are both set before the result callback arrives, so the handler
        // finds them when it acts on the two-grant answer.
        shadowOf(app).grantPermissions(perms);
        freshFix();
        b.onRequestPermissionsResult(DeviceLocationSyncHandler.REQUEST_CODE, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(b.isFinishing());
        StandIn.await(() -> locations().size() == before + 1);
        // After the row appears, 100 ms more of main-looper time runs before the count is checked
        // again, so a second send of the same fix would fail the test.
        idle(100);
        assertEquals(before + 1, locations().size());
        Object[] row = locations().get(before);
        // Row fields 0 and 1 carry latitude and longitude; freshFix set 51.5 and -0.12, compared
        // to within 1e-9.
        assertEquals(51.5, ((Number) row[0]).doubleValue(), 1e-9);
        assertEquals(-0.12, ((Number) row[1]).doubleValue(), 1e-9);
    }

    @Test
    public void choosersDeviceLocationSendsTheFix() throws Exception {
        int before = locations().size();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        freshFix();
        // The location-tracking menu item only records a started intent in Robolectric, so the
        // test reads it back and builds the handler from it.
        chooser.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.mnu_loc_track));
        Intent i = shadowOf(chooser).getNextStartedActivity();
        assertEquals("get-device-location", i.getStringExtra("type"));
        // With both permissions already granted, the handler finishes during setup and still sends
        // one fix.
        assertTrue(Robolectric.buildActivity(ZSafernetCommandHandlerActivity.class, i).setup().get().isFinishing());
        StandIn.await(() -> locations().size() == before + 1);
        assertEquals(51.5, ((Number) locations().get(before)[0]).doubleValue(), 1e-9);
    }

    @Test
    public void mdmQuestionAnsweredNoTellsTheServer() throws Exception {
        // Precondition: MDM starts enabled for DEVICE, so the wait below shows that the No answer
        // changed it.
        assertTrue(info().deviceInfo.enabled);
        Robolectric.buildService(SafernetCommandExecutorService.class).create();
        String question = "The SaferNet admin 'Pat' wants to activate The Device Control (MDM) feature on device.\n Do you agree?";
        // The question extra becomes the dialog's message text unchanged.
        ZSafernetCommandHandlerActivity a = command("mdm-sync-ask", "question", question).get();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) d.findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString());
        DialogActionExtKt.getActionButton(d, WhichButton.NEGATIVE).performClick();
        assertTrue(a.isFinishing());
        // The server-side change happens after the activity finishes, so the test waits for it
        // rather than checking at once.
        StandIn.await(() -> !info().deviceInfo.enabled);
    }

    @Test
    public void execServiceStartsFromTheHandlerAndTheBroadcastAndAdShowCloses() throws Exception {
        // StandIn.drainServices() is called first so that the next started service read below is
        // the one this test starts.
        StandIn.drainServices();
        assertTrue(command("start-exec-service").get().isFinishing());
        assertEquals(SafernetCommandExecutorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SafernetCmdBroadcastReceiver receiver = new SafernetCmdBroadcastReceiver();
        // Any type other than start-exec-service starts no service.
        receiver.onReceive(app, new Intent().putExtra("type", "other"));
        assertNull(shadowOf(app).getNextStartedService());
        receiver.onReceive(app, new Intent().putExtra("type", "start-exec-service"));
        assertEquals(SafernetCommandExecutorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // "ad-show": no ad is shown; back on screen, the handler reports the close and goes.
        ActivityController<ZSafernetCommandHandlerActivity> ad = command("ad-show");
        // 50 ms of looper time, then pause and resume: that return to the screen is what makes the
        // handler finish and store end.ad.mod.
        idle(50);
        ad.pause().resume();
        assertTrue(ad.get().isFinishing());
        assertNotNull(Space.storage.read(app, "end.ad.mod", Long.class));
    }

    @Test
    public void adsScreenShowsNoAdAndClosesAtOnce() throws Exception {
        // Sets the flag so the test can see the ads screen clear it.
        Space.storage.saveData(app, "ad.shown", true);
        // Taken before the activity runs, so the stored end time has to be at or after it.
        long start = System.currentTimeMillis();
        ActivityController<ZSafernetAdsActivity> c = Robolectric.buildActivity(ZSafernetAdsActivity.class,
                new Intent(app, ZSafernetAdsActivity.class).putExtra("type", "ad-show")).setup();
        assertTrue(c.get().isFinishing());
        // Destroyed before the checks, so the flag and the time are read after the whole lifecycle
        // has run.
        c.destroy();
        assertFalse(Space.storage.read(app, "ad.shown", Boolean.class));
        assertTrue(Space.storage.read(app, "end.ad.mod", Long.class) >= start);
    }

    @Test
    public void wifiScanResultsAreLogged() {
        // One network; the receiver logs it under tag SAFERNET as NM:, then the SSID, a comma and
        // the BSSID.
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.BSSID = "aa:bb:cc:dd:ee:ff";
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(home));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Runs the queued broadcast delivery on the main looper without moving its clock.
        idle(0);
        boolean logged = false;
        // Passes if any line under the tag matches; other lines are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SAFERNET")) logged |= "NM:Home,aa:bb:cc:dd:ee:ff".equals(item.msg);
        assertTrue(logged);
    }

    //------------------------------------------------------------------------------- helpers

    private ActivityController<ZSafernetCommandHandlerActivity> command(String type, String... extra) {
        // Builds the intent carrying type and runs the activity through Robolectric setup, which
        // takes it to the resumed state.
        Intent i = new Intent(app, ZSafernetCommandHandlerActivity.class).putExtra("type", type);
        // Only exactly two extras are used, as one key and its value; zero, one or more than two
        // add nothing beyond type.
        if (extra.length == 2) i.putExtra(extra[0], extra[1]);
        return Robolectric.buildActivity(ZSafernetCommandHandlerActivity.class, i).setup();
    }

    /** A pushed location request, and the command handler it opens through the exec service. */
    private ZSafernetCommandHandlerActivity pushedLocationRequest() {
        StandIn.push("type", "device-location-request");
        Intent i;
        // The push can start other activities first; they are skipped until the one whose type is
        // device-location-request.
        do i = shadowOf(app).getNextStartedActivity(); while (!"device-location-request".equals(i.getStringExtra("type")));
        return Robolectric.buildActivity(ZSafernetCommandHandlerActivity.class, i).setup().get();
    }

    /** A fix at 51.5, -0.12 taken now, as the last known location. */
    private void freshFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Location has to be enabled and the fix set as the GPS provider's last known location for
        // the handler to report it.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private List<Object[]> locations() {
        // Only deviceId is filled on the Device passed to the location query.
        DeviceListResponse.Device phone = new DeviceListResponse.Device();
        phone.deviceId = DEVICE;
        return StandIn.fetch(h -> RemoteEndpointFactory.create(app).getDeviceLocations(phone, h));
    }

    private MdmInfoResponse info() {
        // The call is made with true; the tests watch deviceInfo.enabled in the reply.
        return StandIn.fetch(h -> RemoteEndpointFactory.createMdmController(app).getMdmInformation(DEVICE, true, h));
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs everything that falls due,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
