/*
 * Robolectric tests that log in through StandIn, open each account screen from the chooser's menu
 * or buttons, and drive it with clicks, typed text and dialog buttons. Before every test the
 * server is rebuilt with StandIn.fresh and Space.storage is replaced, so edits, payments and
 * logins do not carry over between tests. Results that arrive asynchronously are polled with
 * StandIn.await while later advances the main looper. A started activity is followed by building
 * it from the intent its shadow recorded. Browser pages are checked by the data URL of the
 * ACTION_VIEW intent the screen started.
 */
package com.calrilor.safernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.calrilor.safernet.fr.ActiveProfileFragment;
import com.calrilor.safernet.standin.StandInServer;
import com.calrilor.safernet.tools.Space;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * My account, billing, plans, the plan gate, legal and help screens, each opened from a menu of
 * the running app against the stand-in server (whose billing answers unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountBillingTest {

    private static final String EMAIL = "parent@example.com";

    private StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Prepared once for the class; the per-test fresh call below replaces the returned server.
        StandIn.fresh();
    }

    @Before
    public void fresh() throws Exception {
        // The app keeps its login in a static holder, which outlives a test.
        Space.storage = new Space.Storage();
        // Every test gets its own server, so setPaid or account edits from one test cannot change
        // the next.
        server = StandIn.fresh();
    }

    /** Follows the activity that from started last, as the system would. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so each started activity can be followed
        // only once; a later call sees the next one or null.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", i);
        // Comparing class names checks the explicit component, so a screen started with the wrong
        // target fails here rather than at some later view lookup.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the returned activity has
        // its views inflated and attached.
        return Robolectric.buildActivity(cls, i).setup();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        return follow(from, cls).get();
    }

    private static <T extends Activity> T menu(Activity chooser, int item, Class<T> cls) {
        // Clicking the item runs the chooser's options-menu handler for that id, which is expected
        // to start cls.
        shadowOf(chooser).clickMenuItem(item);
        return next(chooser, cls);
    }

    private static void later(long ms) {
        // idleFor moves the main looper's clock forward and runs tasks due within that time, so
        // delayed posts in the screens fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a browser page the activity opened and returns its address. */
    private static String opened(Activity a) throws InterruptedException {
        String[] url = new String[1];
        // Each poll takes the next started intent and keeps it only if it is ACTION_VIEW, so any
        // other started activities are consumed and lost.
        StandIn.await(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) url[0] = i.getDataString();
            return url[0] != null;
        });
        return url[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * One text1=text2; pair per child row, for example two rows give First Name=Pat;Last
     * Name=Parent;.
     */
    private static String rows(View g) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) g).getChildCount(); i++) {
            View row = ((ViewGroup) g).getChildAt(i);
            b.append(text(row, android.R.id.text1)).append('=').append(text(row, android.R.id.text2)).append(';');
        }
        return b.toString();
    }

    private static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void press(MaterialDialog d, WhichButton which) {
        // The idle call runs whatever the click left queued on the main looper before the test
        // checks the outcome.
        DialogActionExtKt.getActionButton(d, which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String expected) throws InterruptedException {
        // Polled because the toast appears after a server reply; the latest toast must match
        // expected exactly.
        StandIn.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ZSafernetMgrUserInfoActivity myAccount(Activity chooser) throws InterruptedException {
        ZSafernetMgrUserInfoActivity u = menu(chooser, R.id.mnu_my_profile, ZSafernetMgrUserInfoActivity.class);
        // The account screen is ready once its general block has three rows: first name, last name
        // and phone.
        StandIn.await(() -> ((ViewGroup) u.findViewById(R.id.wr_general_info)).getChildCount() == 3);
        return u;
    }

    /** Sends the login e-mail dialog of the account screen. */
    private static void changeEmail(ZSafernetMgrUserInfoActivity u, String email) {
        u.findViewById(R.id.btn_edt_email).performClick();
        // The dialog opened by the e-mail edit button is the latest one shown.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(email);
        press(d, WhichButton.POSITIVE);
    }

    private static void awaitFinished(Activity a) throws InterruptedException {
        // Each poll first advances the looper by 100 ms, so delayed finish calls get a chance to
        // run.
        StandIn.await(() -> {
            later(100);
            return a.isFinishing();
        });
    }

    @Test
    public void myAccountShowsAndEditsTheAccount() throws Exception {
        Activity chooser = StandIn.login(EMAIL, "secret12");
        ZSafernetMgrUserInfoActivity u = myAccount(chooser);
        assertEquals("First Name=Pat;Last Name=Parent;Phone Number=+15550100;", rows(u.findViewById(R.id.wr_general_info)));
        assertEquals(EMAIL, text(u.findViewById(R.id.wr_security_info), android.R.id.text2));
        assertEquals("Total devices in package: Unlimited", text(u.findViewById(R.id.wr_device_info), android.R.id.text1));
        assertEquals("Talk & Text", text(u.findViewById(R.id.wr_boom_plan_info), android.R.id.text2));
        // An unpaid account gets no extra buttons row; the paid test below sees it VISIBLE.
        assertEquals(View.GONE, u.findViewById(R.id.wr_btns).getVisibility());

        u.findViewById(R.id.btn_edt).performClick();
        ZSafernetMgrEditActivity e = next(u, ZSafernetMgrEditActivity.class);
        set(e, R.id.edt_first_name, "Patricia");
        e.findViewById(R.id.btn_save).performClick();
        awaitFinished(e);
        // Results are not passed between activities on their own here, so the edit screen's result
        // is handed back by hand, and the rows then redraw.
        shadowOf(u).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        assertEquals("First Name=Patricia;Last Name=Parent;Phone Number=+15550100;", rows(u.findViewById(R.id.wr_general_info)));
        // the redraw keeps one upgrade button beside the (hidden) slot text
        assertEquals(2, ((ViewGroup) u.findViewById(R.id.wr_device_info).findViewById(R.id.wr_text2)).getChildCount());

        u.findViewById(R.id.btn_reset_pwd).performClick();
        ZSafernetMgrEditActivity p = next(u, ZSafernetMgrEditActivity.class);
        set(p, R.id.edt_current, "secret12");
        set(p, R.id.edt_new, "Newpass#1");
        set(p, R.id.edt_confirm, "Newpass#1");
        p.findViewById(R.id.btn_save).performClick();
        awaitFinished(p);
        // The stored login now holds the new password the server accepted.
        assertEquals("Newpass#1", Space.storage.getActiveLoginResponse(u).getPassword(true));

        changeEmail(u, "pat@example.com");
        StandIn.await(() -> "pat@example.com".equals(text(u.findViewById(R.id.wr_security_info), android.R.id.text2)));
        // The new address is also written to the un.dat entry of the app's storage.
        assertEquals("pat@example.com", Space.storage.read(u, "un.dat", String.class));

        // The server kept the name and the e-mail: the screen opened again shows them.
        ZSafernetMgrUserInfoActivity again = myAccount(chooser);
        assertEquals("First Name=Patricia;Last Name=Parent;Phone Number=+15550100;", rows(again.findViewById(R.id.wr_general_info)));
        assertEquals("pat@example.com", text(again.findViewById(R.id.wr_security_info), android.R.id.text2));

        again.findViewById(R.id.btn_change_package).performClick();
        // The change-package button opens the payment page under the server's API base with
        // account=1.
        assertEquals(server.getApiBase() + "pay?account=1", opened(again));
    }

    @Test
    public void editScreensRefuseBadFields() throws Exception {
        ZSafernetMgrUserInfoActivity u = myAccount(StandIn.login(EMAIL, "secret12"));
        u.findViewById(R.id.btn_edt).performClick();
        ZSafernetMgrEditActivity e = next(u, ZSafernetMgrEditActivity.class);
        // Each row is first name, last name, phone and the expected toast; one field is empty per
        // row, so each row trips a different check.
        String[][] general = {{"", "Parent", "1", "Enter your first name"}, {"Pat", "", "1", "Enter your last name"},
                {"Pat", "Parent", "", "Enter your phone"}};
        for (String[] c : general) {
            set(e, R.id.edt_first_name, c[0]);
            set(e, R.id.edt_last_name, c[1]);
            set(e, R.id.edt_phone_number, c[2]);
            e.findViewById(R.id.btn_save).performClick();
            // These checks run on the form before any server call, so the toast is there at once
            // without polling.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }

        u.findViewById(R.id.btn_reset_pwd).performClick();
        ZSafernetMgrEditActivity p = next(u, ZSafernetMgrEditActivity.class);
        // newpass12 has a digit but no uppercase letter or symbol, so it fails the strength rule;
        // the last row differs only in its confirmation.
        String[][] password = {{"", "Newpass#1", "Newpass#1", "Please provide your current password"},
                {"secret12", "", "", "Please provide a new password"},
                {"secret12", "newpass12", "newpass12", "Please enter password with 1 digit, 1 uppercase letter, and 1 symbols, 8 character at least"},
                {"secret12", "Newpass#1", "Newpass#2", "Please confirm the new password"}};
        for (String[] c : password) {
            set(p, R.id.edt_current, c[0]);
            set(p, R.id.edt_new, c[1]);
            set(p, R.id.edt_confirm, c[2]);
            p.findViewById(R.id.btn_save).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // A wrong current password passes the form and is refused by the server.
        set(p, R.id.edt_current, "wrong-one");
        set(p, R.id.edt_confirm, "Newpass#1");
        // edt_new still holds Newpass#1 from the last row, so fixing the confirmation alone makes
        // the form valid and sends it to the server.
        p.findViewById(R.id.btn_save).performClick();
        toast("The current password is wrong");
        // Neither edit screen finished after any refusal.
        assertFalse(e.isFinishing() || p.isFinishing());

        changeEmail(u, "not-an-email");
        assertEquals("Enter a valid email", ShadowToast.getTextOfLatestToast());
        // The current address is refused on the form as unchanged.
        changeEmail(u, EMAIL);
        assertEquals("Enter a different email", ShadowToast.getTextOfLatestToast());
        // This address passes the form checks and is refused by the server, and the shown address
        // stays EMAIL.
        changeEmail(u, "alex@example.com");
        toast("This e-mail cannot be used");
        assertEquals(EMAIL, text(u.findViewById(R.id.wr_security_info), android.R.id.text2));
    }

    @Test
    public void billingShowsAddsDevicesCancelsAndResubscribes() throws Exception {
        // A paid family plan shows two of five devices at $9.99 a month, per the assertions below.
        server.setPaid(EMAIL, "family");
        Activity chooser = StandIn.login(EMAIL, "secret12");
        ZSafernetMgrBillingInfoActivity b = menu(chooser, R.id.mnu_billing_info, ZSafernetMgrBillingInfoActivity.class);
        later(200);
        // The delayed posts run first, then the rows are polled until they are filled.
        StandIn.await(() -> rows(b.findViewById(R.id.wr_subs_info)).startsWith("Devices=2 of 5;Status=active;"));
        assertTrue(rows(b.findViewById(R.id.wr_subs_info)).endsWith("Monthly Amount=$9.99;"));
        assertEquals(0, ((ViewGroup) b.findViewById(R.id.wr_bill_his)).getChildCount());

        b.findViewById(R.id.btn_add_device).performClick();
        ZSafernetMgrAddDeviceActivity d = next(b, ZSafernetMgrAddDeviceActivity.class);
        later(200);
        StandIn.await(() -> "$9.99".equals(text(d, R.id.txt_monthly_fee)));
        d.findViewById(R.id.btn_plus).performClick();
        // One device above the five included adds $1.50: 9.99 + 1.50 = 11.49.
        StandIn.await(() -> "$11.49".equals(text(d, R.id.txt_monthly_fee)));
        ((CheckBox) d.findViewById(R.id.chbox_terms)).setChecked(true);
        d.findViewById(R.id.cmd_save).performClick();
        awaitFinished(d);
        // Only the result code is handed back; the intent is null.
        shadowOf(b).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), null);
        // The purchase shows as one billing-history row, and the device limit goes from 5 to 6.
        StandIn.await(() -> ((ViewGroup) b.findViewById(R.id.wr_bill_his)).getChildCount() == 1
                && rows(b.findViewById(R.id.wr_subs_info)).startsWith("Devices=2 of 6;"));
        View charge = ((ViewGroup) b.findViewById(R.id.wr_bill_his)).getChildAt(0);
        assertEquals("$11.49", text(charge, android.R.id.text2));

        b.findViewById(R.id.btn_subs_cancel).performClick();
        // In this cancel dialog the negative button is the one that goes through with the
        // cancellation, after which the billing screen finishes.
        press((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.NEGATIVE);
        awaitFinished(b);

        ZSafernetMgrBillingInfoActivity c = menu(chooser, R.id.mnu_billing_info, ZSafernetMgrBillingInfoActivity.class);
        later(200);
        // A new billing screen reports the canceled state and shows the resubscribe row, whose
        // button opens the payment page.
        StandIn.await(() -> rows(c.findViewById(R.id.wr_subs_info)).contains("Status=canceled;"));
        assertEquals(View.VISIBLE, c.findViewById(R.id.wr_btn_re_subs).getVisibility());
        c.findViewById(R.id.btn_re_subs).performClick();
        assertEquals(server.getApiBase() + "pay?account=1", opened(c));
    }

    @Test
    public void paidAccountPassesThePlanGateToAddDevices() throws Exception {
        server.setPaid(EMAIL, "family");
        ZSafernetMgrUserInfoActivity u = myAccount(StandIn.login(EMAIL, "secret12"));
        // The paid account shows the buttons row that is GONE for the unpaid one.
        assertEquals(View.VISIBLE, u.findViewById(R.id.wr_btns).getVisibility());
        u.findViewById(R.id.btn_add_devices).performClick();
        ZSafernetMgrAddDeviceActivity d = next(u, ZSafernetMgrAddDeviceActivity.class);
        StandIn.await(() -> {
            later(50);
            return "$9.99".equals(text(d, R.id.txt_monthly_fee));
        });
        assertEquals("5 Devices Included", text(d, R.id.txt_device_included));
        // Minus at the included count has no effect, and the count stays at 5.
        d.findViewById(R.id.btn_minus).performClick();
        assertEquals("5", text(d, R.id.txt_count));
        d.findViewById(R.id.btn_plus).performClick();
        StandIn.await(() -> "$11.49".equals(text(d, R.id.txt_monthly_fee)));
        assertEquals("$1.50", text(d, R.id.txt_additional_device_price));

        CheckBox terms = d.findViewById(R.id.chbox_terms);
        // Saving with the terms box unticked does not finish the screen, even after 2.5 s, and the
        // box text turns mgr_red_2.
        d.findViewById(R.id.cmd_save).performClick();
        later(2500);
        assertFalse(d.isFinishing());
        assertEquals(d.getColor(R.color.mgr_red_2), terms.getCurrentTextColor());
        terms.setChecked(true);
        d.findViewById(R.id.cmd_save).performClick();
        awaitFinished(d);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    @Test
    public void changePackageStaysUnpaid() throws Exception {
        Activity chooser = StandIn.login(EMAIL, "secret12");
        ZSafernetChangePackageActivity c = menu(chooser, R.id.mnu_manage_subs, ZSafernetChangePackageActivity.class);
        ListView lv = c.findViewById(android.R.id.list);
        // The plan list is ready with three rows; each poll first runs 50 ms of looper time.
        StandIn.await(() -> {
            later(50);
            return lv.getChildCount() == 3;
        });
        assertTrue(text(c, R.id.txt_per_device_price).contains("$1.50"));
        // Row 1 is the family plan, and its price shows as "$ 9.99", with a space.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        later(300);
        View family = lv.getChildAt(1);
        assertEquals("$ 9.99", text(family, R.id.txt_price));
        family.findViewById(R.id.btn_increase).performClick();
        // The row is looked up again on each poll because the list may replace its child views as
        // it redraws.
        StandIn.await(() -> "$ 11.49".equals(text(lv.getChildAt(1), R.id.o_txt_monthly_pay)));
        ((CheckBox) lv.getChildAt(1).findViewById(R.id.o_chbox_terms)).setChecked(true);
        lv.getChildAt(1).findViewById(R.id.o_btn_save).performClick();
        // The unpaid account is refused with a payment toast, and the screen stays open.
        toast("Payment is required: add a payment method on the payment page first");
        assertFalse(c.isFinishing());

        // The dongle entry of the same menu opens its screen.
        shadowOf(chooser).clickMenuItem(R.id.mnu_dongle);
        // Only the started intent is checked; the dongle screen itself is not built.
        assertEquals(ZSafernetDongleMgmtActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeAccountStopsAtTheNoteUntilPaid() throws Exception {
        Activity chooser = StandIn.login(EMAIL, "secret12");
        shadowOf(chooser).clickMenuItem(R.id.mnu_settings);
        SafernetMgrParentControlPanelActivity panel = next(chooser, SafernetMgrParentControlPanelActivity.class);
        CompoundButton toggler = panel.findViewById(R.id.btn_parent_net_toggler);
        later(200);
        boolean was = toggler.isChecked();
        // The toggle springs back at once for the free account, and the panel starts the freemium
        // note instead.
        toggler.setChecked(!was);
        assertEquals(was, toggler.isChecked());
        // The controller is kept so the note's lifecycle can be replayed below.
        ActivityController<ZSafernetFreemiumNoteActivity> note = follow(panel, ZSafernetFreemiumNoteActivity.class);
        ZSafernetFreemiumNoteActivity n = note.get();
        later(400);
        assertEquals("file:///android_asset/freemium-note.html", shadowOf((WebView) n.findViewById(R.id.webView)).getLastLoadedUrl());

        n.findViewById(R.id.btn_try_now).performClick();
        assertEquals(server.getApiBase() + "pay?account=1", opened(n));
        // Returning from the browser is played as pause, stop, restart, start and resume. The
        // resume shows a dialog the test waits out, and while unpaid the note stays open.
        note.pause().stop().restart().start().resume();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        StandIn.await(() -> !progress.isShowing());
        later(400);
        assertFalse(n.isFinishing());

        server.setPaid(EMAIL, "family");
        // With the account now paid, the same lifecycle replay makes the note finish.
        note.pause().stop().restart().start().resume();
        awaitFinished(n);
    }

    @Test
    public void legalInformationShowsTwoPagesAlsoAfterRotation() throws Exception {
        Activity chooser = StandIn.login(EMAIL, "secret12");
        shadowOf(chooser).clickMenuItem(R.id.mnu_legal_info);
        ActivityController<ZSafernetMgrLegalInfoActivity> l = follow(chooser, ZSafernetMgrLegalInfoActivity.class);
        ViewPager vp = l.get().findViewById(R.id.vp);
        assertEquals("Terms of Service", vp.getAdapter().getPageTitle(0));
        assertEquals("Privacy Policy", vp.getAdapter().getPageTitle(1));
        assertLegalPagesLoaded(l.get());
        // recreate destroys and rebuilds the activity as a rotation would, so the pages must load
        // again in the new instance.
        l.recreate();
        assertLegalPagesLoaded(l.get());
    }

    private static void assertLegalPagesLoaded(Activity l) {
        ViewPager vp = l.findViewById(R.id.vp);
        later(300);
        StringBuilder urls = new StringBuilder();
        // Only pages the ViewPager has already created as children are checked, and their URLs
        // together must include both paths.
        for (int i = 0; i < vp.getChildCount(); i++) {
            urls.append(shadowOf((WebView) vp.getChildAt(i).findViewById(R.id.webView)).getLastLoadedUrl()).append(' ');
        }
        assertTrue(urls.toString(), urls.toString().contains("/terms") && urls.toString().contains("/privacy"));
    }

    @Test
    public void chromeSettingsHelpOpensChrome() throws Exception {
        // Registers a package named com.android.chrome, so the Chrome help intents checked below
        // can target it.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        SafernetMainActivity main = StandIn.login(EMAIL, "secret12");
        ListView lv = main.findViewById(android.R.id.list);
        // Clicking the first profile opens a dialog, and its negative button leads to
        // ActiveProfileFragment in content_frame.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        press((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.NEGATIVE);
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ActiveProfileFragment);
        View button = main.findViewById(R.id.txt_cfg_chrome);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ZSafernetChromeCfgActivity c = next(main, ZSafernetChromeCfgActivity.class);
        c.findViewById(R.id.btn_clear).performClick();
        // The clear button's intent targets Chrome with chrome-settings.html?q=1; the async DNS
        // button uses q=2.
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals("com.android.chrome", i.getPackage());
        assertTrue(i.getDataString().endsWith("chrome-settings.html?q=1"));
        c.findViewById(R.id.btn_disable_async_dns).performClick();
        assertTrue(shadowOf(c).getNextStartedActivity().getDataString().endsWith("chrome-settings.html?q=2"));
    }

    @Test
    public void helpOpensHelpCenterAndChecksForUpdates() throws Exception {
        Activity chooser = StandIn.login(EMAIL, "secret12");
        ZSafernetMgrHelpMenuActivity h = menu(chooser, R.id.mnu_help_center, ZSafernetMgrHelpMenuActivity.class);
        ListView lv = h.findViewById(android.R.id.list);
        assertEquals("Help Center", text(lv.getChildAt(0), android.R.id.text1));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        ZSafernetMgrHelpCenterActivity center = next(h, ZSafernetMgrHelpCenterActivity.class);
        assertNotNull(shadowOf((WebView) center.findViewById(R.id.webView)).getLastLoadedUrl());

        // The stand-in's release is this one (330): up to date.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        // The result banner is the last child of the decor view, and no activity is started when
        // the app is up to date.
        StandIn.await(() -> banner(h).startsWith("Your SaferNet application is up to date."));
        assertNull(shadowOf(h).getNextStartedActivity());
    }

    @Test
    public void helpOffersANewerRelease() throws Exception {
        // Passing these two version_code strings makes the server report 331, newer than this
        // app's 330, so the help screen offers an update.
        StandIn.fresh("\"version_code\": 330", "\"version_code\": 331");
        ZSafernetMgrHelpMenuActivity h = menu(StandIn.login(EMAIL, "secret12"), R.id.mnu_help_center, ZSafernetMgrHelpMenuActivity.class);
        ListView lv = h.findViewById(android.R.id.list);
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        // peek leaves the intent in place, so next can consume it.
        StandIn.await(() -> shadowOf(h).peekNextStartedActivity() != null);
        ShowUpdateMessageActivity s = next(h, ShowUpdateMessageActivity.class);
        later(200);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        press(d, WhichButton.POSITIVE);
        // The positive button opens a page whose address ends with this app's package id.
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().endsWith("id=com.calrilor.safernet"));
    }

    private static String banner(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        // An empty string is returned when the last decor child is not a TextView, so the await
        // keeps polling.
        return last instanceof TextView ? ((TextView) last).getText().toString() : "";
    }
}
