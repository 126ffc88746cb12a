/*
 * Bond step: shows the chosen rangefinder, its stored bonded sight and the current sight, and
 * offers Next once isRangefinderBondedToSight holds. runBond runs in onCreate and then on every
 * 5000 ms heartbeat. It connects to the rangefinder when there is no link, forces rangefinder mode
 * 3 once the data dump has arrived, and starts bonding while connected and not yet bonded. Next
 * leads to the wind meter screen on elite, and otherwise finishes and opens MainActivity.
 */
package com.telmerel.bdx.DeviceSetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.BLE.DeviceInformation;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.MainActivity;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

public class DeviceSetupBondActivity extends DeviceSetupAbstractActivity
{
    private TextView tv_connected_rangefinder;
    private TextView tv_bonded_rangefinder;
    private TextView tv_connected_sight;
    private ImageView iv_bond_status;
    private LinearLayout ll_next_button;
    private TextView tv_back_button;
    private TextView tv_done_button;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        tv_connected_rangefinder = findViewById(R.id.tv_connected_rangefinder);
        tv_bonded_rangefinder = findViewById(R.id.tv_bonded_rangefinder);
        tv_connected_sight = findViewById(R.id.tv_connected_sight);
        iv_bond_status = findViewById(R.id.iv_bond_status);
        ll_next_button = findViewById(R.id.ll_next_button);
        tv_back_button = findViewById(R.id.tv_back_button);
        tv_done_button = findViewById(R.id.tv_done_button);

        LinearLayout ll_back_button = findViewById(R.id.ll_back_button);
        ll_back_button.setOnClickListener((View.OnClickListener) view -> backOnClick());

        runBond();
    }

    @Override
    protected void refreshDisplay()
    {
        tv_connected_rangefinder.setText(Global.BDX_RANGEFINDER_NAME);
        tv_bonded_rangefinder.setText(getBondedText());
        tv_connected_sight.setText(Global.BDX_SIGHT_NAME);
        iv_bond_status.setImageResource(R.mipmap.id_not_bonded_icon);
        // The not-bonded icon also starts a bond by hand. bondSightToRangefinder starts its own
        // worker thread as well.
        iv_bond_status.setOnClickListener(view -> new Thread(this::bondSightToRangefinder).start());
        // On elite the labels move along by one step: back reads Done and done reads Wind Meter.
        // Otherwise they read Back and Done.
        tv_back_button.setText(Global.isElite() ? BUTTON_TEXT_DONE : "Back");
        tv_done_button.setText(Global.isElite() ? BUTTON_TEXT_WIND_METER : BUTTON_TEXT_DONE);

        // Next is disabled on every refresh and enabled again only in the bonded branch, so a lost
        // bond greys it out.
        disableWidget(ll_next_button);

        if (isRangefinderBondedToSight())
        {
            iv_bond_status.setImageResource(R.mipmap.id_bonded_icon);
            iv_bond_status.setOnClickListener(null);

            View.OnClickListener listener = v ->
            {
                Intent myIntent = new Intent();

                if (Global.isElite())
                {
                    myIntent.setClass(this, DeviceSetupWindMeterActivity.class);
                }
                else
                {
                    finish();
                    myIntent.setClass(this, MainActivity.class);
                }

                emptyResultLauncher.launch(myIntent);
            };

            enableWidget(ll_next_button, listener);
        }
    }

    private void runBond()
    {
        // Both checks are needed so that a heartbeat does not start a second connection while one
        // is still in progress.
        if (!Global.btConnected && !Global.mBluetoothLeService.isConnecting)
        {
            DeviceInformation rangefinderInformation = getDeviceInformationFromRangefinders(Global.BDX_RANGEFINDER_NAME);

            // Checked first so that repeated heartbeats do not show the connecting dialog again.
            if (!connectionDialog.isShowing())
            {
                showConnectingDialog();
            }

            // The placeholder from the lookup applies when the rangefinder has not been scanned
            // recently, so scanning resumes to find it again.
            if (rangefinderInformation.device != null)
            {
                connect(rangefinderInformation.device);
            }
            else
            {
                startBleScan();
            }
        }

        if (Global.btConnected)
        {
            if (Global.received_rangefinder_data_dump)
            {
                dismissDialog(connectionDialog);

                // Mode 3 is the one the log and toast call ABU. It is set in DeviceData first, so
                // later heartbeats skip this unless a new dump reports another mode.
                if (DeviceData.rangefinder_mode != 3)
                {
                    Log.w(TAG, "Rangefinder not in ABU");

                    DeviceData.rangefinder_mode = 3;
                    Global.mBluetoothLeService.send_rangefinder_settings();

                    Utilities.showExternalToast(this, "Rangefinder Mode set to ABU");
                }
            }
        }

        // Once bonded, heartbeats stop bonding again.
        if (isRangefinderBondedToSight())
        {
            return;
        }

        // Without a link no bond is attempted now; the next heartbeat retries after connecting.
        if (Global.btConnected)
        {
            bondSightToRangefinder();
        }
    }

    /**
     * Always closes this screen. On elite it also brings MainActivity to the top, clearing the
     * screens above it.
     */
    protected void backOnClick()
    {
        finish();

        if (Global.isElite())
        {
            Intent myIntent = new Intent();

            myIntent.setClass(this, MainActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(myIntent);
        }
    }

    @Override
    protected int getActivityContentView()
    {
        return R.layout.activity_device_setup_bond;
    }

    @Override
    protected String getActivityTitle()
    {
        return "Device Setup - Bond";
    }

    @Override
    protected int runGetHeartbeatInterval()
    {
        // Sets how often runBond repeats while this screen is open.
        return 5000;
    }

    @Override
    protected void runHeartbeat()
    {
        runBond();
    }
}
