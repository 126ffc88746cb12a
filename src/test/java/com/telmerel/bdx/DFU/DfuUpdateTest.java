/*
 * Runs DfuActivity's two firmware update paths against a connected StandInDevice and checks both
 * the device side and the dialogs shown. linked recreates the state the activity is opened from:
 * connected, with the firmware version read through a data dump. update builds the intent that
 * selects the MCU or BLE path. The MCU path is followed to an outcome dialog and to the
 * bootloader's recorded blocks and flash. The BLE path is followed until the activity starts
 * DfuService; the test then checks that start intent and how a progress broadcast reaches the
 * progress dialog.
 */
package com.telmerel.bdx.DFU;

import static com.telmerel.bdx.Waits.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.standin.StandInDevice;

import java.io.InputStream;
import java.util.Arrays;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The BLE firmware updates DfuActivity runs, as the rangefinder page's update prompt opens it. */
@RunWith(RobolectricTestRunner.class)
public class DfuUpdateTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInDevice rangefinder;

    /** The rangefinder page's state: the device saved, linked and its version read. */
    private void linked(String name)
    {
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Global.btConnected = false;
        rangefinder = new StandInDevice(name, "00:11:22:33:44:10").start();
        // The device reports "24.150", which the wait below expects parsed as mcu_fw_version
        // 24150. deviceType is the name up to its first '-', e.g. "K2400BDX-0001" gives
        // "K2400BDX".
        rangefinder.firmware = "24.150";
        rangefinder.deviceType = name.substring(0, name.indexOf('-'));
        Global.BDX_RANGEFINDER_NAME = name;
        Global.rangefinderAddress = rangefinder.device.getAddress();
        Global.mBluetoothLeService = new BluetoothLeService();
        Global.mBluetoothLeService.initialize(app);
        Global.mBluetoothLeService.connect(app, rangefinder.device);
        until(() -> Global.btConnected, 5);
        Global.mBluetoothLeService.send_rangefinder_data_dump();
        until(() -> DeviceData.mcu_fw_version == 24150, 5);
    }

    private static Intent update(boolean mcu)
    {
        // Exactly one of UPDATE_MCU and UPDATE_BLE is true, as chosen by mcu.
        return new Intent(RuntimeEnvironment.getApplication(), DfuActivity.class).putExtra("UPDATE_TYPE", "UPDATE_TYPE_KILO")
                .putExtra("UPDATE_MCU", mcu).putExtra("UPDATE_BLE", !mcu);
    }

    private static String dialogTitle()
    {
        // A non-null result means an outcome dialog is up; its title tells success from failure.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the progress dialog stands until the update ends
        return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void mcuUpdateProgramsTheImageBlockByBlockAndFinishes() throws Exception
    {
        linked("K2400BDX-0001");
        Robolectric.buildActivity(DfuActivity.class, update(true)).setup();
        // Waits until an outcome dialog appears.
        until(() -> dialogTitle() != null, 30);

        assertEquals("Update Complete", dialogTitle());
        assertTrue(rangefinder.bootloader.done);
        // The bootloader must have recorded the single block entry "512@0". Its flash, compared
        // only over the asset's length, must hold the bundled K2400.bin byte for byte.
        assertEquals(Arrays.asList("512@0"), rangefinder.bootloader.blocks);
        byte[] image;
        try (InputStream in = app.getAssets().open("K2400.bin")) { image = in.readAllBytes(); }
        assertArrayEquals(image, Arrays.copyOf(rangefinder.bootloader.flash, image.length));
    }

    @Test
    public void mcuUpdateRefusedByTheBootloaderFails()
    {
        linked("K2400BDX-0001");
        // nak makes the bootloader refuse. The activity must then show the failure title with no
        // block written.
        rangefinder.bootloader.nak = true;
        Robolectric.buildActivity(DfuActivity.class, update(true)).setup();
        until(() -> dialogTitle() != null, 30);

        assertEquals("Update Failed", dialogTitle());
        assertTrue(rangefinder.bootloader.blocks.isEmpty());
    }

    @Test
    public void bleUpdateUnlocksFindsTheUpdateDeviceAndStartsDfuServiceWithTheZip()
    {
        linked("K3KBDX-0001");
        Robolectric.buildActivity(DfuActivity.class, update(false)).setup().get();
        // The BLE path ends by starting a service, so the wait is on Robolectric's record of
        // started services.
        until(() -> shadowOf(app).peekNextStartedService() != null, 20);

        String unlock = ":DU," + BluetoothLeService.create_unlock_code(rangefinder.name);
        // The unlock line, framed as in a data dump, must be among the lines the device received,
        // and the device must be in its update state.
        assertTrue(rangefinder.received.contains(BluetoothLeService.AppendCheckSum(unlock).trim()));
        assertTrue(rangefinder.updating);
        Intent dfu = shadowOf(app).getNextStartedService();
        assertNotNull(dfu);
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        // DfuService must target rangefinder.updateDevice's address.
        assertEquals(rangefinder.updateDevice.getAddress(), dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The firmware zip is matched by file name only.
        assertTrue(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH).endsWith("/k3k_mono_17.020.zip"));

        // the service's progress reaches the progress dialog
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, 40).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, rangefinder.updateDevice.getAddress()));
        // A condition that never holds is used only to let time pass so the broadcast reaches the
        // dialog before it is read.
        until(() -> false, 1);
        // The latest dialog is the progress dialog, showing the value carried in EXTRA_DATA.
        assertEquals(40, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }
}
