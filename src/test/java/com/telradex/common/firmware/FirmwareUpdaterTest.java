/*
 * Drives FirmwareUpdater as a host app would, against a StandInDevice put into its DFU bootloader
 * before the screen opens. open prepares the device, binds BluetoothLeFirmwareService, enables
 * location, sets the static firmware asset and bootloader name, and waits for the permission
 * request. update grants that request, creates the FirmwareUpdateService the updater asked to
 * start, because Robolectric only records started services, and waits for the screen to finish.
 * The tests then compare what the device received with the entries of the firmware zip.
 */
package com.telradex.common.firmware;

import static com.telmerel.bdx.Waits.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;

import com.telmerel.bdx.standin.StandInDevice;
import com.telradex.common.HostApp;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The BLE firmware updater as a host app opens it, against a stand-in device in its DFU bootloader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class FirmwareUpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; stopDevice runs after every test, so each test must call open or update first.
     */
    private StandInDevice device;

    @After
    public void stopDevice() {
        device.stop();
    }

    /** The host names the firmware asset and the bootloader's name and opens the updater, which asks for the scan. */
    private FirmwareUpdater open(boolean refuseInit) {
        device = new StandInDevice("K3KBDX-0001", "00:11:22:33:44:30");
        // When true the device refuses the init packet, which is the path the cancel test takes.
        device.dfuRefuseInit = refuseInit;
        device.enterUpdateMode();
        device.start();
        // Robolectric does not bind services by itself; this hands back the binder of a created
        // BluetoothLeFirmwareService whenever something binds to that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeFirmwareService.class),
                Robolectric.setupService(BluetoothLeFirmwareService.class).onBind(new Intent()));
        // BLE scanning on Android needs location services on, so the updater finds them enabled.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        FirmwareUpdater.firmwareSource = "k3k_mono_17.020.zip";
        FirmwareUpdater.dfuNameSearch = device.updateName.toLowerCase(Locale.US);

        ActivityController<FirmwareUpdater> screen = Robolectric.buildActivity(FirmwareUpdater.class).setup();
        FirmwareUpdater updater = screen.get();
        // The helpers below read this request, so the test waits until the updater has asked for a
        // permission.
        until(() -> shadowOf(updater).getLastRequestedPermission() != null, 5);
        return updater;
    }

    /** The updater opened; the user grants the scan. */
    private FirmwareUpdater update(boolean refuseInit) {
        FirmwareUpdater updater = open(refuseInit);
        ShadowActivity.PermissionsRequest asked = shadowOf(updater).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Calls the callback directly; a new int array is all zeros, which is PERMISSION_GRANTED
        // for every permission asked for.
        updater.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);

        // the system runs the DFU service the updater starts
        until(() -> dfuStarted() != null, 10);
        // Uses the recorded intent to create the service and deliver one start command.
        Robolectric.buildService(FirmwareUpdateService.class, dfuStarted()).create().startCommand(0, 1);
        // The updater finishing is the end signal on both the success and the cancel path.
        until(updater::isFinishing, 30);
        return updater;
    }

    /**
     * Returns the first recorded start of FirmwareUpdateService, or null until the updater has
     * started one.
     */
    private Intent dfuStarted() {
        return shadowOf(app).getAllStartedServices().stream()
                .filter(i -> FirmwareUpdateService.class.getName().equals(i.getComponent().getClassName())).findFirst().orElse(null);
    }

    /**
     * Reads one entry from the same asset the updater was pointed at, throwing an IOException
     * naming the entry when the zip lacks it.
     */
    private byte[] inZip(String name) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(app.getAssets().open(FirmwareUpdater.firmwareSource))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (e.getName().equals(name)) return zip.readAllBytes();
        }
        throw new IOException(name);
    }

    @Test
    public void updateHandsTheZipToTheBootloaderAndEndsOk() throws IOException {
        FirmwareUpdater updater = update(false);

        assertEquals(Activity.RESULT_OK, shadowOf(updater).getResultCode());
        // The init packet the device got must equal application.dat, and the image must equal
        // application.bin.
        assertArrayEquals(inZip("application.dat"), device.dfuInit);
        assertArrayEquals(inZip("application.bin"), device.dfuImage);
        assertFalse("back in the application", device.updating);
    }

    @Test
    public void cancelledPermissionRequestStartsNoScan() {
        FirmwareUpdater updater = open(false);
        // Empty arrays, as when the user dismisses the dialog, must leave scanStarted false.
        updater.onRequestPermissionsResult(shadowOf(updater).getLastRequestedPermission().requestCode, new String[0], new int[0]);

        assertFalse(updater.scanStarted);
    }

    @Test
    public void initPacketRefusedByTheBootloaderCancelsTheUpdate() {
        FirmwareUpdater updater = update(true);

        assertTrue(updater.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(updater).getResultCode());
        // With the init packet refused, no image reaches the device.
        assertNull(device.dfuImage);
    }
}
