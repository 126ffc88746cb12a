/*
 * Drives EchoReviewListActivity against an Echo3SightStandIn that serves a TemporaryFolder as the
 * sight's storage, with subfolders such as video and image holding the files the screen lists.
 * joinSight marks the phone as linked and replaces Global.mBluetoothLeService with an object whose
 * Wi-Fi methods pass :WFICMD lines straight to the Echo3SightStandIn. Each test writes files
 * first, opens the screen with a REVIEW_TYPE, waits on the main looper for the rows, acts on a
 * row, and pauses the controller before its final checks. The Echo3SightStandIn is closed by
 * try-with-resources even when a wait or check fails.
 */
package com.telmerel.bdx.Echo;

import static com.telmerel.bdx.Waits.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;
import com.telmerel.bdx.standin.StandInDevice;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Echo3ReviewListTest {
    /**
     * A fresh folder per test, so files written by one test never show up in another's listing.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reviewListShowsTheSightsDirectoryListing() throws Exception {
        // Two videos and an empty image folder; only the video listing is opened, so exactly two
        // rows are expected and the first is VID_0001.mp4.
        File videos = folder.newFolder("video");
        Files.write(new File(videos, "VID_0001.mp4").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(videos, "VID_0002.mp4").toPath(), new byte[] {4, 5});
        folder.newFolder("image");
        try (Echo3SightStandIn sight = new Echo3SightStandIn(folder.getRoot())) {
            joinSight(sight, "E3BDX-0001");
            ActivityController<EchoReviewListActivity> controller = open("video");
            LinearLayout list = controller.get().findViewById(R.id.ll_echo_insert);
            idleUntil(() -> list.getChildCount() == 2, 300);
            controller.pause();

            assertEquals(2, list.getChildCount());
            assertEquals("VID_0001.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.tv_echo_row_image_name)).getText().toString());
        }
    }

    @Test
    public void linkTheSightEndsIsMadeAgain() throws Exception {
        folder.newFolder("video");
        try (Echo3SightStandIn sight = new Echo3SightStandIn(folder.getRoot())) {
            joinSight(sight, "E3BDX-0001");
            ActivityController<EchoReviewListActivity> controller = open("video");
            // connections counts the links the screen has made to the sight; after hangUp drops
            // the first, the screen must link again on its own, giving 2.
            idleUntil(() -> sight.connections == 1, 300);
            sight.hangUp();
            idleUntil(() -> sight.connections == 2, 300);
            controller.pause();

            assertEquals(2, sight.connections);
        }
    }

    @Test
    public void previewFromTheSightShowsInItsRow() throws Exception {
        Files.write(new File(folder.newFolder("video"), "VID_0001.mp4").toPath(), new byte[] {1, 2, 3});
        // An 8x6 JPEG under .preview/video, so a row bitmap width of 8 ties the shown preview to
        // this file.
        writePreview(8, 6);
        try (Echo3SightStandIn sight = new Echo3SightStandIn(folder.getRoot())) {
            joinSight(sight, "E3BDX-0001");
            ActivityController<EchoReviewListActivity> controller = open("video");
            LinearLayout list = controller.get().findViewById(R.id.ll_echo_insert);
            // A row alone is not enough: the wait also needs a click listener on its preview
            // before the drawable is read.
            idleUntil(() -> list.getChildCount() == 1 && preview(list).hasOnClickListeners(), 300);
            controller.pause();

            assertEquals(8, ((BitmapDrawable) preview(list).getDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void downloadSavesTheSightsBytesAndRefusesABadCrc() throws Exception {
        // 5000 bytes from a fixed seed, so the content is the same on every run and the
        // byte-for-byte match after download means something.
        byte[] video = new byte[5000];
        new Random(5).nextBytes(video);
        Files.write(new File(folder.newFolder("video"), "VID_0001.mp4").toPath(), video);
        writePreview(8, 6);
        // Downloads land in Echo Videos on external storage; the counts below treat a missing
        // folder as zero files.
        File saved = new File(Environment.getExternalStorageDirectory(), "Echo Videos");
        try (Echo3SightStandIn sight = new Echo3SightStandIn(folder.getRoot())) {
            joinSight(sight, "E3BDX-0001");
            ActivityController<EchoReviewListActivity> controller = open("video");
            EchoReviewListActivity activity = controller.get();
            LinearLayout list = activity.findViewById(R.id.ll_echo_insert);
            idleUntil(() -> !activity.isFetchImages && list.getChildCount() == 1, 300);

            // With badCrc set the transfer is expected to be refused, so the screen must show the
            // error message and keep no file.
            sight.badCrc = true;
            list.getChildAt(0).findViewById(R.id.iv_echo_image_download).performClick();
            idleUntil(() -> message().startsWith("A download error"), 300);
            assertEquals("A download error occurred.\nPlease try again.", message());
            assertEquals(0, saved.exists() ? saved.list().length : 0);

            sight.badCrc = false;
            list.getChildAt(0).findViewById(R.id.iv_echo_image_download).performClick();
            idleUntil(() -> saved.exists() && saved.list().length == 1, 300);
            controller.pause();

            File file = saved.listFiles()[0];
            // The name joins ECHO3, the review type video and the source name VID_0001, then
            // fourteen digits and .mp4; the name is passed as the message so a mismatch shows it.
            assertTrue(file.getName(), file.getName().matches("ECHO3_video_VID_0001_\\d{14}\\.mp4"));
            assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void deletedFileLeavesTheListAndTheSight() throws Exception {
        File images = folder.newFolder("image");
        Files.write(new File(images, "IMG_0001.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(images, "IMG_0002.jpg").toPath(), new byte[] {4, 5});
        try (Echo3SightStandIn sight = new Echo3SightStandIn(folder.getRoot())) {
            joinSight(sight, "E3BDX-0001");
            ActivityController<EchoReviewListActivity> controller = open("image");
            EchoReviewListActivity activity = controller.get();
            LinearLayout list = activity.findViewById(R.id.ll_echo_insert);
            idleUntil(() -> !activity.isFetchImages && list.getChildCount() == 2, 300);

            View row = list.getChildAt(0);
            // A long click asks to delete; the positive button confirms, and idling the main
            // looper lets the posted work of the deletion finish before the row and the folder are
            // checked.
            row.performLongClick();
            idleUntil(() -> message().startsWith("Are you sure"), 300);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause();

            // Only the chosen row is hidden and only its file leaves the sight's folder;
            // IMG_0002.jpg must stay.
            assertEquals(View.GONE, row.getVisibility());
            assertFalse(new File(images, "IMG_0001.jpg").exists());
            assertTrue(new File(images, "IMG_0002.jpg").exists());
        }
    }

    /**
     * Builds the screen and runs it through setup; type is the REVIEW_TYPE extra, video or image
     * here, which decides the folder that gets listed.
     */
    private static ActivityController<EchoReviewListActivity> open(String type) {
        return Robolectric.buildActivity(EchoReviewListActivity.class,
                new android.content.Intent().putExtra("REVIEW_TYPE", type)).setup();
    }

    /**
     * The preview image of the first row only; callers use it once the list holds that row.
     */
    private static ImageView preview(LinearLayout list) {
        return list.getChildAt(0).findViewById(R.id.iv_echo_row_preview);
    }

    /**
     * Gives an empty string while no dialog has been shown, so the startsWith waits keep waiting
     * instead of failing on null.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The sight's preview of video/VID_0001.mp4: a width x height JPEG. */
    private void writePreview(int width, int height) throws Exception {
        // mkdirs is needed because neither .preview nor its video child exists yet in the
        // temporary folder.
        File dir = new File(folder.getRoot(), ".preview/video");
        dir.mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "VID_0001.jpg"));
    }

    /** The sight on BLE (its Wi-Fi commands go to the stand-in) and the phone on its Wi-Fi. */
    static void joinSight(Echo3SightStandIn sight, String name) {
        // Sets the Global state a linked sight leaves: a name, btConnected, connected_device_type
        // 2 and fresh Wi-Fi data; the service's Wi-Fi calls then become :WFICMD lines sent to
        // sight.
        Context app = RuntimeEnvironment.getApplication();
        Global.BDX_SIGHT_NAME = name;
        Global.btConnected = true;
        Global.connected_device_type = 2;
        Global.mEchoWifiData = new EchoWifiData(app);
        Global.mBluetoothLeService = new BluetoothLeService() {
            // Unlock and heartbeat are dropped; only the Wi-Fi file and stream commands reach
            // sight.
            @Override public void send_unlock_code_sight() { }
            @Override public void send_wifi_heartbeat() { }
            @Override public void wifi_dir_send() { command(":WFICMD,DIR"); }
            @Override public void wifi_download_file(String path) { command(":WFICMD,GET," + path); }
            @Override public void wifi_preview_file(String path) { command(":WFICMD,PREVIEW," + path); }
            @Override public void wifi_delete_file(String path) { command(":WFICMD,DEL," + path); }
            @Override public void wifi_start_stream(int speed) { command(":WFICMD,STREAM," + speed); }
            @Override public void wifi_stop_stream() { command(":WFICMD,STOP"); }

            // Any exception from sight.command is swallowed; when sight is null, as the Echo6
            // tests pass it, the NullPointerException is swallowed the same way, so no command
            // goes anywhere.
            void command(String line) {
                try {
                    sight.command(line);
                } catch (Exception noSuchFile) {
                    // the sight sends nothing for a file it does not hold
                }
            }
        };
        // Last, the phone joins the Wi-Fi network named after the sight.
        StandInDevice.phoneJoinsWifi(name);
    }
}
