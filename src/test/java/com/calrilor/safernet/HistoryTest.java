/*
 * Robolectric tests that drive the app from login through a member's dashboard into the Blocked
 * and Allowed history pages and both full-history screens, against a local StandIn HTTP service.
 * Before each test the service is restarted and Space.storage is replaced. UI steps go through
 * small helpers: panel() logs in and opens the dashboard, tab() opens a page and waits for its
 * first load, and row, tapRow, press and idle work on list rows and MaterialDialogs while
 * advancing the paused main looper. api() and call() post JSON straight to the service so a test
 * can check what the service stored. seedWith() writes a larger seed to a temp file and points the
 * system property safernet.seed at it, and plainSeed() clears that property after every test.
 */
package com.calrilor.safernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.calrilor.safernet.model.response.ProfileActiviesResponse;
import com.calrilor.safernet.standin.StandInServer;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.tools.Utils;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A member's Blocked/Allowed history and the two full-history screens, run from
 * the app's start against the stand-in. Sam (102) has one blocked row (casino.example.net) and
 * three allowed rows: kids.example.org twice on 2024-05-02 and the app Video Player.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Shared by every test and helper. start, fresh, seedWith and allowTheServiceRefusesSaysSo
     * reassign it, and call() reads its API base, so it must hold the most recent restart.
     */
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        // A server exists before the first test, though fresh() restarts it again ahead of each
        // test anyway.
        server = StandIn.fresh();
    }

    @Before
    public void fresh() throws Exception {
        server = StandIn.fresh();
        // A new Storage means values a previous test cached, such as ageRangeFilterResponse, are
        // not seen by the next test.
        Space.storage = new Space.Storage();
    }

    @After
    public void plainSeed() {
        // seedWith sets this property before restarting the service, so clearing it here lets the
        // next test's restart use the default seed file.
        System.clearProperty("safernet.seed");
    }

    @Test
    public void blockedAndAllowedTabsListExpandAndAllowOrBlock() throws Exception {
        // With a paid plan, allow and block reach the service instead of opening the freemium note
        // that allowOrBlockIsForPaidPlans expects.
        server.setPaid("parent@example.com", "family");
        SafernetMgrParentControlMemberPanelActivityV1 panel = panel();
        // Tab 2 is the Blocked page and tab 3 the Allowed page. tab() returns only once the page's
        // refresher has stopped.
        Fragment blocked = tab(panel, 2);
        StickyListHeadersListView lv = list(blocked);
        assertEquals("casino.example.net", item(lv, 0).domain);
        assertEquals("Category blocked: Gambling", text(row(lv, 0), R.id.txt_reason));

        // Allow the blocked domain: tap the row, its action, and confirm.
        tapRow(lv, 0);
        // The tap expands the row and shows its action button, whose label reads Allow? on a
        // blocked row.
        assertEquals("Allow?", text(row(lv, 0), R.id.btn_action));
        row(lv, 0).findViewById(R.id.btn_action).performClick();
        press(WhichButton.POSITIVE);
        // The allow request runs in the background, so the test polls the service's whitelist
        // until the domain's action reads allow.
        StandIn.await(() -> "allow".equals(whitelistAction("casino.example.net")));

        Fragment allowed = tab(panel, 3);
        StickyListHeadersListView al = list(allowed);
        // Three allowed records show as two rows because the two kids.example.org visits share one
        // row, with Video Player as the second.
        assertEquals(2, al.getAdapter().getCount());
        // kids.example.org stands for two visits; expanding fetches and shows them.
        row(al, 0).findViewById(R.id.wr_expander).performClick();
        // Expanding inserts the two visits right after their parent. The count goes from 2 to 4,
        // the children take positions 1 and 2 at level 1, and the app row moves to position 3.
        StandIn.await(() -> al.getAdapter().getCount() == 4);
        assertEquals(1, item(al, 1).level);
        assertEquals(1, item(al, 2).level);

        // Block the app row.
        tapRow(al, 3);
        row(al, 3).findViewById(R.id.btn_action).performClick();
        press(WhichButton.POSITIVE);
        // The block is checked through the apps array of getSilentCatsAndAppBlockedList, which
        // grows from empty to one entry.
        StandIn.await(() -> api("getSilentCatsAndAppBlockedList", "profileId", "102").getAsJsonArray("apps").size() == 1);
    }

    @Test
    public void allowOrBlockIsForPaidPlans() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 panel = panel();
        StickyListHeadersListView lv = list(tab(panel, 2));
        tapRow(lv, 0);
        row(lv, 0).findViewById(R.id.btn_action).performClick();
        // Without setPaid the account is free, so the action opens ZSafernetFreemiumNoteActivity.
        // The whitelist entry stays at block.
        idle(0);
        Intent note = shadowOf(panel).getNextStartedActivity();
        assertEquals(ZSafernetFreemiumNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("block", whitelistAction("casino.example.net"));
    }

    @Test
    public void categoryFilterAndSearchNarrowTheList() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 panel = panel();
        Fragment allowed = tab(panel, 3);
        StickyListHeadersListView al = list(allowed);
        // The categories dialog is built from the cached age range filter response, so the test
        // waits for it before tapping the spinner.
        StandIn.await(() -> Space.storage.ageRangeFilterResponse != null);
        idle(0);
        View root = allowed.getView();
        root.findViewById(R.id.sp_categories).performClick();
        ListView cats = DialogCustomViewExtKt.getCustomView(dialog()).findViewById(android.R.id.list);
        // Position 1 of the dialog's list is Education. Only kids.example.org then remains.
        cats.performItemClick(null, 1, 1); // Education
        press(WhichButton.POSITIVE);
        StandIn.await(() -> al.getAdapter().getCount() == 1);
        assertEquals("kids.example.org", item(al, 0).domain);
        assertEquals("Education", text(root, R.id.sp_categories));

        // Opening the search box drops the category filter; a search then keeps what matches.
        root.findViewById(R.id.btn_img_search).performClick();
        // Opening the search box clears the Education filter, so the list goes back to its two
        // unfiltered rows.
        StandIn.await(() -> al.getAdapter().getCount() == 2);
        EditText search = root.findViewById(R.id.txt_search);
        search.setText("video");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Advances looper time so work the search posted after the editor action runs before the
        // count is polled.
        idle(250);
        StandIn.await(() -> al.getAdapter().getCount() == 1);
        assertEquals("Video Player", item(al, 0).appName);

        // Closed and opened again, the box starts empty and the whole list is back.
        root.findViewById(R.id.btn_img_search).performClick();
        // The first tap closes the box and the second opens it again.
        root.findViewById(R.id.btn_img_search).performClick();
        StandIn.await(() -> al.getAdapter().getCount() > 0);
        assertEquals(2, al.getAdapter().getCount());
    }

    @Test
    public void searchOpensWhenTheCategoriesFailedToLoad() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 panel = panel();
        StandIn.fresh(); // the service no longer knows this login
        View root = tab(panel, 3).getView();
        root.findViewById(R.id.btn_img_search).performClick();
        idle(0);
        // wr_item is the search box's expandable layout. It must expand even though loading the
        // categories failed.
        assertTrue(((net.cachapa.expandablelayout.ExpandableLayout) root.findViewById(R.id.wr_item)).isExpanded());
    }

    @Test
    public void switchingMembersListsEachRowOnce() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 panel = panel();
        StickyListHeadersListView al = list(tab(panel, 3));
        StandIn.await(() -> Space.storage.ageRangeFilterResponse != null);
        idle(0);
        // Opens the member strip. idle(1000) lets it finish opening before a row is picked.
        panel.findViewById(R.id.wr_profile_click_handler).performClick();
        idle(1000);
        member(panel, 1); // Alex, who has no history
        // The real-time sleep gives background requests time to answer, and idle(300) then runs
        // what they posted to the main thread.
        Thread.sleep(500);
        idle(300);
        member(panel, 0); // Sam again
        StandIn.await(() -> al.getAdapter().getCount() > 0);
        Thread.sleep(500);
        idle(300);
        // After leaving Sam and coming back, the page still has two rows, not the same rows added
        // twice.
        assertEquals(2, al.getAdapter().getCount());
    }

    @Test
    public void allowTheServiceRefusesSaysSo() throws Exception {
        // This restart takes two arguments and is set up so the service refuses the allow. The app
        // must show the refusal as the toast awaited below.
        server = StandIn.fresh("casino.example.net", "casino");
        server.setPaid("parent@example.com", "family");
        StickyListHeadersListView lv = list(tab(panel(), 2));
        tapRow(lv, 0);
        row(lv, 0).findViewById(R.id.btn_action).performClick();
        press(WhichButton.POSITIVE);
        StandIn.await(() -> "Please enter a domain such as example.com".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void removeOneAndClearAll() throws Exception {
        SafernetMgrParentControlMemberPanelActivityV1 panel = panel();
        Fragment blocked = tab(panel, 2);
        StickyListHeadersListView lv = list(blocked);
        tapRow(lv, 0);
        // btn_rm on the expanded row asks to remove that entry. After confirming, the list empties
        // and Sam's blocked history on the service holds none.
        row(lv, 0).findViewById(R.id.btn_rm).performClick();
        press(WhichButton.POSITIVE);
        StandIn.await(() -> lv.getAdapter().getCount() == 0);
        assertEquals(0, history("block", false));
        assertEquals(View.VISIBLE, blocked.getView().findViewById(R.id.txt_no_activity).getVisibility());

        // Clear all comes from the panel's menu, shown while the page has rows.
        StickyListHeadersListView al = list(tab(panel, 3));
        // Item 0 of the panel menu is taken to be clear all. It is visible while the current page
        // has rows and hidden once the page is empty.
        assertTrue(panel.getMenu().getItem(0).isVisible());
        panel.getMenu().performIdentifierAction(R.id.mnu_clear_all, 0);
        idle(0);
        press(WhichButton.POSITIVE);
        StandIn.await(() -> al.getAdapter().getCount() == 0);
        // Clear all on the Allowed page removes every normal row (full=true counts all of them,
        // not one per day).
        assertEquals(0, history("normal", true));
        assertFalse(panel.getMenu().getItem(0).isVisible());
    }

    @Test
    public void loadMoreAppendsPagesAndStopsAtTheLast() throws Exception {
        // Adds site0.test to site24.test as allowed rows for Sam. Only the first 20 rows arrive on
        // the first page.
        seedWith(25);
        SafernetMgrParentControlMemberPanelActivityV1 panel = panel();
        Fragment allowed = tab(panel, 3);
        StickyListHeadersListView al = list(allowed);
        assertEquals(20, al.getAdapter().getCount());
        PtrFrameLayout refresher = allowed.getView().findViewById(R.id.refresher);
        refresher.autoRefresh(true, false); // the pull-up at the end of the list
        // 27 is the 25 added sites plus the seed's two allowed rows. A second pull on the last
        // page leaves 27 in place.
        StandIn.await(() -> al.getAdapter().getCount() == 27);
        refresher.autoRefresh(true, false);
        StandIn.await(() -> !refresher.isRefreshing());
        assertEquals(27, al.getAdapter().getCount());
        // site24.test is last because its time is the earliest of the added rows: i = 24 gives
        // hour 8, minute 50.
        assertEquals("site24.test", item(al, 26).domain);
    }

    @Test
    public void fullHistoryGroupsRemovesPagesAndClears() throws Exception {
        // n = 0 adds only the extra pair: one visit to cdn.kids.example.org at the given time.
        seedWith(0, "cdn.kids.example.org", "2024-05-02 09:41:00");
        SafernetMgrParentControlMemberPanelActivityV1 panel = panel();
        Fragment allowed = tab(panel, 3);
        allowed.getView().findViewById(R.id.btn_load_full).performClick();
        Intent intent = shadowOf(panel).getNextStartedActivity();
        assertEquals(SafernetMgrHistoryLoadFullActivityV2.class.getName(), intent.getComponent().getClassName());
        SafernetMgrHistoryLoadFullActivityV2 full = Robolectric.buildActivity(SafernetMgrHistoryLoadFullActivityV2.class, intent).setup().get();
        StickyListHeadersListView lv = full.findViewById(android.R.id.list);
        // The full screen groups visits into nodes. Three nodes are expected, with the cdn visit
        // folded under kids.example.org.
        StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        // Visits a minute apart under one site make one row: kids.example.org holds cdn.kids.example.org.
        assertEquals("video.example.com", node(lv, 0).getDomain());
        assertEquals("kids.example.org", node(lv, 1).getDomain());
        assertEquals("cdn.kids.example.org", node(lv, 1).elements.get(0).getDomain());

        tapRow(lv, 1);
        // The expanded kids.example.org row holds one child view, its cdn.kids.example.org visit.
        assertEquals(1, ((ViewGroup) row(lv, 1).findViewById(R.id.wr_item)).getChildCount());
        row(lv, 1).findViewById(R.id.btn_rm).performClick();
        press(WhichButton.POSITIVE);
        // The row leaves 250 ms after the service's reply, however late that comes.
        StandIn.await(() -> {
            idle(300);
            return lv.getAdapter().getCount() == 2;
        });
        // full=true counts every normal row left on the service.
        assertEquals(2, history("normal", true)); // 09:10 kids and the app remain

        // The next (empty, last) page keeps what is shown.
        View footer = lv.getWrappedList().getChildAt(lv.getWrappedList().getChildCount() - 1);
        footer.findViewById(R.id.btn_loader).performClick();
        StandIn.await(() -> footer.findViewById(R.id.btn_loader).getVisibility() == View.VISIBLE);
        assertEquals("video.example.com", node(lv, 0).getDomain());
        assertEquals("kids.example.org", node(lv, 1).getDomain());

        shadowOf(full).clickMenuItem(R.id.mnu_clear_all);
        press(WhichButton.POSITIVE);
        StandIn.await(() -> lv.getAdapter().getCount() == 0);
        assertEquals(0, history("normal", true));
        // Clear all on the full screen removes only normal rows. The one blocked row is still on
        // the service.
        assertEquals(1, history("block", true));
    }

    @Test
    public void bothFullHistoriesPageWithTheFooterAndRetryAFailedPage() throws Exception {
        seedWith(25);
        SafernetMgrParentControlMemberPanelActivityV1 panel = panel();
        tab(panel, 3).getView().findViewById(R.id.btn_load_full).performClick();
        Intent opened = shadowOf(panel).getNextStartedActivity();
        // Runs the same steps on both full-history screens. The panel's intent is copied with its
        // class swapped, so both screens get the same extras.
        for (Class<? extends Activity> screen : Arrays.asList(SafernetMgrHistoryLoadFullActivity.class, SafernetMgrHistoryLoadFullActivityV2.class)) {
            Activity full = Robolectric.buildActivity(screen, new Intent(opened).setClass(panel, screen)).setup().get();
            StickyListHeadersListView lv = full.findViewById(android.R.id.list);
            StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
            View footer = lv.getWrappedList().getChildAt(lv.getWrappedList().getChildCount() - 1);
            // The footer has no view until the list is scrolled to its end. Each pass selects the
            // position past the last item, lays out, and reads the last child again.
            while (footer.findViewById(R.id.btn_loader) == null) {
                lv.getWrappedList().setSelection(lv.getAdapter().getCount());
                idle(0);
                footer = lv.getWrappedList().getChildAt(lv.getWrappedList().getChildCount() - 1);
            }
            View loader = footer.findViewById(R.id.btn_loader);
            // Page 2 fails on the network: the button comes back, and its next tap asks for page 2 again.
            String api = System.getProperty("safernet.api");
            // Port 1 on loopback refuses connections, so the request for page 2 fails. The saved
            // value is put back before the retry.
            System.setProperty("safernet.api", "http://127.0.0.1:1/api/");
            loader.performClick();
            StandIn.await(() -> loader.getVisibility() == View.VISIBLE);
            System.setProperty("safernet.api", api);
            loader.performClick();
            // 28 is the first page's 20 plus the 8 rows of page 2 that the retry loaded.
            StandIn.await(() -> lv.getAdapter().getCount() == 28);
            loader.performClick();
            // A third tap gets an empty page. The loader shows again and the count stays at 28.
            StandIn.await(() -> loader.getVisibility() == View.VISIBLE);
            assertEquals(28, lv.getAdapter().getCount());
        }
    }

    //------------------------------------------------------------------------------- support

    /** Logs in, picks Sam on the chooser and follows "Manage profile" to the member dashboard. */
    static SafernetMgrParentControlMemberPanelActivityV1 panel() throws Exception {
        // Signs in through the app's own login flow and returns the main activity.
        SafernetMainActivity main = StandIn.login("parent@example.com", "secret12");
        ListView profiles = main.findViewById(android.R.id.list);
        StandIn.await(() -> profiles.getAdapter() != null && profiles.getAdapter().getCount() > 0);
        profiles.performItemClick(null, 0, 0);
        // Tapping the first profile opens a MaterialDialog. The next steps press that dialog's
        // buttons.
        StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // A paid account on this Knox device is first asked about MDM: not now.
        if (!Utils.isFreemium(main)) press(WhichButton.NEGATIVE);
        press(WhichButton.POSITIVE);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Robolectric records started activities without launching them, so the panel is built
        // from the recorded intent and set up by hand.
        return Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivityV1.class, next).setup().get();
    }

    /** Taps the tab and returns its page once the page has loaded. */
    static Fragment tab(SafernetMgrParentControlMemberPanelActivityV1 panel, int index) throws Exception {
        ((ViewGroup) panel.findViewById(R.id.tabs)).getChildAt(index).findViewById(R.id.wr_item_click_handler).performClick();
        // A ViewPager page fragment's tag ends in a colon and the page position. String.valueOf
        // turns a null tag into text so endsWith is safe, and if no tag matches, page stays null.
        Fragment page = null;
        for (Fragment f : panel.getSupportFragmentManager().getFragments())
            if (String.valueOf(f.getTag()).endsWith(":" + index)) page = f;
        PtrFrameLayout refresher = page.getView().findViewById(R.id.refresher);
        // A stopped refresher means the page's first load has finished.
        StandIn.await(() -> !refresher.isRefreshing());
        return page;
    }

    /** Picks the member in the row of the panel's open member strip. */
    static void member(SafernetMgrParentControlMemberPanelActivityV1 panel, int row) throws Exception {
        RecyclerView rv = ((UIRecyclerListView) panel.findViewById(R.id.lv_profiles)).getRecyclerView();
        // Waits until the RecyclerView has bound a view holder at that position before clicking
        // it.
        StandIn.await(() -> rv.findViewHolderForAdapterPosition(row) != null);
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.wr_item_click_handler).performClick();
        idle(0);
    }

    static StickyListHeadersListView list(Fragment page) {
        return page.getView().findViewById(R.id.rv);
    }

    /**
     * Blocked and Allowed pages hold ProfileActivity items. Other item types fail the cast.
     */
    static ProfileActiviesResponse.ProfileActivity item(StickyListHeadersListView lv, int position) {
        return (ProfileActiviesResponse.ProfileActivity) lv.getAdapter().getItem(position);
    }

    /**
     * On the V2 full screen, items are ProfileActivityNode values whose elements list holds the
     * grouped child visits.
     */
    static SafernetMgrHistoryLoadFullActivityV2.ProfileActivityNode node(StickyListHeadersListView lv, int position) {
        return (SafernetMgrHistoryLoadFullActivityV2.ProfileActivityNode) lv.getAdapter().getItem(position);
    }

    static View row(StickyListHeadersListView lv, int position) {
        ListView w = lv.getWrappedList();
        // A ListView has child views only for visible positions. An off-screen position is
        // selected first, laid out by idle(0), then read relative to the first visible position.
        if (position < w.getFirstVisiblePosition() || position > w.getLastVisiblePosition()) w.setSelection(position);
        idle(0);
        return w.getChildAt(position - w.getFirstVisiblePosition());
    }

    static void tapRow(StickyListHeadersListView lv, int position) {
        // The row's position also serves as the item id.
        lv.getWrappedList().performItemClick(row(lv, position), position, position);
        // Lets 300 ms of looper time pass so the row's expand work runs before the test looks for
        // its buttons.
        idle(300);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static MaterialDialog dialog() {
        idle(0);
        // Runs pending work first so a dialog opened by the last click is the latest one.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void press(WhichButton which) {
        DialogActionExtKt.getActionButton(dialog(), which).performClick();
        idle(0);
    }

    static void idle(long ms) {
        // The main looper is paused in these tests. idleFor runs every task due within ms of
        // looper time, so idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Restarts the stand-in on the seed plus n allowed rows of Sam (site0.test ...), and any extra {domain, date} pairs. */
    static void seedWith(int n, String... extra) throws Exception {
        // Reads the default seed relative to the working directory.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // The first account's history list. Its first row serves as the template that every added
        // row copies.
        JsonArray history = seed.getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("history");
        // Adds n site rows, then one row per extra pair. With n = 25 and no extras that is 25
        // rows, and with n = 0 and two extras it is one row.
        for (int i = 0; i < n + extra.length / 2; i++) {
            JsonObject row = history.get(0).getAsJsonObject().deepCopy();
            // Added rows get c_id values from 900 upward.
            row.addProperty("c_id", 900 + i);
            row.addProperty("c_domain", i < n ? "site" + i + ".test" : extra[2 * (i - n)]);
            // The time falls by ten minutes per row, and the hour drops every six rows: i = 7
            // gives hour 11, minute 40. Extra rows take their time from the pair.
            row.addProperty("c_date", i < n ? String.format("2024-04-15 %02d:%02d:00", 12 - i / 6, 50 - i % 6 * 10) : extra[2 * (i - n) + 1]);
            history.add(row);
        }
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set before the restart so the new server loads this file. plainSeed
        // clears it afterwards.
        System.setProperty("safernet.seed", file.toString());
        server = StandIn.fresh();
    }

    /** Sam's rows of one kind on the stand-in, all of them (full) or one per device, domain and day. */
    static int history(String type, boolean full) {
        // Only page 1 is asked for, so the count covers that page alone.
        return api("getProfileActivites", "profileId", "102", "type", type, "page", "1", "full", String.valueOf(full))
                .getAsJsonArray("activities").size();
    }

    static String whitelistAction(String domain) {
        // Returns the action for the first whitelist entry whose url matches, or null when no
        // entry does.
        for (com.google.gson.JsonElement e : api("getProfileWhilteList", "profileId", "102").getAsJsonArray("data"))
            if (domain.equals(e.getAsJsonObject().get("url").getAsString())) return e.getAsJsonObject().get("action").getAsString();
        return null;
    }

    /** Calls the stand-in directly, signed in as the parent. */
    static JsonObject api(String path, String... kv) {
        try {
            return call(path, kv);
        } catch (java.io.IOException e) {
            // Turning IOException into AssertionError lets the lambdas passed to StandIn.await
            // call api without checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static JsonObject call(String path, String... kv) throws java.io.IOException {
        JsonObject body = new JsonObject();
        // kv holds name and value pairs. An odd length throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < kv.length; i += 2) body.addProperty(kv[i], kv[i + 1]);
        if (!path.equals("doLogin"))
            body.addProperty("token", api("doLogin", "email", "parent@example.com", "password", "secret12").get("token").getAsString());
        // The base address comes from the current server, so calls follow each restart.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getApiBase() + path).openConnection();
        // Writing a body makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // A failing HTTP status makes getInputStream throw IOException, which api turns into an
        // AssertionError.
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
