/*
 * Each test starts a StandInDevice sight, points the static Global, Preferences and DeviceData
 * state at it and saves an active GunProfile. It then opens SightActivity and waits until the page
 * has connected and stopped sending. The assertions read the lines the device received, mainly the
 * last ":SH" line of eight holds, and compare them with holds recomputed through Ballistics for
 * the same ranges. savedSightIsOn resets the static state because that state outlives each test.
 * close ends every opened screen before stopping the device, so the page's threads finish first.
 */
package com.telmerel.bdx.Sight;

import static com.telmerel.bdx.Waits.run;
import static com.telmerel.bdx.Waits.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.Profiles.GunProfile;
import com.telmerel.bdx.Profiles.Profiles;
import com.telmerel.bdx.R;
import com.telmerel.bdx.WeatherStandIn;
import com.telmerel.bdx.standin.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The sight page and sight settings with a stand-in sight, opened as from the main page. */
@RunWith(RobolectricTestRunner.class)
public class SightActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller a test opens. The settings test swaps the sight page for the settings
     * screen, so close ends whichever screen is left.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private StandInDevice sight;

    @Before
    public void savedSightIsOn()
    {
        sight = new StandInDevice("S3BDX-0021", "00:11:22:33:21:02").start();
        Global.BDX_SIGHT_NAME = sight.name;
        Global.sightAddress = sight.device.getAddress();
        Global.BDX_RANGEFINDER_NAME = null;
        // Both flags start false, so each test sees the page connect and receive the data dump
        // afresh.
        Global.btConnected = Global.received_sight_data_dump = false;
        Global.mBluetoothLeService = Robolectric.setupService(BluetoothLeService.class);
        DeviceData.temp = 59;
        DeviceData.alt = 0;
        Preferences.sight_hold_type = 1;
        Preferences.application_temp_units = 1;
        // Eight enabled holds at 100 to 800 in steps of 100. expectedHolds computes one elevation
        // for each entry, so the :SH line carries eight values.
        Preferences.sightHoldStatus = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
        Preferences.gunSightHoldRanges = new double[]{100, 200, 300, 400, 500, 600, 700, 800};
        GunProfile active = new GunProfile();
        active.pro = "Active";
        active.mv = 2950;
        active.valid = active.checked = 1;
        // The profile is saved with valid and checked set. expectedHolds reloads it through
        // loadActiveProfile and asserts that mv 2950 came back.
        Profiles.saveProfile(active, false);
    }

    @After
    public void close()
    {
        for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
        sight.stop();
        run(400); // the page's threads see the pause and end
    }

    @Test
    public void holdsOfTheActiveProfileReachTheSight()
    {
        SightActivity page = openConnectedPage();

        String line = lastHolds();
        assertEquals("Active", text(page, R.id.tv_gun_profile_name).trim());
        assertTrue("no Echo entries on this sight", !page.findViewById(R.id.tv_echo_images).isShown());
        // The checksum covers everything before the last comma: the XOR of all its characters,
        // then XOR 0xA6, as two upper-case hex digits. For a body "AB" that is 0x41^0x42 = 0x03,
        // then 0xA5, sent as "A5".
        String body = line.substring(0, line.lastIndexOf(','));
        int cs = 0;
        for (char c : body.toCharArray()) cs ^= c;
        assertEquals(String.format("%02X", cs ^ 0xA6), line.substring(line.lastIndexOf(',') + 1));
        assertEquals(expectedHolds(), body);
    }

    @Test
    public void enteredTemperatureChangesTheHoldsSentToTheSight()
    {
        SightActivity page = openConnectedPage();
        // This is the holds line before the edit. The until call below waits for a different line,
        // since the page sends the new holds later.
        String cool = lastHolds();

        EditText temp = page.findViewById(R.id.et_temp);
        temp.setText("100");
        temp.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> !lastHolds().equals(cool));

        assertEquals(100, DeviceData.temp, 0);
        assertEquals(expectedHolds(), lastHolds().substring(0, lastHolds().lastIndexOf(',')));
        // Index 0 of the split is ":SH", so index 8 is the eighth hold, the 800 range, matching
        // calculatedSubtensions[7]. At 100 that hold must be smaller than at 59.
        assertTrue(Global.calculatedSubtensions[7] < Double.parseDouble(cool.split(",")[8])); // warm air, less drop
    }

    @Test
    public void weatherTemperatureAndGpsAltitudeAtTheFixAreTaken() throws Exception
    {
        try (WeatherStandIn weather = new WeatherStandIn())
        {
            weather.kelvin = 310.928; // 100 °F, from the stand-in only
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(45.5);
            here.setLongitude(-110.25);
            here.setAltitude(1000);
            // Grants permission, turns location and the GPS provider on and supplies a fix, so the
            // page can read latitude, longitude and altitude.
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
            shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
            SightActivity page = openConnectedPage();

            page.findViewById(R.id.iv_temperature).performClick();
            // Polled because the weather request finishes off the main thread. 310.928 K converts
            // to 100.0 °F.
            until(() -> Math.abs(DeviceData.temp - 100) < 0.01);
            assertEquals("100", text(page, R.id.et_temp));
            page.findViewById(R.id.iv_altitude).performClick();
            // 1000 m from the fix times 3.28084 ft per metre.
            assertEquals(3280.84, DeviceData.alt, 0.01);
        }
    }

    @Test
    public void settingsAreReadFromTheSightAndWrittenBack()
    {
        // This is the settings line the device reports when asked; the settings screen shows these
        // values.
        sight.sightSettings = "2,1,0,1,0,0,0,0,1";
        SightActivity page = openConnectedPage();

        page.findViewById(R.id.iv_settings).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SightSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The click only records the intent, so the test builds the settings screen itself. The
        // old page is paused first, the new one is set up, and then the old one is stopped.
        ActivityController<? extends Activity> left = screens.remove(0).pause(); // its threads end
        screens.add(Robolectric.buildActivity(SightSettingsActivity.class, next).setup());
        left.stop();
        SightSettingsActivity settings = (SightSettingsActivity) screens.get(0).get();
        assertEquals("1°", text(settings, R.id.tv_pref_101));
        assertEquals("1 min", text(settings, R.id.tv_pref_102));
        assertEquals("On", text(settings, R.id.tv_pref_109));

        // Clicking the second setting raises it from 1 to 2. The screen writes the whole line
        // back, and the device stores it.
        settings.findViewById(R.id.tv_pref_102).performClick();
        until(() -> sight.sightSettings.equals("2,2,0,1,0,0,0,0,1"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private SightActivity openConnectedPage()
    {
        screens.add(Robolectric.buildActivity(SightActivity.class).setup());
        // the page sends holds and settings once the sight reported BDC on; then it only polls
        until(() -> Global.btConnected && sent(":SE,") > 0);
        // Waits in rounds of 1500 ms until the :SE count stays the same over one round. The start
        // value of -1 forces at least one round. For example, counts of 1, then 2, then 2 stop
        // after two rounds.
        for (long sends = -1; sends != sent(":SE,"); run(1500)) sends = sent(":SE,");
        return (SightActivity) screens.get(0).get();
    }

    /** The holds the page computes for the active profile, in the :SH line the sight reads. */
    private static String expectedHolds()
    {
        // Rebuilds the expected line from Ballistics.calculate_ballistics for each hold range,
        // writing the absolute elevation to two decimals. Locale.US keeps the decimal point a dot
        // whatever the default locale is.
        GunProfile active = Profiles.loadActiveProfile();
        assertEquals(2950, active.mv, 0);
        StringBuilder sh = new StringBuilder(":SH");
        for (int i = 0; i < 8; i++)
        {
            Ballistics.calculate_ballistics(Preferences.gunSightHoldRanges[i]);
            sh.append(String.format(Locale.US, ",%.2f", Math.abs(Ballistics.core.elevation)));
        }
        return sh.toString();
    }

    private long sent(String command)
    {
        return sight.received.stream().filter(line -> line.startsWith(command)).count();
    }

    private String lastHolds()
    {
        String last = "";
        for (String line : sight.received) if (line.startsWith(":SH,")) last = line;
        return last;
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void until(BooleanSupplier condition)
    {
        // runUntil reports false on timeout, and the failure message lists every line the sight
        // received.
        if (!runUntil(condition)) fail("timed out; the sight heard " + sight.received);
    }
}
