/*
 * Robolectric tests that a change made on the application settings screen reaches storage and
 * comes back after a simulated restart, or shows on another screen. Before each test the BLE
 * service is bound to a real Robolectric service instance. After each test the static Preferences
 * fields are reset. open runs MainActivity first and then the settings screen. restart resets the
 * statics and runs MainActivity again, so any value seen afterwards must have come from storage.
 */
package com.telmerel.bdx.ApplicationSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telradex.common.auth.Firebase;
import com.telradex.common.auth.SignOn;
import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.MainActivity;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.Profiles.CrossbowProfileEditorActivity;
import com.telmerel.bdx.Profiles.GunProfile;
import com.telmerel.bdx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsActivityTest {

    @Before
    public void bindTheBleService() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the binder that Robolectric returns to a bindService call for this component,
        // so screens that bind the BLE service get connected.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(new Intent()));
    }

    @After
    public void defaults() {
        restartDefaults();
    }

    private static ActivityController<ApplicationSettingsActivity> open() {
        // MainActivity is set up first so the settings it loads are in place before the settings
        // screen reads them.
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(ApplicationSettingsActivity.class).setup();
    }

    /** A "restart": the settings held in memory go back to their defaults before MainActivity loads them. */
    private static void restart() {
        restartDefaults();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void restartDefaults() {
        // These fields are static and outlive a test, so a changed value would otherwise carry
        // into the next test.
        Preferences.application_range_units = Preferences.YARDS;
        Preferences.isSkipDeviceSetup = 0;
        Preferences.setUsingTargetsOverlay(false);
    }

    @Test
    public void unitChangePersistsAcrossRestartAndShowsOnAnotherScreen() {
        Preferences.application_range_units = Preferences.YARDS;
        ActivityController<ApplicationSettingsActivity> settings = open();
        assertEquals("Application Software Build 001", ((TextView) settings.get().findViewById(R.id.tv_application_build)).getText().toString());
        TextView range = settings.get().findViewById(R.id.tv_range_units_value);
        range.performClick();
        // Starting from yards, one click on the value switches it to meters.
        assertEquals("Meters", range.getText().toString());
        settings.pause().stop().destroy();

        restart();
        // The editor reads the static editProfile, so a fresh profile is set before it starts. Its
        // zero-range unit label then follows the application's range unit.
        CrossbowProfileEditorActivity.editProfile = new GunProfile();
        CrossbowProfileEditorActivity editor = Robolectric.buildActivity(CrossbowProfileEditorActivity.class).setup().get();
        assertEquals("m", ((TextView) editor.findViewById(R.id.zrUnits)).getText().toString());
    }

    @Test
    public void skipSetupAndTargetOverlayAreReadBackAfterRestart() {
        ActivityController<ApplicationSettingsActivity> settings = open();
        // Set after open so the click starts from 0, and the check after restart expects ON.
        Preferences.isSkipDeviceSetup = 0;
        settings.get().findViewById(R.id.tv_skip_setup_value).performClick();
        Preferences.setUsingTargetsOverlay(true);
        // Only pause is run before the restart, so both values must have been stored by then.
        settings.pause();

        restart();
        assertEquals(Preferences.ON, Preferences.isSkipDeviceSetup);
        assertTrue(Preferences.isUsingTargetsOverlay());
    }

    @Test
    public void clearingDevicesEmptiesTheDevicesMainActivityShows() {
        // commit writes at once, so both saved device names are stored before the screen opens.
        Global.prefs.edit().putString(Preferences.KEY_BDX_RANGEFINDER_NAME, "BDX-R8 1234")
                .putString(Preferences.KEY_BDX_SIGHT_NAME, "BDX-S4 5678").commit();
        ActivityController<ApplicationSettingsActivity> settings = open();
        settings.get().findViewById(R.id.tv_clear_saved_devices_value).performClick();
        // The first idle lets the confirm dialog appear before its positive button is pressed; the
        // second lets the clearing work run.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh MainActivity shows EMPTY_BODED_DEVICE in both slots only if the stored names
        // were removed.
        assertEquals(Global.EMPTY_BODED_DEVICE, ((TextView) main.findViewById(R.id.tv_rangefinder_name)).getText().toString());
        assertEquals(Global.EMPTY_BODED_DEVICE, ((TextView) main.findViewById(R.id.tv_sight_name)).getText().toString());
    }

    @Test
    public void signInWithTheStandInThenSignOut() {
        // Signing out first makes the screen open signed out, whatever earlier tests left.
        Firebase.SignOut();
        ActivityController<ApplicationSettingsActivity> settings = open();
        TextView value = settings.get().findViewById(R.id.tv_cloudsync_value);
        TextView label = settings.get().findViewById(R.id.tv_cloudsync_label);
        value.performClick();

        // A click while signed out starts the SignOn screen, checked here by its class name.
        Intent signOn = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SignOn.class.getName(), signOn.getComponent().getClassName());
        // SignOn's Google button opens the sign-in stand-in, which signs the local user in at once.
        SignOn signOnScreen = Robolectric.buildActivity(SignOn.class, signOn).setup().get();
        signOnScreen.findViewById(com.telradex.common.R.id.logingooglebutton).performClick();
        Robolectric.buildActivity(com.firebase.ui.auth.SignInStandInActivity.class,
                shadowOf(signOnScreen).getNextStartedActivity()).setup();
        // Pausing and resuming makes the settings screen read the sign-in state again and update
        // both texts.
        settings.pause().resume();
        assertTrue(Firebase.IsSignedIn());
        assertEquals("Cloud Sync (" + Firebase.GetUserEmail() + ")", label.getText().toString());
        assertEquals("Log Out", value.getText().toString());

        value.performClick();
        // Signing out takes effect at once. The label changes only after the posted work runs on
        // the main looper.
        assertFalse(Firebase.IsSignedIn());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cloud Sync", label.getText().toString());
    }
}
