/*
 * Runs the wind meter step of the setup wizard. refreshDisplay shows the name stored in the
 * WindMeter singleton and up to five other scanned wind meters. Tapping a row, or the saved entry,
 * records a name in selectedWindMeter and starts a scan for the rangefinder rather than the wind
 * meter. When deviceReady runs, it unlocks the rangefinder, sends the chosen name, asks for the
 * current wind meter, and disconnects. Done or Skip always returns to MainActivity.
 */
package com.telmerel.bdx.DeviceSetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmerel.bdx.BLE.BtServiceCommands;
import com.telmerel.bdx.BLE.DeviceInformation;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.MainActivity;
import com.telmerel.bdx.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceSetupWindMeterActivity extends DeviceSetupAbstractActivity {
    private ImageView iv_device;
    private ImageView iv_power_indicator;

    private LinearLayout ll_done_button;

    private TextView tv_connected_device;
    private TextView tv_bonded_device;
    private TextView tv_done_button;

    private RelativeLayout rl_device;
    private List<TextView> deviceScanList;
    /**
     * Name picked by the latest tap. It is empty until a row or the saved entry is tapped, and
     * deviceReady sends it as is.
     */
    private String selectedWindMeter = "";
    /**
     * Label for the finish button when no wind meter is stored. Done replaces it once a name
     * exists.
     */
    protected static final String BUTTON_TEXT_SKIP = "Skip";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iv_device = findViewById(R.id.iv_device);
        iv_power_indicator = findViewById(R.id.iv_power_indicator);
        tv_connected_device = findViewById(R.id.tv_connected_device);
        tv_bonded_device = findViewById(R.id.tv_bonded_device);
        tv_done_button = findViewById(R.id.tv_done_button);

        TextView tv_device_scan_1 = findViewById(R.id.tv_device_scan_1);
        TextView tv_device_scan_2 = findViewById(R.id.tv_device_scan_2);
        TextView tv_device_scan_3 = findViewById(R.id.tv_device_scan_3);
        TextView tv_device_scan_4 = findViewById(R.id.tv_device_scan_4);
        TextView tv_device_scan_5 = findViewById(R.id.tv_device_scan_5);

        rl_device = findViewById(R.id.ll_device);
        ll_done_button = findViewById(R.id.ll_done_button);

        deviceScanList = Arrays.asList(tv_device_scan_1, tv_device_scan_2, tv_device_scan_3,
                tv_device_scan_4, tv_device_scan_5);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void deviceReady() {
        // The commands go out in order: unlock, set the wind meter, then request it back. The
        // pause comes before the link is dropped.
        Global.mBluetoothLeService.send_unlock_code_kilo();
        new BtServiceCommands(Global.mBluetoothLeService).sendSetWindMeter(selectedWindMeter);
        new BtServiceCommands(Global.mBluetoothLeService).sendGetWindMeter();
        Global.sleep(250);
        disconnectBluetooth();

    }

    @Override
    protected void refreshDisplay() {
        // The singleton is read on every refresh, so a name stored through setWindMeterName shows
        // on the next redraw.
        WindMeter windMeterInstance = WindMeter.getInstance(Global.prefs);
        String windMeterName = windMeterInstance.getWindMeterName();

        rl_device.setOnClickListener(null);
        tv_connected_device.setText(windMeterName);
        // The bracketed text shows Global.BDX_RANGEFINDER_NAME, not the wind meter's name. It
        // appears only when a wind meter name is stored.
        tv_bonded_device.setText(hasSavedWindMeter()? "( " + Global.BDX_RANGEFINDER_NAME + " )" : "");
        iv_device.setImageResource(R.mipmap.id_wind_meter_inactive);
        iv_power_indicator.setImageResource(R.mipmap.id_power_off_icon);
        tv_done_button.setText(hasSavedWindMeter()? "Done" : BUTTON_TEXT_SKIP);

        DeviceInformation windMeterInfo = windMeters.get(windMeterName);

        // The saved wind meter is removed from the sorted results so it does not appear again in a
        // row. remove returns true only if it was found, and that result lights the power icon.
        List<DeviceInformation> windMeterList = new ArrayList<>(windMeters.values());
        Collections.sort(windMeterList);
        boolean isWindMeterPresent = windMeterList.remove(windMeterInfo);

        // Rows are cleared before filling. With two results, rows 3 to 5 stay blank and have no
        // listener.
        for (int i = 0; i < 5; i++) {
            TextView tv_device_scan = deviceScanList.get(i);
            tv_device_scan.setText("");
            tv_device_scan.setOnClickListener(null);
            if (windMeterList.size() > i) {
                DeviceInformation deviceScan = windMeterList.get(i);
                tv_device_scan.setText(deviceScan.getName());
                tv_device_scan.setOnClickListener(view -> {
                    selectedWindMeter = deviceScan.getName();
                    connectToRangefinder();
                });
            }
        }

        // Unlike the sight screen, the finish button is enabled on every refresh, whether or not a
        // wind meter is stored.
        View.OnClickListener doneViewListener = v -> {
            finish();
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            emptyResultLauncher.launch(intent);
        };

        enableWidget(ll_done_button, doneViewListener);

        if (hasSavedWindMeter()) {
            if (isWindMeterPresent || Global.btConnected) {
                iv_power_indicator.setImageResource(R.mipmap.id_power_on_icon);
            }
            // The device card can be tapped only when a name is stored. Tapping it reconnects and
            // sends that stored name.
            rl_device.setOnClickListener(v -> {
                selectedWindMeter = windMeterName;
                connectToRangefinder();
            });
            iv_device.setImageResource(R.mipmap.id_wind_meter_active);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void connectToRangefinder() {
        // Sets the shouldConnectToRangefinder flag, starts a BLE scan, and shows the connecting
        // dialog. The link this opens is the one deviceReady later uses to send the wind meter
        // name.
        shouldConnectToRangefinder = true;
        startBleScan();
        showConnectingDialog();
    }

    //----------------------------------------------------------------------------------------------

    private boolean hasSavedWindMeter() {
        // An empty stored name, which is the default when nothing is saved, counts as no wind
        // meter.
        WindMeter windMeterInstance = WindMeter.getInstance(Global.prefs);
        String windMeterName = windMeterInstance.getWindMeterName();
        return !windMeterName.isEmpty();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected int getActivityContentView() {
        return R.layout.activity_device_setup_wind_meter;
    }

    @Override
    protected String getActivityTitle() {
        return "Device Setup - Wind Meter";
    }

}
