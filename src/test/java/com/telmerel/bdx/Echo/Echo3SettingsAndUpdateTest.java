/*
 * Links the app's own BluetoothLeService to a StandInDevice over BLE while an Echo3SightStandIn
 * answers the Wi-Fi side, then drives the settings screen and the Wi-Fi update screen. link first
 * uses joinSight for the Global Wi-Fi state, then swaps in a real service, wires the two sides to
 * each other and waits for btConnected. Both tests follow the same order: link, ask or open a
 * screen, wait for the sight's answer, then check what the sight holds.
 */
package com.telmerel.bdx.Echo;

import static com.telmerel.bdx.Waits.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.DFU.EchoDfuActivity;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;
import com.telmerel.bdx.standin.StandInDevice;

import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** An Echo3 sight's settings (over BLE) and its Wi-Fi update, as the sight page opens them. */
@RunWith(RobolectricTestRunner.class)
public class Echo3SettingsAndUpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The sight linked over BLE (the app's real link) with its Wi-Fi side behind it. */
    private StandInDevice link(Echo3SightStandIn wifi) {
        Echo3ReviewListTest.joinSight(wifi, "E3BDX-0001");
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // joinSight left btConnected true; clearing it makes the wait below prove that the real
        // BLE link came up.
        Global.btConnected = false;
        StandInDevice sight = new StandInDevice("E3BDX-0001", "00:11:22:33:44:30").start();
        // Lines the sight passes on for Wi-Fi go to the Echo3SightStandIn, with its checked
        // exceptions rethrown unchecked to fit the lambda; its replies go back over BLE through
        // sight.send.
        sight.wifi = line -> { try { wifi.command(line); } catch (Exception e) { throw new RuntimeException(e); } };
        wifi.ble = sight::send;
        Global.sightAddress = sight.device.getAddress();
        // A real service replaces the one joinSight installed, so the settings travel over the BLE
        // link rather than as :WFICMD lines.
        Global.mBluetoothLeService = new BluetoothLeService();
        Global.mBluetoothLeService.initialize(app);
        Global.mBluetoothLeService.connect(app, sight.device);
        until(() -> Global.btConnected, 5);
        Global.connected_device_type = 2;
        return sight;
    }

    @Test
    public void settingChangedOnTheSettingsScreenReachesTheSight() throws Exception {
        try (Echo3SightStandIn wifi = new Echo3SightStandIn(folder.getRoot())) {
            StandInDevice sight = link(wifi);
            // Seven fields; the waits and checks below read the sixth, 1200, as the velocity
            // threshold and the fifth, 500, as the energy threshold.
            sight.sightSettings = "0,2,0,1,500,1200,0";
            Global.mBluetoothLeService.send_echo_sight_data_dump(false);
            until(() -> DeviceData.sight_velocity_threshold == 1200, 5);
            // the sight page asks with :DD as well: the :SE answer reads as the same settings
            DeviceData.sight_velocity_threshold = 0;
            Global.mBluetoothLeService.send_sight_data_dump(false);
            until(() -> DeviceData.sight_velocity_threshold == 1200, 5);
            assertEquals(500, DeviceData.sight_energy_threshold);
            ActivityController<EchoSettingsActivity> screen = Robolectric.buildActivity(EchoSettingsActivity.class).setup();
            TextView levelPlex = screen.get().findViewById(R.id.tv_level_plex);
            levelPlex.performClick();
            // Clicking the level setting turns the first field from 0 to 1 on the sight, shown as
            // 0.5°, with the other six fields unchanged.
            until(() -> sight.sightSettings.startsWith("1,"), 5);
            screen.pause().stop();

            assertEquals("0.5°", levelPlex.getText().toString());
            assertEquals("1,2,0,1,500,1200,0", sight.sightSettings);
        }
    }

    @Test
    public void wifiUpdateServesTheImageTheSightFetchesAndCompletes() throws Exception {
        try (Echo3SightStandIn wifi = new Echo3SightStandIn(folder.getRoot())) {
            link(wifi);
            ActivityController<EchoDfuActivity> screen = Robolectric.buildActivity(EchoDfuActivity.class).setup();
            // ProgressDialog is itself an AlertDialog, so it is excluded to wait for the result
            // dialog rather than the progress shown during the update.
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 20);
            AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
            screen.pause().stop().destroy();

            assertEquals("ECHO3 Sight Update Complete.", shadowOf(done).getMessage().toString());
            byte[] image;
            try (InputStream in = app.getAssets().open("echo3_esp32.bin")) { image = in.readAllBytes(); }
            // The sight must have received exactly the bundled echo3_esp32.bin; the length check
            // keeps two empty arrays from passing as equal.
            assertArrayEquals(image, wifi.update);
            assertTrue(image.length > 0);
        }
    }
}
