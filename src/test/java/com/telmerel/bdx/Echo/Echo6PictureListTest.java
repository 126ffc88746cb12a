/*
 * Opens Echo6PictureActivity with an Echo6SightStandIn serving a picture folder, checks that the
 * rows appear newest first, then taps one and checks that the downloaded picture is shared. The
 * tap starts a chooser whose inner intent carries a FileProvider Uri for a PNG in the external
 * cache. That PNG is decoded to confirm it holds the tapped picture's colour.
 */
package com.telmerel.bdx.Echo;

import static com.telmerel.bdx.Waits.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.telmerel.bdx.R;
import com.telradex.common.CTLanguage;

import java.io.ByteArrayOutputStream;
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
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Echo6PictureListTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pictureListShowsTheSightsPicturesAndSharesADownload() throws Exception {
        File pictures = folder.newFolder("picture");
        Files.write(new File(pictures, "IMG_0001.jpg").toPath(), jpeg(Color.RED));
        Files.write(new File(pictures, "IMG_0002.jpg").toPath(), jpeg(Color.BLUE));
        // IMG_0001.jpg gets an old modification time, so IMG_0002.jpg, written just now, is
        // expected first and IMG_0001.jpg second.
        new File(pictures, "IMG_0001.jpg").setLastModified(1_000_000_000_000L);
        try (Echo6SightStandIn sight = new Echo6SightStandIn(folder.getRoot())) {
            // No Echo3SightStandIn is passed, so joinSight's service drops every :WFICMD command;
            // joinSight supplies the Global state and the Wi-Fi join.
            Echo3ReviewListTest.joinSight(null, "ECHO6-0001");
            new CTLanguage(RuntimeEnvironment.getApplication()); // as the sight page made it
            ActivityController<Echo6PictureActivity> controller = Robolectric.buildActivity(Echo6PictureActivity.class);
            Echo6PictureActivity activity = controller.setup().get();
            LinearLayout list = activity.findViewById(R.id.ll_photoList);
            idleUntil(() -> list.getChildCount() >= 2, 100);

            assertEquals(2, list.getChildCount());
            assertEquals("IMG_0002.jpg", ((TextView) list.getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString());
            assertEquals("IMG_0001.jpg", ((TextView) list.getChildAt(1).findViewById(R.id.tv_file_name)).getText().toString());

            // The second row is the red IMG_0001.jpg, so a red result shows that the right file
            // was saved.
            list.getChildAt(1).performClick();
            idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 100);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            controller.pause();
            File saved = new File(activity.getExternalCacheDir(), "shared_images/Echo 6 Image.png");
            // The chooser wraps the share intent in EXTRA_INTENT; its EXTRA_STREAM must be the
            // provider Uri of the saved PNG.
            Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(FileProvider.getUriForFile(activity, "com.telmerel.bdx.provider", saved), shared);
            byte[] png = Files.readAllBytes(saved.toPath());
            int pixel = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(4, 4);
            // A tolerance of 8 allows for JPEG loss: the red 8x8 picture should read back near 255
            // red and 0 blue at pixel (4, 4).
            assertEquals(255, Color.red(pixel), 8);
            assertEquals(0, Color.blue(pixel), 8);
        }
    }

    /** A plain 8x8 picture in one colour, as the sight stores it. */
    private static byte[] jpeg(int color) {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
