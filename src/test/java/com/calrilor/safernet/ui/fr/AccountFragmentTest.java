/*
 * Drives the member panel's Control tab end to end under Robolectric. Each test logs in through
 * SafernetMainActivity, picks Sam, builds the panel activity from the intent it started and turns
 * its ViewPager to the AccountFragment. A change is made through the fragment's views and dialogs,
 * then checked twice: on screen through text(), dialog() and the row helpers, and on the server
 * through stored(), which logs in again over HTTP and reads profile 102. The shared state is the
 * static server, replaced by show() or by the test itself, and Space.storage, reset by manage(). A
 * test must therefore call open, show or manage before any helper touches fr or panel; waits go
 * through StandIn.await and until, and click and idle advance the main looper.
 */
package com.calrilor.safernet.ui.fr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetMainActivity;
import com.calrilor.safernet.SafernetMgrParentControlMemberPanelActivityV1;
import com.calrilor.safernet.StandIn;
import com.calrilor.safernet.ZSafernetFreemiumNoteActivity;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.standin.StandInServer;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kyleduo.switchbutton.SwitchButton;
import com.weigan.loopview.LoopView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The Control tab (AccountFragment) run from the app's start against the stand-in: each setting
 * is changed through its screen, then read back from the stand-in and from the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    static StandInServer server;
    SafernetMgrParentControlMemberPanelActivityV1 panel;
    /**
     * Set in manage() from the panel's fragments and null before that, so text(), click() and
     * schedule() only work after manage().
     */
    AccountFragment fr;

    @BeforeClass
    public static void start() throws Exception {
        server = StandIn.fresh();
    }

    /** Logs in (paid or not), manages Sam from the chooser and turns to the Control tab once it has loaded. */
    void open(boolean paid) throws Exception {
        show(paid);
        loaded();
    }

    /** Waits until the Control tab has loaded. */
    void loaded() throws Exception {
        // Also waits until the white-list line shows something other than "~", because count() on
        // "~" strips every character, leaves "" and makes parseInt throw. The age ranges are
        // checked too, since the customise dialog reads them from Space.storage.
        StandIn.await(() -> fr.ready() && !text(R.id.txt_white_listed).equals("~")
                && Space.storage.ageRangeFilterResponse != null);
        // Confirms the panel opened on Sam, the profile 102 that stored() and sam() query.
        assertEquals("Sam", ((TextView) panel.findViewById(R.id.txt_profile_name)).getText().toString());
    }

    /** As open, but ends as soon as the Control tab is shown, before its loads have answered. */
    void show(boolean paid) throws Exception {
        // Every test starts from fresh server data, so no change leaks from an earlier test; a
        // test that needs altered data must call manage() itself, because this would discard it.
        server = StandIn.fresh();
        manage(paid);
    }

    /** The same on the stand-in as it is. */
    void manage(boolean paid) throws Exception {
        // Space.storage is static app state that outlives a test; a new Storage makes loaded()
        // wait for this test's own age ranges instead of passing on an earlier test's.
        Space.storage = new Space.Storage();
        // Set before login so the app sees the plan from its first load; open(false) leaves the
        // account free, which freemiumStopsAtTheNote relies on.
        if (paid) server.setPaid("parent@example.com", "family");
        SafernetMainActivity main = StandIn.login("parent@example.com", "secret12");
        ListView lv = main.findViewById(android.R.id.list);
        // The profile list fills after an asynchronous load; clicking earlier would make clickRow
        // fail with "no row Sam".
        StandIn.await(() -> lv.getCount() > 0);
        clickRow(lv, "Sam");
        // A paid account on this Knox device is first asked about MDM: not now, then "Manage profile".
        if (paid) DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.NEGATIVE).performClick();
        // The positive button starts the panel activity; Robolectric records the intent instead of
        // launching it, so the next lines take it and build the activity by hand.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // setup() runs the activity through create, start and resume, so the panel's fragments
        // exist when the loop below looks for them.
        panel = Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivityV1.class, next).setup().get();
        ((ViewPager) panel.findViewById(R.id.vp_item_details)).setCurrentItem(1, false);
        // setCurrentItem(1, false) has just brought in page 1, the Control tab, without smooth
        // scrolling, so its AccountFragment is among the manager's fragments; if several matched,
        // the last listed would be kept.
        for (Fragment f : panel.getSupportFragmentManager().getFragments())
            if (f instanceof AccountFragment) fr = (AccountFragment) f;
    }

    /** Waits until the stand-in's state passes the check. */
    static void until(Callable<Boolean> check) throws InterruptedException {
        // Any exception from the check counts as "not yet". A failed HTTP read, or a
        // NullPointerException when rule() returns null, makes the wait try again instead of
        // failing the test.
        StandIn.await(() -> {
            try {
                return check.call();
            } catch (Exception e) {
                return false;
            }
        });
    }

    String text(int id) {
        // Looks only inside the fragment's own view tree, not the whole panel.
        return ((TextView) fr.getView().findViewById(id)).getText().toString();
    }

    void click(int id) {
        fr.getView().findViewById(id).performClick();
        // The idle makes sure that a handler which opens its dialog after a short delay has run
        // before the caller looks for it.
        idle();
    }

    /** Lets the screen's short delays (200-400 ms) pass. */
    static void idle() {
        // Advances the paused main looper's clock by 500 ms and runs whatever falls due, which
        // covers delays up to 400 ms; a longer delay would need more time here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger down and up on the view (the dialog takes over its click listener). */
    static void tap(View v) {
        // Both events land at (1, 1), inside the view, so the down and up pair reads as a tap to
        // the touch listener; performClick would not go through it.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The content of the open DialogPlus. */
    View dialog() {
        // Looked up on the panel because the DialogPlus content sits in the activity's window, not
        // in the fragment; null means no such dialog is open, and the tests use that to check that
        // a dialog has closed.
        return panel.findViewById(R.id.dialogplus_content_container);
    }

    /** The content of the DialogPlus, once it has opened. */
    View shown() {
        try {
            // Turning InterruptedException into an AssertionError keeps shown() free of checked
            // exceptions, so it can be called from lambdas such as those given to StandIn.await.
            StandIn.await(() -> dialog() != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return dialog();
    }

    static void clickRow(ListView lv, String label) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for position i, so a match is
            // found even if the list never laid out; the click is then sent with that row,
            // position i and id i.
            View row = lv.getAdapter().getView(i, null, lv);
            if (findText(row, label)) {
                lv.performItemClick(row, i, i);
                // Runs what the item click posted on the main looper, such as a dialog closing or
                // a save starting.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row holds the label exactly; for example "sam" or "Sam " would not match
        // "Sam".
        fail("no row " + label);
    }

    static boolean findText(View v, String label) {
        // Searches the view tree depth first, and a TextView matches only when its whole text
        // equals the label, so "Social" does not match "Social media".
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (findText(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    /** The stand-in's stored answer to a call, asked for over HTTP as the account owner. */
    static JsonObject stored(String call, String profileId) throws Exception {
        // Logs in again on every call, so the token is always valid on the current server; the
        // bodies are built by joining strings, so call and profileId must not contain quotes.
        String token = post("doLogin", "{\"email\":\"parent@example.com\",\"password\":\"secret12\"}").getAsJsonObject().get("token").getAsString();
        return post(call, "{\"token\":\"" + token + "\",\"profileId\":\"" + profileId + "\"}").getAsJsonObject();
    }

    static JsonElement post(String call, String body) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST; the call name is appended to the
        // current server's API base.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getApiBase() + call).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException on an error status, so a refused call fails the
        // test, or counts as false inside until(); otherwise the whole answer is parsed as one
        // JSON value.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
    }

    static JsonObject sam() throws Exception {
        // Sam is profile 102 in the server data; each call logs in and fetches the profile again,
        // so every assert sees the latest state.
        return stored("getProfileDetail", "102").getAsJsonObject("profile");
    }

    @Test
    public void internetOnOff() throws Exception {
        open(true);
        SwitchButton sb = fr.getView().findViewById(R.id.sb_inet_toggler);
        // Sam starts with internet on, so one click turns it off.
        assertTrue(sb.isChecked());
        sb.performClick();
        // The server is polled until the change is saved, and only then is the switch checked, so
        // it must still show off after the save has answered.
        until(() -> sam().get("internet").getAsInt() == 0);
        assertFalse(sb.isChecked());
    }

    @Test
    public void dailyLimit() throws Exception {
        open(true);
        // Sam's starting limit is 2 hours.
        assertEquals("Current limit: 2h", text(R.id.txt_daily_time_limit));
        click(R.id.clicker_daily_time_limit);
        View picker = shown().findViewById(R.id.time_picker);
        ((LoopView) picker.findViewById(R.id.hour)).setCurrentPosition(3);
        ((LoopView) picker.findViewById(R.id.minute)).setCurrentPosition(1);
        // Hour position 3 and minute position 1 read as 3h 15m, and 3 + 15/60 gives the 3.25
        // expected in daily_hours.
        shown().findViewById(R.id.btn_save).performClick();
        StandIn.await(() -> text(R.id.txt_daily_time_limit).equals("Current limit: 3h 15m"));
        assertEquals(3.25, sam().get("daily_hours").getAsDouble(), 0.001);
        assertEquals("0", sam().get("unlimited_usage").getAsString());

        click(R.id.clicker_daily_time_limit);
        ((SwitchButton) shown().findViewById(R.id.sb_no_limit)).performClick();
        shown().findViewById(R.id.btn_save).performClick();
        StandIn.await(() -> text(R.id.txt_daily_time_limit).equals("Current limit: Unlimited"));
        // Turning on no limit only sets unlimited_usage to "1"; daily_hours keeps the earlier 3.25
        // rather than being cleared.
        assertEquals("1", sam().get("unlimited_usage").getAsString());
        assertEquals(3.25, sam().get("daily_hours").getAsDouble(), 0.001);
    }

    @Test
    public void timezone() throws Exception {
        open(true);
        click(R.id.clicker_timezone);
        ListView lv = shown().findViewById(android.R.id.list);
        // The time-zone list gets its adapter only after it has loaded, so clickRow must wait for
        // it.
        StandIn.await(() -> lv.getAdapter() != null);
        clickRow(lv, "America/New_York");
        StandIn.await(() -> text(R.id.txt_timezone).equals("America/New_York"));
        assertEquals("America/New_York", sam().get("timezone").getAsString());
    }

    @Test
    public void filterLevel() throws Exception {
        open(true);
        click(R.id.clicker_filter_level);
        clickRow(shown().findViewById(android.R.id.list), "Teen");
        StandIn.await(() -> text(R.id.txt_filter_level).equals("Teen"));
        // Teen is role_id "2" in the server data.
        assertEquals("2", sam().getAsJsonObject("role").get("role_id").getAsString());

        // A change the service refuses (it no longer knows this login) leaves the level shown.
        click(R.id.clicker_filter_level);
        // The list is taken while the old server data still stands; StandIn.fresh() then replaces
        // that data, so the click below is sent with a session the server no longer knows.
        ListView lv = shown().findViewById(android.R.id.list);
        StandIn.fresh();
        clickRow(lv, "Child");
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing.
        StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Please sign in again"));
        assertEquals("Teen", text(R.id.txt_filter_level));
    }

    @Test
    public void tapsBeforeTheProfileHasLoadedWait() throws Exception {
        show(true);
        for (int id : new int[]{R.id.clicker_timezone, R.id.clicker_notification_config}) {
            // Cleared for each id so the toast checked is the one this click raised.
            ShadowToast.reset();
            fr.getView().findViewById(id).performClick();
            // A toast and no dialog show that the tap was turned away while the profile was still
            // loading.
            assertNotNull(ShadowToast.getTextOfLatestToast());
            assertNull(dialog());
        }
    }

    @Test
    public void customiseCategories() throws Exception {
        open(true);
        // Sam starts on Child, with no customised categories.
        assertEquals("Child", text(R.id.txt_filter_level));
        click(R.id.btn_filter_customize);
        // The dialog loads its categories, and six rows mark that the load is done.
        StandIn.await(() -> dialog() != null && ((ListView) shown().findViewById(android.R.id.list)).getCount() == 6);
        clickRow(shown().findViewById(android.R.id.list), "Social");
        shown().findViewById(R.id.button_save_filter_level).performClick();
        // A changed category turns the label into "Child/ Customized"; on the server, category 3
        // (Social) now has access OK.
        StandIn.await(() -> text(R.id.txt_filter_level).equals("Child/ Customized"));
        JsonObject social = null;
        for (JsonElement e : sam().getAsJsonObject("role").getAsJsonArray("categories"))
            if ("3".equals(e.getAsJsonObject().get("category_id").getAsString())) social = e.getAsJsonObject();
        assertEquals("OK", social.get("access").getAsString());

        // A save that fails (Sam removed meanwhile elsewhere) leaves Sam's range as it was.
        click(R.id.btn_filter_customize);
        ((Spinner) shown().findViewById(R.id.mgr_filter_level_selector)).setSelection(1);
        // Lets the spinner's selection take effect before the profile is deleted.
        idle();
        String token = post("doLogin", "{'email':'parent@example.com','password':'secret12'}").getAsJsonObject().get("token").getAsString();
        // Deleting profile 102 between the selection and the save makes the save fail.
        post("doDeleteProfile", "{'token':'" + token + "','profileId':'102'}");
        shown().findViewById(R.id.button_save_filter_level).performClick();
        // The dialog closes on failure too; once reopened, it must show position 0 again, the
        // range Sam still has.
        StandIn.await(() -> dialog() == null);
        click(R.id.btn_filter_customize);
        assertEquals(0, ((Spinner) shown().findViewById(R.id.mgr_filter_level_selector)).getSelectedItemPosition());
    }

    @Test
    public void customiseOpensOnAnAdminsRange() throws Exception {
        // The second and fourth strings differ from the first and third by admin 1 and a role with
        // id 6 titled "Admin, open"; with this data, the selector is expected to open on range 6.
        server = StandIn.fresh("\"password\": \"\", \"admin\": 0", "\"password\": \"\", \"admin\": 1",
                "\"role_id\": \"1\", \"title\": \"Child\"", "\"role_id\": \"6\", \"title\": \"Admin, open\"");
        // manage and loaded are called instead of open, because open's show() would start a fresh
        // server and lose this data.
        manage(true);
        loaded();
        click(R.id.btn_filter_customize);
        Spinner ranges = shown().findViewById(R.id.mgr_filter_level_selector);
        // The selected item is an AgeRangeFilterResponse.Range, and its id is compared, not its
        // position.
        assertEquals("6", ((AgeRangeFilterResponse.Range) ranges.getSelectedItem()).id);
    }

    @Test
    public void websites() throws Exception {
        open(true);
        // Sam starts with one listed site.
        assertEquals(1, count(text(R.id.txt_white_listed)));
        click(R.id.clicker_wlist);
        // No wait is needed here, because click() has already idled the looper past the dialog's
        // delay.
        View page = dialog();
        ((EditText) page.findViewById(R.id.txt_domain)).setText("school.example.edu");
        page.findViewById(android.R.id.button1).performClick();
        StandIn.await(() -> count(text(R.id.txt_white_listed)) == 2);
        // The whole answer is searched as text for the domain.
        assertTrue(stored("getProfileWhilteList", "102").toString().contains("school.example.edu"));
        ListView lv = page.findViewById(android.R.id.list);
        // Deleting row 0 is expected to remove the new domain, so the list shows the newest entry
        // first.
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.wr_item_click_handler).performClick();
        StandIn.await(() -> count(text(R.id.txt_white_listed)) == 1);
        assertFalse(stored("getProfileWhilteList", "102").toString().contains("school.example.edu"));
    }

    static int count(String s) {
        // Drops every non-digit, so "2 sites" gives 2; but two numbers run together ("1 of 10"
        // gives 110), and text with no digit makes parseInt throw.
        return Integer.parseInt(s.replaceAll("[^0-9]", ""));
    }

    @Test
    public void apps() throws Exception {
        open(true);
        click(R.id.clicker_app_restriction);
        // The adapter is set only once the app list has loaded.
        StandIn.await(() -> ((ListView) shown().findViewById(android.R.id.list)).getAdapter() != null);
        clickRow(shown().findViewById(android.R.id.list), "Chat");
        shown().findViewById(R.id.button_save_filter_level).performClick();
        StandIn.await(() -> dialog() == null);
        JsonElement blocked = stored("getSilentCatsAndAppBlockedList", "102").getAsJsonArray("apps");
        assertEquals(1, blocked.getAsJsonArray().size());
        // Exactly one blocked app, Chat, is stored.
        assertEquals("Chat", blocked.getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
        click(R.id.clicker_app_restriction);
        StandIn.await(() -> ((ListView) shown().findViewById(android.R.id.list)).getAdapter() != null);
        // After reopening, Chat's row shows icon1, drawn from the saved state.
        assertEquals(View.VISIBLE, row(shown().findViewById(android.R.id.list), "Chat").findViewById(android.R.id.icon1).getVisibility());
    }

    static View row(ListView lv, String label) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (findText(row, label)) return row;
        }
        // As clickRow, but returns the first matching row built by the adapter instead of clicking
        // it.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void notifications() throws Exception {
        open(true);
        // Uses performClick without click(), so no idle runs and the dialog is tried while its
        // categories are still loading.
        fr.getView().findViewById(R.id.clicker_notification_config).performClick();
        // While the categories load, the switch and save do nothing.
        ((SwitchButton) dialog().findViewById(R.id.sb_receive_notifications)).performClick();
        dialog().findViewById(R.id.fb_save).performClick();
        StandIn.await(() -> ((ListView) shown().findViewById(android.R.id.list)).getAdapter() != null);
        ListView lv = shown().findViewById(android.R.id.list);
        SwitchButton gambling = row(lv, "Gambling").findViewById(R.id.sb_receive_notifications);
        // Gambling starts with notifications on.
        assertTrue(gambling.isChecked());
        clickRow(lv, "Gambling");
        shown().findViewById(R.id.fb_save).performClick();
        StandIn.await(() -> dialog() == null);
        // Only Gambling's id 2 is silenced, so the early switch and save clicks stored nothing.
        assertEquals("[2]", stored("getUnnotifiedCategories", "102").get("catIds").toString());
        click(R.id.clicker_notification_config);
        StandIn.await(() -> ((ListView) shown().findViewById(android.R.id.list)).getAdapter() != null);
        assertFalse(((SwitchButton) row(shown().findViewById(android.R.id.list), "Gambling").findViewById(R.id.sb_receive_notifications)).isChecked());
    }

    @Test
    public void blockedAppsAndSilencedCategoriesListed() throws Exception {
        open(true);
        PtrFrameLayout refresher = fr.getView().findViewById(R.id.refresher);
        // Waits for the first load's pull-to-refresh to end, so that the autoRefresh below starts
        // a new load.
        StandIn.await(() -> !refresher.isRefreshing());
        // Meanwhile Chat is blocked and Gambling and Social are silenced for Sam; a pull reloads.
        String token = post("doLogin", "{'email':'parent@example.com','password':'secret12'}").getAsJsonObject().get("token").getAsString();
        // Here 902 is Chat's app id, and 2 and 3 are Gambling and Social, matching the names the
        // reloaded lines must show.
        post("saveAppsRestrictions", "{'token':'" + token + "','profileId':'102','blockedAppIds':[902]}");
        post("setUnnotifiedCategories", "{'token':'" + token + "','profileId':'102','silent':false,'catIds':[2,3]}");
        refresher.autoRefresh();
        StandIn.await(() -> text(R.id.txt_apps_restricted).equals("Chat") && text(R.id.txt_silent_cat_names).equals("Gambling, Social"));
        // A save draws its own line only.
        click(R.id.clicker_notification_config);
        StandIn.await(() -> ((ListView) shown().findViewById(android.R.id.list)).getAdapter() != null);
        clickRow(shown().findViewById(android.R.id.list), "Gambling");
        shown().findViewById(R.id.fb_save).performClick();
        // Turning Gambling back on leaves only Social silenced, and the apps line below must be
        // unchanged by this save.
        StandIn.await(() -> text(R.id.txt_silent_cat_names).equals("Social"));
        assertEquals("Chat", text(R.id.txt_apps_restricted));
    }

    View schedule(int position) {
        RecyclerView rv = ((UIRecyclerListView) fr.getView().findViewById(R.id.lv_offtime_schedules)).getRecyclerView();
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // The RecyclerView is measured and laid out by hand to 1000 x 2000 so its holders are
        // bound; for a position that is not laid out, findViewHolderForAdapterPosition gives null
        // and this line throws.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static JsonObject rule(String title) throws Exception {
        for (JsonElement e : sam().getAsJsonArray("rules"))
            if (title.equals(e.getAsJsonObject().get("title").getAsString())) return e.getAsJsonObject();
        // Fetches Sam again and returns the first rule with exactly this title, or null when none
        // has it.
        return null;
    }

    @Test
    public void scheduleSwitch() throws Exception {
        open(true);
        click(R.id.wr_off_time);
        SwitchButton sb = schedule(0).findViewById(R.id.sb_daily_limit_toggler);
        // Bedtime is the first schedule and starts active.
        assertTrue(sb.isChecked());
        sb.performClick();
        // Idles so the toggle's save is sent before the server is polled.
        idle();
        until(() -> rule("Bedtime").get("active").getAsInt() == 0);
        StandIn.await(() -> !((SwitchButton) schedule(0).findViewById(R.id.sb_daily_limit_toggler)).isChecked());
    }

    @Test
    public void scheduleAddEditDelete() throws Exception {
        open(true);
        click(R.id.btn_add_offtime);
        ((EditText) shown().findViewById(android.R.id.title)).setText("Homework");
        // Friday is tapped off, so fri_start is stored as null while the other days keep the
        // default start of 23:00.
        tap(shown().findViewById(R.id.btn_fri).findViewById(R.id.btn_title));
        shown().findViewById(R.id.btn_save).performClick();
        until(() -> rule("Homework") != null);
        JsonObject added = rule("Homework");
        assertEquals("23:00", added.get("mon_start").getAsString());
        assertTrue(added.get("fri_start").isJsonNull());
        // The new schedule is listed after Bedtime, at position 1.
        StandIn.await(() -> findText(schedule(1), "Homework"));

        schedule(1).findViewById(R.id.clicker_daily_schedule).performClick();
        idle();
        ((EditText) shown().findViewById(android.R.id.title)).setText("Study");
        shown().findViewById(R.id.btn_save).performClick();
        until(() -> rule("Study") != null);
        // The id is the same and there are still two rules, so saving from the editor updates the
        // existing rule rather than adding one.
        assertEquals(added.get("id"), rule("Study").get("id"));
        assertEquals(2, sam().getAsJsonArray("rules").size());
        StandIn.await(() -> findText(schedule(1), "Study"));

        // Bedtime, above Study, is deleted: Study moves up.
        schedule(0).findViewById(R.id.clicker_daily_schedule).performClick();
        idle();
        shown().findViewById(R.id.btn_del).performClick();
        until(() -> sam().getAsJsonArray("rules").size() == 1);
        StandIn.await(() -> ((UIRecyclerListView) fr.getView().findViewById(R.id.lv_offtime_schedules)).getAdapter().getItemCount() == 1);
        assertNull(rule("Bedtime"));
        assertTrue(findText(schedule(0), "Study"));
        // A single child view shows that no stale row is left after Bedtime is removed.
        assertEquals(1, ((UIRecyclerListView) fr.getView().findViewById(R.id.lv_offtime_schedules)).getRecyclerView().getChildCount());
    }

    @Test
    public void scheduleEditorChangesTheListOnlyOnceSaved() throws Exception {
        open(true);
        click(R.id.wr_off_time);
        // Monday taken off Bedtime, then cancelled: Bedtime still runs on Mondays.
        schedule(0).findViewById(R.id.clicker_daily_schedule).performClick();
        idle();
        // Monday is tapped off only in the editor, and cancel must drop that change.
        tap(shown().findViewById(R.id.btn_mon).findViewById(R.id.btn_title));
        shown().findViewById(R.id.btn_cancel).performClick();
        idle();
        schedule(0).findViewById(R.id.clicker_daily_schedule).performClick();
        idle();
        // After reopening, Monday is still selected, so nothing changed without a save.
        assertTrue(shown().findViewById(R.id.btn_mon).isSelected());
        // A save the service refuses says so.
        StandIn.fresh();
        // The fresh server data no longer knows the session, so this save is refused.
        shown().findViewById(R.id.btn_save).performClick();
        StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Please sign in again"));
    }

    @Test
    public void safeSearch() throws Exception {
        open(true);
        click(R.id.clicker_gsafe_search);
        // Confirming the dialog starts a chooser that wraps an ACTION_VIEW intent on the
        // txt_uri_google_safe_search URI.
        DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(panel.getString(R.string.txt_uri_google_safe_search), view.getDataString());
    }

    @Test
    public void freemiumStopsAtTheNote() throws Exception {
        open(false);
        SwitchButton sb = fr.getView().findViewById(R.id.sb_inet_toggler);
        sb.performClick();
        idle();
        Intent note = shadowOf(panel).getNextStartedActivity();
        assertEquals(ZSafernetFreemiumNoteActivity.class.getName(), note.getComponent().getClassName());
        // The switch stays on and the server keeps internet at 1, because the note is shown
        // instead of making the change.
        assertTrue(sb.isChecked());
        assertEquals(1, sam().get("internet").getAsInt());
        for (int id : new int[]{R.id.clicker_daily_time_limit, R.id.clicker_filter_level, R.id.btn_filter_customize, R.id.clicker_wlist,
                R.id.clicker_app_restriction, R.id.clicker_notification_config, R.id.btn_add_offtime, R.id.clicker_mdm_control}) {
            click(id);
            // getNextStartedActivity takes the intent off the queue, so each pass checks the one
            // its own click started.
            assertEquals(ZSafernetFreemiumNoteActivity.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
            assertNull(dialog());
        }
    }

    @Test
    public void mdmEntries() throws Exception {
        open(true);
        click(R.id.clicker_mdm_control);
        assertEquals(com.calrilor.safernet.ZSafernetMdmDeviceListActivity.class.getName(),
                shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        click(R.id.clicker_mdm);
        android.app.AlertDialog mdm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(mdm.isShowing());
        // The positive button of the device-admin dialog starts ACTION_ADD_DEVICE_ADMIN.
        mdm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(panel).getNextStartedActivity().getAction());
    }
}
