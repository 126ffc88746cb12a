/*
 * Runs Echo6OTAActivity with the phone put on the Echo6 sight's Wi-Fi by the @Before method and an
 * Echo6SightStandIn receiving the images. The dialog and idle helpers poll the main looper, so the
 * screen's background work and dialogs advance between checks. One test walks through the restart
 * prompt to completion, and the other lets the sight fall silent and expects failure.
 */
package com.telmerel.bdx.Echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.telmerel.bdx.R;
import com.telmerel.bdx.standin.StandInDevice;
import com.telradex.common.CTLanguage;

import java.io.InputStream;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Echo6 update screen, opened with the phone on the sight's Wi-Fi, run to its end. */
@RunWith(RobolectricTestRunner.class)
public class Echo6UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void phoneIsOnTheSightsWifi() {
        Echo3ReviewListTest.joinSight(null, "ECHO6-0001");
        new CTLanguage(RuntimeEnvironment.getApplication()); // as the sight page made it
    }

    @Test
    public void bothImagesReachTheSightWithProgress() throws Exception {
        try (Echo6SightStandIn sight = new Echo6SightStandIn(folder.getRoot())) {
            Echo6OTAActivity activity = Robolectric.buildActivity(Echo6OTAActivity.class).setup().get();
            // The activity is shown the sight's network by name.
            StandInDevice.phoneSeesWifi(activity, "ECHO6-0001");

            dialog("Restart Device").getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK: the sight is on again
            // At most 100 rounds of about 50 ms each, roughly five seconds, for the phone to
            // answer on the sight's network again; the loop ends as soon as it does.
            for (int i = 0; i < 100 && !StandInDevice.phoneAnswersWifiRequests("ECHO6-0001"); i++) idle(); // the phone rejoins its network
            dialog("Firmware Update Complete");

            // images holds what the sight received: index 0 must be Sight_Firmware.bit and index 1
            // image_data.bin, both read from the app's echo6 assets.
            assertArrayEquals(asset(activity, "echo6/image_data.bin"), sight.images.get(1));
            assertArrayEquals(asset(activity, "echo6/Sight_Firmware.bit"), sight.images.get(0));
            assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_ota_progress)).getText().toString());
            // Exactly two ECHO6_FW_CHANGED broadcasts must carry percent 100, matching the two
            // images checked above.
            assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(intent -> "ECHO6_FW_CHANGED".equals(intent.getAction()) && intent.getIntExtra("percent", -1) == 100)
                    .collect(Collectors.toList()).size());
        }
    }

    @Test
    public void updateFailsWhenTheSightStopsAnswering() throws Exception {
        try (Echo6SightStandIn sight = new Echo6SightStandIn(folder.getRoot())) {
            sight.replies = 1; // it answers the first :SIGAT, then goes quiet
            Robolectric.buildActivity(Echo6OTAActivity.class).setup();

            dialog("Update Failed");
            // The sight went quiet before any image arrived, so nothing was stored.
            assertTrue(sight.images.isEmpty());
        }
    }

    private static AlertDialog dialog(String title) throws InterruptedException {
        // Up to 600 rounds of idle, each at least 50 ms, about 30 seconds; the dialog must be
        // showing with an exactly matching title, and it is returned so its buttons can be
        // clicked.
        for (int i = 0; i < 600; i++) {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing() && title.equals(String.valueOf(shadowOf(shown).getTitle()))) return shown;
            idle();
        }
        // fail throws, so the null return only satisfies the compiler.
        fail("no dialog " + title);
        return null;
    }

    private static void idle() throws InterruptedException {
        // The sleep lets background threads post their results before the main looper runs
        // everything queued.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] asset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }
}
