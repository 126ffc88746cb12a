/*
 * Opens the sight page against a StandInDevice named as an Echo3 sight, waits for the BLE link and
 * the review row, then clicks the images and stream entries and checks which screens they would
 * start. The Global fields are set before the page is built because the page reads them when it
 * starts and connects. The intents are read from the activity's shadow, one after each click.
 */
package com.telmerel.bdx.Echo;

import static com.telmerel.bdx.Waits.run;
import static com.telmerel.bdx.Waits.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Sight.SightActivity;
import com.telmerel.bdx.standin.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Echo3 screens opened from the sight page with a stand-in Echo3 sight connected over BLE. */
@RunWith(RobolectricTestRunner.class)
public class Echo3FromSightTest {

    @Test
    public void reviewEntriesOpenThePhotosAndTheStream() {
        StandInDevice sight = new StandInDevice("E3BDX-0001", "00:11:22:33:E3:01").start();
        Global.BDX_SIGHT_NAME = sight.name;
        Global.sightAddress = sight.device.getAddress();
        // No rangefinder is named and both flags start false, so the page has to make the link and
        // fetch the sight's data itself.
        Global.BDX_RANGEFINDER_NAME = null;
        Global.btConnected = Global.received_sight_data_dump = false;
        Global.mBluetoothLeService = Robolectric.setupService(BluetoothLeService.class);
        ActivityController<SightActivity> page = Robolectric.buildActivity(SightActivity.class).setup();
        SightActivity activity = page.get();
        // Both the sight's side of the link and the review row must be ready, and for this sight
        // the stream entry is expected to be visible too.
        assertTrue("timed out", runUntil(() -> sight.isConnected() && activity.findViewById(R.id.ll_echo_review).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_echo_stream).getVisibility());

        activity.findViewById(R.id.tv_echo_images).performClick();
        Intent review = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.tv_echo_stream).performClick();
        Intent stream = shadowOf(activity).getNextStartedActivity();
        // The two intents are kept and checked only after the page and the sight are stopped, so a
        // failed check here does not leave their threads running.
        page.pause().stop().destroy();
        sight.stop();
        run(400); // the page's threads see the pause and end

        assertEquals(EchoReviewListActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("image", review.getStringExtra("REVIEW_TYPE"));
        assertEquals(EchoStreamActivity.class.getName(), stream.getComponent().getClassName());
    }
}
