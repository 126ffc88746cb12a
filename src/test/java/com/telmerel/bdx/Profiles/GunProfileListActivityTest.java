/*
 * Tests the profile list and the gun and crossbow editors against real stored profiles. Helpers
 * store profiles into numbered slots, open the list the way the rangefinder and sight pages do,
 * and read rows back from the llInsert container. The tests cover: saving from each editor into
 * the right slot; the three sort orders; delete by long press, with the active mark moving; making
 * a row active for the solver; sharing a profile by QR code and scanning it back from an image
 * file named in the scanner.image property; and keeping a typed BC when the drag curve is toggled.
 */
package com.telmerel.bdx.Profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GunProfileListActivityTest {

    @Before
    public void setUp() {
        // These preferences are static, so they are fixed here to keep earlier tests from changing
        // the units and order shown.
        Preferences.application_range_units = Preferences.YARDS;
        Preferences.application_profile_sort = Preferences.SORT_DEFAULT;
    }

    /**
     * Writes a valid profile into the given slot with its active flag set as asked. It returns the
     * profile so a test can change and resave it. bd is the value the caliber sort orders by.
     */
    private static GunProfile stored(int slot, String name, double bd, boolean active) {
        GunProfile p = new GunProfile();
        p.pro = name;
        p.bd = bd;
        p.storageIndex = slot;
        p.valid = 1;
        p.checked = active ? 1 : 0;
        Profiles.saveProfile(p, false);
        return p;
    }

    /** Opened from the rangefinder or sight page, which load the active profile first. */
    private static GunProfileListActivity openList() {
        // Without this, Global.curProfile could still hold a profile from an earlier test.
        Global.curProfile = Profiles.loadActiveProfile();
        return Robolectric.buildActivity(GunProfileListActivity.class).setup().get();
    }

    private static List<View> rows(GunProfileListActivity list) {
        // Each child of llInsert is one profile row, in display order.
        ViewGroup insert = list.findViewById(R.id.llInsert);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < insert.getChildCount(); i++) rows.add(insert.getChildAt(i));
        return rows;
    }

    private static List<String> names(GunProfileListActivity list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) names.add(((TextView) row.findViewById(R.id.tv_profile_name)).getText().toString());
        return names;
    }

    private static void setText(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void gunEditorSavesANewProfileTheListShowsAndReloads() {
        stored(0, "Old", 0.308, true);
        Global.curProfile = Profiles.loadActiveProfile();
        // With -1 the save goes to a new slot: slot 1 here, because slot 0 holds Old, which must
        // stay untouched.
        Global.saveProfileNumber = -1;
        GunProfileEditorActivity.editProfile = new GunProfile();
        GunProfileEditorActivity editor = Robolectric.buildActivity(GunProfileEditorActivity.class).setup().get();
        setText(editor, R.id.nameEntry, "New Rifle");
        setText(editor, R.id.mvEntry, "2850");
        editor.findViewById(R.id.tv_save).performClick();
        // The editor finishes itself after a successful save.
        assertTrue(editor.isFinishing());

        GunProfile saved = Profiles.loadGunProfile(1);
        assertTrue(saved.isValid());
        assertEquals("New Rifle", saved.pro);
        assertEquals(2850.0, saved.mv, 0.5);
        assertEquals("Old", Profiles.loadGunProfile(0).pro);
        assertTrue(names(openList()).contains("New Rifle"));
    }

    @Test
    public void crossbowEditorSavesTheEditedProfileNotTheActiveOne() {
        stored(0, "Active Rifle", 0.308, true);
        // The active profile sits in Global.curProfile, so the save must be shown to use
        // editProfile instead.
        Global.curProfile = Profiles.loadActiveProfile();
        Global.saveProfileNumber = -1;
        GunProfile bow = new GunProfile();
        bow.proType = GunProfile.CROSSBOW;
        bow.mv = 400; bow.bw = 300; bow.shi = 2.75; bow.zr = 20;
        CrossbowProfileEditorActivity.editProfile = bow;
        CrossbowProfileEditorActivity editor = Robolectric.buildActivity(CrossbowProfileEditorActivity.class).setup().get();
        setText(editor, R.id.nameEntry, "Bow");
        setText(editor, R.id.mvEntry, "380");
        editor.findViewById(R.id.tv_save).performClick();

        assertEquals("Active Rifle", Profiles.loadGunProfile(0).pro);
        GunProfile saved = Profiles.loadGunProfile(1);
        assertEquals("Bow", saved.pro);
        // isGun is false for a profile of type CROSSBOW.
        assertFalse(saved.isGun());
        assertEquals(380.0, saved.mv, 0.5);

        // editing it again overwrites its own slot
        Global.saveProfileNumber = 1;
        CrossbowProfileEditorActivity.editProfile = saved;
        editor = Robolectric.buildActivity(CrossbowProfileEditorActivity.class).setup().get();
        setText(editor, R.id.nameEntry, "Bow 2");
        editor.findViewById(R.id.tv_save).performClick();
        assertEquals("Bow 2", Profiles.loadGunProfile(1).pro);
        assertEquals("Active Rifle", Profiles.loadGunProfile(0).pro);
    }

    @Test
    public void listSortsByCreationNameAndCaliber() throws Exception {
        stored(0, "Charlie", 0.224, true);
        // The sleeps give each profile a later creation time, so the default order Charlie, Alpha,
        // Bravo is creation order and not name order.
        Thread.sleep(5);
        stored(1, "Alpha", 0.338, false);
        Thread.sleep(5);
        stored(2, "Bravo", 0.308, false);
        GunProfileListActivity list = openList();
        assertEquals(List.of("Charlie", "Alpha", "Bravo"), names(list));
        TextView sort = list.findViewById(R.id.tv_order);
        // Each tap moves to the next order and relabels the button. Idling lets the list rebuild
        // before it is read.
        sort.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sort By: Name", sort.getText().toString());
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), names(list));
        sort.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The third order follows bd: Charlie 0.224, Bravo 0.308, Alpha 0.338.
        assertEquals(List.of("Charlie", "Bravo", "Alpha"), names(list));
    }

    @Test
    public void longPressDeletesAndMovesTheActiveMark() {
        stored(0, "Keep", 0.308, false);
        stored(1, "Gone", 0.308, true);
        GunProfileListActivity list = openList();
        // Row 1 is Gone, the active profile, and the long press opens a confirm dialog.
        rows(list).get(1).findViewById(R.id.ll_profile_name).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Keep"), names(list));
        assertFalse(Profiles.loadGunProfile(1).isValid());
        // With the active profile deleted, the active mark moves to the one that remains.
        assertEquals("Keep", Profiles.loadActiveProfile().pro);

        // the last profile cannot be deleted
        rows(list).get(0).findViewById(R.id.ll_profile_name).performLongClick();
        assertTrue(Profiles.loadGunProfile(0).isValid());
    }

    @Test
    public void checkingARowMakesItTheProfileTheSolverUses() {
        stored(0, "Near", 0.308, true);
        GunProfile far = stored(1, "Far", 0.308, false);
        // Far's mv is changed and saved again, so the solver check can tell Far from Near.
        far.mv = 2000;
        Profiles.saveProfile(far, false);
        GunProfileListActivity list = openList();
        // Tapping the check icon updates both Global.curProfile and the stored active mark.
        rows(list).get(1).findViewById(R.id.iv_checked).performClick();

        assertEquals("Far", Global.curProfile.pro);
        assertEquals("Far", Profiles.loadActiveProfile().pro);
        // After solving for 500, Ballistics.core.mv shows which profile the solver took.
        Ballistics.calculate_ballistics(500);
        assertEquals(2000.0, Ballistics.core.mv, 0.0);
    }

    /** Shares p from the gun editor's QR icon (the crossbow editor has none); the scanner's camera sees the code. */
    private static void pointScannerAtShared(GunProfile p) throws Exception {
        Global.saveProfileNumber = -1;
        GunProfileEditorActivity.editProfile = p;
        Robolectric.buildActivity(GunProfileEditorActivity.class).setup().get().findViewById(R.id.iv_qrcode).performClick();
        // The QR icon leaves the generated code in QrCodeActivity.qr_image, which is then written
        // out as the camera image.
        pointScannerAt(QrCodeActivity.qr_image);
    }

    private static void pointScannerAt(Bitmap image) throws Exception {
        // Written as a PNG at quality 100. The path stays in the scanner.image property until the
        // next call replaces it.
        File file = File.createTempFile("camera", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("scanner.image", file.getPath());
    }

    /** New profile, SCAN CODE: the screen the list then starts, or null. */
    private static Intent scanCode(GunProfileListActivity list) {
        // Cleared so an activity started earlier cannot be mistaken for this scan's result.
        shadowOf(list).clearNextStartedActivities();
        list.findViewById(R.id.tv_new_profile).performClick();
        // The neutral button of the new-profile dialog is SCAN CODE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(list).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void scanCodeOpensASharedGunOrCrossbowProfileInItsEditor() throws Exception {
        stored(0, "Old", 0.308, true);
        GunProfile rifle = new GunProfile();
        rifle.pro = "Shared Rifle";
        rifle.mv = 2750; rifle.bc = 0.5; rifle.dc = 0; rifle.bw = 168; rifle.zr = 200;
        // The temperature table is filled in too, so the equality check after the scan covers it
        // as well.
        rifle.mv_temp[0][0] = 20; rifle.mv_temp[1][0] = 2700;
        rifle.mv_temp[0][1] = 90; rifle.mv_temp[1][1] = 2800;
        pointScannerAtShared(rifle);
        GunProfileListActivity list = openList();
        Intent opened = scanCode(list);
        assertEquals(GunProfileEditorActivity.class.getName(), opened.getComponent().getClassName());
        // The scanned profile equals the shared one and reaches the editor through the static
        // editProfile.
        assertEquals(rifle, GunProfileEditorActivity.editProfile);
        Activity editor = Robolectric.buildActivity(GunProfileEditorActivity.class, opened).setup().get();
        // The editor formats each field: mv with no decimals, bc with three, bw with one.
        assertEquals(List.of("Shared Rifle", "2750", "0.500", "168.0"), List.of(text(editor, R.id.nameEntry),
                text(editor, R.id.mvEntry), text(editor, R.id.bcEntry), text(editor, R.id.bwEntry)));
        editor.findViewById(R.id.tv_save).performClick();

        GunProfile bow = new GunProfile();
        bow.proType = GunProfile.CROSSBOW;
        bow.pro = "Shared Bow";
        bow.mv = 410; bow.bw = 350; bow.shi = 2.75; bow.zr = 20;
        pointScannerAtShared(bow);
        opened = scanCode(list);
        assertEquals(CrossbowProfileEditorActivity.class.getName(), opened.getComponent().getClassName());
        editor = Robolectric.buildActivity(CrossbowProfileEditorActivity.class, opened).setup().get();
        assertEquals(List.of("Shared Bow", "410", "350.0"), List.of(text(editor, R.id.nameEntry),
                text(editor, R.id.mvEntry), text(editor, R.id.bwEntry)));
        editor.findViewById(R.id.tv_save).performClick();
        // The scanned profiles come after Old, in the order they were saved.
        assertEquals(List.of("Old", "Shared Rifle", "Shared Bow"), names(openList()));

        // an image with no code in it: the scan ends as a cancel does, on the list
        pointScannerAt(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // A blank image holds no code, so no editor is started and the result is null.
        assertNull(scanCode(list));
    }

    @Test
    public void dragCurveToggleKeepsTheBcOfABulletNotInTheLibrary() {
        GunProfile p = new GunProfile();
        // ammoId -1 is the bullet not in the library, and dc 0 is the starting drag curve.
        p.ammoId = -1;
        p.dc = 0;
        p.bc = 0.45;
        Global.saveProfileNumber = -1;
        GunProfileEditorActivity.editProfile = p;
        GunProfileEditorActivity editor = Robolectric.buildActivity(GunProfileEditorActivity.class).setup().get();
        // Tapping the BC units label moves dc from 0 to 1, while bc stays 0.45 within 0.0005.
        editor.findViewById(R.id.bcUnits).performClick();
        assertEquals(1, p.dc);
        assertEquals(0.45, p.bc, 0.0005);
    }
}
