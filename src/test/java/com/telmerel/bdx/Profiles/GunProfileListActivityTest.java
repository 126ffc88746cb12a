package com.telmerel.bdx.Profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Model.QRCode;
import com.telmerel.bdx.Model.QRCodeDataTypes;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GunProfileListActivityTest {

    @Before
    public void setUp() {
        // what ML Kit's start-up provider (in the manifest) does; Robolectric starts no providers itself
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(org.robolectric.RuntimeEnvironment.getApplication());
        Preferences.application_range_units = Preferences.YARDS;
        Preferences.application_profile_sort = Preferences.SORT_DEFAULT;
    }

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
        Global.curProfile = Profiles.loadActiveProfile();
        return Robolectric.buildActivity(GunProfileListActivity.class).setup().get();
    }

    private static List<View> rows(GunProfileListActivity list) {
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
        Global.saveProfileNumber = -1;
        GunProfileEditorActivity.editProfile = new GunProfile();
        GunProfileEditorActivity editor = Robolectric.buildActivity(GunProfileEditorActivity.class).setup().get();
        setText(editor, R.id.nameEntry, "New Rifle");
        setText(editor, R.id.mvEntry, "2850");
        editor.findViewById(R.id.tv_save).performClick();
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
        Thread.sleep(5);
        stored(1, "Alpha", 0.338, false);
        Thread.sleep(5);
        stored(2, "Bravo", 0.308, false);
        GunProfileListActivity list = openList();
        assertEquals(List.of("Charlie", "Alpha", "Bravo"), names(list));
        TextView sort = list.findViewById(R.id.tv_order);
        sort.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sort By: Name", sort.getText().toString());
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), names(list));
        sort.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Charlie", "Bravo", "Alpha"), names(list));
    }

    @Test
    public void longPressDeletesAndMovesTheActiveMark() {
        stored(0, "Keep", 0.308, false);
        stored(1, "Gone", 0.308, true);
        GunProfileListActivity list = openList();
        rows(list).get(1).findViewById(R.id.ll_profile_name).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Keep"), names(list));
        assertFalse(Profiles.loadGunProfile(1).isValid());
        assertEquals("Keep", Profiles.loadActiveProfile().pro);

        // the last profile cannot be deleted
        rows(list).get(0).findViewById(R.id.ll_profile_name).performLongClick();
        assertTrue(Profiles.loadGunProfile(0).isValid());
    }

    @Test
    public void checkingARowMakesItTheProfileTheSolverUses() {
        stored(0, "Near", 0.308, true);
        GunProfile far = stored(1, "Far", 0.308, false);
        far.mv = 2000;
        Profiles.saveProfile(far, false);
        GunProfileListActivity list = openList();
        rows(list).get(1).findViewById(R.id.iv_checked).performClick();

        assertEquals("Far", Global.curProfile.pro);
        assertEquals("Far", Profiles.loadActiveProfile().pro);
        Ballistics.calculate_ballistics(500);
        assertEquals(2000.0, Ballistics.core.mv, 0.0);
    }

    @Test
    public void sharedQrCodeImportsAsTheSameProfile() throws Exception {
        GunProfile shared = new GunProfile();
        shared.pro = "Shared";
        shared.mv = 2750; shared.bc = 0.5; shared.dc = 0; shared.bw = 168; shared.zr = 200;
        shared.mv_temp[0][0] = 20; shared.mv_temp[1][0] = 2700;
        shared.mv_temp[0][1] = 90; shared.mv_temp[1][1] = 2800;
        Global.saveProfileNumber = 0;
        GunProfileEditorActivity.editProfile = shared;
        GunProfileEditorActivity editor = Robolectric.buildActivity(GunProfileEditorActivity.class).setup().get();
        editor.findViewById(R.id.iv_qrcode).performClick();

        Bitmap image = QrCodeActivity.qr_image;
        assertNotNull(image);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // PURE_BARCODE: the image is the code itself; locating it as in a photo misses about 1 in 25
        String scanned = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();

        // What GunProfileListActivity's SCAN CODE does with the scanned text.
        QRCode code = new QRCode(scanned);
        assertEquals(QRCodeDataTypes.TYPE_PROFILE, code.dataType);
        GunProfile imported = new GunProfile();
        imported.fromQrCode(code.data, code.uuid);
        assertEquals(shared, imported);
        assertTrue(imported.isGun());
    }

    @Test
    public void dragCurveToggleKeepsTheBcOfABulletNotInTheLibrary() {
        GunProfile p = new GunProfile();
        p.ammoId = -1;
        p.dc = 0;
        p.bc = 0.45;
        Global.saveProfileNumber = -1;
        GunProfileEditorActivity.editProfile = p;
        GunProfileEditorActivity editor = Robolectric.buildActivity(GunProfileEditorActivity.class).setup().get();
        editor.findViewById(R.id.bcUnits).performClick();
        assertEquals(1, p.dc);
        assertEquals(0.45, p.bc, 0.0005);
    }
}
