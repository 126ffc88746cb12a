package com.telmerel.bdx.Echo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Echo6UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firmwareImageReachesTheSightWithItsCrcAndProgress() throws Exception {
        try (Echo6SightStandIn sight = new Echo6SightStandIn(folder.getRoot())) {
            Echo6OTAActivity activity = Robolectric.buildActivity(Echo6OTAActivity.class).create().get();

            assertTrue(activity.startFWUpdate("echo6/image_data.bin", 1));

            byte[] image;
            try (InputStream in = activity.getAssets().open("echo6/image_data.bin")) {
                image = in.readAllBytes();
            }
            assertArrayEquals(image, sight.images.get(1));
            Application app = RuntimeEnvironment.getApplication();
            List<Integer> progress = shadowOf(app).getBroadcastIntents().stream()
                    .filter(intent -> "ECHO6_FW_CHANGED".equals(intent.getAction()))
                    .map(intent -> intent.getIntExtra("percent", -1)).collect(Collectors.toList());
            assertEquals(100, (int) progress.get(progress.size() - 1));
        }
    }
}
