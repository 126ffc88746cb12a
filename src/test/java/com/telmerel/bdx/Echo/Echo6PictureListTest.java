package com.telmerel.bdx.Echo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Echo6PictureListTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pictureListShowsTheSightsPictures() throws Exception {
        File pictures = folder.newFolder("picture");
        Files.write(new File(pictures, "IMG_0001.jpg").toPath(), new byte[] {1});
        Files.write(new File(pictures, "IMG_0002.jpg").toPath(), new byte[] {2});
        new File(pictures, "IMG_0001.jpg").setLastModified(1_000_000_000_000L);
        try (Echo6SightStandIn sight = new Echo6SightStandIn(folder.getRoot())) {
            Echo6PictureActivity activity = Robolectric.buildActivity(Echo6PictureActivity.class).create().get();
            LinearLayout list = activity.findViewById(R.id.ll_photoList);

            activity.refreshPhotoList();
            for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals(2, list.getChildCount());
            assertEquals("IMG_0002.jpg", ((TextView) list.getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString());
            assertEquals("IMG_0001.jpg", ((TextView) list.getChildAt(1).findViewById(R.id.tv_file_name)).getText().toString());
        }
    }
}
