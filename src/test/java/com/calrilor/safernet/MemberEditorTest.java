package com.calrilor.safernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.WhichButton;
import com.calrilor.safernet.model.ProfileDto;
import com.calrilor.safernet.model.response.AgeRangeFilterResponse;
import com.calrilor.safernet.tools.Space;
import com.calrilor.safernet.ui.comp.UIRecyclerListView;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Adding a member from the panel, its picture, editing and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberEditorTest {

    /**
     * The property is set before any activity is built, so the spinners in every test of the class
     * use it, and the server is started once for the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        // Robolectric's default spinner shadow reports setSelection(-1) as a selection; use the real one.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        StandIn.fresh();
    }

    @AfterClass
    public static void done() {
        // Cleared so later test classes in the same JVM get Robolectric's default spinner
        // behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The add screen as the panel's "Add Member" button opens it, with avatars and levels loaded. */
    static MgrAddMemberActivity addScreen(Activity panel) throws Exception {
        // Empties the start queue first, so started() below finds the intent from this click and
        // not a screen the app started earlier.
        ParentPanelTest.drain(panel);
        panel.findViewById(R.id.btn_add_member).performClick();
        // Built from the recorded intent so the editor gets the same extras the panel put in it.
        MgrAddMemberActivity a = Robolectric.buildActivity(MgrAddMemberActivity.class,
                ParentPanelTest.started(panel, MgrAddMemberActivity.class)).setup().get();
        // Polls until the avatar adapter exists, row 0 is bound and the level spinner has its
        // adapter; callers can then pick avatars and read levels right away.
        StandIn.await(() -> avatars(a).getRecyclerView().getAdapter() != null
                && ParentPanelTest.row(avatars(a), 0) != null && levels(a).getAdapter() != null);
        return a;
    }

    static UIRecyclerListView avatars(Activity a) {
        return a.findViewById(R.id.mgr_avatar_selector);
    }

    static Spinner levels(Activity a) {
        return a.findViewById(R.id.mgr_filter_level_selector);
    }

    /**
     * Reads each spinner entry's id in adapter order; an entry with a null id stays null, so the
     * list compares directly with Arrays.asList(null, ...).
     */
    static List<String> levelIds(Activity a) {
        List<String> ids = new ArrayList<>();
        for (int k = 0; k < levels(a).getAdapter().getCount(); k++)
            ids.add(((AgeRangeFilterResponse.Range) levels(a).getAdapter().getItem(k)).id);
        return ids;
    }

    /**
     * Waits for the row at pos to be bound, because findViewHolderForAdapterPosition gives null
     * for rows not yet laid out.
     */
    static void pickAvatar(Activity a, int pos) throws InterruptedException {
        StandIn.await(() -> ParentPanelTest.row(avatars(a), pos) != null);
        ParentPanelTest.row(avatars(a), pos).findViewById(R.id.wr_item_click_handler).performClick();
    }

    static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Runs queued main-looper tasks after the click so a toast posted by the check is shown; it
     * returns the latest toast of the run, which is an older one if save showed none.
     */
    static String saveToast(Activity a) {
        a.findViewById(R.id.mgr_btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Scans the active login's profiles and returns the first whose title matches, or null;
     * calling equals on title keeps a profile with a null title from throwing.
     */
    static ProfileDto member(Activity a, String title) {
        for (ProfileDto p : Space.storage.getActiveLoginResponse(a).profiles)
            if (title.equals(p.title)) return p;
        return null;
    }

    /** A new process starts with empty statics; Robolectric keeps them between the tests. */
    @Before
    public void freshProcess() {
        // Replacing the storage object discards whatever the previous test saved into it.
        Space.storage = new Space.Storage();
    }

    @Test
    public void addedMemberShowsInThePanel() throws Exception {
        // Default server state, which is the free plan, as the free-plan test below shows.
        StandIn.fresh();
        SafernetMgrParentControlPanelActivity p = ParentPanelTest.panel().get();
        MgrAddMemberActivity a = addScreen(p);
        // The free plan offers only level "7", so the save below needs no level to be picked.
        assertEquals(Arrays.asList("7"), levelIds(a));
        set(a, R.id.mgr_edt_name, "Robin");
        pickAvatar(a, 1);
        // Save is clicked directly here: on success the editor finishes after a delay, which
        // awaitLater reaches by moving the clock.
        a.findViewById(R.id.mgr_btn_save).performClick();
        ParentPanelTest.awaitLater(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // The panel gets an OK result as if the editor had returned; the seeded two members plus
        // Robin give three rows, with Robin at index 2.
        shadowOf(p).receiveResult(a.getIntent(), Activity.RESULT_OK, null);
        UIRecyclerListView lv = p.findViewById(R.id.lv_profiles);
        StandIn.await(() -> lv.getRecyclerView().getAdapter().getItemCount() == 3 && ParentPanelTest.row(lv, 2) != null);
        assertEquals("Robin", ParentPanelTest.title(lv, 2));
        ProfileDto robin = member(p, "Robin");
        assertEquals("7", robin.role.roleId);
        // The stored avatar URL must be the URL of avatar item 1, the one picked above.
        assertEquals(avatars(a).<MgrAddMemberActivity.AvatarItem>getItem(1).url, robin.getAvatarUrl());
        // The admin switch was left off, so the member is stored with admin 0.
        assertEquals(0, robin.admin);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureIsPickedRotatedCroppedUploadedAndRemoved() throws Exception {
        // A paid family plan is needed: on the free plan the picture button opens the freemium
        // note instead of the crop screen.
        StandIn.fresh().setPaid("parent@example.com", "family");
        SafernetMgrParentControlPanelActivity p = ParentPanelTest.panel().get();
        MgrAddMemberActivity a = addScreen(p);
        ParentPanelTest.drain(a);
        a.findViewById(R.id.mgr_btn_pic).performClick();
        Intent cropIntent = ParentPanelTest.started(a, PictureCropActivity.class);
        // Granted before the crop screen is built, so its setup already sees the permission.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PictureCropActivity crop = Robolectric.buildActivity(PictureCropActivity.class, cropIntent).setup().get();

        ParentPanelTest.drain(crop);
        shadowOf(crop).clickMenuItem(R.id.mnu_gallery);
        Intent gallery = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 40x30 PNG is written to the crop screen's cache dir and returned as the gallery
        // result's data URI.
        File picked = new File(crop.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(crop).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop.findViewById(R.id.btn_refresh).performClick();        // 40x30 turns to 30x40
        // Worked size: after the rotation the picture is 30 wide and 40 high, and the saved
        // picture checked below is 30x30.
        crop.findViewById(R.id.btn_save).performClick();
        StandIn.await(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The result intent is empty; the editor then adds the uploaded picture to its list.
        shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
        // The three listed avatars plus the upload make four items; the upload is last, at index
        // 3, and comes selected.
        StandIn.await(() -> avatars(a).getRecyclerView().getAdapter().getItemCount() == 4);
        MgrAddMemberActivity.AvatarItem uploaded = avatars(a).getItem(3);
        assertTrue(uploaded.selected);
        // The uploaded picture is fetched back from the URL the server gave and decoded to check
        // its size.
        try (InputStream in = new URL(uploaded.url).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(30, served.getWidth());
            assertEquals(30, served.getHeight());
        }

        // the account's own picture can be removed once it is listed as the account's
        MgrAddMemberActivity b = addScreen(p);
        // A new add screen lists four avatars, so the upload was kept on the server and not only
        // in the first screen.
        assertEquals(4, avatars(b).getRecyclerView().getAdapter().getItemCount());
        pickAvatar(b, 3);
        // The remove button is shown only for the selected upload, and only after the row rebinds,
        // hence the wait.
        StandIn.await(() -> ParentPanelTest.row(avatars(b), 3).findViewById(R.id.z_mgr_btn_remove).getVisibility() == View.VISIBLE);
        ParentPanelTest.row(avatars(b), 3).findViewById(R.id.z_mgr_btn_remove).performClick();
        StandIn.await(() -> avatars(b).getRecyclerView().getAdapter().getItemCount() == 3);
        // A third add screen shows three avatars, so the removal reached the server.
        assertEquals(3, avatars(addScreen(p)).getRecyclerView().getAdapter().getItemCount());
    }

    @Test
    public void memberIsEditedAndDeletedFromItsDashboard() throws Exception {
        StandIn.fresh();
        ActivityController<SafernetMgrParentControlPanelActivity> pc = ParentPanelTest.panel();
        SafernetMgrParentControlPanelActivity p = pc.get();
        UIRecyclerListView lv = p.findViewById(R.id.lv_profiles);
        ParentPanelTest.drain(p);
        // Row 0 is Sam, whose dashboard opens.
        ParentPanelTest.row(lv, 0).findViewById(R.id.wr_item_click_handler).performClick();
        SafernetMgrParentControlMemberPanelActivityV1 v = Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivityV1.class,
                ParentPanelTest.started(p, SafernetMgrParentControlMemberPanelActivityV1.class)).setup().get();

        MgrAddMemberActivity e = editScreen(v);
        assertEquals("Sam", ((EditText) e.findViewById(R.id.mgr_edt_name)).getText().toString());
        // The delete button is visible on an editor opened for an existing member.
        assertEquals(View.VISIBLE, e.findViewById(R.id.mgr_btn_del).getVisibility());
        set(e, R.id.mgr_edt_name, "Samuel");
        e.findViewById(R.id.mgr_btn_save).performClick();
        ParentPanelTest.awaitLater(e::isFinishing);
        // The edited name comes back in the result intent under "title".
        assertEquals("Samuel", shadowOf(e).getResultIntent().getStringExtra("title"));
        // The dashboard gets the editor's own result intent and updates the stored profile, which
        // the wait below checks.
        shadowOf(v).receiveResult(e.getIntent(), Activity.RESULT_OK, shadowOf(e).getResultIntent());
        StandIn.await(() -> member(v, "Samuel") != null);
        // After the panel is paused and resumed, its row 0 shows the new name, which the next line
        // waits for.
        pc.pause().resume();
        StandIn.await(() -> "Samuel".equals(ParentPanelTest.title(lv, 0)));

        MgrAddMemberActivity d = editScreen(v);
        // Delete first opens a confirm dialog; NEGATIVE is its "Yes" button.
        d.findViewById(R.id.mgr_btn_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ParentPanelTest.tap(WhichButton.NEGATIVE);
        ParentPanelTest.awaitLater(d::isFinishing);
        // The result names the deleted profile by id, Sam's "102".
        assertEquals("102", shadowOf(d).getResultIntent().getStringExtra("profileId"));
        shadowOf(v).receiveResult(d.getIntent(), Activity.RESULT_OK, shadowOf(d).getResultIntent());
        StandIn.await(() -> member(v, "Samuel") == null);
        pc.pause().resume();
        // With Sam gone, Alex is the only row left.
        StandIn.await(() -> lv.getRecyclerView().getAdapter().getItemCount() == 1 && "Alex".equals(ParentPanelTest.title(lv, 0)));
    }

    /**
     * Drains the dashboard's queue, clicks edit, and polls until the editor's start is recorded;
     * the one-element array lets the lambda hand the intent out. Unlike addScreen it waits only
     * for the adapters and not for a bound avatar row, so it also returns when no avatar row is
     * shown.
     */
    static MgrAddMemberActivity editScreen(Activity dashboard) throws Exception {
        ParentPanelTest.drain(dashboard);
        dashboard.findViewById(R.id.btn_edit_profile).performClick();
        Intent[] edit = new Intent[1];
        StandIn.await(() -> (edit[0] = ParentPanelTest.started(dashboard, MgrAddMemberActivity.class)) != null);
        MgrAddMemberActivity e = Robolectric.buildActivity(MgrAddMemberActivity.class, edit[0]).setup().get();
        StandIn.await(() -> avatars(e).getRecyclerView().getAdapter() != null && levels(e).getAdapter() != null);
        return e;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreadablePickDoesNotRotateAndThePhotoComesBackToARecreatedScreen() throws Exception {
        // Permissions go to the application before the crop screen is built; this test builds the
        // crop screen on its own, with no login or panel.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PictureCropActivity> c = Robolectric.buildActivity(PictureCropActivity.class).setup();
        PictureCropActivity crop = c.get();
        shadowOf(crop).clickMenuItem(R.id.mnu_gallery);
        Intent gallery = shadowOf(crop).getNextStartedActivity();
        // A text file is picked, so there is no picture to decode.
        File picked = new File(crop.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write("no picture".getBytes());
        }
        shadowOf(crop).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop.findViewById(R.id.btn_refresh).performClick();        // nothing decoded, nothing to rotate

        // The system ends the screen while the camera is open; the camera's OK reaches a new one.
        shadowOf(crop).clickMenuItem(R.id.mnu_camera);
        // The camera intent is only recorded; the test writes the photo itself into mFileTemp, the
        // crop screen's temp file.
        Intent camera = shadowOf(crop).getNextStartedActivity();
        try (FileOutputStream out = new FileOutputStream(crop.mFileTemp)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // recreate() destroys the screen and builds a new instance, and the camera result goes to
        // that new one.
        PictureCropActivity again = c.recreate().get();
        // The result carries no data; the new screen reads the photo from mFileTemp, and its zoom
        // control becomes visible.
        shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, again.findViewById(R.id.wr_zoom_level).getVisibility());
        again.findViewById(R.id.btn_refresh).performClick();
        // The rotation writes back to mFileTemp, so 40x30 reads back 30 wide.
        try (InputStream in = new FileInputStream(again.mFileTemp)) {
            assertEquals(30, BitmapFactory.decodeStream(in).getWidth());     // turned to 30x40
        }
    }

    @Test
    public void saveRefusesEmptyAndBadFieldsThenAddsAnAdmin() throws Exception {
        StandIn.fresh().setPaid("parent@example.com", "family");
        SafernetMgrParentControlPanelActivity p = ParentPanelTest.panel().get();
        MgrAddMemberActivity a = addScreen(p);
        // The paid plan lists a first entry with a null id, then levels "1" to "7".
        assertEquals(Arrays.asList(null, "1", "2", "3", "4", "5", "6", "7"), levelIds(a));

        // The checks run in order: name, picture, level, e-mail, password; each toast below comes
        // from the first field that fails.
        assertEquals("Please enter member's name", saveToast(a));
        set(a, R.id.mgr_edt_name, "Kim");
        assertEquals("Please choose member's profile image", saveToast(a));
        pickAvatar(a, 0);
        ((SwitchButton) a.findViewById(R.id.sb_is_admin)).setChecked(true);
        // Idling lets the switch's listener rebuild the levels to the null entry plus "5" and "6".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(null, "5", "6"), levelIds(a));       // admins get the admin levels
        // The list was rebuilt without a level being picked, so save asks for one.
        assertEquals("Please choose member's filter level", saveToast(a));
        levels(a).setSelection(1);                                 // "5", an admin level
        shadowOf(Looper.getMainLooper()).idle();
        set(a, R.id.mgr_edt_admin_email, "kim@example");
        assertEquals("Please enter a valid email address", saveToast(a));
        set(a, R.id.mgr_edt_admin_email, "alex@example.com");
        set(a, R.id.mgr_edt_admin_pass, "Short1!");
        // "Short1!" has seven characters and is refused; "Longer#123" passes.
        assertTrue(saveToast(a).startsWith("Please enter password with"));
        set(a, R.id.mgr_edt_admin_pass, "Longer#123");
        a.findViewById(R.id.mgr_btn_save).performClick();           // the e-mail is another member's
        // This refusal comes after the server's reply, so the test waits for the toast instead of
        // idling once.
        StandIn.await(() -> "This e-mail cannot be used".equals(ShadowToast.getTextOfLatestToast()));
        // A refused save adds no member.
        assertNull(member(a, "Kim"));

        set(a, R.id.mgr_edt_admin_email, "kim@example.com");
        a.findViewById(R.id.mgr_btn_save).performClick();
        ParentPanelTest.awaitLater(a::isFinishing);
        ProfileDto kim = member(a, "Kim");
        // An admin saves with admin 1 and the level picked at index 1, "5".
        assertEquals(1, kim.admin);
        assertEquals("5", kim.role.roleId);
    }

    @Test
    public void failedAvatarListIsToldAndAnUploadedPictureStillShows() throws Exception {
        // The seed's avatars array gets a 0 in front, after which the test waits for a "Bad
        // request" toast from the avatar list call.
        StandIn.fresh("\"avatars\": [", "\"avatars\": [0, ").setPaid("parent@example.com", "family");
        SafernetMgrParentControlPanelActivity p = ParentPanelTest.panel().get();
        ParentPanelTest.drain(p);
        // addScreen is not used because it would wait forever for an avatar row that never
        // appears.
        p.findViewById(R.id.btn_add_member).performClick();
        MgrAddMemberActivity a = Robolectric.buildActivity(MgrAddMemberActivity.class,
                ParentPanelTest.started(p, MgrAddMemberActivity.class)).setup().get();
        StandIn.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Bad request"));

        ParentPanelTest.drain(a);
        a.findViewById(R.id.mgr_btn_pic).performClick();
        Intent crop = ParentPanelTest.started(a, PictureCropActivity.class);
        // tempStr holds the picture as Base64 when the crop result comes in; here it is three
        // bytes, which the editor lists as its only item, selected.
        Space.storage.tempStr = Base64.getEncoder().encodeToString(new byte[]{1, 2, 3});
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        StandIn.await(() -> avatars(a).getRecyclerView().getAdapter() != null
                && avatars(a).getRecyclerView().getAdapter().getItemCount() == 1);
        assertTrue(avatars(a).<MgrAddMemberActivity.AvatarItem>getItem(0).selected);

        // Sam's editor opens too, with Sam's picture not among the listed ones
        ParentPanelTest.row(p.findViewById(R.id.lv_profiles), 0).findViewById(R.id.wr_item_click_handler).performClick();
        SafernetMgrParentControlMemberPanelActivityV1 v = Robolectric.buildActivity(SafernetMgrParentControlMemberPanelActivityV1.class,
                ParentPanelTest.started(p, SafernetMgrParentControlMemberPanelActivityV1.class)).setup().get();
        assertEquals("Sam", ((EditText) editScreen(v).findViewById(R.id.mgr_edt_name)).getText().toString());
    }

    @Test
    public void freePlanOffersOnlyTheFreeLevelAndNoPictureUpload() throws Exception {
        // Default server state is the free plan.
        StandIn.fresh();
        SafernetMgrParentControlPanelActivity p = ParentPanelTest.panel().get();
        MgrAddMemberActivity a = addScreen(p);
        assertEquals(Arrays.asList("7"), levelIds(a));
        ((SwitchButton) a.findViewById(R.id.sb_is_admin)).setChecked(true);
        // Turning on the admin switch leaves the single free level in place.
        assertEquals(Arrays.asList("7"), levelIds(a));
        ParentPanelTest.drain(a);
        a.findViewById(R.id.mgr_btn_pic).performClick();
        // On this plan the picture button opens the freemium note and never the crop screen.
        assertNotNull(ParentPanelTest.started(a, ZSafernetFreemiumNoteActivity.class));
        assertNull(ParentPanelTest.started(a, PictureCropActivity.class));
    }
}
