/*
 * Exercises bullet selection in two ways. The first goes through the screens, from the gun profile
 * editor down the caliber, maker and bullet lists. The second works directly against the
 * BulletLibrary singleton's grouping and matching. In the screen test, pick calls are chained:
 * each takes the intent the previous screen started, builds that screen and taps the row whose top
 * text matches. The last screen returns RESULT_OK, and the editor's static editProfile, which it
 * shares with the test, must then hold the chosen bullet's fields.
 */
package com.telmerel.bdx.BulletSelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmerel.bdx.BulletLibrary.Bullet;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Profiles.GunProfile;
import com.telmerel.bdx.Profiles.GunProfileEditorActivity;
import com.telmerel.bdx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BulletSelectionTest {

    @Test
    public void caliberMakerBulletFillsTheGunProfile() {
        Global.BDX_RANGEFINDER_NAME = "K1600BDX-000013";
        GunProfile profile = new GunProfile();
        profile.pro = "Test";
        // The profile starts with a different bullet and ammoId -1, so every field asserted at the
        // end can only have come from the selection.
        profile.bd = 0.224; profile.bl = 0.9; profile.bw = 55; profile.bc = 0.25; profile.ammoId = -1;
        GunProfileEditorActivity.editProfile = profile;
        ActivityController<GunProfileEditorActivity> editor = Robolectric.buildActivity(GunProfileEditorActivity.class).setup();

        editor.get().findViewById(R.id.idBulletDB).performClick();
        Activity caliber = pick(editor.get(), AmmoSelectCaliber.class, "0.308 (0.30 cal, 7.62mm)");
        Activity maker = pick(caliber, AmmoSelectManufacturer.class, "Sierra");
        Activity bullet = pick(maker, AmmoSelectBullet.class, "175gr MatchKing HPBT");
        assertTrue(bullet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(bullet).getResultCode());
        // The editor is paused and resumed, as on return from the bullet screens, before its
        // profile is read.
        editor.pause().resume();

        GunProfile edited = GunProfileEditorActivity.editProfile;
        assertEquals(1506, edited.ammoId);
        assertEquals("Sierra MatchKing HPBT", edited.pro_ammo);
        assertEquals(0.308, edited.bd, 1e-9);
        assertEquals(1.240, edited.bl, 1e-9);
        assertEquals(175.0, edited.bw, 1e-9);
        assertEquals(GunProfileEditorActivity.DRAG_CURVE_G7, edited.dc);
        assertEquals(0.243, edited.bc, 1e-9);
    }

    /** Opens the screen the last one started and taps the row with that title. */
    private static Activity pick(Activity from, Class<? extends Activity> screen, String title) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The started intent must name the expected screen class, so a wrong hop fails here rather
        // than at the row lookup.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // resumed twice, as on a return from the next screen: each row is listed once
        Activity list = Robolectric.buildActivity(screen, next).setup().pause().resume().get();
        ViewGroup rows = list.findViewById(R.id.linearLayoutInsertionPoint);
        View row = null;
        // Every row is scanned instead of stopping at the first match, so a title listed twice is
        // caught by the assertNull.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.textViewTop)).getText().toString().equals(title)) {
                assertNull("listed twice: " + title, row);
                row = rows.getChildAt(i);
            }
        }
        if (row == null) throw new AssertionError("no row " + title + " on " + screen.getSimpleName());
        // The click goes to the row's idListClick child. The list screen is returned so the next
        // pick reads the intent that click started.
        row.findViewById(R.id.idListClick).performClick();
        return list;
    }

    @Test
    public void libraryGroupsByCaliberAndMakerAndMatchesProfiles() {
        BulletLibrary library = BulletLibrary.getInstance();
        // The expected titles, counts and IDs depend on the bundled library data and its ordering.
        assertTrue(library.getVersion() > 0);
        assertEquals("0.224", library.getBulletsBySize().get(0).getTitle());
        assertEquals("Berger", library.getBulletsByVendor("0.308").get(0).getTitle());
        // getCount gives display text, such as "2 Bullets", not a number.
        assertEquals("2 Bullets", library.getBulletsByVendor("0.308").get(2).getCount());
        assertEquals(1505, library.getBulletsByVendorAndSize("Sierra", "0.308").get(0).getID());
        // An ID not in the library yields null.
        assertNull(library.getBulletByID(99999));

        // Name, weight, diameter and length must all agree: the same bullet at 168 grains finds
        // nothing.
        List<Bullet> matches = library.getMatchingBullets("Sierra MatchKing HPBT", 175, 0.308, 1.24);
        assertEquals(1, matches.size());
        assertEquals(1506, matches.get(0).id);
        assertTrue(library.getMatchingBullets("Sierra MatchKing HPBT", 168, 0.308, 1.24).isEmpty());
        // a profile's own BC or size is custom; the library's BC for its curve is not
        Bullet b = matches.get(0);
        assertTrue(!b.isCustom(0.308, 1.24, 175, GunProfileEditorActivity.DRAG_CURVE_G7, 0.243));
        assertTrue(b.isCustom(0.308, 1.24, 175, GunProfileEditorActivity.DRAG_CURVE_G1, 0.243));
        // A length that differs from the library's makes the bullet custom, even with the custom
        // drag curve and any BC.
        assertTrue(b.isCustom(0.308, 1.30, 175, GunProfileEditorActivity.DRAG_CURVE_CUSTOM, 1.0));
    }
}
