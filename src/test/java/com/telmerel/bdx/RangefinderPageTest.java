/*
 * Tests the rangefinder page and its related screens against a StandInDevice that records every
 * line it receives. open resets the shared Global and DeviceData state, starts the device, creates
 * a new BluetoothLeService, builds RangefinderActivity and waits for the device's data dump.
 * waitFor and heard poll the recorded lines while advancing the main looper. The tests cover the
 * per-cycle send and pushed solutions, manual range and entry limits, a one-time profile transfer,
 * settings and reticle alignment writes, sending a ranged point to a map, and muzzle-velocity
 * calibration.
 */
package com.telmerel.bdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.OnX.OnXActivity;
import com.telmerel.bdx.Profiles.ProfileTransfer;
import com.telmerel.bdx.Profiles.Profiles;
import com.telmerel.bdx.standin.StandInDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The rangefinder page, its settings, reticle alignment and calibration screens, with the stand-in rangefinder. */
@RunWith(RobolectricTestRunner.class)
public class RangefinderPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInDevice rangefinder;
    /**
     * Kept so close can run the page's lifecycle to destroy. It stays null in the calibration
     * tests, which build their own controller.
     */
    private ActivityController<? extends Activity> page;

    /**
     * Polls up to 200 rounds. Each round advances the main looper by 100 ms and sleeps 50 ms for
     * the device's thread, about 10 s of wall time at most. On timeout the failure message lists
     * every line the device received.
     */
    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Global.sleep(50);
        }
        assertTrue(String.valueOf(rangefinder.received), condition.getAsBoolean());
    }

    /**
     * Lines are kept for the whole test, so a line from earlier in the test also matches.
     */
    private boolean heard(String prefix) {
        return rangefinder.received.stream().anyMatch(line -> line.startsWith(prefix));
    }

    private RangefinderActivity open(String name) {
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Global.curProfile = Profiles.loadActiveProfile();           // as MainActivity does
        // These statics outlive a test, and clearing them stops an earlier connection or reading
        // from satisfying the waits.
        Global.btConnected = Global.device_connecting = Global.received_rangefinder_data_dump = false;
        DeviceData.range = DeviceData.el = DeviceData.wd1 = 0;
        rangefinder = new StandInDevice(name, "00:11:22:33:44:55").start();
        Global.BDX_RANGEFINDER_NAME = name;
        // Name and address are set before the page is built, so the page can find this device.
        Global.rangefinderAddress = rangefinder.device.getAddress();
        Global.mBluetoothLeService = new BluetoothLeService();
        Global.mBluetoothLeService.initialize(app);
        page = Robolectric.buildActivity(RangefinderActivity.class).setup();
        // The page is returned only after the data dump has arrived, so every test starts
        // connected.
        waitFor(() -> Global.received_rangefinder_data_dump);
        return (RangefinderActivity) page.get();
    }

    private String text(int id) {
        return ((TextView) page.get().findViewById(id)).getText().toString();
    }

    @After
    public void close() {
        // Each is null when the test never called open.
        if (page != null) page.pause().stop().destroy();
        if (rangefinder != null) rangefinder.stop();
    }

    @Test
    public void sendsProfileEachCycleAndShowsPushedSolutionAndManualRange() {
        open("K3KBDX-0001");
        waitFor(() -> heard(":BP,"));                      // profile and environment, each cycle

        // The pushed elevation of -4.5 is shown as 4.50 without its sign, and the wind of 1.25 as
        // 1.25.
        rangefinder.pushSolution(300, -4.5, 1.25, 2300, 2050);
        waitFor(() -> text(R.id.tv_el).equals("4.50"));
        assertEquals("1.25", text(R.id.tv_wd));
        assertTrue(text(R.id.tv_range), text(R.id.tv_range).startsWith("300"));

        // The range the device reports next. The range button makes the page ask for it, which the
        // device records as a line starting :MR.
        rangefinder.range = 450;
        page.get().findViewById(R.id.ll_range_button).performClick();
        waitFor(() -> text(R.id.tv_range).startsWith("450"));
        assertTrue(heard(":MR"));

        // a typed temperature above the maximum is set to it, on the page and on the device
        Preferences.application_temp_units = Preferences.TEMP_F;
        EditText temp = page.get().findViewById(R.id.et_temp);
        temp.setText("200");
        // IME_ACTION_DONE runs the same handling as a user finishing the entry.
        temp.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> heard(":TO,S,"));
        assertTrue(rangefinder.received.toString(), heard(":TO,S,150.00"));
        assertEquals(150, DeviceData.temp, 0);

        // a wind speed entry left empty keeps the wind speed
        double ws = DeviceData.ws;
        EditText wind = page.get().findViewById(R.id.et_ws);
        wind.setText("");
        wind.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // No wait is needed, because an empty entry changes nothing.
        assertEquals(ws, DeviceData.ws, 0);
    }

    @Test
    public void eliteRangefinderGetsTheSyncedProfilesInTheTransferFramingOnce() {
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Global.curProfile = Profiles.loadActiveProfile();
        Global.curProfile.valid = 1;                              // a saved profile, marked for sync
        Global.curProfile.sync();
        open("K10KBDX-0001");
        waitFor(() -> heard(":PC,"));
        // The expected lines come from the same ProfileTransfer the app uses, so this checks order
        // and framing, not the encoding.
        List<String> sent = new ProfileTransfer(Global.curProfile).generateCommandString();
        List<String> received = rangefinder.received;
        // The search for each expected line starts at :AG,01.
        int at = received.indexOf(":AG,01");
        assertTrue(received.toString(), at >= 0);
        sent.add(":CP,S,0,EC\r");                                 // then the active profile's index
        for (String line : sent) {                                // in order, each acked before the next
            // Each line is searched from the previous match onward, so the lines must appear in
            // this order.
            at = received.subList(at, received.size()).indexOf(line.trim()) + at;
            assertTrue(line, received.get(at).equals(line.trim()));
        }
        // the saved hash keeps the reconnection from syncing again
        waitFor(() -> rangefinder.isConnected() && Global.received_rangefinder_data_dump && heard(":BP,"));
        assertEquals(1, received.stream().filter(line -> line.startsWith(":AG")).count());
    }

    @Test
    public void settingsAndReticleAlignmentScreensWriteToTheDevice() {
        open("K3KBDX-0001");
        ActivityController<RangefinderSettingsActivity> settings = Robolectric.buildActivity(RangefinderSettingsActivity.class).setup();
        // Brightness is read before the tap, so the expected value is one lower, found in the
        // third comma field of the device's settings.
        int brightness = DeviceData.rangefinder_brightness;
        settings.get().findViewById(R.id.tv_rangefinder_brightness).performClick();
        waitFor(() -> rangefinder.settings.split(",")[2].equals(String.valueOf(brightness - 1)));

        settings.get().findViewById(R.id.tv_rangefinder_reticle_alignment).performClick();
        // Settings starts the alignment screen with an intent, and that intent is used to build it
        // here.
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        ReticleAlignmentActivity alignment = Robolectric.buildActivity(ReticleAlignmentActivity.class, next).setup().get();
        alignment.findViewById(R.id.iv_reticle_horizontal_button).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));       // left edge: one step left
        waitFor(() -> heard(":RA,S,-1,0"));
        assertTrue(rangefinder.received.toString(), heard(":RA,M,1") && heard(":RA,G"));
        // Settings has its own controller, so it is destroyed here; close only handles the page.
        settings.pause().stop().destroy();
    }

    @Test
    public void rangedPointGoesToTheOnXPromotionOrGoogleMaps() {
        open("K3KBDX-0001");
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.0);
        here.setLongitude(-110.0);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        // The device reports a range of 500 while a location is available, so the page has a point
        // to send.
        rangefinder.pushRange(500);
        waitFor(() -> DeviceData.range == 500);

        Preferences.application_waypoint_export = Preferences.WAYPOINT_ONXPHONE;   // onX is not installed
        page.get().findViewById(R.id.ll_sendto_map).performClick();
        // With the export preference set to the phone app, the page opens OnXActivity.
        assertEquals(OnXActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Global.BDX_RANGEFINDER_NAME = "K10KBDX-0001";                  // Google Maps is offered for Elite models
        Preferences.application_waypoint_export = Preferences.WAYPOINT_GOOGLE;
        page.get().findViewById(R.id.ll_sendto_map).performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The query begins with the latitude to two decimals.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:0,0?q=45.00"));
    }

    @Test
    public void calibrationTruesTheMuzzleVelocityFromTheObservedDrop() {
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Global.curProfile = Profiles.loadActiveProfile();
        // The original mv, to show that calculating alone leaves the profile unchanged.
        double mv = Global.curProfile.mv;
        ActivityController<CalibrationActivity> cal = Robolectric.buildActivity(CalibrationActivity.class).setup();
        ((TextView) cal.get().findViewById(R.id.et_mv_rng)).setText("600");
        ((TextView) cal.get().findViewById(R.id.et_mv_drop)).setText("10");
        cal.get().findViewById(R.id.tv_calc).performClick();
        // The same 600 range with twice the drop, 20 instead of 10, must give a lower muzzle
        // velocity.
        double fromSmallDrop = CalibrationActivity.calced_mv;
        ((TextView) cal.get().findViewById(R.id.et_mv_drop)).setText("20");
        cal.get().findViewById(R.id.tv_calc).performClick();
        assertTrue(fromSmallDrop + " > " + CalibrationActivity.calced_mv, CalibrationActivity.calced_mv < fromSmallDrop);
        assertEquals(mv, Global.curProfile.mv, 0);                     // calculating changes nothing yet

        // Setting writes the computed value into the active profile and raises Global.shouldSync.
        cal.get().findViewById(R.id.tv_set_mv).performClick();
        assertEquals(CalibrationActivity.calced_mv, Profiles.loadActiveProfile().mv, 0.01);
        assertTrue(Global.shouldSync);
        cal.pause().stop().destroy();
    }

    @Test
    public void calibrationStoresTheSecondDsfWithTheTruedMvOnceCalculated() {
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Global.curProfile = Profiles.loadActiveProfile();
        ActivityController<CalibrationActivity> cal = Robolectric.buildActivity(CalibrationActivity.class).setup();
        // After one calculation, the second DSF button is enabled.
        calculate(cal);
        assertTrue(cal.get().findViewById(R.id.tv_set_dsf2).isEnabled());

        cal.pause().resume();                                          // Calculate is to run again
        assertTrue(!cal.get().findViewById(R.id.tv_set_dsf2).isEnabled());

        calculate(cal);
        cal.get().findViewById(R.id.tv_set_dsf2).performClick();
        // Setting the second DSF also stores the trued muzzle velocity and opens the rangefinder
        // page.
        assertEquals(CalibrationActivity.calced_mv, Profiles.loadActiveProfile().mv, 0.01);
        assertEquals(RangefinderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedActivity());   // the page opens once
        cal.pause().stop().destroy();
    }

    /**
     * Fills both calibration pairs, 600 with drop 20 and 1000 with drop 40, then runs the
     * calculation.
     */
    private static void calculate(ActivityController<CalibrationActivity> cal) {
        ((TextView) cal.get().findViewById(R.id.et_mv_rng)).setText("600");
        ((TextView) cal.get().findViewById(R.id.et_mv_drop)).setText("20");
        ((TextView) cal.get().findViewById(R.id.et_dsf_rng)).setText("1000");
        ((TextView) cal.get().findViewById(R.id.et_dsf_drop)).setText("40");
        cal.get().findViewById(R.id.tv_calc).performClick();
    }
}
