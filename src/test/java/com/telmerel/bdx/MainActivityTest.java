/*
 * Checks the launch path. Saved rangefinder and sight names go into preferences, then the splash
 * screen is built and must start MainActivity, and that very intent is used to build MainActivity.
 * The test then checks that the service got bound, the two name views, and each menu entry's
 * target screen through assertOpens. This includes the branch where Preferences.isSkipDeviceSetup
 * sends the device-setup entry to PairingActivity instead of DeviceSetupActivity.
 */
package com.telmerel.bdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telmerel.bdx.ApplicationSettings.ApplicationSettingsActivity;
import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Boilerplate.SplashScreenActivity;
import com.telmerel.bdx.DeviceSetup.DeviceSetupActivity;
import com.telmerel.bdx.Sight.SightActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainWithSavedDevicesAndEachEntryOpensItsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The sight name is saved as the string "null", and the screen is expected to show
        // Global.EMPTY_BODED_DEVICE for it.
        Global.prefs.edit().putString(Preferences.KEY_BDX_RANGEFINDER_NAME, "K1600BDX-000013")
                .putString(Preferences.KEY_BDX_SIGHT_NAME, "null").apply();
        // The binder registered here is what MainActivity's bind receives, so
        // Global.mBluetoothLeService can be set.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(new Intent()));

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs posted work so that it has finished before the service and the name views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(Global.mBluetoothLeService);
        assertEquals("K1600BDX-000013", ((TextView) main.findViewById(R.id.tv_rangefinder_name)).getText().toString());
        assertEquals(Global.EMPTY_BODED_DEVICE, ((TextView) main.findViewById(R.id.tv_sight_name)).getText().toString());

        assertOpens(main, R.id.ll_rangefinder, RangefinderActivity.class);
        assertOpens(main, R.id.ll_sight, SightActivity.class);
        assertOpens(main, R.id.tv_application_settings, ApplicationSettingsActivity.class);
        assertOpens(main, R.id.tv_device_setup, DeviceSetupActivity.class);
        // isSkipDeviceSetup is static and outlives this test, so it is reset in finally even when
        // the assertion fails.
        Preferences.isSkipDeviceSetup = Preferences.ON;
        try {
            assertOpens(main, R.id.tv_device_setup, PairingActivity.class);
        } finally {
            Preferences.isSkipDeviceSetup = Preferences.OFF;
        }
    }

    /**
     * Clicks the view with the given id and compares the next started activity's class name.
     * getNextStartedActivity removes the intent it returns, so each call sees only its own click.
     */
    private static void assertOpens(MainActivity main, int entry, Class<?> screen) {
        main.findViewById(entry).performClick();
        assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
