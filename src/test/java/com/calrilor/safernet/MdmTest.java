package com.calrilor.safernet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.calrilor.safernet.model.mdm.AppLimitResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.MdmInfoResponse;
import com.calrilor.safernet.standin.StandInServer;
import com.calrilor.safernet.tools.MdmSyncMessageHander;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.TimePickerWheelView;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.holder.MdmHelper;
import com.google.gson.Gson;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * MDM: a parent's remote app control of a member's Samsung phone, MDM on this device, the licence
 * refusal and the pushed MDM messages, each from the app's start or the intent the system sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MdmTest {

    private static final String EMAIL = "parent@example.com";

    private StandInServer server;
    private Application app;

    @BeforeClass
    public static void settings() throws Exception {
        StandIn.fresh();
    }

    @Before
    public void setUp() throws Exception {
        server = StandIn.fresh();
        server.setPaid(EMAIL, "family");
        app = RuntimeEnvironment.getApplication();
        Utils.onMdmLicenceListener = null;
        MdmSyncMessageHander.defaultInstance = null;
    }

    @Test
    public void parentControlsTheAppsOfSamsPhone() throws Exception {
        ZSafernetMgrMdmCtrlActivity c = mdmControl();
        DeviceListResponse.Device phone = new Gson().fromJson(c.getIntent().getStringExtra("device-json"), DeviceListResponse.Device.class);

        // Apps: sorted by name; a checked switch means allowed. Chat is allowed again and saved.
        View apps = c.getSupportFragmentManager().getFragments().get(0).getView();
        ListView lv = apps.findViewById(android.R.id.list);
        StandIn.await(() -> lv.getAdapter() != null);
        assertEquals("Chat", ((TextView) row(lv, 0).findViewById(android.R.id.text1)).getText().toString());
        CompoundButton chat = row(lv, 0).findViewById(R.id.sb_blocked);
        assertFalse(chat.isChecked());
        chat.setChecked(true);
        apps.findViewById(R.id.btn_save).performClick();
        StandIn.await(() -> "MDM configuration is saved successfully!".equals(message()));
        assertFalse(app(info(c, phone.deviceId), "com.example.chat").blocked);

        // The running Video Player is stopped from its details.
        row(lv, 1).findViewById(R.id.wr_item).performClick();
        press(WhichButton.POSITIVE);
        StandIn.await(() -> "run-state".equals(app(info(c, phone.deviceId), "com.example.video").pendingStatus));

        // Rules: a new daily limit for Saturdays, 2:30 h of Chat.
        ((ViewPager) c.findViewById(R.id.vp_item_details)).setCurrentItem(1, false);
        View rules = c.getSupportFragmentManager().getFragments().get(1).getView();
        UIRecyclerListView daily = rules.findViewById(R.id.lv_daily_limits);
        StandIn.await(() -> daily.getAdapter() != null);
        assertEquals(1, daily.getAdapter().getItemCount());
        rules.findViewById(R.id.btn_add_daily_limit).performClick();
        View dlg = c.getWindow().getDecorView().findViewById(com.orhanobut.dialogplus.R.id.dialogplus_content_container);
        idle(0);
        ((EditText) dlg.findViewById(android.R.id.title)).setText("Weekend");
        tap(dlg.findViewById(R.id.btn_sat).findViewById(R.id.btn_title));
        ((TimePickerWheelView) dlg.findViewById(R.id.tpv_limit)).setTime("02:30");
        ListView pick = dlg.findViewById(android.R.id.list);
        shadowOf(pick).performItemClick(0);
        tap(dlg.findViewById(R.id.btn_save));
        StandIn.await(() -> daily.getAdapter().getItemCount() == 2);
        AppLimitResponse limits = StandIn.fetch(h -> RemoteEndpointFactory.createMdmController(c).getAppLimits(phone, h));
        AppLimitResponse.AppLimit added = limits.limits.get(1);
        assertEquals("Weekend", added.name);
        assertEquals("sat", added.days);
        assertEquals("9000", added.values);
        assertEquals("[com.example.chat]", added.appPkgs.toString());
    }

    @Test
    public void saveWithoutTouchingTheAdminSwitchLeavesMdmOff() throws Exception {
        server = StandIn.fresh("\"deviceId\": \"child-phone-1\", \"enabled\": true", "\"deviceId\": \"child-phone-1\", \"enabled\": false");
        server.setPaid(EMAIL, "family");
        ZSafernetMgrMdmCtrlActivity c = mdmControl();
        View apps = c.getSupportFragmentManager().getFragments().get(0).getView();
        StandIn.await(() -> ((ListView) apps.findViewById(android.R.id.list)).getAdapter() != null);
        apps.findViewById(R.id.btn_save).performClick();
        Thread.sleep(500);
        idle(100);
        assertFalse(server.getAnswered().toString().contains("setMdmStates"));
        assertFalse(info(c, "child-phone-1").deviceInfo.enabled);
    }

    @Test
    public void enablingMdmFromTheControlTabStopsAtTheRefusedLicence() throws Exception {
        install("com.example.game");
        SafernetMgrParentControlMemberPanelActivityV1 v = memberPanel("this-phone-1");
        v.findViewById(R.id.clicker_mdm).performClick();
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(panel).getMessage().toString().contains("Knox: supported\nDevice admin: not active"));
        panel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult ask;
        do {
            ask = shadowOf(v).getNextStartedActivityForResult();
        } while (!DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(ask.intent.getAction()));
        assertEquals(1111, ask.requestCode);
        ComponentName admin = new ComponentName(app, MdmAdminReceiver.class);
        assertEquals(admin, ask.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The user grants it; the panel comes back, and syncing first needs the Knox licence.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        shadowOf(v).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle(400);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(again).getMessage().toString().contains("Device admin: active"));
        int from = server.getAnswered().size();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> { idle(100); return answeredSince(from).contains("getMdmLicence 403"); });
        // Refused: no licence is kept, and nothing is reported or synced.
        idle(500);
        assertNull(MdmHelper.getCurrentLicence(app));
        assertNull(Space.storage.read(app, "mdm.sync.dat", Boolean.class));
        MdmInfoResponse info = info(v, "this-phone-1");
        assertFalse(info.deviceInfo.enabled);
        assertNull(app(info, "com.example.game"));
    }

    @Test
    public void startAndChooserReachTheRefusedLicences() throws Exception {
        SafernetMainActivity a = StandIn.login(EMAIL, "secret12");
        // The app starts again with the login kept: it asks the service for the licence, which refuses.
        int from = server.getAnswered().size();
        app.onCreate();
        StandIn.await(() -> answeredSince(from).contains("getMdmLicence 403"));
        assertNull(MdmHelper.getCurrentLicence(app));

        // This device has Knox: the chooser offers MDM, and a tap on a member asks about it first.
        assertEquals(View.VISIBLE, a.findViewById(R.id.wr_btn_mdm_ctrl).getVisibility());
        a.findViewById(R.id.btn_mdm_ctrl).performClick();
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(panel).getMessage().toString().startsWith("Knox: supported"));
        panel.dismiss();
        shadowOf((ListView) a.findViewById(android.R.id.list)).performItemClick(0);
        assertTrue(message().startsWith("This device can support The Device App Control (MDM)"));
        press(WhichButton.POSITIVE);
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.intent.getAction());
        assertEquals(1111, ask.requestCode);

        // Admin was granted; the chooser waits for the Knox licence result, which is a refusal.
        ComponentName admin = new ComponentName(app, MdmAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertNotNull(Utils.onMdmLicenceListener);
        int refused = server.getAnswered().size();
        KnoxEnterpriseLicenseManager.getInstance(app).activateLicense("key");
        idle(0);
        assertEquals(Integer.valueOf(KnoxEnterpriseLicenseManager.ERROR_INVALID_LICENSE), Space.storage.read(app, "mdm.lic.agr", Integer.class));
        assertFalse(dpm.isAdminActive(admin));
        assertNull(Utils.onMdmLicenceListener);
        // Syncing then asks the service for a licence again, and is refused again.
        StandIn.await(() -> answeredSince(refused).contains("getMdmLicence 403"));
        assertNull(MdmHelper.getCurrentLicence(app));
    }

    @Test
    public void mdmGrantedFromTheChooserOpensTheMemberThenTheButtonSyncsOnly() throws Exception {
        // Knox was set up here before: its licence accepted, so its MDM permissions are granted.
        Space.storage.saveData(app, "mdm.lic.agr", 0);
        shadowOf(app).grantPermissions("android.permission.sec.MDM_APP_MGMT", "android.permission.sec.MDM_RESTRICTION");
        // The chooser's location and background-data notices were answered before, so neither comes between the dialogs.
        Space.storage.saveData(app, "location-ask.dat", true);
        Space.storage.saveData(app, "background.data.chk", 1);
        SafernetMainActivity a = StandIn.login(EMAIL, "secret12");
        shadowOf((ListView) a.findViewById(android.R.id.list)).performItemClick(0);
        press(WhichButton.POSITIVE);
        ComponentName admin = new ComponentName(app, MdmAdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin);
        int from = server.getAnswered().size();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // MDM is reported on, and the member's choice follows.
        StandIn.await(() -> { idle(100); return answeredSince(from).contains("setMdmState 200"); });
        assertEquals("Would you like to manage the profile 'Sam' or start protection?", message());
        ShadowDialog.getLatestDialog().dismiss();

        // Admin was turned off in the settings; the chooser's MDM button asks for it again.
        dpm.removeActiveAdmin(admin);
        a.findViewById(R.id.btn_mdm_ctrl).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult ask;
        do {
            ask = shadowOf(a).getNextStartedActivityForResult();
        } while (!DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(ask.intent.getAction()));
        shadowOf(dpm).setActiveAdmin(admin);
        int again = server.getAnswered().size();
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        StandIn.await(() -> { idle(100); return answeredSince(again).contains("setMdmState 200"); });
        assertNull(message());
    }

    @Test
    public void pushedMdmMessagesRunOnKnox() throws Exception {
        // This device is Sam's phone, whose apps the parent manages.
        install("com.example.chat");
        install("com.example.video");
        memberPanel("child-phone-1");

        // A sync asks the user to allow device admin first.
        StandIn.push("type", "mdm-sync", "json", "{\"enabled\":true,\"requesterProfileName\":\"Pat\"}");
        Intent q = next(null);
        assertEquals("mdm-sync-ask", q.getStringExtra("type"));
        assertTrue(q.getStringExtra("question").contains("admin 'Pat' wants"));

        // With admin, a sync applies the parent's blocks: Chat is blocked here.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, MdmAdminReceiver.class));
        StandIn.push("type", "mdm-sync", "json", "{\"enabled\":true}");
        MdmHelper knox = MdmHelper.create(app);
        StandIn.await(() -> { idle(100); return knox.isBlocked("com.example.chat"); });

        // An app-limit run unblocks Video Player, which no limit holds now.
        knox.addToBlocked(Arrays.asList("com.example.video"));
        StandIn.push("type", "mdm-app-limit");
        StandIn.await(() -> { idle(100); return !knox.isBlocked("com.example.video"); });

        // An uninstall: Knox asks for it and the server hears back.
        StandIn.push("type", "mdm-action", "json", "{\"action-type\":\"uninstall\",\"pkg-id\":\"com.example.chat\"}");
        Intent del = next(Intent.ACTION_DELETE);
        assertEquals("package:com.example.chat", del.getDataString());
        StandIn.await(() -> app(info(app, "child-phone-1"), "com.example.chat") == null);
    }

    @Test
    public void aFailedAppSyncGoesOnToTheNextApp() throws Exception {
        install("com.example.chat");
        install("com.example.video");
        StandIn.login(EMAIL, "secret12");
        // The login has run out at the server: each app's sync is refused, and the next one is tried.
        Space.storage.getActiveLoginResponse(app).token = "expired";
        int from = server.getAnswered().size();
        StandIn.push("type", "mdm-sync", "json", "{}");
        StandIn.await(() -> answeredSince(from).stream().filter("syncApps 401"::equals).count() == 2);
    }

    //------------------------------------------------------------------------------- helpers

    /** Start, login, chooser, Sam, "Manage profile": the member panel on its Account tab. */
    private SafernetMgrParentControlMemberPanelActivityV1 memberPanel(String deviceId) throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        SafernetMainActivity a = StandIn.login(EMAIL, "secret12");
        ListView lv = a.findViewById(android.R.id.list);
        StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        shadowOf(lv).performItemClick(0);
        // Not MDM here now, then "Manage profile".
        press(WhichButton.NEGATIVE);
        press(WhichButton.POSITIVE);
        Intent i = shadowOf(a).getNextStartedActivity();
        SafernetMgrParentControlMemberPanelActivityV1 v = Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivityV1.class, i).setup().get();
        ((ViewPager) v.findViewById(R.id.vp_item_details)).setCurrentItem(1, false);
        StandIn.await(() -> v.findViewById(R.id.clicker_mdm_control) != null);
        return v;
    }

    /** The member panel's "Device App Control" on Sam's phone, the one device the list offers. */
    private ZSafernetMgrMdmCtrlActivity mdmControl() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 v = memberPanel("this-phone-1");
        v.findViewById(R.id.clicker_mdm_control).performClick();
        ZSafernetMdmDeviceListActivity list = Robolectric.buildActivity(ZSafernetMdmDeviceListActivity.class,
                shadowOf(v).getNextStartedActivity()).setup().get();
        ListView devices = list.findViewById(android.R.id.list);
        StandIn.await(() -> { idle(100); return devices.getAdapter() != null; });
        // Only Sam's enabled Samsung phone can be managed.
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        return Robolectric.buildActivity(ZSafernetMgrMdmCtrlActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** A launchable app installed on this device. */
    private void install(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
    }

    /** The next started activity with the action (any, for null), skipping the app's own start-up ones. */
    private Intent next(String action) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action == null ? !"start-exec-service".equals(i.getStringExtra("type")) : action.equals(i.getAction())) return i;
        }
        return null;
    }

    private List<String> answeredSince(int from) {
        List<String> all = server.getAnswered();
        return all.subList(from, all.size());
    }

    private static MdmInfoResponse info(Context ctx, String deviceId) {
        return StandIn.fetch(h -> RemoteEndpointFactory.createMdmController(ctx).getMdmInformation(deviceId, true, h));
    }

    private static MdmInfoResponse.MdmApp app(MdmInfoResponse info, String pkg) {
        for (MdmInfoResponse.MdmApp a : info.apps) if (pkg.equals(a.pkdId)) return a;
        return null;
    }

    private static View row(ListView lv, int k) {
        return lv.getAdapter().getView(k, null, lv);
    }

    /** A finger's tap: DialogPlus takes the click listeners of its content; the app acts on touches there. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof MaterialDialog) || !d.isShowing()) return null;
        TextView t = d.findViewById(com.afollestad.materialdialogs.R.id.md_text_message);
        return t == null ? null : t.getText().toString();
    }

    private static void press(WhichButton b) {
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), b).performClick();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
