/*
 * Writes one encoded frame as stream/frame in the sight's folder, opens the Echo3 or Echo6 stream
 * screen against the matching sight, and waits until iv_echo_stream shows a bitmap. greenFrame
 * builds the frame with jcodec, and assertShowsGreen reads the middle pixel of what is shown.
 */
package com.telmerel.bdx.Echo;

import static com.telmerel.bdx.Waits.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.telmerel.bdx.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The sights' live streams: a green H.264 frame sent by the stand-in shows green on the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EchoStreamTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void echo3StreamShowsTheSightsFrame() throws Exception {
        Files.write(new File(folder.newFolder("stream"), "frame").toPath(), greenFrame());
        try (Echo3SightStandIn sight = new Echo3SightStandIn(folder.getRoot())) {
            Echo3ReviewListTest.joinSight(sight, "E3BDX-0001");
            assertShowsGreen(Robolectric.buildActivity(EchoStreamActivity.class));
        }
    }

    @Test
    public void echo6StreamShowsTheSightsFrame() throws Exception {
        Files.write(new File(folder.newFolder("stream"), "frame").toPath(), greenFrame());
        try (Echo6SightStandIn sight = new Echo6SightStandIn(folder.getRoot())) {
            // No Echo3SightStandIn is needed here; the Echo6 one supplies the same frame file.
            Echo3ReviewListTest.joinSight(null, "ECHO6-0001");
            assertShowsGreen(Robolectric.buildActivity(Echo6StreamActivity.class));
        }
    }

    private static void assertShowsGreen(ActivityController<? extends Activity> controller) throws InterruptedException {
        ImageView view = controller.setup().get().findViewById(R.id.iv_echo_stream);
        // The wait ends as soon as any drawable is set, and its colour is checked only after
        // pausing.
        idleUntil(() -> view.getDrawable() != null, 200);
        controller.pause();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The middle pixel of the shown bitmap, (8, 8) if the 16x16 frame is shown at full size; a
        // tolerance of 30 per channel covers colour conversion and lossy coding.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertEquals(0, Color.red(pixel), 30);
        assertEquals(255, Color.green(pixel), 30);
        assertEquals(0, Color.blue(pixel), 30);
    }

    /** One H.264 key frame (with its SPS and PPS) of a green 16x16 picture. */
    public static byte[] greenFrame() {
        Picture picture = Picture.create(16, 16, ColorSpace.YUV420J);
        // One value per plane: 22 for Y, -84 for Cb and -107 for Cr once 128 is taken off.
        byte[] green = {150 - 128, 44 - 128, 21 - 128}; // Y, Cb, Cr less 128, as jcodec keeps them
        // Every sample of each plane gets that plane's value, so the whole 16x16 picture, a single
        // macroblock, is one colour.
        for (int plane = 0; plane < 3; plane++) Arrays.fill(picture.getPlaneData(plane), green[plane]);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        // The output buffer is sized by the encoder's own estimate, and the encoded bytes between
        // position and limit of getData are copied out.
        ByteBuffer data = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
        byte[] frame = new byte[data.remaining()];
        data.get(frame);
        return frame;
    }
}
