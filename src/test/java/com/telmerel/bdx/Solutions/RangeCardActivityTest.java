/*
 * Each test opens RangeCardActivity for the GunProfile placed in the static
 * RangeCardActivity.gunProfile. setUp fixes the units and weather and stores a range of 100 to 500
 * in steps of 100 under index 3. The test then reads the rows of ll_rcItems and compares them with
 * Ballistics.calculate_ballistics_elite results for that profile. Tests change static Preferences
 * and DeviceData, so closeCards pauses every opened card and restores the range and wind units.
 */
package com.telmerel.bdx.Solutions;

import static com.telmerel.bdx.Waits.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.Convert;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.Profiles.GunProfile;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Service.MailerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RangeCardActivityTest {
    /**
     * Its storageIndex of 3 matches the index the settings and targets are stored under here.
     */
    private GunProfile card;

    @Before
    public void setUp() {
        // a phone with Bluetooth LE, and the app's BLE service as MainActivity binds it
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Global.mBluetoothLeService = Robolectric.setupService(BluetoothLeService.class);
        Preferences.application_range_units = Preferences.YARDS;
        Preferences.application_wind_speed_units = Preferences.MPH;
        Preferences.application_temp_units = Preferences.TEMP_F;
        // Wind of 10 from 90 degrees, which the mail later shows as 3 o'clock; the wind test moves
        // it to 270.
        DeviceData.temp = 59; DeviceData.ws = 10; DeviceData.wd = 90; DeviceData.alt = 0;
        // Kept apart from card, so the mail test can show that the card's own units are the ones
        // used.
        Global.curProfile = new GunProfile();
        Global.curProfile.pro = "Active";
        card = new GunProfile();
        card.pro = "Card Profile";
        card.storageIndex = 3;
        RangeCardActivity.gunProfile = card;
        // A range of 100 to 500 in steps of 100 gives five rows: 100, 200, 300, 400 and 500.
        RangeCardSettings settings = new RangeCardSettings(Global.prefs, 3);
        settings.setMinDistanceAndSave(100);
        settings.setMaxDistanceAndSave(500);
        settings.setStepAndSave(100);
    }

    /** Paused at the end, so that no card's polling thread outlives its test. */
    private final List<ActivityController<RangeCardActivity>> opened = new ArrayList<>();

    @After
    public void closeCards() {
        for (ActivityController<RangeCardActivity> c : opened) c.pause();
        // These settings are static and outlive the test, so units a test changed are put back.
        Preferences.application_range_units = Preferences.YARDS;
        Preferences.application_wind_speed_units = Preferences.MPH;
    }

    private ActivityController<RangeCardActivity> open() {
        ActivityController<RangeCardActivity> c = Robolectric.buildActivity(RangeCardActivity.class).setup();
        opened.add(c);
        return c;
    }

    private ActivityController<RangeCardActivity> openRangeCard() {
        ActivityController<RangeCardActivity> c = open();
        // This also presses btn_navRangeCard, which the ranged-target test skips by calling open
        // alone.
        c.get().findViewById(R.id.btn_navRangeCard).performClick();
        return c;
    }

    private static ViewGroup rows(Activity a) {
        return a.findViewById(R.id.ll_rcItems);
    }

    private static String cell(Activity a, int row, int id) {
        // row is a child index in ll_rcItems, and the text is trimmed before it is compared.
        return ((TextView) rows(a).getChildAt(row).findViewById(id)).getText().toString().trim();
    }

    @Test
    public void rowsFollowMinMaxStepAndTheRangeUnits() {
        RangeCardActivity a = openRangeCard().get();
        assertEquals(5, rows(a).getChildCount());
        assertEquals("100", cell(a, 0, R.id.et_rcRange));
        assertEquals("500", cell(a, 4, R.id.et_rcRange));

        // Metres keep the stored numbers 100 to 500; only the second line of the header shows the
        // unit.
        Preferences.application_range_units = Preferences.METERS;
        a = openRangeCard().get();
        assertEquals(5, rows(a).getChildCount());
        assertEquals("100", cell(a, 0, R.id.et_rcRange));
        assertEquals("[m]", ((TextView) a.findViewById(R.id.tv_rchRange)).getText().toString().split("\n")[1]);
    }

    @Test
    public void aRowHoldsTheSolversDropAndWindForTheCardsProfile() {
        RangeCardActivity a = openRangeCard().get();
        // Row 2 is 300: 100 plus two steps of 100.
        Ballistics.calculate_ballistics_elite(card, 300);
        // the solver answers in the profile's scope units (MOA here), shown as they are
        assertTrue(Ballistics.lastResult.elevation < 0);
        assertEquals(String.format("%.2f U", Math.abs(Ballistics.lastResult.elevation)), cell(a, 2, R.id.tv_rcElevation));
        assertEquals(String.format("%.2f", Ballistics.lastResult.tof), cell(a, 2, R.id.tv_rcTof));
        // Wind of 10 from 90 degrees must give a sideways correction above 0.1.
        assertTrue(Math.abs(Ballistics.lastResult.windage) > 0.1);
    }

    @Test
    public void changingTheWindDirectionChangesTheWindColumn() {
        ActivityController<RangeCardActivity> c = openRangeCard();
        String before = cell(c.get(), 4, R.id.tv_rcWindage);

        c.get().findViewById(R.id.tv_wdvalue).performClick();
        android.content.Intent request = shadowOf(c.get()).getNextStartedActivity();
        WindDirectionActivity clock = Robolectric.buildActivity(WindDirectionActivity.class, request).setup().get();
        View face = clock.iv_wind;
        // a tap left of the centre, just above it: wind from 9 o'clock
        float x = face.getWidth() / 2f - 20, y = face.getHeight() / 2f - 1;
        face.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(270.0, DeviceData.wd, 0.0);
        clock.finish();
        // The clock returns no data. The card is expected to redraw from DeviceData.wd, which the
        // tap already set.
        shadowOf(c.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        String after = cell(c.get(), 4, R.id.tv_rcWindage);
        // Going from 90 to 270 puts the wind on the other side, so exactly one of the two values
        // ends in L.
        assertTrue(before + " / " + after, before.endsWith("L") != after.endsWith("L"));
    }

    @Test
    public void emailedCardReachesTheMailerWithItsRowsAndProfile() throws Exception {
        // 10 mph is 16.09 km/h, which the body prints as 16.
        Preferences.application_wind_speed_units = Preferences.KPH;
        Global.curProfile.scope_units = Preferences.MILS;   // the active profile's units, not the card's
        try (MailerStandIn mailer = new MailerStandIn()) {
            RangeCardActivity a = openRangeCard().get();
            // Set after the card opens but before the export.
            Preferences.user_email = "shooter@localhost";
            a.findViewById(R.id.btn_rcExport).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Export first asks for confirmation, and the positive button sends the mail.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleUntil(() -> !mailer.messages.isEmpty(), 100);

            assertEquals(1, mailer.messages.size());
            Map<String, String> mail = mailer.messages.get(0);
            assertEquals("shooter@localhost", mail.get("email"));
            assertTrue(mail.get("subject").contains("Card Profile"));
            String body = mail.get("body");
            // Each range from 100 to 500 must appear as its own table cell.
            for (int range = 100; range <= 500; range += 100) assertTrue(body.contains("<td>" + range + "</td>"));
            assertTrue(body.contains("<b>Temperature: </b>59 "));
            // 10 mph, shown in kph
            assertTrue(body.contains("<b>Wind Speed: </b>16 "));
            assertTrue(body.contains("<b>Wind Direction: </b>3 o'clock"));
            // the card's MOA rows go out as solved and shown, in its units
            assertTrue(body.contains("Elevation [MOAs]"));
            // The body uses one decimal, where the screen uses two; 500 is the last row.
            Ballistics.calculate_ballistics_elite(card, 500);
            assertTrue(body.contains(String.format("<td>%.1f U</td>", Math.abs(Ballistics.lastResult.elevation))));
        }
    }

    @Test
    public void aRangedTargetInMetresIsStoredInYards() throws Exception {
        Preferences.application_range_units = Preferences.METERS;
        ActivityController<RangeCardActivity> c = open();
        // The focused range field of row 0 receives the ranged distance.
        rows(c.get()).getChildAt(0).findViewById(R.id.et_rcRange).requestFocus();
        DeviceData.range = 100;
        // A reading of 100 with the notification flag set arrives as a rangefinder report would,
        // and the card asks before storing it.
        DeviceData.receivedRangeNotification = true;
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 100);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 100 m is about 109.36 yd. Target 0 under index 3 is kept in yards whatever the display
        // units are.
        assertEquals(Convert.meters2yards(100), new Targets(Global.prefs, 3).getTarget(0), 0.5);
    }

    @Test
    public void settingsAndTargetsReadTheStoreTheySaveTo() {
        // A separate store with index 1: values written there read back from there, and
        // Global.prefs gains no key for index 1.
        SharedPreferences other = RuntimeEnvironment.getApplication().getSharedPreferences("other", Context.MODE_PRIVATE);
        new RangeCardSettings(other, 1).setMaxDistanceAndSave(900);
        new Targets(other, 1).setTargetAndSave(2, 350);
        assertEquals(900, new RangeCardSettings(other, 1).getMaxDistance());
        assertEquals(350, new Targets(other, 1).getTarget(2), 0.0);
        assertFalse(Global.prefs.contains("BDX-RANGE-CARD-SETTINGS-1"));
    }
}
