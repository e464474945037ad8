/*
 * Runs Android screens and services through Robolectric, each built with the intent extras it
 * reads, and checks their effects on the VPN status, the stored login and the server that StandIn
 * resets before each test. The helpers chain together: legacyMain logs in and passes the chooser's
 * result back to the main screen, runVpnService builds the OpenVPN service from the intent the app
 * started, and bindable registers a live service's binder so that later bindService calls reach
 * it. The test drives the main looper itself with idle, and StandIn.await waits on conditions that
 * depend on work finishing elsewhere. VpnStatus holds its last level statically across tests, so
 * each test first resets it.
 */
package com.calrilor.safernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.calrilor.safernet.model.response.ApiBaseResponse;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.SaferNetOpenVpnMgmt;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.ads.AdsCheckThread;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.calrilor.safernet.ui.fr.DevicesFragment;
import com.calrilor.safernet.ui.fr.OffTimeFragment;
import com.calrilor.safernet.vpn.DisconnectVPN;
import com.calrilor.safernet.vpn.VpnBackgroundLauncher;
import com.calrilor.safernet.vpn.VpnLauchService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kyleduo.switchbutton.SwitchButton;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNManagement;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNStatusService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The screens, services and VPN launchers nothing in the app starts, each started as the system
 * would start it (with the extras its code reads), against the stand-in; and the VPN and ad
 * helpers nothing uses.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    @BeforeClass
    public static void settings() throws Exception {
        StandIn.fresh();
    }

    @Before
    public void freshStart() throws Exception {
        StandIn.fresh();
        // Without this reset, a connected level left by an earlier test would satisfy the
        // LEVEL_CONNECTED assertions below on its own.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        // Fixes the secure ANDROID_ID setting, so every test runs under the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "legacy-phone-1");
    }

    private static void idle(long ms) {
        // The main looper is paused, so this advances its clock by ms and runs every task due by
        // then; idle(0) runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next start of the given screen, skipping any other the app started meanwhile. */
    private static Intent nextStarted(Activity a, Class<? extends Activity> cls) throws InterruptedException {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand the match back.
        Intent[] i = new Intent[1];
        StandIn.await(() -> {
            // getNextStartedActivity removes each intent from the queue, so starts of other
            // screens are consumed and dropped while waiting.
            Intent s = shadowOf(a).getNextStartedActivity();
            if (s != null && s.getComponent() != null && s.getComponent().getClassName().equals(cls.getName()))
                i[0] = s;
            // Once a match is stored, the condition stays true, and the wait ends with that
            // intent.
            return i[0] != null;
        });
        return i[0];
    }

    /** The next start of the given service, as the system would receive it. */
    private static Intent started(Class<? extends Service> cls) throws InterruptedException {
        Intent[] i = new Intent[1];
        StandIn.await(() -> {
            // Works like nextStarted, but over the application's queue of started services, which
            // it also consumes.
            Intent s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (s != null && s.getComponent() != null && s.getComponent().getClassName().equals(cls.getName()))
                i[0] = s;
            return i[0] != null;
        });
        return i[0];
    }

    /** Follows the started OpenVPN service as the system would, until its states have run. */
    private static OpenVPNService runVpnService() throws InterruptedException {
        // The lifecycle needs create before startCommand; flags 0 and start id 1 are what a first
        // plain start would carry.
        OpenVPNService vpn = Robolectric.buildService(OpenVPNService.class, started(OpenVPNService.class)).create().startCommand(0, 1).get();
        // Two seconds of main-looper time let the service's delayed, posted work run before the
        // caller checks VpnStatus.
        idle(2000);
        return vpn;
    }

    /** Lets bindService reach the stand-in's service, as the system would bind it. */
    private static void bindable(Class<? extends Service> cls, Service service) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the binder from the live service's own onBind for that component, so the app's
        // bindService to the class receives this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
    }

    private static void pressOk(String password) {
        // Expects the latest dialog to be a MaterialDialog with an input at android.R.id.edit; any
        // other dialog fails the cast.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(password);
        // getActionButton is a Kotlin extension function, so Java calls it statically with the
        // dialog as its first argument.
        DialogActionExtKt.getActionButton(d, WhichButton.POSITIVE).performClick();
        // Lets the work posted by the click, such as the password check, start before the caller
        // waits.
        idle(300);
    }

    /** Starts the legacy main screen, logs in and picks the chooser's row; returns the screen. */
    private static MgrMainActivity legacyMain(int row) throws InterruptedException {
        // setup() runs create, start, postCreate, resume and makes the screen visible.
        MgrMainActivity a = Robolectric.buildActivity(MgrMainActivity.class).setup().get();
        // The login form shows because StandIn.fresh leaves no stored login.
        assertEquals(View.VISIBLE, a.findViewById(R.id.wr_login).getVisibility());
        ((EditText) a.findViewById(android.R.id.text1)).setText("parent@example.com");
        ((EditText) a.findViewById(android.R.id.text2)).setText("secret12");
        a.findViewById(R.id.btn_login).performClick();

        // A successful login starts the chooser; the test builds it from that same intent, so it
        // sees the extras the main screen gave it.
        Intent chooser = nextStarted(a, ProfileChooserActivity.class);
        ProfileChooserActivity c = Robolectric.buildActivity(ProfileChooserActivity.class, chooser).setup().get();
        ListView lv = c.findViewById(android.R.id.list);
        // The account has three profiles; row 0 is Pat, the parent, and row 1 is Sam.
        assertEquals(3, lv.getCount());
        shadowOf(lv).performItemClick(row);
        // A row tap both sets the result and finishes the chooser.
        assertTrue(c.isFinishing());
        // Passing the original request intent lets Robolectric match the pending request code, and
        // it delivers the chooser's code and data to onActivityResult.
        shadowOf(a).receiveResult(chooser, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        return a;
    }

    @Test
    public void legacyMainBindsTheChosenMemberConnectsAndLogsOut() throws Exception {
        // Choosing Sam makes the app start the OpenVPN service, which runVpnService then runs.
        MgrMainActivity a = legacyMain(1); // Sam
        OpenVPNService vpn = runVpnService();
        assertEquals("Sam", ((TextView) a.findViewById(R.id.txt_profile_name)).getText().toString());
        assertEquals("Log Out", ((TextView) a.findViewById(R.id.btn_title)).getText().toString());
        // The stored profile is Sam's; 102 is also the profileId that call() posts.
        assertEquals("102", Space.storage.getProfileDto(a).profileId);

        // Makes the running VPN service reachable through bindService before the button is
        // pressed.
        bindable(OpenVPNService.class, vpn);
        a.findViewById(android.R.id.button1).performClick();
        Intent cmd = started(SafernetCommandExecutorService.class);
        // The executor service can be started more than once; starts without a cmd extra are
        // skipped until the command appears.
        while (cmd.getStringExtra("cmd") == null)
            cmd = started(SafernetCommandExecutorService.class);
        assertEquals("LOGOUT_PW", cmd.getStringExtra("cmd"));
        // Robolectric runs no started service by itself, so the test builds the executor with the
        // captured command intent.
        Robolectric.buildService(SafernetCommandExecutorService.class, cmd).create().startCommand(0, 1);
        idle(0);
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        // Logging out also clears the stored login.
        assertNull(Space.storage.getActiveLoginResponse(a));
    }

    @Test
    public void legacyMainOpensTheParentPanelForTheParentProfile() throws Exception {
        MgrMainActivity a = legacyMain(0); // Pat
        nextStarted(a, SafernetMgrParentControlPanelActivity.class);
    }

    @Test
    public void legacyMainTellsARefusedBindAndStopsConnecting() throws Exception {
        // The server starts with the freemium plan's device value changed from 3 to 2, so binding
        // Sam's device is refused.
        StandIn.fresh("{\"id\": \"freemium\", \"device\": 3", "{\"id\": \"freemium\", \"device\": 2");
        MgrMainActivity a = legacyMain(1); // Sam, on an account whose devices are all in use
        StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Device count is reached!"));
        // After the refusal, the status line is hidden and the button goes back to its start
        // label.
        assertEquals(View.GONE, a.findViewById(R.id.txt_status).getVisibility());
        assertEquals("Start Protection", ((TextView) a.findViewById(R.id.btn_title)).getText().toString());
    }

    @Test
    public void legacyMainOpensTheChooserForALoginWithoutProfileAndLeavesTheVpnWhenClosed() throws Exception {
        StandIn.login("parent@example.com", "secret12"); // logged in, no profile chosen yet
        ActivityController<MgrMainActivity> c = Robolectric.buildActivity(MgrMainActivity.class).setup();
        // With a stored login but no profile, the main screen opens the chooser itself.
        nextStarted(c.get(), ProfileChooserActivity.class);

        // The screen is destroyed before a CONNECTED state arrives; its button must keep the start
        // label, so it no longer follows VPN state updates.
        c.pause().stop().destroy();
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        idle(0);
        assertEquals("Start Protection", ((TextView) c.get().findViewById(R.id.btn_title)).getText().toString());
    }

    private static <T> T page(SafernetBaseActivity a, Class<T> type) {
        // Only the activity's own fragment manager is searched, not child fragments, and the first
        // fragment of the type wins.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f))
                return type.cast(f);
        }
        // Failing here names the missing fragment type instead of returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void tab(Activity a, int id) {
        // Each tab is a compound view; the click goes to its inner click handler, not to the tab's
        // root.
        a.findViewById(id).findViewById(R.id.wr_item_click_handler).performClick();
    }

    private static ListView list(Fragment f) {
        // Robolectric does not lay out views by itself, so the list is measured and laid out at
        // 480 by 2000 pixels to create its child rows; getChildAt depends on this.
        ListView lv = f.getView().findViewById(android.R.id.list);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        return lv;
    }

    /** A call to the stand-in with the given login token; returns the reply body. */
    private static String call(String path, String token) {
        // The body always names profile 102 (Sam) and the given token; the path is appended to the
        // API base as given.
        Request req = new Request.Builder().url(RemoteEndpointFactory.getApiBase() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"profileId\":\"102\",\"token\":\"" + token + "\"}")).build();
        // try-with-resources closes the response once its body has been read.
        try (Response r = new OkHttpClient().newCall(req).execute()) {
            return r.body().string();
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so call() can run inside a StandIn.await
            // lambda, which the password test does.
            throw new UncheckedIOException(e);
        }
    }

    /** Sam's off-time rules as the stand-in holds them. */
    private static JsonArray serverRules() {
        // Needs a stored login: once logout clears it, getActiveLoginResponse returns null and
        // this line throws.
        String reply = call("getProfileDetail", Space.storage.getActiveLoginResponse(RuntimeEnvironment.getApplication()).token);
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("profile").getAsJsonArray("rules");
    }

    private static String profileJson(int index) {
        // Serialises the stored login's profile at the index to the JSON that the screens read
        // from their extras; 0 is Pat and 1 is Sam.
        return new Gson().toJson(Space.storage.getActiveLoginResponse(RuntimeEnvironment.getApplication()).profiles.get(index));
    }

    @Test
    public void oldMemberPanelShowsTheTabsAndAddsAnOffTime() throws Exception {
        StandIn.login("parent@example.com", "secret12");
        // The member panel reads "current" as the profile row to show and the parent's profile
        // from parentDto.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SafernetMgrParentControlMemberPanelActivity.class)
                .putExtra("current", 1).putExtra("parentDto", profileJson(0));
        SafernetMgrParentControlMemberPanelActivity a = Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivity.class, i).setup().get();
        idle(500);

        tab(a, R.id.btn_off_time);
        OffTimeFragment offTime = page(a, OffTimeFragment.class);
        // Sam starts with one off-time rule; the wait covers the list loading from the server.
        StandIn.await(() -> list(offTime).getCount() == 1);
        offTime.getView().findViewById(R.id.btn_add).performClick();
        idle(100);
        // The editor is the view two levels above its start-time picker; its title field and save
        // button are looked up inside it.
        View editor = (View) a.findViewById(R.id.tpv_start).getParent().getParent();
        ((EditText) editor.findViewById(android.R.id.title)).setText("Homework");
        editor.findViewById(R.id.btn_save).performClick();
        StandIn.await(() -> list(offTime).getCount() == 2);
        // The new rule is appended after the existing one, at index 1 in the server's list.
        assertEquals("Homework", serverRules().get(1).getAsJsonObject().get("title").getAsString());

        tab(a, R.id.btn_devices);
        DevicesFragment devices = page(a, DevicesFragment.class);
        // The adapter check comes first, because getCount on a list without an adapter returns 0
        // and could not show loading.
        StandIn.await(() -> list(devices).getAdapter() != null && list(devices).getCount() == 2);

        // the parent (row 0) opens on history, its only tabs being history and blocked, also when
        // its row is tapped again
        RecyclerView rv = ((UIRecyclerListView) a.findViewById(R.id.lv_profiles)).getRecyclerView();
        ViewPager vp = a.findViewById(R.id.vp_item_details);
        for (int k = 0; k < 2; k++) {
            // A RecyclerView creates view holders only for laid-out rows, so the wait covers the
            // first layout.
            StandIn.await(() -> rv.findViewHolderForAdapterPosition(0) != null);
            rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wr_item_click_handler).performClick();
            idle(0);
            assertEquals(3, vp.getCurrentItem());
        }
    }

    @Test
    public void offTimeListShowsAndSwitchesTheMembersRules() throws Exception {
        StandIn.login("parent@example.com", "secret12");
        // This screen takes its member, here Sam, from the profile-json extra.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SafernetOfftimeListActivity.class).putExtra("profile-json", profileJson(1));
        SafernetOfftimeListActivity a = Robolectric.buildActivity(SafernetOfftimeListActivity.class, i).setup().get();
        OffTimeFragment f = page(a, OffTimeFragment.class);
        StandIn.await(() -> list(f).getCount() == 1);
        // Row 0 exists only because list(f) laid the list out.
        View row = list(f).getChildAt(0);
        assertEquals("Bedtime", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        ((SwitchButton) row.findViewById(R.id.sb_daily_limit_toggler)).setChecked(false);
        idle(500);
        // The server keeps the rule's enabled flag as the integer 0 once the switch is turned off.
        StandIn.await(() -> serverRules().get(0).getAsJsonObject().get("enabled").getAsInt() == 0);
    }

    /** The legacy main screen's route to a protected device: Sam bound, the VPN connected. */
    private static void connectSam() throws InterruptedException {
        legacyMain(1);
        bindable(OpenVPNService.class, runVpnService());
        // Sam's bind starts the VPN, and by now it has reached the connected level.
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastLevel());
    }

    @Test
    public void disconnectChecksThePasswordThenStopsAndSignsOut() throws Exception {
        connectSam();
        // Kept before disconnecting, because signing out clears the stored login and the test then
        // checks that the server no longer accepts this token.
        String token = Space.storage.getActiveLoginResponse(RuntimeEnvironment.getApplication()).token;

        // The password was changed elsewhere: the server refuses the old one this device still holds.
        ApiBaseResponse changed = StandIn.fetch(h -> RemoteEndpointFactory.create(RuntimeEnvironment.getApplication()).doUpdatePassword("secret12", "changed12", h));
        assertTrue(changed.isSuccessful());
        // A wrong guess and the now outdated password are both refused: each attempt leaves its
        // own DisconnectVPN cancelled and the VPN still connected.
        for (String guess : new String[]{"guess1234", "secret12"}) {
            DisconnectVPN wrong = Robolectric.buildActivity(DisconnectVPN.class).setup().get();
            idle(0);
            pressOk(guess);
            // The password check answers asynchronously, so the test waits for the dialog's
            // message rather than reading it at once.
            StandIn.await(() -> {
                TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.md_text_message);
                return t != null && t.getText().toString().equals("Bad Credentials!");
            });
            ShadowDialog.getLatestDialog().dismiss();
            idle(0);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
            assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastLevel());
        }

        DisconnectVPN right = Robolectric.buildActivity(DisconnectVPN.class).setup().get();
        idle(0);
        pressOk("changed12");
        // The current password finishes the screen with RESULT_OK, stops the VPN, clears the login
        // and ends the session at the server.
        StandIn.await(right::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        assertNull(Space.storage.getActiveLoginResponse(right));
        StandIn.await(() -> call("getUserDetail", token).contains("Please sign in again"));
    }

    @Test
    public void forcedDisconnectStopsWithoutPasswordAndKeepsTheLogin() throws Exception {
        connectSam();
        // The extras carry the app's own names, FORSIBLE_DISCONNECT and NO_PASS_INPUT; together
        // they skip the password dialog.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DisconnectVPN.class)
                .putExtra("FORSIBLE_DISCONNECT", true).putExtra("NO_PASS_INPUT", true);
        DisconnectVPN a = Robolectric.buildActivity(DisconnectVPN.class, i).setup().get();
        idle(0);
        assertTrue(a.isFinishing());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, VpnStatus.getLastLevel());
        // Unlike the password route, this route keeps the stored login.
        assertNotNull(Space.storage.getActiveLoginResponse(a));
    }

    @Test
    public void pauseThenResumeKeepTheVpnsConnection() throws Exception {
        connectSam();
        Application app = RuntimeEnvironment.getApplication();
        // Each DisconnectVPN start carries one action extra, first pause and then resume.
        Robolectric.buildActivity(DisconnectVPN.class, new Intent(app, DisconnectVPN.class).putExtra("pause", true)).setup();
        idle(0);
        assertEquals(ConnectionStatus.LEVEL_VPNPAUSED, VpnStatus.getLastLevel());
        Robolectric.buildActivity(DisconnectVPN.class, new Intent(app, DisconnectVPN.class).putExtra("resume", true)).setup();
        // Reconnecting after resume takes posted work, hence the two seconds of looper time.
        idle(2000);
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastLevel());
    }

    @Test
    public void launchServiceFindsTheProfileAndStartsTheVpn() throws Exception {
        StandIn.login("parent@example.com", "secret12");
        Application app = RuntimeEnvironment.getApplication();
        // The launch service talks to the status service, so that service must be bindable before
        // the launch service starts.
        bindable(OpenVPNStatusService.class, Robolectric.buildService(OpenVPNStatusService.class).create().get());
        VpnLauchService s = Robolectric.buildService(VpnLauchService.class, new Intent(app, VpnLauchService.class)).create().startCommand(0, 1).get();
        // In the foreground with a notification the system takes: an id other than 0, on the app's channel.
        assertNotEquals(0, shadowOf(s).getLastForegroundNotificationId());
        // The foreground notification uses the "openvpn_bg" channel.
        assertEquals("openvpn_bg", shadowOf(s).getLastForegroundNotification().getChannelId());
        idle(200);
        // The launch service starts the OpenVPN service, whose intent runVpnService picks up.
        runVpnService();
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastLevel());
    }

    @Test
    public void backgroundLauncherHandsTheAuthPasswordToTheVpn() throws Exception {
        Path seed = Files.createTempFile("seed", ".json");
        // Reads the default seed and appends the OpenVPN directive auth-user-pass to its ovpn
        // config, so the connection asks for a username and password.
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        json.addProperty("ovpn", json.get("ovpn").getAsString() + "auth-user-pass\n");
        Files.write(seed, json.toString().getBytes(StandardCharsets.UTF_8));
        // StandIn.fresh reads the seed path from this property for this one reset only.
        System.setProperty("safernet.seed", seed.toString());
        try {
            StandIn.fresh();
        } finally {
            // The property is cleared and the file deleted in finally, so later tests use the
            // default seed even if the reset throws.
            System.clearProperty("safernet.seed");
            Files.delete(seed);
        }
        StandIn.login("parent@example.com", "secret12");
        Application app = RuntimeEnvironment.getApplication();
        bindable(OpenVPNStatusService.class, Robolectric.buildService(OpenVPNStatusService.class).create().get());

        // With a null password the connection stops and waits for user input.
        new VpnBackgroundLauncher(app).startVpn(null);
        StandIn.await(() -> VpnStatus.getLastLevel() == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);

        // The same launcher given the account password completes the connection.
        new VpnBackgroundLauncher(app).startVpn("secret12");
        runVpnService();
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, VpnStatus.getLastLevel());
    }

    @Test
    public void registerFormSaysNotImplemented() {
        ZSafernetMgrRegisterActivity a = Robolectric.buildActivity(ZSafernetMgrRegisterActivity.class).setup().get();
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("Not implemented", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void benchmarkCountsTheStandInsRepliesPerRun() throws Exception {
        ZZZBenchmarkActivity a = Robolectric.buildActivity(ZZZBenchmarkActivity.class).setup().get();
        TextView result = a.findViewById(android.R.id.text1);
        ((TextView) a.findViewById(android.R.id.edit)).setText("5");
        a.findViewById(android.R.id.button1).performClick();
        // The result appears once every requested reply has been counted.
        StandIn.await(() -> result.getText().toString().equals("0/5/5"));
        ((TextView) a.findViewById(android.R.id.edit)).setText("3");
        a.findViewById(android.R.id.button1).performClick();
        StandIn.await(() -> result.getText().toString().equals("0/3/3"));
        ((TextView) a.findViewById(android.R.id.edit)).setText("");
        a.findViewById(android.R.id.button1).performClick();
        // An empty count starts no run, so the previous result is read at once, without waiting.
        assertEquals("0/3/3", result.getText().toString());
    }

    @Test
    public void parentLogAndNotificationHandlerOpen() {
        SafernetParentLogActivity log = Robolectric.buildActivity(SafernetParentLogActivity.class).setup().get();
        idle(300);
        Toolbar toolbar = log.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        // The toolbar's navigation button is an ImageButton child with no id, so every such child
        // is clicked.
        for (int c = 0; c < toolbar.getChildCount(); c++) {
            if (toolbar.getChildAt(c) instanceof ImageButton)
                toolbar.getChildAt(c).performClick();
        }
        assertTrue(log.isFinishing());
        ZSafernetNotificationHandlerActivity n = Robolectric.buildActivity(ZSafernetNotificationHandlerActivity.class).setup().get();
        // The notification handler stays open when started without extras.
        assertFalse(n.isFinishing());
    }

    @Test
    public void vpnHelpersNothingUses() throws Exception {
        // The management wrapper passes a challenge's answer on, and keeps it out of the log.
        String[] sent = new String[1];
        // A dynamic proxy implements OpenVPNManagement: it records the first argument of
        // sendCRResponse and returns null from every other method.
        OpenVPNManagement inner = (OpenVPNManagement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{OpenVPNManagement.class},
                (p, m, args) -> "sendCRResponse".equals(m.getName()) ? sent[0] = (String) args[0] : null);
        new SaferNetOpenVpnMgmt(inner).sendCRResponse("482913");
        assertEquals("482913", sent[0]);
        // ShadowLog keeps every log line written so far, so no line may contain the answer.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("482913"));

        // The ad check given a new delay while it sleeps: one worker goes on firing.
        Set<Thread> firing = ConcurrentHashMap.newKeySet();
        // Each thread that runs onFire is added to a concurrent set, so its size counts distinct
        // worker threads.
        AdsCheckThread ads = new AdsCheckThread() {
            @Override
            public void onFire() {
                firing.add(Thread.currentThread());
            }
        };
        ads.start();
        // The delay changes while the thread is already waiting.
        ads.changeDelay(20);
        // Real time passes here, not looper time, because the check runs on its own thread.
        Thread.sleep(300);
        ads.stop("done");
        // Exactly one distinct thread fired, so the delay change did not leave a second worker
        // running.
        assertEquals(1, firing.size());
    }
}
