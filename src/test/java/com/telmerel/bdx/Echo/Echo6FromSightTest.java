/*
 * Builds SightActivity against a StandInDevice named as an Echo6 sight and checks what the page
 * does once linked: which screens its review entries start, the firmware prompt, and the profile
 * it reads back. The @Before method resets the Global and static fields the page reads. Each test
 * opens the page through openPage, and @After tears the page down before stopping the sight.
 */
package com.telmerel.bdx.Echo;

import static com.telmerel.bdx.Waits.run;
import static com.telmerel.bdx.Waits.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Sight.SightActivity;
import com.telmerel.bdx.standin.StandInDevice;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Echo6 screens opened from the sight page with a stand-in Echo6 sight connected over BLE. */
@RunWith(RobolectricTestRunner.class)
public class Echo6FromSightTest {
    private StandInDevice sight;
    private ActivityController<SightActivity> page;

    @Before
    public void savedEcho6IsOn() {
        sight = new StandInDevice("E6BDX-ECHO-0001", "00:11:22:33:E6:01").start();
        Global.BDX_SIGHT_NAME = sight.name;
        Global.sightAddress = sight.device.getAddress();
        Global.BDX_RANGEFINDER_NAME = null;
        Global.btConnected = Global.received_sight_data_dump = false;
        Global.mBluetoothLeService = Robolectric.setupService(BluetoothLeService.class);
        // Static values survive between tests: echo6_fw -1 and a null profile make the page read
        // them afresh, and the profile test waits for null to change; fwPrompted false lets the
        // firmware prompt show again.
        DeviceData.echo6_fw = -1;
        DeviceData.echo6_profile = null;
        SightActivity.fwPrompted = false;
    }

    @After
    public void close() {
        // page stays null if a test fails before openPage, so only a page that was built is torn
        // down.
        if (page != null) page.pause().stop().destroy();
        sight.stop();
        run(400); // the page's threads see the pause and end
    }

    @Test
    public void reviewEntriesOpenThePicturesAndVideos() {
        SightActivity activity = openPage();
        until(() -> activity.findViewById(R.id.ll_echo_review).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_echo_stream).getVisibility()); // as the page leaves it

        activity.findViewById(R.id.tv_echo_images).performClick();
        // getNextStartedActivity consumes the intent, so each click is checked at once, before the
        // next one.
        assertEquals(Echo6PictureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_echo_videos).performClick();
        assertEquals(Echo6VideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderFirmwareIsOfferedTheUpdate() {
        // An older firmware string on the sight should bring up the update prompt; its positive
        // button, once the looper runs the click, starts Echo6OTAActivity.
        sight.echo6Firmware = "1.010";
        SightActivity activity = openPage();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Firmware Update Available".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Echo6OTAActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sightsProfileIsReadBack() {
        // Fourteen fields; the checks read the first, 2710, the tenth, SIGHT ZERO, as pro, and the
        // twelfth, -2, as echo_zero_y.
        sight.echo6Profile = "2710,0.308,175,0.243,100,0.00,0.00,0,1.750,SIGHT ZERO,3,-2,1,4";
        openPage();
        until(() -> DeviceData.echo6_profile != null);

        assertEquals(2710, DeviceData.echo6_profile.mv, 0);
        assertEquals("SIGHT ZERO", DeviceData.echo6_profile.pro);
        assertEquals(-2, DeviceData.echo6_profile.echo_zero_y);
    }

    private SightActivity openPage() {
        page = Robolectric.buildActivity(SightActivity.class).setup();
        // Both ends must agree that the link is up: the sight sees a connection and the app's
        // btConnected is set.
        until(() -> sight.isConnected() && Global.btConnected);
        return page.get();
    }

    private void until(BooleanSupplier condition) {
        // On timeout the message lists what the sight received, to show how far the exchange got.
        if (!runUntil(condition)) fail("timed out; the sight heard " + sight.received);
    }
}
