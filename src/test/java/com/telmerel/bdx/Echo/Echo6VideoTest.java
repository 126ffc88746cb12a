/*
 * Opens Echo6VideoActivity with an Echo6SightStandIn serving a video folder, checks that both
 * videos are listed, then taps the older one and checks that its bytes are shared unchanged. The
 * share arrives as a chooser whose inner intent holds a FileProvider Uri for a file in the
 * external cache.
 */
package com.telmerel.bdx.Echo;

import static com.telmerel.bdx.Waits.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telmerel.bdx.R;
import com.telradex.common.CTLanguage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Echo6VideoTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void videoListListsTheSightsVideosAndSharesADownload() throws Exception {
        File videos = folder.newFolder("video");
        // Eight bytes in the form of an MP4 box header, a size of 8 then ftyp, so the copy can be
        // compared byte for byte.
        byte[] clip = {0, 0, 0, 8, 'f', 't', 'y', 'p'};
        Files.write(new File(videos, "VID_0001.mp4").toPath(), clip);
        Files.write(new File(videos, "VID_0002.mp4").toPath(), new byte[] {1});
        // The old modification time puts VID_0001.mp4 below the newly written VID_0002.mp4, in the
        // second row.
        new File(videos, "VID_0001.mp4").setLastModified(1_000_000_000_000L);
        try (Echo6SightStandIn sight = new Echo6SightStandIn(folder.getRoot())) {
            Echo3ReviewListTest.joinSight(null, "ECHO6-0001");
            new CTLanguage(RuntimeEnvironment.getApplication()); // as the sight page made it
            ActivityController<Echo6VideoActivity> controller = Robolectric.buildActivity(Echo6VideoActivity.class);
            Echo6VideoActivity activity = controller.setup().get();
            LinearLayout list = activity.findViewById(R.id.ll_photoList);
            idleUntil(() -> list.getChildCount() >= 2, 100);
            assertEquals(2, list.getChildCount());
            TextView older = list.getChildAt(1).findViewById(R.id.tv_file_name);
            assertEquals("VID_0001.mp4", older.getText().toString());

            list.getChildAt(1).performClick();
            idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 100);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            controller.pause();
            // The download is saved under one fixed name, Echo 6 Video.mp4, in shared_videos, and
            // must match both the shared Uri and the clip's bytes.
            File saved = new File(activity.getExternalCacheDir(), "shared_videos/Echo 6 Video.mp4");
            Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(FileProvider.getUriForFile(activity, "com.telmerel.bdx.provider", saved), shared);
            assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
        }
    }
}
