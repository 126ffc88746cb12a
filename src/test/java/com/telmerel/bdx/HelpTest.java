/*
 * Checks the help dialog with Robolectric. BluetoothLeService binding is wired to a locally set-up
 * service so MainActivity can start. Tapping the help icon, and calling Utilities.showHelpDialog
 * directly, are each checked through the latest AlertDialog.
 */
package com.telmerel.bdx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.telmerel.bdx.BLE.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpIconShowsTheScreensHelpAndAnUnknownTitleSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity binds BluetoothLeService during setup. Registering the service's binder
        // here lets that bind succeed under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.iv_help).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Home", shadowOf(help).getTitle().toString());
        assertEquals(true, shadowOf(help).getMessage().toString().startsWith("Your saved BDX rangefinder and sight"));

        // A screen name with no help entry gets the message Unknown, not a failure.
        Utilities.showHelpDialog(main, "No Such Screen");
        assertEquals("Unknown", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
