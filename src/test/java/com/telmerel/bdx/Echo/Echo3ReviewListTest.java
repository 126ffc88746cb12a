package com.telmerel.bdx.Echo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;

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
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class Echo3ReviewListTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reviewListShowsTheSightsDirectoryListing() throws Exception {
        File videos = folder.newFolder("video");
        Files.write(new File(videos, "VID_0001.mp4").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(videos, "VID_0002.mp4").toPath(), new byte[] {4, 5});
        folder.newFolder("image");
        try (Echo3SightStandIn sight = new Echo3SightStandIn(folder.getRoot())) {
            joinSight(sight, "E3BDX-0001");

            ActivityController<EchoReviewListActivity> controller = Robolectric.buildActivity(
                    EchoReviewListActivity.class, new android.content.Intent().putExtra("REVIEW_TYPE", "video"));
            EchoReviewListActivity activity = controller.setup().get();
            LinearLayout list = activity.findViewById(R.id.ll_echo_insert);
            for (int i = 0; i < 200 && list.getChildCount() < 2; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            controller.pause();

            assertEquals(2, list.getChildCount());
            assertEquals("VID_0001.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.tv_echo_row_image_name)).getText().toString());
        }
    }

    /** The sight on BLE (its Wi-Fi commands go to the stand-in) and the phone on its Wi-Fi. */
    static void joinSight(Echo3SightStandIn sight, String name) {
        Context app = RuntimeEnvironment.getApplication();
        Global.BDX_SIGHT_NAME = name;
        Global.btConnected = true;
        Global.connected_device_type = 2;
        Global.mEchoWifiData = new EchoWifiData(app);
        Global.mBluetoothLeService = new BluetoothLeService() {
            @Override public void send_unlock_code_sight() { }
            @Override public void send_wifi_heartbeat() { }
            @Override public void wifi_dir_send() { command(":WFICMD,DIR"); }
            @Override public void wifi_download_file(String path) { command(":WFICMD,GET," + path); }
            @Override public void wifi_preview_file(String path) { command(":WFICMD,PREVIEW," + path); }
            @Override public void wifi_start_stream(int speed) { command(":WFICMD,STREAM," + speed); }
            @Override public void wifi_stop_stream() { command(":WFICMD,STOP"); }

            void command(String line) {
                try {
                    sight.command(line);
                } catch (Exception noSuchFile) {
                    // the sight sends nothing for a file it does not hold
                }
            }
        };
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(name);
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).addNetwork(
                ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
