/*
 * Shows and edits a rangefinder's settings over Bluetooth LE. Each tap on a value cycles a shared
 * code in DeviceData or Preferences, pushes the settings to the device on a short-lived thread,
 * and redraws. refreshDisplay turns those codes into labels, writes a default back whenever a code
 * is out of range, and then calls updateDisplayForDevice to hide rows the connected model lacks,
 * judged from the firmware number, the device-type string and the Elite flag. While the screen is
 * resumed, a background poller resends the settings every three seconds and redraws when
 * DeviceData.refreshDisplay is set. onPause stops the poller unless the user is moving to the
 * reticle dimensions or alignment screen while connected, and leaving through back syncs once more
 * before finishing.
 */
package com.telmerel.bdx;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;

/**
 * Suppressed because String.format is called without a Locale for the numeric labels in
 * refreshDisplay.
 */
@SuppressLint("DefaultLocale")
public class RangefinderSettingsActivity extends BdxActivity
{
    /**
     * Log tag used only when the package lookup for the version code fails.
     */
    private static final String TAG = "RangefinderSettingsActivity";

    private TextView tv_rangefinder_mode, tv_arrow_speed, tv_rangefinder_target_mode, tv_rangefinder_brightness, tv_rangefinder_reticle_mode;
    private TextView tv_rangefinder_range_units, tv_rangefinder_sleep_time, tv_application_scope_units, tv_rangefinder_power_mode, tv_reticle_grid;
    private TextView tv_rangefinder_bonding, tv_rangefinder_milling_grid_unit, tv_rangefinder_temperature_unit, tv_rangefinder_altitude_unit;
    private TextView tv_rangefinder_signal_meter, tv_rangefinder_wind_unit, tv_rangefinder_waypointexport;
    
    /**
     * Rows that updateDisplayForDevice shows or hides per model; the value TextViews above sit
     * inside some of them.
     */
    private LinearLayout id_ll_brightness, id_ll_reticle_mode, id_ll_rangefinder_power_mode, id_ll_reticle_grid, id_ll_temperature_units;
    private LinearLayout id_ll_altitude_units, id_ll_wind_units, id_ll_milling_grid_units, id_ll_signal_meter, id_ll_reticle_dimensions;
    private LinearLayout id_ll_reticle_alignment, id_ll_bond;

    /**
     * Created once in onCreate and reconfigured by showSetBondDialog each time bonding is cleared.
     */
    private ProgressDialog bondingDialog;

    /**
     * The background poller. Only releaseConnectionThread sets this to null, and onResume creates
     * a new poller only when rearmConnectionThread finds it null.
     */
    private Thread connectionThread = null;
    /**
     * Read by the poller on every pass, so it is volatile; onResume sets it and onPause clears it.
     */
    private volatile boolean isRunConnectionThread = true;
    
    @Override
    protected int getActivityNumber()
    {
        return Global.RANGEFINDER_SETTINGS_ACTIVITY;
    }
    @Override
    protected String getActivityTitle()
    {
        // The title gains an Elite suffix when Global.isElite() is true.
        return Global.isElite() ? "Rangefinder Settings - Elite" : "Rangefinder Settings";
    }
    @Override
    protected int getActivityContentView()
    {
        return R.layout.activity_rangefinder_settings;
    }
    @Override
    protected int getActivityRootLayout()
    {
        return R.id.settingsView;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every reference is cached once here, because refreshDisplay and updateDisplayForDevice
        // use these fields on each redraw without looking them up again.
        tv_rangefinder_mode = (TextView) findViewById(R.id.tv_rangefinder_mode);
        tv_arrow_speed = (TextView) findViewById(R.id.tv_arrow_speed);
        tv_rangefinder_target_mode = (TextView) findViewById(R.id.tv_rangefinder_target_mode);
        tv_rangefinder_brightness = (TextView) findViewById(R.id.tv_rangefinder_brightness);
        tv_rangefinder_reticle_mode = (TextView) findViewById(R.id.tv_rangefinder_reticle_mode);
        tv_rangefinder_range_units = (TextView) findViewById(R.id.tv_rangefinder_range_units);
        tv_rangefinder_sleep_time = (TextView) findViewById(R.id.tv_rangefinder_sleep_time);
        tv_application_scope_units = (TextView) findViewById(R.id.tv_application_scope_units);
        tv_rangefinder_power_mode = (TextView) findViewById(R.id.tv_rangefinder_power_mode);
        tv_reticle_grid = (TextView) findViewById(R.id.tv_rangefinder_reticle_grid);
        tv_rangefinder_temperature_unit = (TextView) findViewById(R.id.tv_rangefinder_temperature_unit);
        tv_rangefinder_altitude_unit = (TextView) findViewById(R.id.tv_rangefinder_altitude_unit);
        tv_rangefinder_wind_unit = (TextView) findViewById(R.id.tv_rangefinder_wind_unit);
        tv_rangefinder_milling_grid_unit = (TextView) findViewById(R.id.tv_rangefinder_milling_grid_unit);
        tv_rangefinder_signal_meter = (TextView) findViewById(R.id.tv_rangefinder_signal_meter);
        tv_rangefinder_waypointexport = (TextView) findViewById(R.id.tv_rangefinder_waypointexport);

        // The reticle dimension and alignment cells are needed only to attach click listeners, so
        // they stay local.
        TextView tv_rangefinder_reticle_dimensions = (TextView) findViewById(R.id.tv_rangefinder_reticle_dimensions);
        TextView tv_rangefinder_reticle_alignment = (TextView) findViewById(R.id.tv_rangefinder_reticle_alignment);
        tv_rangefinder_bonding = (TextView) findViewById(R.id.tv_rangefinder_bonding);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);

        id_ll_brightness = (LinearLayout) findViewById(R.id.id_ll_brightness);
        id_ll_reticle_mode = (LinearLayout) findViewById(R.id.id_ll_reticle_mode);
        id_ll_rangefinder_power_mode = (LinearLayout) findViewById(R.id.id_ll_rangefinder_power_mode);
        id_ll_reticle_grid = (LinearLayout) findViewById(R.id.id_ll_reticle_grid);
        id_ll_temperature_units = (LinearLayout) findViewById(R.id.id_ll_temperature_unit);
        id_ll_wind_units = (LinearLayout) findViewById(R.id.id_ll_wind_unit);
        id_ll_altitude_units = (LinearLayout) findViewById(R.id.id_ll_altitude_unit);
        id_ll_milling_grid_units = (LinearLayout) findViewById(R.id.id_ll_milling_grid_units);
        id_ll_signal_meter = (LinearLayout) findViewById(R.id.id_ll_signal_meter);
        id_ll_reticle_dimensions = (LinearLayout) findViewById(R.id.id_ll_reticle_dimensions);
        id_ll_reticle_alignment = (LinearLayout) findViewById(R.id.id_ll_reticle_alignment);
        id_ll_bond = (LinearLayout) findViewById(R.id.id_ll_bond);

        // A single dialog instance is reused for every bond-clear request.
        bondingDialog = new ProgressDialog(this);

        // Mode codes run from 1 upward, and the wrap point depends on the model. For example, on
        // firmware above 24000 the sequence 4 goes to 5, which is over 4, and wraps to 1; on other
        // K-series units 5 goes to 6 and wraps to 1; on any other unit 3 goes to 4 and wraps to 1.
        tv_rangefinder_mode.setOnClickListener(v -> {
            DeviceData.rangefinder_mode++;
            
            // The firmware test runs before the K-series test, so a K-series unit with firmware
            // above 24000 wraps at 4 and never reaches 5 (Archery).
            if (isAtLeastK2400())
            {
                if (DeviceData.rangefinder_mode > 4)
                    DeviceData.rangefinder_mode = 1;
            }
            else if (Global.isKSeries())
            {
                if (DeviceData.rangefinder_mode > 5)
                    DeviceData.rangefinder_mode = 1;
            }
            else
            {
                if (DeviceData.rangefinder_mode > 3)
                    DeviceData.rangefinder_mode = 1;
            }

            sendRangefinderSettings();
            refreshDisplay();
        });
        
        // Speed steps up by 5 and wraps to 200 once it passes 350. For example, 345 becomes 350
        // and is kept, while 350 becomes 355 and resets to 200.
        tv_arrow_speed.setOnClickListener(v -> {
            DeviceData.rangefinder_arrow_speed += 5;
            if (DeviceData.rangefinder_arrow_speed > 350)
                DeviceData.rangefinder_arrow_speed = 200;

            sendRangefinderSettings();
            refreshDisplay();
        });
        
        // On K-series units all five target modes are offered; other units cycle only 1 (Last) and
        // 2 (Best).
        tv_rangefinder_target_mode.setOnClickListener(v -> {
            DeviceData.rangefinder_target_mode++;
            int tempMax = Global.isKSeries() ? 5 : 2;

            if (DeviceData.rangefinder_target_mode > tempMax)
                DeviceData.rangefinder_target_mode = 1;

            sendRangefinderSettings();
            refreshDisplay();
        });
        
        // Brightness steps downward. Going below 1 wraps to 9 on the isK22LR range and to 10
        // (AUTO) otherwise, so AUTO is never reached by wrapping on that model.
        tv_rangefinder_brightness.setOnClickListener(v -> {
            DeviceData.rangefinder_brightness--;
            
            if (isK22LR())
            {
                if (DeviceData.rangefinder_brightness < 1)
                    DeviceData.rangefinder_brightness = 9;
            }
            else
            {
                if (DeviceData.rangefinder_brightness < 1)
                    DeviceData.rangefinder_brightness = 10;
            }
            
            sendRangefinderSettings();            
            refreshDisplay();
        });
        
        tv_rangefinder_reticle_mode.setOnClickListener(v -> {
            DeviceData.rangefinder_reticle_mode++;
            if (DeviceData.rangefinder_reticle_mode > 3)
                DeviceData.rangefinder_reticle_mode = 1;

            sendRangefinderSettings();
            refreshDisplay();
        });
        
        // The new range unit is also copied into Preferences, so the application uses the same
        // unit as the rangefinder.
        tv_rangefinder_range_units.setOnClickListener(v -> {
            DeviceData.rangefinder_range_units++;
            if (DeviceData.rangefinder_range_units > 2)
                DeviceData.rangefinder_range_units = 1;

            Preferences.application_range_units = DeviceData.rangefinder_range_units;

            sendRangefinderSettings();
            refreshDisplay();
        });
        
        tv_rangefinder_sleep_time.setOnClickListener(v -> {
            DeviceData.rangefinder_sleep_time++;
            if (DeviceData.rangefinder_sleep_time > 4)
                DeviceData.rangefinder_sleep_time = 1;

            sendRangefinderSettings();
            refreshDisplay();
        });
        
        // Scope units are not changed on this screen; the cell only shows the current profile's
        // value and a hint.
        tv_application_scope_units.setOnClickListener(v -> Utilities.showExternalToast(RangefinderSettingsActivity.this, "Holdover units can be modified in gun profile editor..."));

        // Power mode is a 0/1 flag and is sent with its own command instead of the full settings
        // packet.
        tv_rangefinder_power_mode.setOnClickListener(v -> {
            DeviceData.rangefinder_power_mode++;
            if (DeviceData.rangefinder_power_mode > 1)
                DeviceData.rangefinder_power_mode = 0;

            sendRangefinderPowerModeSetting();
            refreshDisplay();
        });
        
        // Grid codes run 0, 1, 2 and then wrap, so 2 becomes 3 and resets to 0 (Off).
        tv_reticle_grid.setOnClickListener(v -> {
            DeviceData.rangefinder_reticle_grid++;

            if (DeviceData.rangefinder_reticle_grid > 2)
                DeviceData.rangefinder_reticle_grid = 0;

            sendRangefinderSettings();
            refreshDisplay();
        });

        // Wind, temperature and altitude units are application preferences, yet they are still
        // followed by a settings send. refreshDisplay labels wind code 1 as mph, 2 as m/s and any
        // other code as kph.
        tv_rangefinder_wind_unit.setOnClickListener(v -> {
            Preferences.application_wind_speed_units = Global.toggleValue(Preferences.application_wind_speed_units, 2, 1);

            sendRangefinderSettings();
            refreshDisplay();
        });

        tv_rangefinder_temperature_unit.setOnClickListener(v -> {
            Preferences.application_temp_units = Global.toggleValue(Preferences.application_temp_units, 2, 1);
            
            sendRangefinderSettings();
            refreshDisplay();
        });

        tv_rangefinder_altitude_unit.setOnClickListener(v -> {
            Preferences.application_alt_units = Global.toggleValue(Preferences.application_alt_units, 2, 1);
            
            sendRangefinderSettings();
            refreshDisplay();
        });

        tv_rangefinder_milling_grid_unit.setOnClickListener(v -> {
            DeviceData.rangefinder_milling_grid = Global.toggleValue(DeviceData.rangefinder_milling_grid, 2, 1);

            sendRangefinderSettings();
            refreshDisplay();
        });

        // Codes 1 and 0 match the On and Off cases in refreshDisplay.
        tv_rangefinder_signal_meter.setOnClickListener(v -> {
            DeviceData.rangefinder_signal_meter = Global.toggleValue(DeviceData.rangefinder_signal_meter, 1, 0);

            sendRangefinderSettings();
            refreshDisplay();
        });

        // ActivityNumber is set before the child screen starts, so that backOnClickListener and
        // onPause recognise the reticle screens and leave the poller running while connected.
        tv_rangefinder_reticle_dimensions.setOnClickListener(v -> {
            Global.ActivityNumber = Global.RANGEFINDER_RETICLE_DIMENSIONS_ACTIVITY;
            Intent intent = new Intent();
            intent.setClass(RangefinderSettingsActivity.this, ReticleDimensionsActivity.class);
            startActivity(intent);
        });

        tv_rangefinder_reticle_alignment.setOnClickListener(v -> {
            Global.ActivityNumber = Global.RANGEFINDER_RETICLE_ALIGNMENT_ACTIVITY;
            Intent intent = new Intent();
            intent.setClass(RangefinderSettingsActivity.this, ReticleAlignmentActivity.class);
            startActivity(intent);
        });
        
        TextView tv_rangefinder_bonding_clear = (TextView) findViewById(R.id.tv_rangefinder_bonding_clear);   
        // Clearing the bond runs on a worker thread so the BLE sends do not block the UI, while
        // the spinner stays up until the thread finishes.
        tv_rangefinder_bonding_clear.setOnClickListener(v -> {
            showSetBondDialog();

            Thread tempThread = new Thread(() -> {
                /* Clear the rangefinders bonding */
                Global.mBluetoothLeService.send_clear_bonding_command();

                /* Request that the rangefinder send back the bonding status */
                Global.mBluetoothLeService.send_request_for_bonded_device(false);

                // Whatever DeviceData.bonded_device holds after the request becomes the saved
                // bonded sight name, and it persists across launches.
                Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = DeviceData.bonded_device;
                Global.savePreference("BDX_RANGEFINDER_BONDED_SIGHT_NAME", Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME);

                // The dismissal is posted to the UI handler because the dialog belongs to the main
                // thread and this code runs on the worker.
                Utilities.UIHandler.post(bondingDialog::dismiss);
                refreshDisplayExternal();
            });
            tempThread.start();
        });

        // Toggles the waypoint export preference, and refreshDisplay shows it through
        // Preferences.getWaypointString.
        tv_rangefinder_waypointexport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Preferences.toggleWaypoint();
                refreshDisplayExternal();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is raised before rearming, so a poller that is still winding down from the last
        // pause sees it and keeps running instead of exiting.
        isRunConnectionThread = true;

        // A new poller starts only when no earlier one still owns connectionThread, which avoids
        // two pollers sending at once.
        if (rearmConnectionThread())
        {
            connectionThread = new Thread(() -> {
                // Gives the worker thread its own Looper, so code called from it that needs a
                // Looper on the current thread can run.
                Looper.prepare();

                // The loop keeps going while the flag is set. Once the flag is cleared,
                // releaseConnectionThread is called under the lock and either finds the flag
                // raised again by onResume (keep looping) or clears the field and ends the loop.
                while (isRunConnectionThread || !releaseConnectionThread())
                {
                    if (DeviceData.refreshDisplay)
                        refreshDisplayExternal();

                    // Settings are resent on every pass, about every three seconds, whether or not
                    // anything changed.
                    sendRangefinderSettings();

                    Global.sleep(3000);
                }

                // releaseConnectionThread clears the field on exit, which is what lets a later
                // onResume start a fresh poller.
            });
            connectionThread.start();
        }
    }
    /**
     * Under the lock, raises the run flag and reports whether a new poller is needed. Because the
     * same lock guards release, an exiting poller either sees this flag or has already nulled the
     * field.
     */
    private synchronized boolean rearmConnectionThread()
    {
        isRunConnectionThread = true;
        return connectionThread == null;
    }
    /**
     * Called by the poller when it sees the flag cleared. It returns false and keeps the thread
     * alive if the flag was raised again, and otherwise gives up ownership by nulling the field
     * and returns true.
     */
    private synchronized boolean releaseConnectionThread()
    {
        if (isRunConnectionThread)
            return false;
        connectionThread = null;
        return true;
    }
    @Override
    protected void backOnClickListener()
    {
        // When disconnected, or when not returning from a reticle screen, back syncs and finishes
        // through sendAndQuit; otherwise the base class handles it.
        if (!Global.btConnected || (Global.ActivityNumber != Global.RANGEFINDER_RETICLE_DIMENSIONS_ACTIVITY &&
                Global.ActivityNumber != Global.RANGEFINDER_RETICLE_ALIGNMENT_ACTIVITY))
            sendAndQuit();
        else
            super.backOnClickListener();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Settings are saved on every pause, including when a reticle child screen opens.
        Preferences.saveSettings();

        // Mirrors the test in backOnClickListener: the poller keeps running only while connected
        // and heading to a reticle screen.
        if (!Global.btConnected || (Global.ActivityNumber != Global.RANGEFINDER_RETICLE_DIMENSIONS_ACTIVITY &&
                Global.ActivityNumber != Global.RANGEFINDER_RETICLE_ALIGNMENT_ACTIVITY))
            isRunConnectionThread = false;
    }
    /**
     * The final send runs on a worker thread, and finish() is called only after
     * send_rangefinder_settings returns, so the activity stays open until the sync call completes.
     */
    public void sendAndQuit()
    {
        Utilities.showExternalToast(RangefinderSettingsActivity.this, "Syncing rangefinder settings.  Please wait...");

        Thread quitThread = new Thread(new Runnable()
        {
            public void run()
            {
                if (Global.btConnected)
                {
                    Global.mBluetoothLeService.send_rangefinder_settings();
                    finish();
                }
                else
                    finish();
            }
        });
        quitThread.start();
    }
    /**
     * Redraws every cell from the shared codes. Most switches also repair an unknown code by
     * writing its default back into DeviceData, so the next settings send carries a valid value.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void refreshDisplay()
    {
        /*
         * Rangefinder mode
         * AMR, LOS, ABU/BDX-E/BDX-U, AB External/BDX-X, Archery
         */
        switch (DeviceData.rangefinder_mode)
        {
            case 1: //AMR
                tv_rangefinder_mode.setText("AMR");
                break;
            case 2: //LOS
                tv_rangefinder_mode.setText("LOS");
                break;
            case 3: //AB
                // On K-series units mode 3 is labelled BDX-E for Elite and BDX-U otherwise; on
                // other units it is labelled ABU.
                String temp = Global.isKSeries() ? Global.isElite() ? "BDX-E" : "BDX-U" : "ABU";
                tv_rangefinder_mode.setText(temp);
                break;
            case 4: //BDX or AB External
                temp = Global.isKSeries() ? "BDX-X" : "AB External";
                tv_rangefinder_mode.setText(temp);
                break;
            case 5: /* Archery */
                tv_rangefinder_mode.setText("Archery");
                break;
            // An unknown mode is reset to 1, and the cell shows AMR.
            default:
                DeviceData.rangefinder_mode = 1;
                tv_rangefinder_mode.setText("AMR");
                break;
        }
        
        /* 
         * Arrow Speed
         */
        if (DeviceData.rangefinder_mode == 5) {
            // Arrow speed can be edited only in mode 5 (Archery); in any other mode the cell is
            // disabled and shows dashes.
            tv_arrow_speed.setEnabled(true);
            tv_arrow_speed.setText(String.format("%d", DeviceData.rangefinder_arrow_speed));
        } else {
            tv_arrow_speed.setEnabled(false);
            tv_arrow_speed.setText("- - -");
        }

        /*
         * Brightness
         */
        switch (DeviceData.rangefinder_brightness)
        {
            // Codes 1 to 9 are three low, three medium and three high levels, and code 10 is AUTO,
            // which is also the fallback for unknown codes.
            case 1:
                tv_rangefinder_brightness.setText("LO1");
                break;
            case 2:
                tv_rangefinder_brightness.setText("LO2");
                break;
            case 3:
                tv_rangefinder_brightness.setText("LO3");
                break;
            case 4:
                tv_rangefinder_brightness.setText("MED1");
                break;
            case 5:
                tv_rangefinder_brightness.setText("MED2");
                break;
            case 6:
                tv_rangefinder_brightness.setText("MED3");
                break;
            case 7:
                tv_rangefinder_brightness.setText("HI1");
                break;
            case 8:
                tv_rangefinder_brightness.setText("HI2");
                break;
            case 9:
                tv_rangefinder_brightness.setText("HI3");
                break;
            case 10:
                tv_rangefinder_brightness.setText("AUTO");
                break;
            default:
                DeviceData.rangefinder_brightness = 10;
                tv_rangefinder_brightness.setText("AUTO");
                break;
        }
                
        /*
         * Target Mode
         */
        switch (DeviceData.rangefinder_target_mode)
        {
            case 1:
                tv_rangefinder_target_mode.setText("Last");
                break;
            case 2:
                tv_rangefinder_target_mode.setText("Best");
                break;
            case 3:
                tv_rangefinder_target_mode.setText("First");
                break;
            case 4:
                tv_rangefinder_target_mode.setText("XR");
                break;
            case 5:
                tv_rangefinder_target_mode.setText("Fog");
                break;
            default:
                // Unknown target modes fall back to 2 (Best), not to 1 as the click handler's wrap
                // does.
                DeviceData.rangefinder_target_mode = 2;
                tv_rangefinder_target_mode.setText("Best");
                break;
        }
        
        switch (DeviceData.rangefinder_reticle_mode)
        {
            case 1:
                tv_rangefinder_reticle_mode.setText("Circle");
                break;
            case 2:
                tv_rangefinder_reticle_mode.setText("Circle + Horz");
                break;
            case 3:
                tv_rangefinder_reticle_mode.setText("Full Grid");
                break;
            default:
                DeviceData.rangefinder_reticle_mode = 1;
                tv_rangefinder_reticle_mode.setText("Circle");
                break;
        }
        
        /* 
         * Range Units
         */
        switch (DeviceData.rangefinder_range_units)
        {
            case 1: /* Yards */
                tv_rangefinder_range_units.setText("Yards");
                break;
            case 2:
                tv_rangefinder_range_units.setText("Meters");
                break;
            default:
                DeviceData.rangefinder_range_units = 1;
                tv_rangefinder_range_units.setText("Yards");
                break;
        }
        
        /* 
         * Sleep Time
         */
        switch (DeviceData.rangefinder_sleep_time) {
            case 1: /* 30 sec */
                tv_rangefinder_sleep_time.setText("30 S");
                break;
            case 2: /* 60 sec */
                tv_rangefinder_sleep_time.setText("60 S");
                break;
            case 3: /* 120 sec */
                tv_rangefinder_sleep_time.setText("120 S");
                break;
            case 4: /* 180 sec */
                tv_rangefinder_sleep_time.setText("180 S");
                break;
            default:
                DeviceData.rangefinder_sleep_time = 1;
                tv_rangefinder_sleep_time.setText("30 S");
                break;
        }
        
        /*
         * Application screen units for gun profile
         */
        switch (Global.curProfile.scope_units)
        {
            // The scope units label comes from the current gun profile, not from DeviceData; code
            // 1 reads MRAD on Elite and MILS otherwise, and any unknown code shows MILS without
            // being changed.
            case 1:
                if (Global.isElite())
                    tv_application_scope_units.setText("MRAD");
                else
                    tv_application_scope_units.setText("MILS");
                break;
            case 2:
                tv_application_scope_units.setText("MOA");
                break;
            default:
                tv_application_scope_units.setText("MILS");
                break;
        }
        
        switch(DeviceData.rangefinder_power_mode)
        {
            case 0:
                tv_rangefinder_power_mode.setText("Off");
                break;
            case 1:
                tv_rangefinder_power_mode.setText("On");
                break;
            default:
                DeviceData.rangefinder_power_mode = 0;
                tv_rangefinder_power_mode.setText("Off");
                break;
        }

        switch(DeviceData.rangefinder_reticle_grid)
        {
            case 0:
                tv_reticle_grid.setText("Off");
                break;
            case 1:
                tv_reticle_grid.setText("Full");
                break;
            case 2:
                tv_reticle_grid.setText("Half");
                break;
            default:
                // Unknown grid codes fall back to 2 (Half), not 0.
                DeviceData.rangefinder_reticle_grid = 2;
                tv_reticle_grid.setText("Half");
                break;
        }
        
        switch(DeviceData.rangefinder_milling_grid)
        {
            case 1:
                if (Global.isElite())
                    tv_rangefinder_milling_grid_unit.setText("MRAD");
                else
                    tv_rangefinder_milling_grid_unit.setText("MILS");
                break;
            case 2:
                tv_rangefinder_milling_grid_unit.setText("MOA");
                break;
            // Unknown milling grid codes are reset to 1 and labelled like case 1.
            default:
                DeviceData.rangefinder_milling_grid = 1;
                if (Global.isElite())
                    tv_rangefinder_milling_grid_unit.setText("MRAD");
                else
                    tv_rangefinder_milling_grid_unit.setText("MILS");
                break;
        }
        
        switch(DeviceData.rangefinder_signal_meter)
        {
            case 0:
                tv_rangefinder_signal_meter.setText("Off");
                break;
            case 1:
                tv_rangefinder_signal_meter.setText("On");
                break;
            default:
                DeviceData.rangefinder_signal_meter = 0;
                tv_rangefinder_signal_meter.setText("Off");
                break;
        }

        tv_rangefinder_temperature_unit.setText(Preferences.isApplicationTemperatureUnitsFahrenheit() ? "F" : "C");
        tv_rangefinder_altitude_unit.setText(Preferences.isApplicationAltitudeUnitsFeet() ? "feet" : "meters");

        // Unlike the device switches, an unknown wind code is not written back; it is only shown
        // as kph.
        switch(Preferences.application_wind_speed_units)
        {
            case 1:
                tv_rangefinder_wind_unit.setText("mph");
                break;
            case 2:
                tv_rangefinder_wind_unit.setText("m/s");
                break;
            default:
                tv_rangefinder_wind_unit.setText("kph");
                break;
        }

        tv_rangefinder_waypointexport.setText(Preferences.getWaypointString());

        /* Get the version number of the application */
        int versionCode = 0;
        // The app's own version code is read from the package manager, and if the package is not
        // found it stays 0.
        try
        {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // The build label pads with %03d, so a code of 7 prints as "007", while the Bluetooth
            // version prints with %.3f, so 1.2 reads "1.200".
            versionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e);
        }

        /* Display the following about the system to the screen:
         * Ballistics database version number
         * Application software version number
         * Rangefinder software version number
         * Bluetooth software version number
         */
        ((TextView)this.findViewById(R.id.tv_bullet_database)).setText(String.format("Ballistics Database - %d - Copyright Applied Ballistics", BulletLibrary.getInstance().getVersion()));
        ((TextView)this.findViewById(R.id.tv_application_build)).setText(String.format("Application Software Build %03d", versionCode));
        ((TextView)this.findViewById(R.id.tv_rangefinder_build)).setText(String.format("Rangefinder Software Build %d", DeviceData.mcu_fw_version));
        ((TextView)this.findViewById(R.id.tv_bluetooth_build)).setText(String.format("Bluetooth Software Build %.3f", DeviceData.ble_fw_version));

        // Visibility is applied after the labels, since it depends on the same firmware and type
        // data.
        updateDisplayForDevice();
        
        // The bond text is set on every redraw, including after the worker thread updates
        // bonded_device.
        tv_rangefinder_bonding.setText(getBondedText());
    }

    /**
     * Decides which rows the connected model supports. It first shows every row and then hides
     * rows by rule, so a row hidden for one device comes back if a different device is connected
     * later.
     */
    private void updateDisplayForDevice()
    {
        id_ll_reticle_grid.setVisibility(View.VISIBLE);
        id_ll_temperature_units.setVisibility(View.VISIBLE);
        id_ll_wind_units.setVisibility(View.VISIBLE);
        id_ll_altitude_units.setVisibility(View.VISIBLE);
        id_ll_milling_grid_units.setVisibility(View.VISIBLE);
        id_ll_signal_meter.setVisibility(View.VISIBLE);
        id_ll_reticle_dimensions.setVisibility(View.VISIBLE);
        id_ll_reticle_alignment.setVisibility(View.VISIBLE);
        id_ll_brightness.setVisibility(View.VISIBLE);
        id_ll_reticle_mode.setVisibility(View.VISIBLE);
        id_ll_rangefinder_power_mode.setVisibility(View.VISIBLE);
        id_ll_bond.setVisibility(View.VISIBLE);

        // On non-K-series units, the isK1000 and isK1400 ranges hide brightness.
        if ((isK1400() || isK1000()) && !Global.isKSeries())
            id_ll_brightness.setVisibility(View.GONE);

        // Reticle mode is hidden for either of the two isK6K device types on any series, and for
        // the listed firmware ranges only when the unit is not K-series.
        if ((isK6KHDX() || isK6K()) || ((isK1000() || isK1400() || isK1800() || isK1600() || isK22LR() || isK22SPMU() || isK3000OrK6KHD()) && !Global.isKSeries()))
            id_ll_reticle_mode.setVisibility(View.GONE);

        // Power mode is offered only on K-series units.
        if (!Global.isKSeries())
            id_ll_rangefinder_power_mode.setVisibility(View.GONE);

        if (Global.isElite())
        {
            /* This is set to the elite label */
            ((TextView)findViewById(R.id.tv_scope_units_label)).setText("Holdover");

            // On Elite, the signal meter row is hidden only for the model that Global.isK10KG2
            // matches by rangefinder name.
            if (Global.isK10KG2(Global.BDX_RANGEFINDER_NAME))
                id_ll_signal_meter.setVisibility(View.GONE);
        }
        else
        {
            /* This is set to the standard label */
            ((TextView)findViewById(R.id.tv_scope_units_label)).setText("Scope Units");

            /* Units are NOT elite - therefore some settings are NOT supported */
            id_ll_reticle_grid.setVisibility(View.GONE);
            id_ll_temperature_units.setVisibility(View.GONE);
            id_ll_wind_units.setVisibility(View.GONE);
            id_ll_altitude_units.setVisibility(View.GONE);
            id_ll_milling_grid_units.setVisibility(View.GONE);
            id_ll_signal_meter.setVisibility(View.GONE);
            id_ll_reticle_dimensions.setVisibility(View.GONE);
            id_ll_reticle_alignment.setVisibility(View.GONE);
        }
        
        // The bond row appears only when Global reports the rangefinder bonded to a sight.
        if (!Global.isRangefinderBondedToSight())
            id_ll_bond.setVisibility(View.GONE);
    }

    /**
     * Sends the full settings packet off the UI thread. When Bluetooth is not connected, it
     * finishes the activity instead, which also ends editing from a click handler or the poller.
     */
    private void sendRangefinderSettings()
    {
        Thread quitThread = new Thread(() ->
        {
            if (Global.btConnected)
                Global.mBluetoothLeService.send_rangefinder_settings();
            else
                finish();
        });
        quitThread.start();
    }

    /**
     * Sends only the power-mode flag off the UI thread, and does nothing when disconnected.
     */
    private void sendRangefinderPowerModeSetting()
    {
        Thread quitThread = new Thread(() -> {
            if (Global.btConnected)
                Global.mBluetoothLeService.send_rangefinder_power_mode(DeviceData.rangefinder_power_mode);
        });
        quitThread.start();
    }

    /**
     * A null value, "---" or "NOT-SET" all display as "Bond: NOT-SET"; any other name is shown
     * after the prefix.
     */
    private String getBondedText()
    {
        if (DeviceData.bonded_device != null && !DeviceData.bonded_device.equals("---") && !DeviceData.bonded_device.equals("NOT-SET"))
            return "Bond: " + DeviceData.bonded_device;
        else
            return "Bond: NOT-SET";
    }
    /**
     * The dialog is reconfigured on each call, and show is posted to the UI handler because the
     * caller may not be on the main thread. It is skipped when the activity is finishing, so a
     * window is not shown for a closing screen.
     */
    private void showSetBondDialog()
    {
        bondingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        bondingDialog.setMessage("Clearing the rangefinders bonding.\n\nEnsure that the rangefinder is powered ON.\n\nPlease wait...");
        bondingDialog.setIndeterminate(true);
        bondingDialog.setCanceledOnTouchOutside(false);

        if (!isFinishing())
            Utilities.UIHandler.post(bondingDialog::show);
    }

    /* Returns true if this rangefinder is a k1000 else false */
    private boolean isK1000()
    {
        // Inclusive firmware range 10000 to 10999; for example, 10450 matches and 11000 does not.
        if ((DeviceData.mcu_fw_version >= 10000) && (DeviceData.mcu_fw_version <= 10999))
            return true;
        return false;
    }
    /* Returns true if this rangefinder is a k1400 else false */
    private boolean isK1400()
    {
        // Inclusive firmware range 14000 to 14999.
        if ((DeviceData.mcu_fw_version >= 14000) && (DeviceData.mcu_fw_version <= 14999))
            return true;
        return false;
    }
    /* Returns true if this rangefinder is a k1600 else false */
    private boolean isK1600()
    {
        // Inclusive firmware range 16000 to 16999.
        if ((DeviceData.mcu_fw_version >= 16000) && (DeviceData.mcu_fw_version <= 16999))
            return true;
        return false;
    }
    /* Returns true if this rangefinder is a k1800 else false */
    private boolean isK1800()
    {
        // Inclusive firmware range 18000 to 18999.
        if ((DeviceData.mcu_fw_version >= 18000) && (DeviceData.mcu_fw_version <= 18999))
            return true;
        return false;
    }
    /* Returns true if this rangefinder is a 0.22LR variant else false */
    private boolean isK22LR()
    {
        // Both bounds are exclusive, so only 22501 to 22699 match; 22500 matches nothing here, and
        // 22700 belongs to isK22SPMU.
        if ((DeviceData.mcu_fw_version > 22500) && (DeviceData.mcu_fw_version < 22700))
            return true;
        return false;
    }
    /* Returns true if this rangefinder is a SPMU variant else false */
    private boolean isK22SPMU()
    {
        // Inclusive firmware range 22700 to 22999, which starts right where the isK22LR range
        // ends.
        if ((DeviceData.mcu_fw_version >= 22700) && (DeviceData.mcu_fw_version <= 22999))
            return true;
        return false;
    }
    /* Returns true if this rangefinder is a k3000/k6khd, a KILO-6K-10X or a KILO-6KHDX else false */
    private boolean isK3000OrK6KHD()
    {
        boolean result = false;

        // The firmware range 30000 to 34999, or either of the two device-type strings, makes this
        // true. A unit matching both the range and a string is still a plain true.
        if ((DeviceData.mcu_fw_version >= 30000) && (DeviceData.mcu_fw_version <= 34999))
            result = true;

        // The device-type strings are compared with the constant first, so a null device_type
        // gives false instead of throwing.
        if ("KILO-6K-10X".equals(DeviceData.device_type))
            result = true;

        if ("KILO-6KHDX".equals(DeviceData.device_type))
            result = true;

        return result;
    }
    /* Returns true is the rangefinder is a k6k */
    private boolean isK6K()
    {
        // Exact string match on device_type, so a null device_type is false.
        if ("KILO-6K".equals(DeviceData.device_type))
            return true;

        return false;
    }

    /* Returns true is the rangefinder is a k6khdx */
    private boolean isK6KHDX()
    {
        if ("KILO-6KHDX".equals(DeviceData.device_type))
            return true;

        return false;
    }

    /* Returns true if the FW version is above 24000 */
    private boolean isAtLeastK2400()
    {
        // The test is strictly greater than 24000, so firmware 24000 itself does not count, while
        // 24001 does.
        if (DeviceData.mcu_fw_version > 24000) {
            return true;
        }

        return false;
    }
}
