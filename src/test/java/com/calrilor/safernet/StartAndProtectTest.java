/*
 * Drives the app under Robolectric through its launch routing, login, the profile chooser, binding
 * this device to a member, the VPN, pausing and resuming it, and logout, checking both the screens
 * and the server's account record. Each test starts from a new server (setUp) and a simulated new
 * process (newProcess), so the in-memory login, the VPN state and service instances do not carry
 * over. The test plays the system: until() keeps running the services the app started through
 * runServices() and advancing the main looper, while started() and forResult() take the activities
 * the app opened off Robolectric's queue. Calls from the account's other devices go straight over
 * HTTP through service(), and device() and pushToken() read the server's account back for
 * assertions.
 */
package com.calrilor.safernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.calrilor.safernet.fr.ActiveProfileFragment;
import com.calrilor.safernet.fr.LoginFragment;
import com.calrilor.safernet.fr.ProfileChooserFragment;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.receivers.ScheduleReceiver;
import com.calrilor.safernet.standin.StandInServer;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.vpn.SafernetVPNApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The start, logging in, choosing the profile this device protects, the VPN, pausing it and
 * logging out, each from the launcher against the stand-in server. The test plays the system's
 * part: it runs the services the app starts and the activities it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndProtectTest {

    private static final String EMAIL = "parent@example.com";
    private static final String PASSWORD = "secret12";
    private static final String DEVICE = "this-phone-1";
    /**
     * Status text of the member screen once the VPN is connected; connected() waits for exactly
     * this string.
     */
    private static final String PROTECTING = "SaferNet is protecting this device.";

    /**
     * Replaced in every setUp, so device() and pushToken() always read the account of the running
     * test's server.
     */
    private StandInServer server;
    /**
     * One controller per service class name, kept across runServices() calls so a second start of
     * the same service reaches the same instance; newProcess() empties it.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    /**
     * Runs before Robolectric creates the Application for the first test, so the endpoint
     * properties set by StandIn.fresh() already point at a running server.
     */
    @BeforeClass
    public static void settings() throws Exception {
        StandIn.fresh();
    }

    @Before
    public void setUp() throws Exception {
        // A new server per test, so devices, pauses and push tokens written by one test are not
        // seen by the next.
        server = StandIn.fresh();
        // Must come after fresh(): besides the storage, it resets the VPN status and the services
        // map that the previous test left behind.
        newProcess();
        // The device's own id, which every device has and Robolectric leaves unset.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @Test
    public void startRoutesToLoginThenChooserThenPanel() throws Exception {
        assertTrue(app() instanceof SafernetVPNApplication);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("openvpn_bg"));

        SafernetMainActivity a = start(new Intent());
        assertTrue(a.getCurrentFragment() instanceof LoginFragment);
        assertEquals("Version: 1.0.70 (330)", ((TextView) a.findViewById(R.id.txt_version)).getText().toString());
        // The first launch also starts the command executor service; taking it off the queue here
        // proves it was the first service started.
        assertEquals(SafernetCommandExecutorService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        StandIn.login(EMAIL, PASSWORD);
        assertEquals(EMAIL, Space.storage.readActiveLoginResponse(app()).username);
        SafernetMainActivity again = start(new Intent());
        assertTrue(again.getCurrentFragment() instanceof ProfileChooserFragment);

        // The chooser's settings open the parent panel; from then on the start goes there.
        again.findViewById(R.id.btn_settings).performClick();
        // Request code 11 with the parent panel's class; from this point the stored profile's
        // parent field is 1, which the third launch then follows.
        forResult(again, 11, SafernetMgrParentControlPanelActivity.class);
        assertEquals(1, Space.storage.getProfileDto(app()).parent);
        SafernetMainActivity third = start(new Intent());
        forResult(third, 11, SafernetMgrParentControlPanelActivity.class);
    }

    @Test
    public void startOffersANewerRelease() throws Exception {
        // The seed's version_code is raised from 330, the build shown at the start, to 345, so the
        // server advertises a newer release.
        StandIn.fresh("\"version_code\": 330", "\"version_code\": 345");
        StandIn.login(EMAIL, PASSWORD);
        start(new Intent());
        // The update screen opens only after the server's reply arrives, so the test waits for any
        // started activity before searching for it.
        StandIn.await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent update = started(ShowUpdateMessageActivity.class);
        assertEquals(345, JsonParser.parseString(update.getStringExtra("json")).getAsJsonObject().get("version_code").getAsInt());
        // Setting the update screen up with the same intent is what writes the r-version.ch entry
        // checked next.
        Robolectric.buildActivity(ShowUpdateMessageActivity.class, update).setup();
        assertNotNull(Space.storage.readData(app(), "r-version.ch"));
    }

    @Test
    public void startFollowsLinkAndPushExtras() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("safernet://plan")));
        // Runs the 400 ms of delayed posts the launch makes, so the link's screen has been opened;
        // started() skips any other activity opened meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(started(ZSafernetFreemiumNoteActivity.class));

        // Extras as a push notification's tap delivers them: the launch must forward profile-id
        // and from-notif to the panel and store tab index 2.
        Intent push = new Intent().putExtra("type", "blocked-access").putExtra("profile-id", "102");
        start(push);
        Intent panel = started(SafernetMgrParentControlPanelActivity.class);
        assertEquals("102", panel.getStringExtra("profile-id"));
        assertTrue(panel.getBooleanExtra("from-notif", false));
        assertEquals(Integer.valueOf(2), Space.storage.getIntExtra("notif-tab-index"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        SafernetMainActivity a = start(new Intent());
        EditText user = a.findViewById(android.R.id.text1);
        EditText pass = a.findViewById(android.R.id.text2);
        // The checks run in order: an empty e-mail is refused before the password is looked at,
        // each with its own toast and no server call.
        a.findViewById(R.id.btnSignin).performClick();
        assertEquals("Enter e-mail address!", ShadowToast.getTextOfLatestToast());
        user.setText(EMAIL);
        a.findViewById(R.id.btnSignin).performClick();
        assertEquals("Enter password!", ShadowToast.getTextOfLatestToast());
        pass.setText("wrong-one");
        a.findViewById(R.id.btnSignin).performClick();
        // Only the wrong password reaches the server, so its error toast arrives asynchronously
        // and needs until() rather than an immediate assert.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error!: Wrong e-mail or password"));
        assertTrue(a.getCurrentFragment() instanceof LoginFragment);
        assertEquals(null, Space.storage.readActiveLoginResponse(app()));
    }

    @Test
    public void forgottenPasswordSendsTheResetMail() throws Exception {
        SafernetMainActivity a = start(new Intent());
        ((EditText) a.findViewById(android.R.id.text1)).setText(EMAIL);
        a.findViewById(R.id.btnForgotPassword).performClick();
        // The reset dialog's field is prefilled from the login screen's e-mail field.
        assertEquals(EMAIL, ((EditText) dialog().findViewById(android.R.id.edit)).getText().toString());
        press(WhichButton.POSITIVE);
        until(() -> texts(dialog()).contains(a.getString(R.string.reset_notif)));

        ((EditText) a.findViewById(android.R.id.text1)).setText("nobody@example.com");
        a.findViewById(R.id.btnForgotPassword).performClick();
        press(WhichButton.POSITIVE);
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("No account uses this e-mail"));
    }

    @Test
    public void signUpOpensTheBrowser() throws Exception {
        SafernetMainActivity a = start(new Intent());
        a.findViewById(R.id.btnSignup).performClick();
        // The sign-up button leaves the app: a VIEW intent for the sign-up page, not a screen of
        // the app.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://app.provider.example/signup", i.getDataString());
    }

    @Test
    public void chooserListsMembersAndOpensTheirPanel() throws Exception {
        SafernetMainActivity a = StandIn.login(EMAIL, PASSWORD);
        ListView lv = a.findViewById(android.R.id.list);
        // The seed's account has two members, listed in server order, under a header naming the
        // account's e-mail.
        assertEquals(2, lv.getCount());
        assertEquals("Sam", ((ProfileDto) lv.getItemAtPosition(0)).title);
        assertEquals("Alex", ((ProfileDto) lv.getItemAtPosition(1)).title);
        assertTrue(texts(a.getWindow().getDecorView()).contains(EMAIL + "'s network"));

        // Position 1 (Alex) opens the member dialog; its positive button opens the member panel
        // for result with that position in "current".
        lv.performItemClick(null, 1, 0);
        press(WhichButton.POSITIVE);
        Intent manage = forResult(a, 11, SafernetMgrParentControlMemberPanelActivityV1.class);
        assertEquals(1, manage.getIntExtra("current", -1));

        // Menu items are fed straight to the fragment, since Robolectric shows no options menu to
        // tap.
        a.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.mnu_my_profile));
        assertNotNull(started(ZSafernetMgrUserInfoActivity.class));
        a.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.mnu_settings));
        forResult(a, 11, SafernetMgrParentControlPanelActivity.class);
    }

    @Test
    public void startProtectionBindsAndShowsTheVpnConnecting() throws Exception {
        SafernetMainActivity a = protect("Sam");
        TextView status = a.findViewById(R.id.txt_profile_bound);
        // The status passes through the waiting text first, then the protecting text once the VPN
        // reports connected.
        until(() -> status.getText().toString().equals("Waiting for server response..."));
        until(() -> status.getText().toString().equals(PROTECTING));
        assertTrue(VpnStatus.isVPNActive());
        // The server now records this device as enabled and bound to profile 102, the member
        // called Sam in the seed.
        assertEquals("1", device(DEVICE).get("enabled").getAsString());
        assertEquals("102", device(DEVICE).get("profile_id").getAsString());

        // Opened again, the app goes straight to the bound member's screen.
        SafernetMainActivity again = start(new Intent());
        assertTrue(again.getCurrentFragment() instanceof ActiveProfileFragment);
        assertEquals(PROTECTING, ((TextView) again.findViewById(R.id.txt_profile_bound)).getText().toString());
    }

    @Test
    public void bindRefusedWhenTheDeviceCountIsReached() throws Exception {
        // The device is first bound and connected so that a restart later goes straight to binding
        // Sam again.
        connected(protect("Sam"));
        // Meanwhile the parent signs this device out on their phone and a new tablet takes its slot.
        String token = parentPhone();
        // The signout and the new tablet's bind are sent as another device would, so the app
        // learns of them only from the server's reply to its own bind.
        service("doSignout", "{'token':'" + token + "','clientId':'parent-phone-1','profileId':'102','deviceId':'" + DEVICE + "'}");
        service("doBind", "{'token':'" + token + "','clientId':'new-tablet','device':{'clientId':'new-tablet','profileId':'102','name':'Tablet'}}");

        // The phone restarts: no VPN yet, and the start goes to the bound member, which binds.
        newProcess();
        SafernetMainActivity a = start(new Intent());
        // The server refuses the bind; the refusal is shown as a dialog and, after it is
        // dismissed, the chooser replaces the member screen.
        until(() -> texts(dialog()).contains("Device count is reached!"));
        dialog().dismiss();
        until(() -> a.getCurrentFragment() instanceof ProfileChooserFragment);
        assertTrue(!VpnStatus.isVPNActive());

        // The member stays chosen: when the VPN connects, its screen takes the chooser's place.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        until(() -> a.getCurrentFragment() instanceof ActiveProfileFragment);
    }

    @Test
    public void pauseWithTheParentsLeaveStopsTheVpnUntilResumed() throws Exception {
        SafernetMainActivity a = connected(protect("Sam"));
        String token = parentPhone();
        // The parent grants a 15-minute pause, so tapping pause needs no password; with a few
        // seconds gone the countdown reads 14:xx.
        service("setPausePermission", "{'token':'" + token + "','deviceId':'" + DEVICE + "','minutes':15}");

        a.findViewById(R.id.txt_pause_vpn).performClick();
        TextView status = a.findViewById(R.id.txt_profile_bound);
        until(() -> status.getText().toString().startsWith("SaferNet protection has been paused\nTime Remaining: 14:"));
        assertTrue(!VpnStatus.isVPNActive());
        assertEquals("paused", device(DEVICE).get("pause_status").getAsString());
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(Integer.valueOf(15), pausedMinutes());
        // A 15-minute pause is stored and an alarm is scheduled to end it; resuming by button1
        // must cancel that alarm again.
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());

        a.findViewById(android.R.id.button1).performClick();
        until(() -> status.getText().toString().equals(PROTECTING));
        assertEquals(null, shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void pauseWithoutLeaveAsksForTheAccountPassword() throws Exception {
        SafernetMainActivity a = connected(protect("Sam"));
        // Without the parent's leave, the pause menu asks for a length, then for the account's
        // password before pausing.
        a.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.mnu_request_pause));
        until(() -> texts(dialog()).contains("Pause SaferNet VPN for:"));
        ((View) findText(dialog().getWindow().getDecorView(), "30 minutes").getParent()).performClick();
        until(() -> texts(dialog()).contains("Enter " + EMAIL + "'s password"));
        ((EditText) dialog().findViewById(android.R.id.edit)).setText(PASSWORD);
        press(WhichButton.POSITIVE);
        until(() -> Integer.valueOf(30).equals(pausedMinutes()));
        until(() -> !VpnStatus.isVPNActive());
        assertEquals("30", device(DEVICE).get("minutes").getAsString());
    }

    @Test
    public void vpnStartsAgainWhenThePauseIsOver() throws Exception {
        SafernetMainActivity a = connected(protect("Sam"));
        String token = parentPhone();
        service("setPausePermission", "{'token':'" + token + "','deviceId':'" + DEVICE + "','minutes':15}");
        a.findViewById(R.id.txt_pause_vpn).performClick();
        TextView status = a.findViewById(R.id.txt_profile_bound);
        until(() -> status.getText().toString().startsWith("SaferNet protection has been paused") && !VpnStatus.isVPNActive());

        // A quarter of an hour on (the app reads the wall clock, so the pause is moved back
        // instead) the alarm clock opens the command handler, which starts the command service.
        Object[] p = Space.storage.read(app(), "paused.vpn", Object[].class);
        long back = TimeUnit.MINUTES.toMillis(16);
        Space.storage.saveData(app(), "paused.vpn", new Object[]{((Number) p[0]).longValue() - back, ((Number) p[1]).longValue() - back, 15});
        // Clearing older starts lets started() find the handler activity opened by this alarm and
        // not an earlier one.
        shadowOf(app()).clearNextStartedActivities();
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        Intent handler = started(ZSafernetCommandHandlerActivity.class);
        assertEquals("start-exec-service", handler.getStringExtra("type"));
        // Setting up the handler starts the command service, which the next until() runs through
        // runServices(); that restarts the VPN and clears the stored pause.
        Robolectric.buildActivity(ZSafernetCommandHandlerActivity.class, handler).setup();
        until(() -> status.getText().toString().equals(PROTECTING));
        assertEquals(null, pausedMinutes());

        // The schedule receiver restarts a stopped VPN when told of a pause.
        RemoteEndpointFactory.lookup(app()).execute(SafernetCommandExecutorService.CommandType.STOP_VPN, null);
        until(() -> !VpnStatus.isVPNActive());
        // An extra in the same three-element shape as the stored pause; the receiver must bring
        // the VPN up again.
        new ScheduleReceiver().onReceive(app(), new Intent().putExtra("paused.vpn", "[1,2,15]"));
        until(VpnStatus::isVPNActive);
    }

    @Test
    public void logoutFromTheProtectedScreenAndFromTheChooser() throws Exception {
        SafernetMainActivity a = connected(protect("Sam"));
        // Logging out from the member screen stops the VPN and removes the stored login, and the
        // server marks the device disabled; that last change arrives asynchronously.
        a.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.mnu_logout));
        until(() -> a.getCurrentFragment() instanceof LoginFragment);
        until(() -> !VpnStatus.isVPNActive());
        assertEquals(null, Space.storage.readActiveLoginResponse(app()));
        until(() -> "0".equals(device(DEVICE).get("enabled").getAsString()));

        SafernetMainActivity b = StandIn.login(EMAIL, PASSWORD);
        b.findViewById(R.id.btn_logout).performClick();
        until(() -> b.getCurrentFragment() instanceof LoginFragment);
        assertEquals(null, Space.storage.readActiveLoginResponse(app()));

        // The parent panel's "Log Out", with no VPN up: the login goes and the start opens again.
        SafernetMainActivity c = StandIn.login(EMAIL, PASSWORD);
        c.findViewById(R.id.btn_settings).performClick();
        // The panel is built from the intent captured by forResult(), because Robolectric does not
        // open started activities itself.
        Activity panel = Robolectric.buildActivity(SafernetMgrParentControlPanelActivity.class, forResult(c, 11, SafernetMgrParentControlPanelActivity.class)).setup().get();
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.mnu_logout));
        until(panel::isFinishing);
        assertEquals(null, Space.storage.readActiveLoginResponse(app()));
        // Once the panel finishes, a new launch of the main activity must have been requested.
        assertNotNull(started(SafernetMainActivity.class));
    }

    @Test
    public void pauseCountdownRunsOnceAndTheRestoredScreenFollowsASignOut() throws Exception {
        SafernetMainActivity a = connected(protect("Sam"));
        service("setPausePermission", "{'token':'" + parentPhone() + "','deviceId':'" + DEVICE + "','minutes':15}");
        a.findViewById(R.id.txt_pause_vpn).performClick();
        until(() -> pausedMinutes() != null && !VpnStatus.isVPNActive());

        // Opened again and brought back twice: one countdown runs, and it ends when the screen is left.
        ActivityController<SafernetMainActivity> c = Robolectric.buildActivity(SafernetMainActivity.class).setup();
        // Two pause and resume cycles must not leave two countdowns running on the same screen.
        c.pause().resume().pause().resume();
        Fragment screen = c.get().getCurrentFragment();
        assertEquals(1, countdowns(screen));
        Bundle saved = new Bundle();
        // The state saved here is restored after the sign-out, to check that a saved member screen
        // does not outlive the login.
        c.pause().stop().saveInstanceState(saved).destroy();
        assertEquals(0, countdowns(screen));

        // Signed out meanwhile (the VPN's own Disconnect), then the screen restored: the login follows.
        RemoteEndpointFactory.lookup(app()).execute(SafernetCommandExecutorService.CommandType.LOGOUT_PW, null);
        until(() -> Space.storage.readActiveLoginResponse(app()) == null);
        newProcess();
        // Restoring from the saved bundle must still route to the login, since the stored login is
        // gone.
        SafernetMainActivity b = Robolectric.buildActivity(SafernetMainActivity.class).setup(saved).get();
        until(() -> b.getCurrentFragment() instanceof LoginFragment);
    }

    @Test
    public void pushTokenRegisteredForTheParentThenTheProtectedMember() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        SafernetMainActivity a = StandIn.login(EMAIL, PASSWORD);
        // After login the push token is registered under profile 101, and after protecting Sam
        // under 102; the token itself stays the same.
        until(() -> pushToken() != null && "101".equals(pushToken().get("profileId").getAsString()));
        assertEquals(token, pushToken().get("token").getAsString());

        protect(a, "Sam");
        until(() -> "102".equals(pushToken().get("profileId").getAsString()));
        assertEquals(token, pushToken().get("token").getAsString());
    }

    //------------------------------------------------------------------------------- support

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What a new process starts with: nothing in memory and no VPN running. */
    private void newProcess() {
        Space.storage = new Space.Storage();
        // NOPROCESS at the not-connected level makes VpnStatus.isVPNActive() false, as for a
        // process with no VPN started yet.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        // Emptied so the next service start creates a new instance, as after a process restart.
        services.clear();
    }

    private SafernetMainActivity start(Intent intent) {
        // setup() runs create, start and resume, so routing by the intent has happened when this
        // returns.
        return Robolectric.buildActivity(SafernetMainActivity.class, intent).setup().get();
    }

    private SafernetMainActivity protect(String member) throws Exception {
        return protect(StandIn.login(EMAIL, PASSWORD), member);
    }

    /** Taps the member in the chooser and "Start protection"; ends on the member's screen. */
    private SafernetMainActivity protect(SafernetMainActivity a, String member) throws Exception {
        ListView lv = a.findViewById(android.R.id.list);
        // Every row whose title matches is clicked; the click opens the member's dialog.
        for (int i = 0; i < lv.getCount(); i++) {
            if (member.equals(((ProfileDto) lv.getItemAtPosition(i)).title)) {
                lv.performItemClick(null, i, 0);
            }
        }
        // NEGATIVE is the dialog's "Start protection" action; the member screen then replaces the
        // chooser.
        press(WhichButton.NEGATIVE);
        until(() -> a.getCurrentFragment() instanceof ActiveProfileFragment);
        return a;
    }

    private SafernetMainActivity connected(SafernetMainActivity a) throws Exception {
        until(() -> PROTECTING.equals(((TextView) a.findViewById(R.id.txt_profile_bound)).getText().toString()));
        return a;
    }

    /** Lets time pass, running what the app posted and the services it started, until cond holds. */
    private void until(BooleanSupplier cond) throws Exception {
        // At most 600 rounds of 100 ms looper time plus 10 ms real sleep: about a minute of app
        // time, while the real sleep lets replies on network threads arrive.
        for (int n = 0; n < 600 && !cond.getAsBoolean(); n++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The condition is checked once more, so it also passes when it became true during the
        // last round.
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** The system's part: one instance per service, started with each intent, bound on request. */
    private void runServices() throws Exception {
        // Drains every pending start, including starts made by services run in this loop, before
        // returning.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            String cls = i.getComponent().getClassName();
            ServiceController<?> c = services.get(cls);
            if (c == null) {
                // A service's first start creates it and registers its binder, so later
                // bindService calls from the app connect to this same instance.
                c = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).create();
                services.put(cls, c);
                shadowOf(app()).setComponentNameAndServiceForBindService(i.getComponent(), c.get().onBind(i));
            }
            // The start id passed is the count of distinct services so far, not a per-start
            // counter: the third class seen gets 3 for all its starts.
            c.withIntent(i).startCommand(0, services.size());
        }
    }

    /** The next activity the app opened of this class, skipping others. */
    private static Intent started(Class<? extends Activity> cls) {
        // Each intent taken is consumed, including those of other classes and implicit ones with
        // no component, so a later call cannot see them again.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        // Null when no such activity was opened; callers assert on it.
        return null;
    }

    /** The next activity opened for a result, which must be of this class and request code. */
    private static Intent forResult(Activity a, int requestCode, Class<? extends Activity> cls) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        return r.intent;
    }

    private static MaterialDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing MaterialDialog counts, so a dismissed one reads as null and texts()
        // treats it as empty.
        return d instanceof MaterialDialog && d.isShowing() ? (MaterialDialog) d : null;
    }

    private static void press(WhichButton which) {
        DialogActionExtKt.getActionButton(dialog(), which).performClick();
        // Idling after the click runs what the click posted, such as a follow-up dialog or a
        // server request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(Dialog d) {
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    private static String texts(View v) {
        // Depth-first, one line per TextView, so callers can test with contains() without knowing
        // the layout.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static View findText(View v, String text) {
        // Matches the whole text exactly, returning the first such view in depth-first order.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Integer pausedMinutes() {
        Object[] paused = Space.storage.read(app(), "paused.vpn", Object[].class);
        // The third element of the stored pause is its length in minutes; null means no pause is
        // stored.
        return paused == null ? null : ((Number) paused[2]).intValue();
    }

    /** The pause countdown's ticks of this screen waiting in the main queue, one per running countdown. */
    private static int countdowns(Fragment screen) throws Exception {
        // Walks the main queue's private linked list of messages, since the shadow looper offers
        // no way to list pending messages.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            // Counts only messages with the countdown's code whose handler is an inner class of
            // ActiveProfileFragment bound through this$0 to this very fragment.
            if (m.what == 100 && m.getTarget() != null && m.getTarget().getClass().getEnclosingClass() == ActiveProfileFragment.class) {
                Field outer = m.getTarget().getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                n += outer.get(m.getTarget()) == screen ? 1 : 0;
            }
        }
        return n;
    }

    /** The parent signs in on their own phone; the answer is the login's token. */
    private String parentPhone() throws Exception {
        // Logs in as the parent's phone would and returns the token the later direct calls need.
        return service("doLogin", "{'email':'" + EMAIL + "','password':'" + PASSWORD + "'}").get("token").getAsString();
    }

    /** A call from another device of the account, straight to the service. */
    private JsonObject service(String path, String json) throws Exception {
        // setDoOutput(true) makes the connection send a POST; parsing and re-serializing turns the
        // tests' single-quoted JSON into valid JSON.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getApiBase() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(JsonParser.parseString(json).toString().getBytes(StandardCharsets.UTF_8));
        // Replies with a status of 400 or more are read from the error stream, so a refusal's body
        // is returned too.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private JsonObject device(String id) {
        // Searches the account's devices array by device_id and returns null when no device
        // matches.
        for (JsonElement d : server.getAccount(EMAIL).getAsJsonArray("devices")) {
            if (id.equals(d.getAsJsonObject().get("device_id").getAsString())) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject pushToken() {
        // The account's fcm object holds one entry per device id; null before any token was
        // registered.
        JsonObject fcm = server.getAccount(EMAIL).getAsJsonObject("fcm");
        return fcm == null ? null : fcm.getAsJsonObject(DEVICE);
    }
}
