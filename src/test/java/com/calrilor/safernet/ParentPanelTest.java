/*
 * Robolectric tests for the parent panel, plus static helpers that the member editor tests also
 * use. panel logs in, opens the panel through the chooser's settings button and waits for a bound
 * first row. started and drain consume Robolectric's start queue, row and title read bound list
 * rows, awaitLater polls while moving the clock, tap presses a dialog button, and banner reads a
 * message shown on the decor view. The tests cover the member list, the family-wide internet
 * switch and its failure, logout after a restart, and the free plan's options menu.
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.calrilor.safernet.standin.StandInServer;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.StateSender;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.github.lzyzsd.circleprogress.DonutProgress;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The parent panel, reached from the profile chooser's dashboard button after logging in.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentPanelTest {

    @BeforeClass
    public static void server() throws Exception {
        // One server for the class; each test calls StandIn.fresh again for its own plan.
        StandIn.fresh();
    }

    /** Logs in as the parent and opens the panel the way the chooser does; its list has loaded. */
    static ActivityController<SafernetMgrParentControlPanelActivity> panel() throws Exception {
        // Drains the queue so that started finds the panel from this click and not screens the app
        // started earlier.
        SafernetMainActivity main = StandIn.login("parent@example.com", "secret12");
        drain(main);
        main.findViewById(R.id.btn_settings).performClick();
        Intent i = started(main, SafernetMgrParentControlPanelActivity.class);
        ActivityController<SafernetMgrParentControlPanelActivity> c =
                Robolectric.buildActivity(SafernetMgrParentControlPanelActivity.class, i).setup();
        UIRecyclerListView lv = c.get().findViewById(R.id.lv_profiles);
        // Waits for at least one list item and a bound row 0, so callers can click rows at once.
        StandIn.await(() -> lv.getRecyclerView().getAdapter().getItemCount() > 0 && row(lv, 0) != null);
        return c;
    }

    /**
     * The next started activity of that class. Robolectric keeps one queue for the whole app, where
     * the app's own start-up screens land too; drain() empties it before an action.
     */
    static Intent started(Activity a, Class<?> cls) {
        // Intents of other classes are consumed and dropped, so a later call will not see them;
        // returns null once the queue is empty, without waiting.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    static void drain(Activity a) {
        // No activity's class name equals Void's, so the loop consumes the whole queue.
        started(a, Void.class);
    }

    static View row(UIRecyclerListView lv, int pos) {
        // Returns null while the position is not laid out; callers poll until it isn't.
        RecyclerView.ViewHolder vh = lv.getRecyclerView().findViewHolderForAdapterPosition(pos);
        return vh == null ? null : vh.itemView;
    }

    static String title(UIRecyclerListView lv, int pos) {
        return ((TextView) row(lv, pos).findViewById(R.id.txt_profile_name)).getText().toString();
    }

    /** Runs the main looper with the clock moving, for the screens' delayed finish. */
    static void awaitLater(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Each poll runs the main looper 250 ms of clock forward before testing, because a plain
        // await leaves the clock still and a delayed finish would never run.
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return cond.getAsBoolean();
        });
    }

    /** Taps a button of the latest dialog; the app's confirm dialogs put "Yes" on NEGATIVE. */
    static void tap(WhichButton which) {
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String banner(Activity a) {
        // Returns the text of the first TextView placed right under the decor view, or null if
        // there is none.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int k = 0; k < decor.getChildCount(); k++)
            if (decor.getChildAt(k) instanceof TextView) return ((TextView) decor.getChildAt(k)).getText().toString();
        return null;
    }

    /** A new process starts with empty statics; Robolectric keeps them between the tests. */
    @Before
    public void freshProcess() {
        Space.storage = new Space.Storage();
    }

    @Test
    public void panelListsMembersSwitchesFamilyInternetAndOpensAMember() throws Exception {
        StandIn.fresh().setPaid("parent@example.com", "family");
        SafernetMgrParentControlPanelActivity p = panel().get();
        UIRecyclerListView lv = p.findViewById(R.id.lv_profiles);
        StandIn.await(() -> row(lv, 1) != null);

        // family plan: 5 slots, 2 devices active; children only, with usage rings and admin label
        assertEquals("You have 3 slot(s) remaining", ((TextView) p.findViewById(R.id.txt_member_count)).getText().toString());
        assertEquals(2, lv.getRecyclerView().getAdapter().getItemCount());
        assertEquals("Sam", title(lv, 0));
        // Sam's usage ring shows 50 and Alex's 100; only Alex's row shows the admin label.
        assertEquals(50, ((DonutProgress) row(lv, 0).findViewById(R.id.val_progress)).getProgress());
        assertEquals(View.INVISIBLE, row(lv, 0).findViewById(R.id.txt_admin).getVisibility());
        assertEquals("Alex", title(lv, 1));
        assertEquals(100, ((DonutProgress) row(lv, 1).findViewById(R.id.val_progress)).getProgress());
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.txt_admin).getVisibility());

        // family-wide switch: confirm, the server turns every profile off, the list reloads
        assertTrue(p.swParentNetToggler.isChecked());
        // Turning the switch off first asks for confirmation, answered with tap(NEGATIVE), the
        // "Yes" button.
        p.swParentNetToggler.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(WhichButton.NEGATIVE);
        StandIn.await(() -> "Successfully turned off all profiles' internet access".equals(banner(p)));
        // Every stored profile must end with internet 0, not just the listed ones.
        StandIn.await(() -> Space.storage.getActiveLoginResponse(p).profiles.stream().allMatch(x -> x.internet == 0));
        assertFalse(p.swParentNetToggler.isChecked());

        // a member opens its dashboard with its place in the list and the parent
        drain(p);
        row(lv, 1).findViewById(R.id.wr_item_click_handler).performClick();
        Intent open = started(p, SafernetMgrParentControlMemberPanelActivityV1.class);
        // The dashboard gets the member's list position, 1, and the parent as JSON with profile_id
        // "101".
        assertEquals(1, open.getIntExtra("current", -1));
        assertTrue(open.getStringExtra("parentDto").contains("\"profile_id\":\"101\""));

        // Going back returns RESULT_OK and finishes the panel.
        p.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
    }

    @Test
    public void panelAsksTheUsageUndoesAFailedSwitchAndHearsLogoutAfterRestart() throws Exception {
        StandInServer server = StandIn.fresh();
        server.setPaid("parent@example.com", "family");
        ActivityController<SafernetMgrParentControlPanelActivity> c = panel();
        SafernetMgrParentControlPanelActivity p = c.get();
        // Waits until the server has answered getDailyUsages with 200.
        StandIn.await(() -> server.getAnswered().contains("getDailyUsages 200"));

        // the family switch's call fails on the network: the switch goes back and the user is told
        String api = System.getProperty("safernet.api");
        // Port 1 on loopback refuses the connection, so the switch's call fails.
        System.setProperty("safernet.api", "http://127.0.0.1:1/api/");
        p.swParentNetToggler.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(WhichButton.NEGATIVE);
        // The switch turns back on and a toast tells the user.
        StandIn.await(() -> p.swParentNetToggler.isChecked() && ShadowToast.getTextOfLatestToast() != null);
        System.setProperty("safernet.api", api);

        // back from the background, a logout still closes the panel
        c.pause().stop().restart().start().resume();
        StateSender.sendLogout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
    }

    @Test
    public void freePlanKeepsTheSwitchAndOptionsOpenTheirScreens() throws Exception {
        // Default server state is the free plan.
        StandIn.fresh();
        SafernetMgrParentControlPanelActivity p = panel().get();

        drain(p);
        // On the free plan the switch opens the freemium note and turns itself back on.
        p.swParentNetToggler.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(started(p, ZSafernetFreemiumNoteActivity.class));
        assertTrue(p.swParentNetToggler.isChecked());

        // The options list in display order; entry k opens screens[k], and the last one logs out
        // and opens the main screen.
        Class<?>[] screens = {MgrAddMemberActivity.class, ZSafernetDongleMgmtActivity.class,
                ZSafernetMgrUserInfoActivity.class, ZSafernetMgrBillingInfoActivity.class,
                ZSafernetMgrHelpMenuActivity.class, ZSafernetMgrLegalInfoActivity.class,
                ZSafernetNotificationsActivity.class, SafernetMainActivity.class};
        for (int k = 0; k < screens.length; k++) {
            drain(p);
            // The dialog is opened again for each entry, since choosing one closes it.
            p.findViewById(R.id.btn_options).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            PlainListDialogAdapter items = (PlainListDialogAdapter) DialogListExtKt.getListAdapter((MaterialDialog) ShadowDialog.getLatestDialog());
            // The list must hold exactly as many entries as there are screens here.
            assertEquals(screens.length, items.getItemCount());
            items.itemClicked(k);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(screens[k].getName(), started(p, screens[k]));
        }
        // the last entry logged out
        assertNull(Space.storage.readActiveLoginResponse(p));
        assertTrue(p.isFinishing());
    }
}
