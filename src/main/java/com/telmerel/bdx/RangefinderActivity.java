/*
 * Runs the main rangefinder screen. It finds and connects to the paired rangefinder over BLE and
 * shows the ballistic solution and environment values held in DeviceData. It also lets the user
 * edit wind, temperature, altitude and latitude, run muzzle-velocity or drop-scale calibration,
 * and start firmware updates. onResume registers the GATT broadcast receiver, schedules a periodic
 * scan restart and starts two worker threads: a connection watchdog that restarts BLE and raises
 * update prompts, and a data task that requests the data dump and then pushes settings, profile
 * data and one-off queries while connected. onPause clears the run flags, stops scanning and
 * unregisters the receiver, so the two must stay paired. State is shared through static Global,
 * DeviceData and Preferences fields and through flags on this activity that the UI thread, both
 * workers and the scan callback read and write, and every screen update ends in refreshDisplay.
 */
package com.telmerel.bdx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.telmerel.bdx.BLE.BtServiceCommands;
import com.telmerel.bdx.BLE.DeviceProfileHash;
import com.telmerel.bdx.BLE.DeviceUpgradeIgnore.DeviceUpgradeIgnore;
import com.telmerel.bdx.BLE.Library.BleManagerCustom;
import com.telmerel.bdx.BLE.Library.CommunicationException;
import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.Boilerplate.BdxBluetoothActivity;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.DFU.DfuActivity;
import com.telmerel.bdx.OnX.OnXActivity;
import com.telmerel.bdx.Profiles.GunProfile;
import com.telmerel.bdx.Profiles.GunProfileListActivity;
import com.telmerel.bdx.Profiles.ProfileTransfer;
import com.telmerel.bdx.Profiles.Profiles;
import com.telmerel.bdx.Solutions.RangeCardActivity;
import com.telmerel.bdx.Tracking.TrackWeaponProfileEvent;
import com.telmerel.bdx.Tracking.TrackingWeaponTaskRunner;
import com.telradex.common.environment.GPSTracker;
import com.telradex.common.environment.JSONWeatherParser;
import com.telradex.common.environment.Weather;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONException;

public class RangefinderActivity extends BdxBluetoothActivity {

    private final String TAG = "Rangefinder";

    /**
     * Assigned at the start of onCreate and used as the context for toasts, the OnXActivity intent
     * and the package lookup; being static, it holds whichever instance was created last.
     */
    static Activity thisActivity;

    /**
     * Connection watchdog and its run flag. onPause clears the flag, the loop sees it on its next
     * check, and isRangefinderConnectThreadToRun then nulls this field so the next onResume starts
     * a fresh thread instead of a second copy.
     */
    Thread rangefinderConnectThread = null;
    volatile boolean isRunRangefinderConnectThread = true;

    /**
     * Data-exchange worker and its run flag, handled the same way as the watchdog; the field is
     * volatile because the worker's finally block compares it with its own thread after the
     * lock-protected methods have stopped guarding it.
     */
    volatile Thread rangefinderBackgroundTask = null;
    volatile boolean isRunRangefinderBackgroundTask = true;

    /**
     * Broadcast action the receiver registers for in onResume; on receipt the display is refreshed
     * so a new solution shows at once instead of waiting for the worker's next pass.
     */
    public static final String ACTION_BALLISTICS_DUMP = "com.telmerel.bdx.ACTION_BALLISTICS_DUMP";

    /**
     * Colour for live values and the device name once data has arrived; the gray #b5b5b5 marks the
     * disconnected or inactive state.
     */
    private static final String COLOR_ENABLED_BLUE = "#00A0DE";

    /**
     * Connecting spinner: shown by show_connecting_dialog while disconnected, given a new message
     * on GATT_READY, and dismissed in refreshDisplay once the first data dump has arrived, and in
     * onPause.
     */
    private ProgressDialog mDialog;

    public TextView tv_el, tv_wd;
    public TextView tv_range;
    public TextView tv_angle;
    public TextView tv_los;
    public TextView tv_device_name;
    public TextView tv_wsu;
    public EditText et_ws, et_temp, et_alt;
    public TextView tv_elu, tv_rangeu, tv_tempu, tv_altu, tv_altitude_label, tv_gun_profile_label;
    public TextView tv_eng, tv_vel, tv_engu, tv_velu;
    private TextView tv_gun_profile_name;
    public ImageView iv_wind, iv_wind_up, iv_wind_down, iv_settings, iv_kilo_icon,iv_temperature_manual;

    public ImageView iv_cal_button, iv_el, iv_wd;
    private LinearLayout ll_latitude;
    private ImageView iv_latitude;
    private EditText et_latitude;

    /*
    iv_altitude opens gps to set altitude
    iv_temperature gets temperature from atmos
    iv_temperature_rangefinder gets temperature from wifi rangefinder
    iv_temperature_manual gets temperature from manually entered value
     */
    public ImageView iv_altitude,iv_temperature, iv_temperature_rangefinder;
    public View activityRootView;
    private LinearLayout ll_sendto_map;

    /**
     * Set by a touch on the wind clock. While it is set the K series branch of the worker skips
     * its environment query, and it is cleared only after the next profile send that started with
     * it set.
     */
    boolean is_wind_modified = false;

    /**
     * Firmware-update prompt; choose_upgrade_fw refuses to build a second one while this is
     * showing, and show_connecting_dialog cancels it when the connection is lost.
     */
    AlertDialog fw_update_dialog;
    private boolean brickedDeviceFound = false;
    private int callbackCount = 0;

    /**
     * Keeps the watchdog, which checks every 300 ms, from raising the update prompt more than once
     * per session; onActivityResult clears it so the check runs again after an update screen
     * returns.
     */
    private boolean upgradeDialogAlreadyShown = false;
    /**
     * False until the worker has handled the first data dump of a connection; the watchdog clears
     * it whenever the link is down so a reconnection re-sends the rangefinder settings.
     */
    private boolean displayedInitialDataDump  = false;

    /**
     * One-shot requests for the worker: onResume sets all four, and each is cleared just before
     * its command is sent, so each goes out once per resume and connection pass.
     */
    private boolean shouldSendLatitude = true;
    private boolean shouldGetWindMeter = true;
    private boolean shouldGetTemperatureOverride = true;
    private boolean shouldSendSecondaryEffects = true;
    /**
     * Must be true, together with a profile-hash mismatch, for the worker to show the sync prompt;
     * it is cleared when the prompt is shown so it does not reappear every loop.
     */
    private boolean shouldShowSync = false;
    /**
     * Toast texts shown after a typed value has been clamped to its limit.
     */
    private static final String MAX_STRING = "ERROR: Value entered is greater than the maximum allowed. Value has been set to the maximum.";
    private static final String MIN_STRING = "ERROR: Value entered is less than the minimum allowed. Value has been set to the minimum.";
    /**
     * Set when onResume follows the settings screen. It zeroes the previous solution, and the
     * worker waits in 100 ms steps while it is set so the cleared values are not overwritten
     * mid-reset.
     */
    private boolean entering_from_settings = false;
    /**
     * Miss-distance unit chosen in cal_step_3 and read in cal_step_4; the value 0 in
     * m_cal_miss_measurement means none has been chosen yet.
     */
    private final int CAL_MILS = 1;
    private final int CAL_MOAS = 2;
    private final int CAL_INCHES = 3;
    private final int CAL_CM = 4;

    /**
     * Shot direction chosen in cal_step_2; cal_step_4 negates the miss distance for SHOT_HIGH.
     */
    private final int SHOT_HIGH = 1;
    private final int SHOT_LOW = 2;
    /**
     * Calibration wizard state; cal_step_1 resets all four to 0 on both Confirm and Cancel so a
     * new run never starts with values from an older one.
     */
    private int m_cal_shot_high_or_low = 0;

    private int m_cal_miss_measurement = 0;
    private double m_cal_miss_distance = 0;
    /**
     * Trued velocity computed in cal_step_4 and written to the profile only if the user accepts it
     * in cal_step_5.
     */
    private double m_cal_mv = 0;

    /**
     * Counts data-dump requests sent without a reply. The worker stops sending at
     * MCU_BRICKED_TRIES, and then the watchdog either forces an update prompt or disconnects; GATT
     * connect or disconnect, onResume and onActivityResult reset it.
     */
    private int forceMcuUpdateCounter= 0;

    /* Number of unanswered data dump requests after which the app prompts the user
     to perform the MCU update.
     */
    final int MCU_BRICKED_TRIES = 3;
    /**
     * Which update the prompt's Update button starts: 1 launches the BLE firmware update, 2 the
     * MCU update.
     */
    private int selected = 0;
    /**
     * True when both BLE and MCU firmware need updating; it switches the prompt text between part
     * 1 and part 2 and is cleared once the second prompt is built.
     */
    private boolean doubleUpgradeNeeded = false;
    /**
     * Set when an update screen returns, so the next forced prompt is worded as the second of two
     * updates.
     */
    private boolean justUpgradedBleFw = false;

    /**
     * These four overrides give the base activity this screen's id, title, layout and root view;
     * the title gains an Elite suffix when Global.isElite() is true at the time it is asked.
     */
    @Override
    protected int getActivityNumber() {
        return Global.RANGEFINDER_ACTIVITY;
    }

    @Override
    protected String getActivityTitle() {
        return Global.isElite() ? "BDX Rangefinder - Elite" : "BDX Rangefinder";
    }

    @Override
    protected int getActivityContentView() {
        return R.layout.activity_rangefinder;
    }

    @Override
    protected int getActivityRootLayout() {
        return R.id.rangefinderView;
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        thisActivity  = this;
        super.onCreate(savedInstanceState);
        // Pressing back while the connecting dialog is showing leaves the screen
        mDialog = new ProgressDialog(this);
        // Every non-cancelled back press is consumed, so the dialog is never dismissed by back
        // alone. If the dialog is showing, the whole activity finishes instead of leaving the user
        // on a screen with no connection; other keys return false and get default handling.
        mDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
                if (mDialog.isShowing()) {
                    this.finish();
                }
                return true;
            }
            return false;
        });

        activityRootView                  =  findViewById(R.id.rangefinderView);
        iv_temperature                    =  findViewById(R.id.iv_temperature);

        //K rangefinders:
        iv_temperature_rangefinder        =  findViewById(R.id.iv_temperature_rangefinder);
        iv_temperature_manual             =  findViewById(R.id.iv_temperature_manual);

        iv_altitude                       =  findViewById(R.id.iv_altitude);
        iv_settings                       =  findViewById(R.id.iv_settings);
        iv_wind                           =  findViewById(R.id.iv_wind);
        iv_wind_up                        =  findViewById(R.id.iv_wind_up);
        iv_wind_down                      =  findViewById(R.id.iv_wind_down);
        iv_el                             =  findViewById(R.id.iv_el);
        iv_wd                             =  findViewById(R.id.iv_wd);
        iv_kilo_icon                      =  findViewById(R.id.iv_kilo_icon);
        iv_cal_button                     =  findViewById(R.id.id_cal_button);
        tv_el                             =  findViewById(R.id.tv_el);
        tv_wd                             =  findViewById(R.id.tv_wd);
        tv_range                          =  findViewById(R.id.tv_range);
        tv_angle                          =  findViewById(R.id.tv_angle);
        tv_wsu                            =  findViewById(R.id.tv_wsu);
        tv_los                            =  findViewById(R.id.tv_los);
        tv_device_name                    =  findViewById(R.id.tv_device_name);
        et_ws                             =  findViewById(R.id.et_ws);
        et_temp                           =  findViewById(R.id.et_temp);
        et_alt                            =  findViewById(R.id.et_alt);
        tv_elu                            =  findViewById(R.id.tv_elu);
        tv_rangeu                         =  findViewById(R.id.tv_rangeu);
        tv_tempu                          =  findViewById(R.id.tv_tempu);
        tv_altu                           =  findViewById(R.id.tv_altu);
        tv_altitude_label                 =  findViewById(R.id.tv_density_altitude_label);
        tv_gun_profile_label              =  findViewById(R.id.tv_gun_profile_label);
        tv_eng                            =  findViewById(R.id.tv_energy);
        tv_vel                            =  findViewById(R.id.tv_velocity);
        tv_engu                           =  findViewById(R.id.tv_energy_units);
        tv_velu                           =  findViewById(R.id.tv_velocity_units);
        tv_gun_profile_name               =  findViewById(R.id.tv_gun_profile_name);
        ll_latitude                       =  findViewById(R.id.ll_latitude);
        iv_latitude                       =  findViewById(R.id.iv_latitude);
        et_latitude                       =  findViewById(R.id.et_latitude);
        // The raw name is shown here, and onResume replaces it with a copy padded to 16
        // characters.
        tv_device_name.setText(Global.BDX_RANGEFINDER_NAME);

        ll_sendto_map = findViewById(R.id.ll_sendto_map);

        // Settings open only when connected and after the first data dump, because the settings
        // screen works from the values that dump provides; otherwise a toast explains which
        // condition is missing.
        iv_settings.setOnClickListener(view -> {
            if (Global.btConnected) {
                if (Global.received_rangefinder_data_dump) {
                    startActivity(new Intent(RangefinderActivity.this, RangefinderSettingsActivity.class));
                    return;
                }
                Utilities.showExternalToast(thisActivity,"Please wait for the device to synchronize and try again...");
                return;
            }
            Utilities.showExternalToast(thisActivity,"The device must be connected to access the settings...");
        });

        // This screen finishes before the profile list starts, and the return flag is set first so
        // the list can route back here after a profile is chosen.
        tv_gun_profile_name.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(this, GunProfileListActivity.class);
            Global.returnToRangefinderActivity = true;
            this.finish();
            startActivity(intent);
        });

        // K series only. It marks the device as the temperature source, locks the temperature
        // field, and swaps the three source icons so exactly one is active.
        iv_temperature_rangefinder.setOnClickListener(v -> {
            if(!Global.isKSeries()) return;
            if(!Global.temperatureOverrideSelection.equals(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEVICE)){
                Utilities.showExternalToast(RangefinderActivity.this,"Obtaining temperature from the connected device.");
            }
            disableTextView(et_temp);
            Global.setTemperatureOverrideSelection(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEVICE);
            iv_temperature_rangefinder.setImageResource(R.mipmap.id_rangefinder_temp);
            iv_temperature.setImageResource(R.mipmap.id_radio_tower_inactive);
            iv_temperature_manual.setImageResource(R.mipmap.id_manual_icon_inactive);

            // The clear-override command is sent from a short-lived thread rather than the UI
            // thread.
            Thread t = new Thread(() -> {
                BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                btCommands.clearTemperatureOverride();
            });
            t.start();
        });

        // Tracks focus so refreshDisplay does not overwrite the wind speed while the user is
        // typing it.
        et_ws.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    isEditingWindSpeed = true;
                } else {
                    isEditingWindSpeed = false;
                }
            }
        });

        // Returns false in every case, so the keyboard's default Done handling still runs. Text
        // that is not a number returns early and leaves the stored speed unchanged.
        et_ws.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event){
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    et_ws.clearFocus();
                    double ws;
                    try {
                        ws = Double.parseDouble(et_ws.getText().toString());
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    // The typed value is in the display unit and is converted before storing:
                    // units 2 is shown as m/s and units 3 as kph, the same pairing refreshDisplay
                    // uses for the label.
                    if(Preferences.application_wind_speed_units == 2){
                        DeviceData.ws = Convert.mps2mph(ws);
                        DeviceData.windModified = true;
                    }
                    else if(Preferences.application_wind_speed_units == 3){
                        DeviceData.ws = Convert.kmh2mph(ws);
                        DeviceData.windModified = true;
                    }
                    else{
                        DeviceData.ws = ws;
                        DeviceData.windModified = true;
                    }
                    // The stored speed is clamped to 0..40 in the stored unit. For example, 100
                    // typed in kph converts to about 62 and is stored as 40, and a negative entry
                    // becomes 0.
                    if (DeviceData.ws > 40) DeviceData.ws = 40;
                    if (DeviceData.ws <= 0) DeviceData.ws = 0;
                } // end if
                return false; // pass on to other listeners.
            } // end onEditorAction
        });

        // Non-K devices just unlock the field. K devices select the weather source and lock manual
        // entry. Both then fetch the weather with a toast, and get_temperature itself returns at
        // once for K devices unless the weather source is selected.
        iv_temperature.setOnClickListener( v -> {
            if(!Global.isKSeries()) {
                enableTextView(et_temp);
            }else{
                disableTextView(et_temp);
                Global.setTemperatureOverrideSelection(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_WEATHER);
                iv_temperature_rangefinder.setImageResource(R.mipmap.id_rangefinder_temp_inactive);
                iv_temperature.setImageResource(R.mipmap.id_radio_tower);
                iv_temperature_manual.setImageResource(R.mipmap.id_manual_icon_inactive);
            }
            get_temperature(true);
        });

        // K series only: selects manual entry and unlocks the field. The toast appears only when
        // the source actually changes.
        iv_temperature_manual.setOnClickListener( v -> {
            if(!Global.isKSeries()) return;

            if(!Global.temperatureOverrideSelection.equals(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_MANUAL)){
                Utilities.showExternalToast(RangefinderActivity.this,"Obtaining temperature from the manually entered value.");
            }

            enableTextView(et_temp);
            Global.setTemperatureOverrideSelection(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_MANUAL);
            iv_temperature_rangefinder.setImageResource(R.mipmap.id_rangefinder_temp_inactive);
            iv_temperature.setImageResource(R.mipmap.id_radio_tower_inactive);
            iv_temperature_manual.setImageResource(R.mipmap.id_manual_icon);
        });

        // Altitude is ignored on K devices, because refreshDisplay shows a density altitude
        // computed from temperature, pressure and humidity instead.
        iv_altitude.setOnClickListener(v -> {
            if(Global.isKSeries()) return;
            shouldGetAltitude(true);
        });

        // Ten taps on the device name force the firmware update prompt
        tv_device_name.setOnClickListener(v ->{

            // The counter is reset each time the prompt fires, so it takes ten more taps to raise
            // it again.
            cnt++;
            if ( cnt >= 10) {
                cnt = 0;
                DeviceData.ble_upgrade_needed = true;
                choose_upgrade_fw(false);
            }
        });

        // Maps a touch on the wind clock to a direction in 30 degree steps, with 0 at the top, 90
        // on the right, 180 at the bottom and 270 on the left. Any touch action marks the wind as
        // modified, but only ACTION_DOWN changes the direction; returning true keeps the rest of
        // the gesture coming here.
        iv_wind.setOnTouchListener((v, event) -> {
            double opp;
            double hyp;

            is_wind_modified = true;
            DeviceData.windModified = true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touch coordinates are taken relative to the image centre, with y growing
                // downwards as on screen, so a negative locationY is above the centre.
                double imgCenterX = iv_wind.getWidth()  / 2.0;
                double imgCenterY = iv_wind.getHeight() / 2.0;

                double locationX = event.getX() - imgCenterX;
                double locationY = event.getY() - imgCenterY;

                // angle is measured from the horizontal axis, 0 to 90 degrees. A touch straight
                // above the centre has hyp 0, so opp/hyp is infinite and the angle is 90. A touch
                // exactly at the centre gives 0/0, which is NaN, fails every range test and falls
                // into the final else.
                opp = Math.abs(locationY);
                hyp = Math.abs(locationX);
                double angle = Math.toDegrees(Math.atan(opp/hyp));

                // Upper right quadrant: near-horizontal (0 to 15) is 90, then 60 and 30, and
                // steeper than 75 is 0. For example, a touch at (+30, -30) gives 45 degrees and
                // selects 60.
                if ((locationX >= 0) && (locationY <= 0)) {
                    if ((angle >= 0) && (angle <= 15)) {
                        DeviceData.wd = 90.0;
                    } else if ((angle > 15) && (angle <= 45)) {
                        DeviceData.wd = 60.0;
                    } else if ((angle > 45) && (angle <= 75)) {
                        DeviceData.wd = 30.0;
                    }  else {
                        DeviceData.wd = 0;
                    }
                } else if ((locationX >= 0.0) && (locationY > 0.0)) {
                    if ((angle > 0) && (angle <= 15)) {
                        DeviceData.wd = 90;
                    } else if ((angle > 15) && (angle <= 45)) {
                        DeviceData.wd = 120;
                    } else if ((angle > 45) && (angle <= 75)) {
                        DeviceData.wd = 150;
                    }  else {
                        DeviceData.wd = 180;
                    }
                } else if ((locationX < 0) && (locationY > 0)) {
                    if ((angle > 0) && (angle <= 15)) {
                        DeviceData.wd = 270;
                    } else if ((angle > 15) && (angle <= 45)) {
                        DeviceData.wd = 240;
                    } else if ((angle > 45) && (angle <= 75)) {
                        DeviceData.wd = 210;
                    }  else {
                        DeviceData.wd = 180;
                    }
                } else {
                    if ((angle >= 0) && (angle <= 15)) {
                        DeviceData.wd = 270;
                    } else if ((angle > 15) && (angle <= 45)) {
                        DeviceData.wd = 300;
                    } else if ((angle > 45) && (angle <= 75)) {
                        DeviceData.wd = 330;
                    }  else {
                        DeviceData.wd = 0;
                    }
                }
            }

            // Redraws the clock, which also snaps any stored direction to the nearest 30 degree
            // step.
            refreshWindDisplay();
            return true;
        });

        // Adds one display unit, converted to the stored unit, so the shown number steps by 1 in
        // m/s, kph or mph alike, then clamps to 0..40.
        iv_wind_up.setOnClickListener(v -> {
            if(Preferences.application_wind_speed_units == 2){
                DeviceData.ws += Convert.mps2mph(1.0);
                DeviceData.windModified = true;
            }
            else if(Preferences.application_wind_speed_units == 3){
                DeviceData.ws += Convert.kmh2mph(1.0);
                DeviceData.windModified = true;
            }
            else{
                DeviceData.ws += 1.0;
                DeviceData.windModified = true;
            }
            if (DeviceData.ws > 40) DeviceData.ws = 40;
            if (DeviceData.ws <= 0) DeviceData.ws = 0;
            refreshDisplayExternal();
        });

        // Mirror of the up button; any result at or below 0 is stored as exactly 0.
        iv_wind_down.setOnClickListener(v -> {
            if(Preferences.application_wind_speed_units == 2){
                DeviceData.ws -= Convert.mps2mph(1.0);
                DeviceData.windModified = true;
            }
            else if(Preferences.application_wind_speed_units == 3){
                DeviceData.ws -= Convert.kmh2mph(1.0);
                DeviceData.windModified = true;
            }
            else{
                DeviceData.ws -= 1.0;
                DeviceData.windModified = true;
            }
            if (DeviceData.ws > 40) DeviceData.ws = 40;
            if (DeviceData.ws <= 0) DeviceData.ws = 0;
            refreshDisplayExternal();
        });

        // Parses a typed temperature, converts Celsius to the stored Fahrenheit scale when units
        // are 2, and clamps it to -40..150 with a toast. On K devices it is also sent as the
        // temperature override. For example, 70 typed in Celsius becomes 158 F and is stored as
        // 150.
        et_temp.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                double temp;

                try {
                    /*Converts the string entered into the EditText into a double (if possible).*/
                    temp = Double.parseDouble(et_temp.getText().toString());

                    if(Preferences.application_temp_units == 2){
                        temp = Convert.celsius2fahr(temp);
                    }

                    DeviceData.temp = temp;

                    if (DeviceData.temp > 150.0) {
                        DeviceData.temp = 150.0;
                        Utilities.showExternalToast(RangefinderActivity.this, MAX_STRING);
                    }
                    if (DeviceData.temp < -40.0) {
                        DeviceData.temp = -40.0;
                        Utilities.showExternalToast(RangefinderActivity.this, MIN_STRING);
                    }

                    // If this is a k rangefinder send the updated temperature override.
                    if(Global.isKSeries()) {
                        BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                        btCommands.sendTemperatureOverride(DeviceData.temp);
                    }
                    refreshDisplayExternal();
                }
                catch (Exception e) {
                    Log.e(TAG,e);
                }
                Log.d("RangefinderActivity", "Done editing TEMP");
                InputMethodManager editing = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(editing != null) editing.hideSoftInputFromWindow(et_temp.getWindowToken(), 0);
                refreshDisplayExternal();
                // Moving focus to the root clears the field's focus, so refreshDisplay's focus
                // check lets it be rewritten again.
                activityRootView.requestFocus();
                return true;
            }
            return false;
        });

        // Altitude is stored in feet. Metric input (units 2) is converted first and then clamped
        // to -1000..20000 ft with a toast; for example, 7000 m converts to about 22966 ft and is
        // stored as 20000.
        et_alt.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                double altitude;
                try {
                    /*Converts the string entered into the EditText into a double (if possible).*/
                    altitude = Double.parseDouble(et_alt.getText().toString());

                    if(Preferences.application_alt_units == 2) {
                        DeviceData.alt = Convert.meters2feet(altitude);
                    }else{
                        DeviceData.alt = altitude;
                    }

                    if (DeviceData.alt > 20000.0) {
                        DeviceData.alt = 20000.0;
                        Utilities.showExternalToast(RangefinderActivity.this, MAX_STRING);
                    }
                    if (DeviceData.alt < -1000.0) {
                        DeviceData.alt = -1000.0;
                        Utilities.showExternalToast(RangefinderActivity.this, MIN_STRING);
                    }
                    refreshDisplayExternal();
                }
                catch (Exception e) {
                    Log.e(TAG,e);
                }
                Log.d("RangefinderActivity", "Done editing ALT");
                InputMethodManager editing = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(editing != null) editing.hideSoftInputFromWindow(et_alt.getWindowToken(), 0);
                activityRootView.requestFocus();
                return true;
            }
            return false;
        });


        // Latitude is clamped to -90..90 degrees and sent to the device at once.
        et_latitude.setOnEditorActionListener((tv, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                double temp;
                try {
                    /*Converts the string entered into the EditText into a double (if possible).*/
                    temp = Double.parseDouble(et_latitude.getText().toString());

                    DeviceData.latitude = temp;

                    if (DeviceData.latitude > 90.0) {
                        DeviceData.latitude = 90.0;
                        Utilities.showExternalToast(RangefinderActivity.this, MAX_STRING);
                    }
                    if (DeviceData.latitude < -90.0) {
                        DeviceData.latitude = -90.0;
                        Utilities.showExternalToast(RangefinderActivity.this, MIN_STRING);
                    }

                    BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                    btCommands.sendLatitude(DeviceData.latitude);
                    refreshDisplayExternal();
                }
                catch (Exception e) {
                    Log.e(TAG,e);
                }
                Log.d("RangefinderActivity", "Done editing Latitude");
                InputMethodManager editing = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(editing != null) editing.hideSoftInputFromWindow(et_temp.getWindowToken(), 0);
                refreshDisplayExternal();
                activityRootView.requestFocus();
                return true;
            }
            return false;
        });

        // One button for three tasks: it clears a drop-scale table if one exists, refuses while
        // the velocity-temperature table has entries, and otherwise starts calibration, as decided
        // in eliteCalibrationChoice.
        iv_cal_button.setOnClickListener(v -> eliteCalibrationChoice());

        // The manual range button; refreshDisplay shows it only on Elite devices or in DEV builds.
        findViewById(R.id.ll_range_button).setOnClickListener(v -> Global.mBluetoothLeService.send_manual_range());

        // The range card is handed the active profile through a static field before it is started,
        // because the intent carries no extras.
        findViewById(R.id.id_rangecard_button).setOnClickListener(view -> {
            //Set RangeCard to use the current ballistic profile
            RangeCardActivity.gunProfile = Global.curProfile;

            startActivity(new Intent(RangefinderActivity.this, RangeCardActivity.class));
        });

        // The latitude icon reads the GPS and, because true is passed, also sends the value to the
        // device.
        iv_latitude.setOnClickListener(v -> {
            getLatitude(true);
            refreshDisplayExternal();
        });

        // Ten taps on the range label send a test range of 1000 yards to Elite devices or 700
        // yards to others, then the count starts over.
        findViewById(R.id.tv_range_label).setOnClickListener(view -> {
            rangeCount++;
            if(rangeCount >= 10) {
                double range = (Global.isElite() ? 1000 : 700);
                BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                btCommands.sendArtificialRange(range);
                Utilities.showExternalToast(thisActivity,"Range " + range + "y sent to " + Global.BDX_RANGEFINDER_NAME);
                rangeCount = 0;
            }
        });

        // Sends the ranged target to a map. There must be a positive laser range and a location
        // fix; GPS is released at the end on every path, including when no fix was available.
        ll_sendto_map.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (DeviceData.range <= 0.0) return;  //ensure a valid laser range
                GPSTracker mGPS = new GPSTracker(RangefinderActivity.this);
                if (mGPS.canGetLocation()) {
                    try {
                        double my_latitude = mGPS.getLatitude();
                        double my_longitude = mGPS.getLongitude();
                        try {
                            // The map path projects the target point: bearing is the device
                            // azimuth plus the local magnetic declination, and distance is the
                            // range converted from yards to metres, applied from the phone's
                            // position. The point is then opened as a geo URI in the maps app.
                            if (Preferences.isWaypointGoogle()) {
                                GeomagneticField field = new GeomagneticField(
                                                                        (float)mGPS.getLatitude(),
                                                                        (float)mGPS.getLongitude(),
                                                                        (float)mGPS.getAltitude(),
                                                                        System.currentTimeMillis()
                                                                      );
                                LatLng targetLatLng = com.telradex.common.Convert.locationWithBearing(
                                                                       DeviceData.azimuth + field.getDeclination(),
                                                                       com.telradex.common.Convert.yards2meters(DeviceData.range),
                                                                       new LatLng(my_latitude, my_longitude)
                                                                     );
                                String uri = String.format(Locale.US,
                                                      "geo:0,0?q=%.6f,%.6f(\"Sig Sauer\")", targetLatLng.latitude, targetLatLng.longitude
                                             );
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                                intent.setPackage("com.google.android.apps.maps");
                                startActivity(intent);
                            } else if (onXisInstalled()) {
                                // Otherwise the installed map app receives a deep link with the
                                // phone's position, distance in metres and heading. The heading is
                                // dropped for non-Elite devices or when the phone preference is
                                // set, leaving position and distance only.
                                String iStringEndPoint = String.format(Locale.US, "onxhunt://ranged_waypoint/?lat=%.05f&lon=%.05f&co=telmerel&dist=%.1f&head=%.1f&head_acc=5.0&head_type=mag", my_latitude, my_longitude, Convert.yards2meters(DeviceData.range),DeviceData.azimuth);
                                if (!Global.isElite() || Preferences.isWaypointONXPhone() ) { // If Device is K Series or if ElitePreferences is ONX Phone then skip heading info
                                    iStringEndPoint = String.format(Locale.US, "onxhunt://ranged_waypoint/?lat=%.05f&lon=%.05f&co=telmerel&dist=%.1f", my_latitude, my_longitude, Convert.yards2meters(DeviceData.range));
                                }

                                startActivity(new Intent( android.content.Intent.ACTION_VIEW, Uri.parse(iStringEndPoint)));
                            } else {
                                Intent i = new Intent(thisActivity, OnXActivity.class);
                                startActivity(i);
                            }
                        } catch (ActivityNotFoundException e) {
                            // If no app can handle the intent, the store page for the map app is
                            // opened instead; any other failure on this path is swallowed.
                            startActivity(new Intent( android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=onxmaps.hunt")));
                        }
                    } catch (Exception ignored) { }
                }
                mGPS.stopUsingGPS();
            } // end onClick
        });

    } // end onCreate

    /**
     * Checks for the map app by asking the package manager for its package info; a
     * NameNotFoundException means it is not installed.
     */
    private boolean onXisInstalled() {
        PackageManager pm = thisActivity.getPackageManager();
        try {
            pm.getPackageInfo("onxmaps.hunt",PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) { }
        return false;
    }

    /**
     * cnt and rangeCount back the two ten-tap shortcuts; isEditingWindSpeed is set while the wind
     * field has focus.
     */
    private int cnt = 0;
    private int rangeCount = 0;
    private boolean isEditingWindSpeed = false;

    @Override
    public void onResume () {
        super.onResume();

        // Run flags are set before the threads are checked, so a worker still sleeping from before
        // onPause sees true again and keeps going instead of a second copy being started.
        isRunRangefinderConnectThread = true;
        isRunRangefinderBackgroundTask = true;

        shouldSendLatitude = true;
        shouldGetWindMeter = true;
        shouldGetTemperatureOverride = true;
        shouldSendSecondaryEffects = true;
        isConnecting = false;

        // The first scan restart runs 5 s from now; onPause removes it.
        scanHandler.postDelayed(scanCallback, 5000);

        // A link to any device type other than 1 is dropped, with a 400 ms pause so the disconnect
        // can finish before a new scan starts.
        if(Global.btConnected && Global.connected_device_type != 1){
            Global.mBluetoothLeService.disconnect();
            Global.sleep(400);
        }

        // The last recorded screen number shows whether the user is returning from the rangefinder
        // settings; it is replaced with this screen's number a few lines below.
        if( Global.ActivityNumber == Global.RANGEFINDER_SETTINGS_ACTIVITY ) {
            entering_from_settings = true;
        }

        if(!Global.btConnected) {
            restartBLE();
        }

        Global.ActivityNumber = Global.RANGEFINDER_ACTIVITY;
        Global.isRangefinderActivity = true;
        Global.app_went_to_background = false;
        DeviceData.mcu_upgrade_needed = false;
        DeviceData.ble_upgrade_needed = false;
        forceMcuUpdateCounter = 0;
        // The active profile is reloaded on every resume so edits made on other screens take
        // effect here.
        Global.curProfile = Profiles.loadActiveProfile();

        // Show the predetermined rangefinder name.
        tv_device_name.setText(fixedLengthString(Global.BDX_RANGEFINDER_NAME,16));

        // After settings, the previous solution values are zeroed because they may no longer match
        // the new settings; the flag is cleared in the same step.
        if( entering_from_settings ) {
            DeviceData.el        = 0;
            DeviceData.wd1       = 0;
            DeviceData.range     = 0;
            DeviceData.incl      = 0;
            DeviceData.energy    = 0;
            DeviceData.velocity  = 0;
            entering_from_settings = false;
        }

        IntentFilter rxfilter;

        // The same receiver is registered once per action; onPause unregisters it, so each resume
        // must be matched by a pause.
        rxfilter = new IntentFilter("com.telmerel.bdx.ACTION_GATT_DISCONNECTED");
        registerReceiver(myReceiver, rxfilter,  RECEIVER_NOT_EXPORTED);
        rxfilter = new IntentFilter("com.telmerel.bdx.ACTION_GATT_SERVICES_DISCOVERED");
        registerReceiver(myReceiver, rxfilter,  RECEIVER_NOT_EXPORTED);
        rxfilter = new IntentFilter("com.telmerel.bdx.ACTION_GATT_READY");
        registerReceiver(myReceiver, rxfilter,  RECEIVER_NOT_EXPORTED);
        rxfilter = new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECTED");
        registerReceiver(myReceiver, rxfilter,  RECEIVER_NOT_EXPORTED);
        rxfilter = new IntentFilter(ACTION_BALLISTICS_DUMP);
        registerReceiver(myReceiver, rxfilter,  RECEIVER_NOT_EXPORTED);
        rxfilter = new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT");
        registerReceiver(myReceiver, rxfilter,  RECEIVER_NOT_EXPORTED);

        // A NaN muzzle velocity in the loaded profile is replaced with 2650 so later ballistic
        // maths does not propagate NaN.
        if (Double.isNaN(Global.curProfile.mv)) {  // recover from mv errors
            Global.curProfile.mv = 2650.0;
        }

        // Connection watchdog: reconnects and prompts for firmware updates
        if (isRangefinderConnectThreadToStart()) {
            // Looper.prepare lets code on this thread create Handlers. While the link is down and
            // no connection is in progress, count grows by 300 per pass and is not reset on
            // connection, so BLE is restarted once the total passes 10000, which is about 35
            // passes of about 300 ms.
            rangefinderConnectThread = new Thread(()-> {
                    Looper.prepare();
                    int count = 0;
                    while (isRangefinderConnectThreadToRun()) {

                        if ( !Global.btConnected && !Global.device_connecting) {
                            displayedInitialDataDump = false;
                            refreshDisplayExternal();
                            if (count > (10 * 1000)) {
                                count = 0;
                                restartBLE();
                            } else {
                                count += 300;
                            }
                        }

                        // The update check waits for the first data dump, because
                        // isFirmwareUpgradeNeeded reads the firmware versions that dump reports.
                        // When both MCU and BLE need updating, the dual-update notice is shown,
                        // and its OK button opens the normal prompt.
                        if ( Global.received_rangefinder_data_dump  &&  !upgradeDialogAlreadyShown && isFirmwareUpgradeNeeded() ) {
                            if (DeviceData.mcu_upgrade_needed && DeviceData.ble_upgrade_needed) {
                                doubleUpgradeNeeded = true;
                                if (!upgradeDialogAlreadyShown) {
                                    Log.w("UPGRADE", "Detected reflash of both devices needed...");
                                    display_dual_upgrades_needed();
                                }
                            } else if (!upgradeDialogAlreadyShown) {
                                choose_upgrade_fw(false);
                            }
                            upgradeDialogAlreadyShown = true;
                        }

                        // After MCU_BRICKED_TRIES unanswered dump requests, a known BLE version
                        // leads to a forced update prompt, and an unknown one (0) to a disconnect.
                        // This repeats every 300 ms while the counter stays high, and
                        // choose_upgrade_fw skips building a prompt while one is showing.
                        if(forceMcuUpdateCounter >= MCU_BRICKED_TRIES && DeviceData.ble_fw_version != 0) {
                            if (DeviceData.ble_upgrade_needed) {
                                doubleUpgradeNeeded = true;
                            }
                            choose_upgrade_fw(true);
                        } else if(forceMcuUpdateCounter >= MCU_BRICKED_TRIES) {
                            Global.mBluetoothLeService.disconnect();
                        }
                        Global.sleep(300);
                    }
                    // isRangefinderConnectThreadToRun() cleared the field when the loop ended
                }
            );
            rangefinderConnectThread.start();
        }

        // Background task: exchanges data with the rangefinder while connected
        if (isRangefinderBackgroundTaskToStart()) {
            // Each pass while connected with a dump: first-time setup, refreshes, one-shot
            // queries, the Elite sync work, then a profile-data send followed by a 1 s pause.
            // Without a dump it re-requests one every 750 ms, up to MCU_BRICKED_TRIES times.
            // Exceptions inside a pass are logged and the loop continues.
            rangefinderBackgroundTask = new Thread(()-> {
                    Looper.prepare();
                    try {
                        while (isRangefinderBackgroundTaskToRun()) {
                            try {
                                if ( Global.btConnected  &&  Global.received_rangefinder_data_dump ) {

                                    // The first pass after a dump waits out any settings reset,
                                    // draws the new data, and sends the rangefinder settings once
                                    // per connection.
                                    if ( !displayedInitialDataDump ) {
                                        while ( entering_from_settings ) {
                                            Global.sleep(100);
                                        }

                                        refreshDisplayExternal();

                                        displayedInitialDataDump = true;
                                        Global.mBluetoothLeService.send_rangefinder_settings();
                                    }

                                    if ( Global.received_ballistics_dump ) {
                                        Global.received_ballistics_dump = false;
                                        refreshDisplayExternal();
                                    }

                                    while (entering_from_settings) {
                                        Global.sleep(100);
                                    }

                                    // On K devices the temperature override is queried once per
                                    // resume. The environment is queried every pass unless the
                                    // user has just changed the wind, with 1 s before and 200 ms
                                    // after each query.
                                    if(Global.isKSeries()){
                                        if(shouldGetTemperatureOverride){
                                            shouldGetTemperatureOverride = false;
                                            Global.sleep(1000);
                                            BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                                            btCommands.sendGetTemperatureOverride();
                                        }

                                        if(!is_wind_modified){
                                            Global.sleep(1000);
                                            BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                                            btCommands.sendGetEnvironment();
                                            Global.sleep(200);
                                        }
                                    }
                                    if(Global.isElite(Global.BDX_RANGEFINDER_NAME)) {

                                        // The sync prompt needs the stored device hash to differ
                                        // from the hash of the profiles to sync, and it is held
                                        // back while an update is needed and not yet prompted, or
                                        // while the update dialog is on screen.
                                        String device_hash = DeviceProfileHash.getInstance (Global.BDX_RANGEFINDER_NAME).getProfilesHash();

                                        if (shouldShowSync && !device_hash.equals(Profiles.buildSyncedProfilesHash()) && (!isFirmwareUpgradeNeeded() || upgradeDialogAlreadyShown)) {
                                            if (fw_update_dialog != null && fw_update_dialog.isShowing()) {
                                                //don't do anything if a dialog is currently showing
                                            } else {
                                                shouldShowSync = false;
                                                showProfileSyncDialog();
                                            }
                                        }
                                        // A sync requested elsewhere (after a calibration, a DSF
                                        // clear or the sync dialog) runs here on this worker
                                        // thread, without disconnecting afterwards.
                                        if (Global.shouldSync) {
                                            Global.shouldSync = false;
                                            syncProfiles(false);
                                        }
                                        // Each Elite one-shot command is preceded by a 1 s pause,
                                        // which spaces the commands on the link.
                                        if (shouldSendSecondaryEffects) {
                                            shouldSendSecondaryEffects = false;
                                            Global.sleep(1000);
                                            BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                                            btCommands.sendSetSecondaryEffects();
                                        }
                                        if (shouldGetWindMeter) {
                                            shouldGetWindMeter = false;
                                            Global.sleep(1000);
                                            BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                                            btCommands.sendGetWindMeter();
                                        }
                                        if (shouldSendLatitude) {
                                            shouldSendLatitude = false;
                                            Global.sleep(1000);
                                            BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                                            btCommands.sendLatitude(DeviceData.latitude);
                                        }
                                    }
                                    // The active profile is reported once per change: only when it
                                    // differs from the last tracked profile and from a new blank
                                    // profile, and only with internet access. It is then saved as
                                    // tracked so later passes skip it.
                                    if(!Global.trackedGunProfile.equals(Global.curProfile) && !(new GunProfile()).equals(Global.curProfile)){
                                        if(BulletLibrary.getInstance().hasInternet(this)){ //don't track if we don't have internet access
                                            Global.sleep(500);
                                            TrackingWeaponTaskRunner.trackWeaponProfile(Global.curProfile);
                                            TrackWeaponProfileEvent.saveTrackedProfile(Global.curProfile);
                                        }
                                    }
                                    // The wind flag is read before the send and cleared after it.
                                    // A change made while the send is running happens after the
                                    // read, so it stays set for the next pass instead of being
                                    // lost.
                                    boolean refresh_arrows = is_wind_modified;
                                    Global.mBluetoothLeService.send_profile_data();
                                    if(refresh_arrows){
                                        is_wind_modified = false;
                                    }
                                    Global.sleep(1000);

                                } else {
                                    // Without a dump the request is repeated; MCU_BRICKED_TRIES
                                    // unanswered requests hand the decision to the watchdog.
                                    if (Global.btConnected && forceMcuUpdateCounter < MCU_BRICKED_TRIES) {
                                        Global.mBluetoothLeService.send_rangefinder_data_dump();
                                        Global.sleep(750);
                                        forceMcuUpdateCounter++;
                                    }
                                }

                                // Other code can ask for a redraw by setting refreshDisplay; this
                                // worker does it and clears the request.
                                if ( DeviceData.refreshDisplay ) {
                                    DeviceData.refreshDisplay = false;
                                    refreshDisplayExternal();
                                }

                                Global.sleep(500);

                            } catch (Exception e) {
                                Log.e( TAG, e);
                            }
                        }
                    } finally {
                        // isRangefinderBackgroundTaskToRun() cleared the field when the loop ended,
                        // and a new thread may hold it by now. This clears it after an error.
                        if (rangefinderBackgroundTask == Thread.currentThread()) {
                            rangefinderBackgroundTask = null;
                        }
                    }
                }
            );
            rangefinderBackgroundTask.start();
            // The latitude is read from GPS without a toast or send; the Elite branch of the
            // worker sends it through shouldSendLatitude.
            getLatitude(false);
        }

        // With a link already up, altitude and weather temperature are refreshed quietly, without
        // toasts.
        if (Global.btConnected) {
            shouldGetAltitude(false);
            get_temperature(false);
        }

    } //onResume

    /**
     * Sets the run flag and reports whether a new thread is needed, that is, only when none is
     * recorded; synchronized so this check cannot interleave with the loop's stop-and-clear below.
     */
    private synchronized boolean isRangefinderConnectThreadToStart() {
        isRunRangefinderConnectThread = true;
        return rangefinderConnectThread == null;
    }

    /**
     * Loop condition for the watchdog. When the flag is false it also forgets the thread, under
     * the same lock, so the next start check sees null only once the loop is really exiting.
     */
    private synchronized boolean isRangefinderConnectThreadToRun() {
        if (!isRunRangefinderConnectThread)
            rangefinderConnectThread = null;
        return isRunRangefinderConnectThread;
    }

    /**
     * Same start rule for the data worker.
     */
    private synchronized boolean isRangefinderBackgroundTaskToStart() {
        isRunRangefinderBackgroundTask = true;
        return rangefinderBackgroundTask == null;
    }

    /**
     * Loop condition for the data worker, clearing its field on exit as the watchdog's does.
     */
    private synchronized boolean isRangefinderBackgroundTaskToRun() {
        if (!isRunRangefinderBackgroundTask)
            rangefinderBackgroundTask = null;
        return isRunRangefinderBackgroundTask;
    }

    /**
     * Decides whether an update prompt is due. The MCU version divided by 1000 must be at least 30
     * (for example 30001 gives 30) and the BLE version above 2, outside the three excluded models;
     * then a BLE update is needed below 2.004. For a K6KHDX a reported BLE version times 1000
     * below 41004 also marks it. The result is true when the MCU needs an update, or the BLE does
     * and both versions are non-zero.
     */
    private boolean isFirmwareUpgradeNeeded() {
        boolean retVal = false;
        int bcdVersion = DeviceData.mcu_fw_version / 1000;

        // The two BLE version fields compared here, _ble_fw_version and ble_fw_version, are
        // separate; the first sets the flag here and the second decides whether the flag counts.
        if ( bcdVersion >= 30 && (DeviceData._ble_fw_version > 2) &&
             !(Objects.equals(DeviceData.device_type, "K1600-TOLED") || Objects.equals(DeviceData.device_type, "K2200-TOLED") || Global.isK10KG2(Global.BDX_RANGEFINDER_NAME)) ) {
            if (DeviceData._ble_fw_version < 2.004) {
                DeviceData.ble_upgrade_needed = true;
            } else {
                DeviceData.ble_upgrade_needed = false;
            }
        }
        if(Global.isK6KHDX(Global.BDX_RANGEFINDER_NAME)){
            if(DeviceData.ble_fw_version* 1000 < 41004 && DeviceData.ble_fw_version > 0){
                DeviceData.ble_upgrade_needed = true;
            }
        }
        // A BLE update only counts once both firmware versions have been reported
        retVal = DeviceData.mcu_upgrade_needed
                || (DeviceData.ble_upgrade_needed && DeviceData.ble_fw_version != 0 && DeviceData.mcu_fw_version != 0);
        if(retVal == true){
            Log.w("Rangefinder", String.format("Fw Update found! Mcu = %d , Ble = %.3f", DeviceData.mcu_fw_version, DeviceData.ble_fw_version));
            Log.v(TAG,"test break");
        }
        return retVal;
    }

    /**
     * Clearing the run flags lets both workers end on their next check. The scan restart and the
     * scan itself are stopped and the receiver is unregistered, matching the registration done in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isRunRangefinderConnectThread = false;
        isRunRangefinderBackgroundTask = false;

        mDialog.dismiss();

        scanHandler.removeCallbacks(scanCallback);
        scanForDFULeDevice(false);
        unregisterReceiver(myReceiver);
        isConnecting = false;

    } // end onPause


    /**
     * On destroy the scan is stopped again and the link dropped; failures are only logged, since
     * the service may already be gone.
     */
    @Override
    public void onDestroy () {
        super.onDestroy();
        try {
            scanHandler.removeCallbacks(scanCallback);
            scanForDFULeDevice(false);
            Global.mBluetoothLeService.disconnect();
        } catch (Exception e) {
            Log.e( TAG, e );
        }

    } // end onDestroy

//--------------------------------------------------------------------------------------------
// refreshDisplay - called by common class (allows for quick display refresh)
//--------------------------------------------------------------------------------------------
    @Override
    public void refreshDisplay(){

        // A recovered device closes this screen.
        if(Global.deviceRecovered){
            Global.deviceRecovered = false;
            this.finish();
        }
        // The send-to-map button is dimmed with an overlay until there is a positive range.
        if(DeviceData.range > 0){
            findViewById(R.id.v_sendto_overlay).setBackgroundColor(Color.TRANSPARENT);
        }
        else{
            findViewById(R.id.v_sendto_overlay).setBackgroundResource(R.color.blackoverlay);
        }
        // The waypoint preference hides the map button or picks which label it shows.
        if(Preferences.isWaypointOff()){
            ll_sendto_map.setVisibility(View.GONE);
        }
        else{
            ll_sendto_map.setVisibility(View.VISIBLE);
            if(Preferences.isWaypointONX()) {
                findViewById(R.id.ll_onxhunt).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_sendto_google).setVisibility(View.GONE);
            }
            else if(Preferences.isWaypointGoogle()){
                findViewById(R.id.ll_onxhunt).setVisibility(View.GONE);
                findViewById(R.id.tv_sendto_google).setVisibility(View.VISIBLE);
            }
        }

        // The wind buttons are the default; Elite or DEV builds swap them for the wind-meter icon
        // when a meter is connected.
        findViewById(R.id.iv_windmeter).setVisibility(View.GONE);
        findViewById(R.id.ll_windbuttons).setVisibility(View.VISIBLE);


        if(Global.DEV || Global.isElite()){
            findViewById(R.id.ll_range_button).setVisibility(View.VISIBLE);
            findViewById(R.id.id_rangecard_button).setVisibility(View.VISIBLE);
            ll_latitude.setVisibility(View.VISIBLE);
            if(DeviceData.isWindMeterConnected){
                findViewById(R.id.iv_windmeter).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_windbuttons).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.ll_range_button).setVisibility(View.GONE);
            findViewById(R.id.id_rangecard_button).setVisibility(View.GONE);
            ll_latitude.setVisibility(View.GONE);
        }

        if( Global.curProfile.proType == 0 ) {
            tv_gun_profile_label.setText("Gun");
        } else {
            tv_gun_profile_label.setText("Crossbow");
        }

        // The two extra temperature-source icons exist only for K devices; INVISIBLE keeps their
        // space in the layout.
        iv_temperature_rangefinder.setVisibility(Global.isKSeries() ? View.VISIBLE : View.INVISIBLE);
        iv_temperature_manual.setVisibility(Global.isKSeries() ? View.VISIBLE : View.INVISIBLE);


        if(Global.isKSeries()){
            tv_altitude_label.setText("Density Altitude");
        }
        else{
            tv_altitude_label.setText("Altitude");
        }

        // Disconnected state (not used in DEV builds): all values become dashes, units are
        // blanked, inputs are disabled and icons turn gray. The connecting dialog is shown unless
        // the device has been marked bricked by the DFU scan.
        if (!Global.btConnected && !Global.DEV) { // Disconnected state
            tv_el.setText("- - -");
            tv_wd.setText("- - -");
            tv_range.setText("- - -");
            tv_angle.setText("- - -");
            et_ws.setText("- - -");
            et_temp.setText("- - -");
            et_alt.setText("- - -");
            et_latitude.setText("- - -");

            tv_elu.setText("");
            tv_rangeu.setText("");
            tv_wsu.setText("    ");
            tv_tempu.setText("");
            tv_altu.setText("");
            tv_los.setText("");
            tv_velu.setText("");
            tv_vel.setText("");
            tv_eng.setText("");
            tv_engu.setText("");

            et_temp.setEnabled(false);
            et_alt.setEnabled(false);
            iv_wind_up.setEnabled(false);
            iv_wind_down.setEnabled(false);
            iv_altitude.setEnabled(false);

            iv_temperature_rangefinder.setEnabled(false);
            iv_temperature.setEnabled(false);
            iv_temperature_manual.setEnabled(false);

            iv_wind.setEnabled(false);
            // The calibration button stays enabled while disconnected, so a DSF table can still be
            // cleared.
            iv_cal_button.setEnabled(true);

            iv_wind.setImageResource(R.mipmap.id_clock_disconnected);

            tv_device_name.setTextColor( Color.parseColor( "#b5b5b5"   ) );
            tv_el.setTextColor( Color.parseColor( "#b5b5b5" ) );
            tv_wd.setTextColor( Color.parseColor( "#b5b5b5" ) );
            tv_angle.setTextColor( Color.parseColor( "#b5b5b5" ) );
            tv_range.setTextColor( Color.parseColor( "#b5b5b5" ) );
            et_ws.setTextColor( Color.parseColor( "#b5b5b5" ) );

            iv_el.setImageResource(R.mipmap.id_arrow_up_gray);
            iv_wd.setImageResource(R.mipmap.id_arrow_left_gray);
            iv_kilo_icon.setImageResource(R.mipmap.id_rangefinder_inactive);
            iv_cal_button.setImageResource(R.mipmap.id_cal_icon_inactive);

            iv_altitude.setImageResource(R.mipmap.id_altitude_icon_inactive);
            iv_latitude.setImageResource(R.mipmap.id_latitude_icon_inactive);
            if(Global.isKSeries()) {
                iv_temperature_rangefinder.setImageResource(R.mipmap.id_rangefinder_temp_inactive);
                iv_temperature.setImageResource(R.mipmap.id_radio_tower_inactive);
                iv_temperature_manual.setImageResource(R.mipmap.id_manual_icon_inactive);
            }else {
                iv_temperature.setImageResource(R.mipmap.id_temperature_rangefinders_icon_inactive);
            }
            // The profile name is still shown while disconnected
            tv_gun_profile_name.setText(fixedLengthString(Global.curProfile.pro,22));

            if(!Global.isBricked){
                show_connecting_dialog();
            }

        } else { // Begin connected state
            // Live values are drawn only for device type 1, the type set when this screen
            // connects, or in DEV builds.
            if ( Global.connected_device_type == 1 || Global.DEV ) {
                // An elevation of exactly 0 is treated as no solution yet and shown as dashes.
                if ( DeviceData.el == 0.0 ) {
                    tv_el.setText("- - -");
                    tv_wd.setText("- - -");
                    tv_angle.setText("- - -");
                }

                if( Global.curProfile.proType == 0 ) {
                    tv_gun_profile_label.setText("Gun");
                } else {
                    tv_gun_profile_label.setText("Crossbow");
                }

                tv_gun_profile_name.setText(fixedLengthString(Global.curProfile.pro,22));

                iv_kilo_icon.setImageResource(R.mipmap.id_rangefinder_active);


                // Inputs are enabled and values drawn only after the first data dump.
                if (Global.received_rangefinder_data_dump || Global.DEV) {// Received at least one message from the rangefinder

                    iv_wind_up.setEnabled(true);
                    iv_wind_down.setEnabled(true);

                    iv_temperature_rangefinder.setEnabled(true);
                    iv_temperature.setEnabled(true);
                    iv_temperature_manual.setEnabled(true);

                    iv_wind.setEnabled(true);

                    if ( !mvTempTableEnabled() ) {
                        iv_cal_button.setImageResource(R.mipmap.id_cal_icon);
                    } else {
                        iv_cal_button.setImageResource(R.mipmap.id_cal_icon_inactive);
                    }

                    iv_latitude.setImageResource(R.mipmap.id_latitude_icon);
                    // On K devices the icons follow the stored temperature source, altitude entry
                    // is locked, and the temperature field is editable only in manual mode. Other
                    // devices keep both fields editable.
                    if(Global.isKSeries()){
                        iv_temperature_rangefinder.setImageResource(Global.temperatureOverrideSelection.equals(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEVICE)  ? R.mipmap.id_rangefinder_temp :  R.mipmap.id_rangefinder_temp_inactive);
                        iv_temperature.setImageResource(Global.temperatureOverrideSelection.equals(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_WEATHER) ? R.mipmap.id_radio_tower : R.mipmap.id_radio_tower_inactive);
                        boolean enable_manuel_temp = Global.temperatureOverrideSelection.equals(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_MANUAL);
                        iv_temperature_manual.setImageResource(enable_manuel_temp? R.mipmap.id_manual_icon : R.mipmap.id_manual_icon_inactive);

                        iv_altitude.setImageResource(R.mipmap.id_altitude_icon_inactive);
                        iv_altitude.setEnabled(false);
                        disableTextView(et_alt);

                        if(!enable_manuel_temp){
                            disableTextView(et_temp);
                        }else{
                            enableTextView(et_temp);
                        }
                    }else{
                        enableTextView(et_alt);
                        iv_temperature.setImageResource(R.mipmap.id_temperature_rangefinders_icon);
                        iv_altitude.setImageResource(R.mipmap.id_altitude_icon);
                        iv_altitude.setEnabled(true);
                        enableTextView(et_temp);
                    }

                    // Outside mode 3 no elevation or windage is shown: both values are zeroed and
                    // gray arrows are drawn, and only the angle is updated.
                    if( DeviceData.rangefinder_mode != 3 ) {
                        DeviceData.el   = 0;
                        DeviceData.wd1  = 0;
                        tv_el.setText( "- - -" );
                        tv_wd.setText( "- - -" );
                        iv_el.setImageResource(R.mipmap.id_arrow_up_gray);
                        iv_wd.setImageResource(R.mipmap.id_arrow_left_gray);
                        tv_angle.setText(String.format("%.1f", DeviceData.incl));

                    } else {
                        // Beyond 5500 yards for Elite or 800 for other devices the solution is
                        // zeroed. Otherwise elevation and windage are shown as magnitudes, with
                        // the sign carried by the arrow: a negative elevation shows the up arrow
                        // and a negative windage the right arrow. Windage is shown only for gun
                        // profiles (proType 0).
                        double cutoffRange = Global.isElite() ? 5500 : 800;
                        if(DeviceData.range > cutoffRange){
                            DeviceData.el = 0.0;
                            DeviceData.wd1 = 0.0;
                        }
                        tv_el.setText(String.format("%.2f", Math.abs(DeviceData.el)));
                        if( Global.curProfile.proType == 0 ) {
                            tv_wd.setText(String.format("%.2f", Math.abs(DeviceData.wd1)));
                        } else {
                            tv_wd.setText( "- - -" );
                        }
                        tv_angle.setText(String.format("%.1f", DeviceData.incl));
                        if (DeviceData.el < 0.0) {
                            iv_el.setImageResource(R.mipmap.id_arrow_up);
                        } else {
                            iv_el.setImageResource(R.mipmap.id_arrow_down);
                        }

                        if( Global.curProfile.proType == 0 ) {
                            if (DeviceData.wd1 < 0.0) {
                                iv_wd.setImageResource(R.mipmap.id_arrow_right);
                            } else {
                                iv_wd.setImageResource(R.mipmap.id_arrow_left);
                            }
                        }


                    }

                    if(!Global.curProfile.isScopeMILS()){
                        tv_elu.setText("MOA");
                    }else{
                        tv_elu.setText("MILS");
                    }
                    // A velocity-temperature table whose first two entries in row 0 are both 32.0
                    // is treated as empty. The eight entries shown are zeroed, so
                    // mvTempTableEnabled, which reads only [1][0], reports it off.
                    if( ( Global.curProfile.mv_temp[0][0] == 32.0 ) &&
                            ( Global.curProfile.mv_temp[0][1] == 32.0 ) ) {
                        Global.curProfile.mv_temp[1][0] = 0;
                        Global.curProfile.mv_temp[1][1] = 0;
                        Global.curProfile.mv_temp[1][2] = 0;
                        Global.curProfile.mv_temp[1][3] = 0;
                        Global.curProfile.mv_temp[0][0] = 0;
                        Global.curProfile.mv_temp[0][1] = 0;
                        Global.curProfile.mv_temp[0][2] = 0;
                        Global.curProfile.mv_temp[0][3] = 0;
                    } // end if
                    // With a velocity-temperature table in use, the ballistic core gets the
                    // current temperature and the calibration icon is grayed.
                    if (!mvTempTableEnabled()) {
                        iv_cal_button.setImageResource(R.mipmap.id_cal_icon);
                    } else {
                        iv_cal_button.setImageResource(R.mipmap.id_cal_icon_inactive);
                        Ballistics.core.temp = DeviceData.temp;
                    }

                    // Mode 4 shows the raw range as a whole number. Other modes show one decimal:
                    // mode 1 shows the horizontal component, range times cos(inclination), so 500
                    // yards at 10 degrees shows 492.4. Mode 5 uses the archery formula up to 200
                    // yards and the cosine beyond, and a range at or below 0 in mode 5 shows 0.0.
                    if( DeviceData.rangefinder_mode == 4 ) {

                        if( DeviceData.rangefinder_range_units == 2 ) {
                            tv_range.setText(String.format("%.0f", Convert.yards2meters(DeviceData.range)));
                        } else {
                            tv_range.setText(String.format("%.0f", DeviceData.range));
                        }
                    } else {
                        double display_range = 0.0;
                            if( DeviceData.rangefinder_mode == 1 ) { // AMR Mode
                                display_range = DeviceData.range * Math.cos(Math.toRadians(DeviceData.incl));
                            } else if( DeviceData.rangefinder_mode != 5 ) { // Everything but archery mode

                                display_range = DeviceData.range;
                            } else if( (DeviceData.range > 0.0) && (DeviceData.range <= 200.0) ) { // Archery mode
                                display_range = Global.calc_archery_distance ( DeviceData.range, DeviceData.incl, DeviceData.rangefinder_arrow_speed );
                            } else if( DeviceData.range > 200.0 ) { // Archery mode
                                display_range = DeviceData.range * Math.cos(Math.toRadians(DeviceData.incl));
                            }

                       // The range is stored in yards and converted for display when the device
                       // reports units 2.
                       if( DeviceData.rangefinder_range_units == 2 ) {
                           tv_range.setText(String.format("%.1f", Convert.yards2meters(display_range)));
                       } else {
                           tv_range.setText(String.format("%.1f", display_range));
                       }

                    }

                    // The temperature field is rewritten unless the user is typing a manual
                    // temperature in it; storage is Fahrenheit and Celsius is shown for units 2.
                    if(!(Global.temperatureOverrideSelection.equals(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_MANUAL) && et_temp.isFocused())) {
                        if (Preferences.application_temp_units == 2) {
                            et_temp.setText(String.format("%.0f", Convert.fahr2celsius(DeviceData.temp)));
                        } else {
                            et_temp.setText(String.format("%.0f", DeviceData.temp));
                        }
                    }

                    // K devices show a density altitude computed from temperature, pressure and
                    // humidity; others show the stored altitude. Both are in feet until converted
                    // to metres for units 2.
                    double dispAlt = 0.0;
                    if(Global.isKSeries()){
                        dispAlt = Global.calc_density_altitude(DeviceData.temp, DeviceData.pressure, DeviceData.humidity);
                    }else{
                        dispAlt = DeviceData.alt;
                    }

                    if(Preferences.application_alt_units == 2) {
                        dispAlt = Convert.feet2meters(dispAlt);
                    }

                    et_alt.setText(String.format("%.0f", dispAlt));

                    // The format rounds to a whole number and appends a literal ".0", so 7.6 mph
                    // shows as " 8.0" (width 2 pads single digits).
                    if(!isEditingWindSpeed){
                        if(Preferences.application_wind_speed_units == 2){
                            et_ws.setText(String.format("%2.0f.0", Convert.mph2mps(DeviceData.ws)));
                        }
                        else if(Preferences.application_wind_speed_units == 3){
                            et_ws.setText(String.format("%2.0f.0", Convert.mph2kmh(DeviceData.ws)));
                        }
                        else{
                            et_ws.setText(String.format("%2.0f.0", DeviceData.ws));
                        }
                    }

                    if( DeviceData.rangefinder_range_units == 2 ) {
                        tv_rangeu.setText("M");
                    } else {
                        tv_rangeu.setText("Y");
                    }

                    if(Preferences.application_temp_units == 2) {
                        tv_tempu.setText("C");
                    }else{
                        tv_tempu.setText("F");
                    }

                    if(Preferences.application_alt_units == 2) {
                        tv_altu.setText("m");
                    }else{
                        tv_altu.setText("ft");
                    }

                    if(Preferences.application_wind_speed_units == 2){
                        tv_wsu.setText("m/s");
                    }
                    else if(Preferences.application_wind_speed_units == 3){
                        tv_wsu.setText("kph");
                    }
                    else{
                        tv_wsu.setText("mph");
                    }

                    // Energy and velocity are shown only in mode 3; imperial readings are shown
                    // for gun profiles only, and metric readings are converted from ft-lbs and
                    // ft/s.
                    if( DeviceData.rangefinder_mode == 3 ) {
                        if( Preferences.application_mv_units == 1 ) {
                            tv_velu.setText("fps");
                            tv_engu.setText("ft-lbs");
                            if ( Global.curProfile.proType == 0 ) {
                                tv_eng.setText(String.format("%.0f", DeviceData.energy));
                                tv_vel.setText(String.format("%.0f", DeviceData.velocity));
                            } else {
                                tv_eng.setText("- - -");
                                tv_vel.setText("- - -");
                            }
                        } else {
                            // All metric

                            tv_velu.setText("m/s");
                            tv_engu.setText("J");

                            tv_eng.setText(String.format("%.0f", Convert.ftlbs2joules(DeviceData.energy)));
                            tv_vel.setText(String.format("%.0f", Convert.feet2meters(DeviceData.velocity)));
                        }
                    }

                    // The mode label comes from the mode number, and modes 3 and 4 also depend on
                    // the device family.
                    if(DeviceData.rangefinder_mode == 1){
                        tv_los.setText("AMR");
                    }
                    if(DeviceData.rangefinder_mode == 2){
                        tv_los.setText("LOS");
                    }
                    if(DeviceData.rangefinder_mode == 3){
                        if (Global.isElite()) {
                            tv_los.setText("BDX-E");
                        }
                        else if (Global.isKSeries()) {
                            tv_los.setText("BDX-U");
                        } else {
                            tv_los.setText( "ABU" );
                        }
                    }

                    if(DeviceData.rangefinder_mode == 4){
                        if (Global.isKSeries()) {
                            tv_los.setText("BDX-X");
                        } else {
                            tv_los.setText( "ABU" );
                        }
                    }

                    if(DeviceData.rangefinder_mode == 5){
                        tv_los.setText("ARCH");
                    }

                    refreshWindDisplay();
                    tv_device_name.setTextColor( Color.parseColor( COLOR_ENABLED_BLUE     ) );

                    // Elevation and windage turn blue only in modes 3 and 4, and windage only for
                    // gun profiles.
                    if (( DeviceData.rangefinder_mode == 3 ) || ( DeviceData.rangefinder_mode == 4 )) {
                        tv_el.setTextColor(Color.parseColor(COLOR_ENABLED_BLUE));

                        if (Global.curProfile.proType == 0) {
                            tv_wd.setTextColor(Color.parseColor(COLOR_ENABLED_BLUE));
                        }

                    }else{
                        tv_el.setTextColor(Color.parseColor("#b5b5b5"));
                        tv_wd.setTextColor(Color.parseColor("#b5b5b5"));
                    }
                    tv_angle.setTextColor( Color.parseColor(COLOR_ENABLED_BLUE) );
                    tv_range.setTextColor( Color.parseColor(COLOR_ENABLED_BLUE) );
                    et_ws.setTextColor   ( Color.parseColor( COLOR_ENABLED_BLUE ) );

                    // don't overwrite the latitude while the user is typing
                    if(!et_latitude.isFocused()){
                        et_latitude.setText(String.format("%.2f", DeviceData.latitude));
                    }
                    // Reaching this point means data is flowing, so the pending connect timeout is
                    // cancelled and the spinner closed.
                    stopConnectTimer();
                    mDialog.dismiss();
                }

            }
        }

        // A calibrated DSF table replaces the calibration icon with the clear icon, whatever the
        // code above chose.
        if (dsfEnabled()) {
            iv_cal_button.setImageResource(R.drawable.id_calibration_clear_icon);
        }
    } // end refreshDisplay

    // Starts or stops the BLE scan for rangefinders, including ones in DFU mode
    public void scanForDFULeDevice(boolean enable) {
        // A null service throws here and the method returns quietly. A null scanner shows a toast
        // and finishes the activity.
        try {
            if (Global.mBluetoothLeService.bluetoothLeScanner == null) {
                Utilities.showExternalToastLong(this, "Bluetooth is not enabled");
                finish();
            }
        } catch (NullPointerException e) {
            return;
        }
        if (enable) {
            // A scan that is running and has produced results since it was started is left alone.
            // scanCount is reset at each start, so a scan that has reported nothing is restarted
            // on the next call.
            if (mScanning && scanCount > 0) {
                return;
            }
            brickedDeviceFound = false;
            callbackCount = 0;
            Log.i(TAG, "Scan for BLE started!");
            try {
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleManagerCustom.KILO_UUID_SERVICE));
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleManagerCustom.S3_UUID_SERVICE));
                Vector<ScanFilter> filters = new Vector<>();
                ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
                settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                // Both branches ask for each result to be delivered at once (report delay 0); the
                // first passes the filter list, the second starts an unfiltered scan.
                if (Global.mBluetoothLeService.mBluetoothAdapter.isOffloadedFilteringSupported()) {
                    settingsBuilder.setReportDelay(0);
                    Global.mBluetoothLeService.bluetoothLeScanner.startScan(filters, settingsBuilder.build(), mLeScanCallbackDFU);
                } else {
                    settingsBuilder.setReportDelay(0);
                    Global.mBluetoothLeService.bluetoothLeScanner.startScan(mLeScanCallbackDFU);
                }
            } catch (Exception e) {
                Log.e(TAG, e);
                Utilities.showExternalToastLong(this, "Bluetooth is not enabled");
                finish();
            }
            mScanning = true;
            scanCount = 0;
        } else {
            try {
                Log.i(TAG, "Scan for BLE stopped!");
                if (mLeScanCallbackDFU != null && mScanning) {
                    Global.mBluetoothLeService.bluetoothLeScanner.stopScan(mLeScanCallbackDFU);
                }
            } catch (Exception e) {
                Log.e(TAG, e);
            }
            mScanning = false;
        }
    }

    //Scanning for BLE devices
    volatile Boolean mScanning = false;
    /**
     * Counts results since the last scan start; scanForDFULeDevice uses it to tell a scan that
     * works from one that is stuck.
     */
    int scanCount = 0;
    /**
     * Local connecting flag. It is set when this screen issues a connect, and cleared by the
     * timeout, the disconnect and timeout broadcasts, restartBLE, onResume and onPause.
     */
    boolean isConnecting = false;

    /**
     * Handles each scan result. It acts only while this screen is current, the app is in the
     * foreground and no link exists or is in progress. An update-mode device name opens the DFU
     * screen, and the known rangefinder address is connected with a 5 s timeout.
     */
    ScanCallback mLeScanCallbackDFU = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            String deviceName = result.getDevice().getName();

            // Every result counts, even one ignored below, because the count only shows that the
            // scan is alive.
            scanCount++;

            if (Global.ActivityNumber != Global.RANGEFINDER_ACTIVITY) return;
            String deviceAddr = result.getDevice().getAddress();
            // An unnamed result is accepted only from the known rangefinder address and is then
            // given the stored device name.
            if(deviceName == null){
                if (!deviceAddr.equals(Global.rangefinderAddress)) return; // unnamed advertisements are only accepted from the known rangefinder address
                deviceName = Global.BDX_DEVICE;
            }

            BluetoothDevice dfu = result.getDevice();
            List<ParcelUuid> devServices = null;
            int flags = 0;
            if (result.getScanRecord() != null) devServices = result.getScanRecord().getServiceUuids();
            if (result.getScanRecord() != null) flags = result.getScanRecord().getAdvertiseFlags();

            if (  !Global.app_went_to_background && !Global.btConnected && !isConnecting() && Global.isRangefinder(deviceName ) &&
                  !Global.btConnected && !isConnecting) {
                Log.d(TAG, String.format("Scanned Device Found: (%s)-(%s)", deviceName, deviceAddr));
                if (Global.ActivityNumber != Global.RANGEFINDER_ACTIVITY) return;
                // A name containing one of the three update-mode markers means the device is stuck
                // in update mode. The DFU screen is opened for a BLE update after a 10 ms delay,
                // with scanning stopped first so it does not compete with the update.
                if ((deviceName.contains("K10KG2-UPDATE") || deviceName.contains("K10K-UPDATE") || deviceName.contains("K8K-UPDATE")) &&
                        (!Global.btConnected && !Global.device_connecting && !isConnecting)) {
                    Global.isBricked = true;
                    callbackCount++;
                    brickedDeviceFound = true;
                    dismissDialog(mDialog);
                    String finalDeviceName = deviceName;
                    Utilities.UIHandler.post(
                                    ()-> {
                                            Log.w(TAG, String.format("BLE Scan: Connecting to device (%s) | (%s) in DFU mode",deviceAddr,finalDeviceName));
                                            Global.ActivityNumber = Global.DFU_ACTIVITY;
                                            Intent dfuIntent = new Intent(RangefinderActivity.this, DfuActivity.class);
                                            dfuIntent.putExtra("UPDATE_TYPE", "UPDATE_TYPE_KILO");
                                            dfuIntent.putExtra("UPDATE_BLE", true);
                                            dfuIntent.putExtra("UPDATE_MCU", false);
                                            Global.connected_device_type = 1;
                                            DeviceData.ble_upgrade_needed = false;
                                            new Handler().postDelayed(() -> {
                                                            scanHandler.removeCallbacks(scanCallback);
                                                            scanForDFULeDevice(false);
                                                            startActivityForResult(dfuIntent, 1);
                                                        }, 10);
                                            brickedDeviceFound = false;
                                            callbackCount = 0;
                                        }
                                    );
                        }
                // Connection is made only to the remembered rangefinder address. The 5 s timeout
                // drops the attempt if it stalls, and the flags set here stop further results from
                // starting a second connect.
                if (deviceAddr.equals(Global.rangefinderAddress) && !Global.btConnected && !Global.device_connecting && !isConnecting) {
                    stopConnectTimer();
                    Log.w("Rangefinder", String.format("BLE Scan: Connecting to device (%s) | (%s)", deviceAddr, deviceName));
                    Global.connected_device_type = 1;
                    connectedDevice = dfu; Global.BDX_DEVICE = deviceName;
                    Global.mBluetoothLeService.connect( RangefinderActivity.this, dfu);
                    isConnecting = true;
                    connectTimer.postDelayed(connectTimeoutCallback, 5000);
                }
            }
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(final int errorCode) { super.onScanFailed(errorCode); }
    };

    /**
     * connectTimer and its callback: the callback clears both connecting flags and disconnects;
     * the receiver's disconnect branch then restarts the scan when that broadcast arrives.
     */
    Handler connectTimer = new Handler();
    private final Runnable connectTimeoutCallback = () -> {
        Global.device_connecting = false;
        isConnecting = false;
        getBluetoothLeService().disconnect();
    };

    /**
     * The scan restart re-posts itself every 8 s; a restart happens only while nothing is
     * connected or connecting and this screen is current.
     */
    Handler scanHandler = new Handler();
    /**
     * First runs 5 s after onResume, then every 8 s until onPause. It restarts BLE only when
     * idle on this screen.
     */
    private final Runnable scanCallback = new Runnable(){ //restart scan to avoid errors
        @Override
        public void run(){
            if(!Global.btConnected && !Global.device_connecting && !isConnecting && Global.ActivityNumber == Global.RANGEFINDER_ACTIVITY) {
                restartBLE();
            }
            scanHandler.postDelayed(scanCallback, 8000);
        }
    };

    Boolean isGattConnected = false;

    // Receives the BLE connection state broadcasts
    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched with contains, but none of the six action strings contains
            // another, so each broadcast falls into exactly one branch.
            String action = intent.getAction();
            if( action == null ) {
                return;
            }
            // A new link resets the unanswered-dump counter so the update watchdog starts counting
            // afresh.
            if ( action.contains("com.telmerel.bdx.ACTION_GATT_CONNECTED")) {
                isGattConnected = true;
                forceMcuUpdateCounter = 0;
                Log.v(TAG,"Bluetooth Connected");
            } else if ( action.contains("com.telmerel.bdx.ACTION_GATT_DISCONNECTED")) {
                forceMcuUpdateCounter = 0;
                Log.d("LRF-Receiver", "Connection:  disconnected <<-----");
                Global.btConnected = false;
                Global.device_connecting = false;
                refreshDisplayExternal();
                restartBLE();
                isConnecting = false;
                isGattConnected = false;

            } else if (action.contains("com.telmerel.bdx.ACTION_GATT_READY")) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.setMessage("Setting up communication link...");
                    connectTimer.postDelayed(connectTimeoutCallback, 8000);
                }
            } else if (action.contains(ACTION_BALLISTICS_DUMP)) {
                refreshDisplayExternal();
            } else if (action.contains("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT")) {
                Log.i(TAG, "Connect Timed out...");
                refreshDisplayExternal();
                restartBLE();
                isConnecting = false;
                isGattConnected = false;
            }
        }
    };

    /**
     * Returns the service's own connecting flag, which the scan callback checks as well as this
     * activity's flag.
     */
    boolean isConnecting() {
        return Global.mBluetoothLeService.isConnecting;
    }

    private void stopConnectTimer() {
        connectTimer.removeCallbacks(connectTimeoutCallback);
    }



    //--------------------------------------------------------------------------------------------
    // get_temperature
    //--------------------------------------------------------------------------------------------
    public void get_temperature ( boolean showServerStatus ) {
        // On K devices the weather is used only when it is the selected temperature source.
        if(Global.isKSeries() && !Global.temperatureOverrideSelection.equals(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_WEATHER)){
            return;
        }

        GPSTracker mGPS = new GPSTracker(this);
        if (mGPS.canGetLocation()) {
            try {
                double my_latitude  = mGPS.getLatitude();
                double my_longitude = mGPS.getLongitude();
                if (showServerStatus) {
                    Utilities.showExternalToast(RangefinderActivity.this, "Obtaining temperature from the closest weather station...");
                }
                mGPS.stopUsingGPS();
                // The query carries the location at three decimals; GPS is released before the
                // request is sent.
                String location = String.format ( Locale.US, "lat=%3.3f&lon=%3.3f&appid=YOUR_WEATHER_APP_ID", my_latitude, my_longitude );

                // A latitude or longitude of exactly 0.0 is treated as no fix.
                if( (my_latitude != 0.0) && (my_longitude != 0.0) ) {
                    JSONWeatherTask task = new JSONWeatherTask();
                    task.execute(location);
                } else if (showServerStatus) {
                    Utilities.showExternalToast(RangefinderActivity.this, "ERROR: Could not obtain temperature...  Please check your Internet connection.");
                }
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        } else {
            // Can't get location.
            // GPS or Network is not enabled.
            if (showServerStatus) {
                Utilities.showExternalToast(RangefinderActivity.this, "ERROR: Could not obtain coordinates of your location... Please check to ensure your GPS or Internet are enabled.");
            }
        } // end if

    }

    /**
     * Altitude is never read on K devices, which show density altitude instead.
     */
    public void shouldGetAltitude(boolean display_toast){
        if(Global.isKSeries()){
            return;
        }
        get_altitude(display_toast);
    }

    //--------------------------------------------------------------------------------------------
    // get_altitude
    //--------------------------------------------------------------------------------------------
    public void get_altitude(boolean show_server_status ) {
        // The GPS altitude arrives in metres and is stored in feet, then shown in the chosen unit;
        // any failure shows an error toast only when requested.
        GPSTracker mGPS = new GPSTracker(this);
        if (mGPS.canGetLocation()) {
            try {
                if (show_server_status) {
                    Utilities.showExternalToast(RangefinderActivity.this, "Obtaining altitude from your device...");
                }
                double meters = mGPS.getAltitude();
                double altitude = Convert.meters2feet(meters);
                Log.d("GPS", "Lat : " + mGPS.getLatitude());
                Log.d("GPS", "Long: " + mGPS.getLongitude());
                Log.d("GPS", "Alt : " + mGPS.getAltitude());
                DeviceData.alt = altitude;
                if(Preferences.application_alt_units == 2) {
                    et_alt.setText(String.format("%.0f", Convert.feet2meters(DeviceData.alt)));
                }else{
                    et_alt.setText(String.format("%.0f", DeviceData.alt));
                }
                mGPS.stopUsingGPS();
            } catch (Exception e) {
                if (show_server_status) {
                    Utilities.showExternalToast(RangefinderActivity.this, "ERROR: Could not obtain altitude from you device. Please check to ensure your GPS or Internet are enabled.");
                }
            }
        } else {
            // Can't get location.
            // GPS or Network is not enabled.
            if (show_server_status) {
                Utilities.showExternalToast(RangefinderActivity.this, "ERROR: Could not obtain altitude from you device. Please check to ensure your GPS or Internet are enabled.");
            }
        } // end if
    }

    /**
     * Reads the latitude from GPS. It is sent to the device only when show_server_status is true;
     * a quiet read leaves the send to the worker's one-shot latitude step. GPS is released whether
     * or not a fix was available.
     */
    public void getLatitude(boolean show_server_status){
        GPSTracker mGPS = new GPSTracker(this);
        if (mGPS.canGetLocation()) {
            DeviceData.latitude = mGPS.getLatitude();
            if (show_server_status) {
                Utilities.showExternalToast(RangefinderActivity.this, "Obtaining latitude from your device...");
                BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                btCommands.sendLatitude(DeviceData.latitude);
            }
        }
        mGPS.stopUsingGPS();
    }

    //--------------------------------------------------------------------------------------------
    // JSONWeatherTask
    //--------------------------------------------------------------------------------------------
    public class JSONWeatherTask extends AsyncTask < String, Void, Weather > {
        /**
         * Fetches and parses the weather off the UI thread. A null response returns a new empty
         * Weather after a toast, and a parse failure keeps whatever the parser had not replaced,
         * so onPostExecute applies its range check to both.
         */
        @Override
        protected Weather doInBackground(String... params) {
            Weather weather = new Weather();
            String data = ( (new WeatherHttpClient()).getWeatherData(params[0]));
            if (data != null) {
                try {
                    weather = JSONWeatherParser.getWeather(data);
                } catch (JSONException e) {
                    Log.e(TAG, e);
                }
                return weather;
            } else {
                Utilities.showExternalToast(RangefinderActivity.this, "ERROR: Could not contact weather server... Try again later...");
            }
            return weather;
        }

        @Override
        protected void onPostExecute(Weather weather) {

            super.onPostExecute(weather);

            if ( weather != null ) {
                final double K_F = 1.8;
                // The weather temperature is treated as kelvin and converted to Fahrenheit: 293.15
                // K gives 20 × 1.8 + 32 = 68 F.
                double temperature = (weather.temperature.getTemp() - 273.15) * K_F + 32.0;
                
                // A value outside the -40..150 F range used for typed temperatures is discarded
                // without a message.
                if ( temperature < -40.0 || temperature > 150.0 ) {
                    return;
                }
                DeviceData.temp = temperature;
                // K devices also receive the value as the temperature override.
                if(Global.isKSeries()){
                    BtServiceCommands btCommands = new BtServiceCommands(Global.mBluetoothLeService);
                    btCommands.sendTemperatureOverride(temperature);
                }
                try {
                    if(Preferences.application_temp_units == 2){
                        et_temp.setText(String.format("%.0f", Convert.fahr2celsius(DeviceData.temp)));
                    }
                    else{
                        et_temp.setText(String.format("%.0f", DeviceData.temp));
                    }
                    refreshDisplayExternal();
                } catch (NullPointerException e) {
                    Log.e(TAG, e);
                }
            }

        }

    } // end JSONWeatherTask

    /**
     * Cancels any update prompt, sets up the spinner and restarts the 5 s connect timeout; the
     * dialog is shown only if the activity is not finishing.
     */
    public void show_connecting_dialog() {

        if (Global.DEV) return;
        if(!this.isFinishing()) {
            if (fw_update_dialog != null && fw_update_dialog.isShowing()) {
                fw_update_dialog.cancel();
                fw_update_dialog.dismiss();
            }
        }

        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage("Waiting for a connection to " + Global.BDX_RANGEFINDER_NAME +
                ".\n\nPlease ensure that the rangefinder is powered ON.");
        mDialog.setIndeterminate(true);
        mDialog.setCanceledOnTouchOutside(false);
        stopConnectTimer(); //incase there is one running already
        connectTimer.postDelayed(connectTimeoutCallback, 5000);
        try {
            if(!this.isFinishing()) {
                mDialog.show();
            }
        } catch (Exception e) {
            Log.e(TAG, e);
        }

    } // End show_connecting_dialog


    /**
     * Pads on the left to the given width: ("K1000", 16) gives 11 spaces followed by K1000. Longer
     * strings are returned whole, since %Ns does not truncate.
     */
    public String fixedLengthString( String string, int length ) {
        return String.format( "%1$" + length + "s", string );
    }




//--------------------------------------------------------------------------------------------
// restartBLE
//--------------------------------------------------------------------------------------------
    public void restartBLE() {
        // Full reset: cancels any pending timeout, drops the link, clears both flags, starts
        // scanning and posts a fresh 8 s timeout.
        stopConnectTimer();
        Global.mBluetoothLeService.disconnect();

        isGattConnected = false;
        isConnecting = false;
        scanForDFULeDevice(true);
        connectTimer.postDelayed(connectTimeoutCallback, 8000);
    }

    public void refreshWindDisplay ( ) {

        // Snaps the direction to the nearest 30 degree step and picks the matching clock image.
        // 100 rounds to 3, giving 90; 350 rounds to 12 and falls to the default, 0; -20 rounds to
        // -1 and also becomes 0.
        switch ((int) Math.round(DeviceData.wd / 30.0)) {
            case 0:
                iv_wind.setImageResource(R.mipmap.id_clock_000);
                DeviceData.wd = 30 * 0;
                break;
            case 1:
                iv_wind.setImageResource(R.mipmap.id_clock_030);
                DeviceData.wd = 30;
                break;
            case 2:
                iv_wind.setImageResource(R.mipmap.id_clock_060);
                DeviceData.wd = 30 * 2;
                break;
            case 3:
                iv_wind.setImageResource(R.mipmap.id_clock_090);
                DeviceData.wd = 30 * 3;
                break;
            case 4:
                iv_wind.setImageResource(R.mipmap.id_clock_120);
                DeviceData.wd = 30 * 4;
                break;
            case 5:
                iv_wind.setImageResource(R.mipmap.id_clock_150);
                DeviceData.wd = 30 * 5;
                break;
            case 6:
                iv_wind.setImageResource(R.mipmap.id_clock_180);
                DeviceData.wd = 30 * 6;
                break;
            case 7:
                iv_wind.setImageResource(R.mipmap.id_clock_210);
                DeviceData.wd = 30 * 7;
                break;
            case 8:
                iv_wind.setImageResource(R.mipmap.id_clock_240);
                DeviceData.wd = 30 * 8;
                break;
            case 9:
                iv_wind.setImageResource(R.mipmap.id_clock_270);
                DeviceData.wd = 30 * 9;
                break;
            case 10:
                iv_wind.setImageResource(R.mipmap.id_clock_300);
                DeviceData.wd = 30 * 10;
                break;
            case 11:
                iv_wind.setImageResource(R.mipmap.id_clock_330);
                DeviceData.wd = 30 * 11;
                break;
            default:
                iv_wind.setImageResource(R.mipmap.id_clock_000);
                DeviceData.wd = 0;
                break;
        }
    } // end refreshWindDisplay

//----------- MV DELETE CALIBRATION TABLES ----------------------------------------

    public boolean dsfEnabled() {
        // A drop-scale table counts as calibrated if any factor differs from 1.0 or any velocity
        // entry from 0.0.
        for (int i = 0; i < GunProfile.DSFS; i++) {
            if (Global.curProfile.dsf[i] != 1.0) return true;
            if (Global.curProfile.vl[i] != 0.0) return true;
        }
        return false;
    }

    /**
     * Only the first entry of row 1 is checked, so a table counts as in use once that entry is
     * non-zero.
     */
    public boolean mvTempTableEnabled() {
        if( Global.curProfile.mv_temp[1][0] != 0.0 ) return true;
        return false;
    }

    /**
     * Resets every factor to 1.0 and every velocity to 0.0, saves the profile, and flags it for
     * the worker's next sync pass.
     */
    public void clearDSF() {
        for(int i = 0; i < GunProfile.DSFS; i++) {
            Global.curProfile.dsf[i] = 1.0f;
            Global.curProfile.vl[i] = 0.0f;
        }

        Global.saveValidProfile(Global.curProfile);

        Global.curProfile.sync();
        Global.shouldSync = true;

        Utilities.showExternalToast(thisActivity, "DSF table cleared...");
        refreshDisplayExternal();
    }

//-------------- MUZZLE VELOCITY CALIBRATION FEATURE ---------------------------------------------

    public void eliteCalibrationChoice() {
        // The order matters: a DSF table is cleared before anything else, and a
        // velocity-temperature table blocks calibration. Non-Elite builds go straight to the
        // velocity wizard, while Elite and DEV builds choose between velocity and drop-scale
        // calibration.
        if(dsfEnabled()){
            clearDSF(); // if DSF has been calibrated we need to clear the profiles DSF Table
            return;
        }

        if(mvTempTableEnabled()) {
            Utilities.showExternalToast(this,"MV disabled while entries exist in MV Temp Table.");
            return;
        }

        if (!Global.DEV && !Global.isElite()) {
            muzzleVelocityCalibrationWizard();
        }
        else    {
            Utilities.UIHandler.post(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("BDX Calibration Type");
                builder.setMessage("");
                builder.setPositiveButton("Muzzle Velocity", (d, w) -> muzzleVelocityCalibrationWizard());

                builder.setNegativeButton("Drop Scale Factor", (d, w) -> {
                    // Drop-scale calibration needs a ranged target except in DEV builds; this
                    // screen finishes before the calibration screen starts, with the return flag
                    // set.
                    if (!Global.DEV && DeviceData.range <= 0.0) {
                        Utilities.showExternalToast(this, "You have not ranged a target.  You must first range a target.");
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(this, CalibrationActivity.class);
                        Global.returnToRangefinderActivity = true;
                        this.finish();
                        startActivity(intent);
                    } // end if
                });

                AlertDialog dialog = builder.create();
                try {
                    if(!isFinishing()) {    //prevents a crash if rangefinder disconnects and activity is left (finish() is called)
                        dialog.show();
                    }
                } catch(Exception e) {
                    Log.e(TAG,e);
                }
            });
        }
    }

    /**
     * Sets the minimum calibration range: 300 for guns, 40 otherwise, and no minimum when the BC
     * is exactly 1.0. Outside DEV builds the range must also be positive and the device in mode 3.
     */
    private void muzzleVelocityCalibrationWizard() {
        int minRange = Global.curProfile.isGun() ? 300 : 40;
        if( Global.curProfile.bc == 1.0 )
        {
            minRange = 0;   //no minimum range when the BC is 1.0
        }
        String calName = ( Global.curProfile.isGun() ? "muzzle velocity" : "arrow speed" );
        if(!Global.DEV && DeviceData.rangefinder_mode != 3){
            Utilities.showExternalToast(this,"You must be in ABU mode to perform a muzzle velocity calibration.");
        }
        else if( !Global.DEV && (DeviceData.range <= 0.0) ) {
            Utilities.showExternalToast(this,"You have not ranged a target.  You must first range a target.");
        }
        else if( !Global.DEV && (DeviceData.range < minRange )) {
            Utilities.showExternalToast(this,"The minimum target range for " + calName + " calibration is " + minRange + " yards/meters.");
        }
        else
        {
            cal_step_1();
        }
    }

    /**
     * Shown once by the watchdog when both updates are needed; OK leads straight to the first
     * update prompt.
     */
    public void display_dual_upgrades_needed() {
        Utilities.UIHandler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Attention");
            final String msg = "It has been detected that both the Bluetooth firmware and the rangefinder firmware need to be upgraded.  " +
                    "You will be prompted to perform both updates sequentially.";
            builder.setMessage(msg);
            builder.setPositiveButton("OK", (d, w) -> {
                d.dismiss();
                d.cancel();
                choose_upgrade_fw(false);
            });
            AlertDialog dialog = builder.create();
            try {
                if(!isFinishing()) {    //prevents a crash if rangefinder disconnects and activity is left (finish() is called)
                    dialog.show();
                }
            } catch(Exception e) {
                Log.e(TAG,e);
            }
        });
    }

    /**
     * Step 1 confirms the current range in the user's units, with guns and other profiles given
     * different limits in the text. Confirm clears the wizard state and goes on; Cancel clears it
     * and stops.
     */
    public void cal_step_1() {
        Utilities.UIHandler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (Global.curProfile.proType == 0) {
                builder.setTitle("Muzzle Velocity Calibration");
                String msg;
                if (Preferences.application_range_units == 2) {
                    msg = String.format("Perform a muzzle velocity calibration by lasing a target at the maximum possible distance, up to 800 yards/meters. " +
                            "The accuracy of your calibration will increase with increased range.\n\n" +
                            "Confirm that the target range is %.1f meters.\n", Convert.yards2meters(DeviceData.range));
                } else {
                    msg = String.format("Perform a muzzle velocity calibration by lasing a target at the maximum possible distance, up to 800 yards/meters. " +
                            "The accuracy of your calibration will increase with increased range.\n\n" +
                            "Confirm that the target range is %.1f yards.\n", (DeviceData.range));
                }
                builder.setMessage(msg);
            } else {
                builder.setTitle("Arrow Speed Calibration");
                String msg;
                if (Preferences.application_range_units == 2) {
                    msg = String.format("Perform a arrow speed calibration by lasing a target at the maximum possible distance, up to 125 yards/meters. " +
                            "The accuracy of your calibration will increase with increased range.\n\n" +
                            "Confirm that the target range is %.1f meters.\n", Convert.yards2meters(DeviceData.range));
                } else {
                    msg = String.format("Perform a arrow speed calibration by lasing a target at the maximum possible distance, up to 125 yards/meters. " +
                            "The accuracy of your calibration will increase with increased range.\n\n" +
                            "Confirm that the target range is %.1f yards.\n", (DeviceData.range));
                }
                builder.setMessage(msg);
            }

            builder.setPositiveButton("Confirm", (dialog, which) -> {
                m_cal_mv = 0;
                m_cal_miss_distance = 0;
                m_cal_miss_measurement = 0;
                m_cal_shot_high_or_low = 0;
                cal_step_2();
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                m_cal_mv = 0;
                m_cal_miss_distance = 0;
                m_cal_miss_measurement = 0;
                m_cal_shot_high_or_low = 0;
                dialog.cancel();
            });
            AlertDialog dialog = builder.create();

            try {
                if(!isFinishing()) {    //prevents a crash if rangefinder disconnects and activity is left (finish() is called)
                    dialog.show();
                }
            } catch(Exception e) {
                Log.e(TAG,e);
            }
        });
    }

    /**
     * Step 2 records whether the shot landed high or low; a shot on target ends the wizard through
     * Cancel.
     */
    public void cal_step_2() {
        Utilities.UIHandler.post(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Shot Placement");
            builder.setMessage("Was your shot high or low?\n\nIf your shot was on target, press cancel to exit calibration.\n");

            builder.setNeutralButton("Cancel", (dialog, which) -> dialog.cancel());
            builder.setPositiveButton("Low", (dialog, which) -> {
                m_cal_shot_high_or_low = this.SHOT_LOW;
                cal_step_3();
            });

            builder.setNegativeButton("High", (dialog, which) -> {
                m_cal_shot_high_or_low = this.SHOT_HIGH;
                cal_step_3();
            });

            AlertDialog dialog = builder.create();

            try {
                if(!isFinishing()) {    //prevents a crash if rangefinder disconnects and activity is left (finish() is called)
                    dialog.show();
                }
            } catch(Exception e) {
                Log.e(TAG,e);
            }
        });
    }

    /**
     * Step 3 picks the miss unit; the fifth item only clears the distance, ending the wizard.
     */
    public void cal_step_3() {
        Utilities.UIHandler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final CharSequence[] items = {"MILS", "MOA", "Inches", "Centimeters", "Cancel"};
            builder.setTitle("Choose Miss Distance Units")
                    .setItems(items, (dialog, which) -> {
                        if (which == 0) {
                            m_cal_miss_measurement = this.CAL_MILS;
                            cal_step_4();
                        } else if (which == 1) {
                            m_cal_miss_measurement = this.CAL_MOAS;
                            cal_step_4();
                        } else if (which == 2) {
                            m_cal_miss_measurement = this.CAL_INCHES;
                            cal_step_4();
                        } else if (which == 3) {
                            m_cal_miss_measurement = this.CAL_CM;
                            cal_step_4();
                        } else {
                            m_cal_miss_distance = 0;
                        }
                        dialog.dismiss();
                        dialog.cancel();
                    });
            AlertDialog dialog = builder.create();

            try {
                if(!isFinishing()) {    //prevents a crash if rangefinder disconnects and activity is left (finish() is called)
                    dialog.show();
                }
            } catch(Exception e) {
                Log.e(TAG,e);
            }
        });
    }

    /**
     * Step 4 reads the miss distance, converts it to MOA, and computes the trued velocity.
     */
    public void cal_step_4() {
        Utilities.UIHandler.post(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Miss Distance");

            String units;
            if (m_cal_miss_measurement == this.CAL_MILS) {
                units = "MILS";
            } else if (m_cal_miss_measurement == this.CAL_MOAS) {
                units = "MOA";
            } else if (m_cal_miss_measurement == this.CAL_INCHES) {
                units = "inches";
            } else {
                units = "centimeters";
            }

            String msg;
            if (m_cal_shot_high_or_low == this.SHOT_HIGH) {
                msg = String.format("How high was your shot relative to your point of aim?\n\n(Enter number of %s)\n", units);
            } else {
                msg = String.format("How low was your shot relative to your point of aim?\n\n(Enter number of %s)\n", units);
            }
            builder.setMessage(msg);

            final LinearLayout linLayout = new LinearLayout(this);
            linLayout.setOrientation(LinearLayout.VERTICAL);
            linLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            final EditText editText = new EditText(this);
            editText.setSingleLine();
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            linLayout.setPadding(80, 0, 80, 0);

            linLayout.addView(editText);

            builder.setView(linLayout);
            builder.setPositiveButton("Confirm", (dialog, which) -> {
                try {
                    double val = Double.parseDouble(editText.getText().toString());
                    m_cal_miss_distance = val;
                    // Only a value strictly between 0 and 50 in the chosen unit is accepted;
                    // anything else, including text that is not a number, ends the wizard with a
                    // toast.
                    if ((val < 50) && (val > 0)) {
                        Log.d("Calibration", "Value entered: " + val);
                        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                        InputMethodManager editing = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (editing != null) editing.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();
                        dialog.cancel();

                        if (m_cal_miss_measurement == this.CAL_MILS) {
                            m_cal_miss_distance = Convert.mils2moas(m_cal_miss_distance);
                            Log.d("Calibration", "MILS -> MOA: " + m_cal_miss_distance);
                        } else if (m_cal_miss_measurement == this.CAL_INCHES) {
                            // One MOA is taken as 1.047 inches per 100 yards. At 500 yards that is
                            // 5.235 inches, so a 10 inch miss becomes about 1.91 MOA. Centimetres
                            // are converted to inches first, and MOA entries are used as typed.
                            double in_to_moa_conversion = ((DeviceData.range * 1.047) / (double) 100);
                            m_cal_miss_distance = (m_cal_miss_distance / in_to_moa_conversion);
                            Log.d("Calibration", "Inches -> MOA: " + m_cal_miss_distance);
                        } else if (m_cal_miss_measurement == this.CAL_CM) {
                            double in_to_moa_conversion = ((DeviceData.range * 1.047) / (double) 100);
                            m_cal_miss_distance = (Convert.cm2in(m_cal_miss_distance) / in_to_moa_conversion);
                            Log.d("Calibration", "Centimeters -> MOA: " + m_cal_miss_distance);
                        }

                        // A high shot subtracts from the elevation that was held and a low shot
                        // adds to it, so the total below is the elevation the shot actually
                        // needed.
                        if (m_cal_shot_high_or_low == this.SHOT_HIGH) {
                            m_cal_miss_distance = -m_cal_miss_distance;
                        }

                        // The solver is run for the current profile and range before the trued
                        // velocity is asked of the same core; the result is logged.
                        Ballistics.calculate_ballistics_elite(Global.curProfile, DeviceData.range);
                        Log.d("Calibration", "Elevation: (moa) " + Ballistics.core.elevation + "Elevation: (mils) " + Convert.moas2mils(Ballistics.core.elevation));
                        Log.d("Calibration", "Miss Distance: " + m_cal_miss_distance);

                        // The core's ou value is set to 1 for the trued-velocity call and restored
                        // afterwards, so the rest of the app sees its old value.
                        int ou = Ballistics.core.ou;
                        Ballistics.core.ou = 1;

                        // The needed elevation is built in MOA (elevation shown in MILS is
                        // converted first) and passed to the core in mils.
                        if (!Global.curProfile.isScopeMILS()) {
                            m_cal_mv = Ballistics.core.abm_get_trued_mv(DeviceData.range, Convert.moas2mils(Math.abs(DeviceData.el) + m_cal_miss_distance));
                        } else {
                            m_cal_mv = Ballistics.core.abm_get_trued_mv(DeviceData.range, Convert.moas2mils(Math.abs(Convert.mils2moas(DeviceData.el)) + m_cal_miss_distance));
                        }
                        Ballistics.core.ou = ou;

                            // A result outside 50..5000 fps is rejected and the wizard ends;
                            // otherwise the user is asked to accept it.
                            if( !(m_cal_mv > 5000) && !(m_cal_mv < 50) ){
                                cal_step_5();
                            } else {
                                Utilities.showExternalToast(
                                                this,
                                                "Incorrect data entered.  Please restart the calibration process, ensuring valid data is entered."
                                        );
                            }
                    } else {
                        Utilities.showExternalToast(this, "Incorrect data entered.  Please restart the calibration process, ensuring valid data is entered.");
                        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                        InputMethodManager editing = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (editing != null) editing.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();
                        dialog.cancel();
                    }
                } catch (Exception e) {
                    Utilities.showExternalToast(this, "Incorrect data entered.  Please restart the calibration process, ensuring valid data is entered.");
                    editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    InputMethodManager editing = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (editing != null) editing.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    dialog.dismiss();
                    dialog.cancel();
                }
            });

            builder.setNegativeButton("Cancel", (dialog, which) -> {
                editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                InputMethodManager editing = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (editing != null) editing.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
                dialog.cancel();
            });
            AlertDialog dialog = builder.create();

            try {
                if(!isFinishing()) {    //prevents a crash if rangefinder disconnects and activity is left (finish() is called)
                    dialog.show();
                }
            } catch(Exception e) {
                Log.e(TAG,e);
            }

            // The keyboard is raised so the number can be typed at once.
            Utilities.showKeyboard(this);
        });
    }

    /**
     * Step 5 shows the result in fps or m/s. Yes writes it to the profile, saves it, and flags it
     * for the worker's next sync; No leaves the profile unchanged.
     */
    public void cal_step_5() {
        Utilities.UIHandler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (Global.curProfile.proType == 0) {
                builder.setTitle("Calibrated Muzzle Velocity");
                String msg;
                if (Preferences.application_mv_units == 1) {
                    msg = String.format("Your computed muzzle velocity is %.0f fps.  If you accept this value, your velocity will be automatically updated.\n\nAccept?\n",
                            (m_cal_mv));
                } else {
                    msg = String.format("Your computed muzzle velocity is %.0f m/s.  If you accept this value, your velocity will be automatically updated.\n\nAccept?\n",
                            Convert.feet2meters(m_cal_mv));
                }

                builder.setMessage(msg);
            } else {
                builder.setTitle("Calibrated Arrow Speed");
                String msg;

                if (Preferences.application_mv_units == 1) {
                    msg = String.format("Your computed arrow speed is %.0f fps.  If you accept this value, your velocity will be automatically updated.\n\nAccept?\n",
                            (m_cal_mv));
                } else {
                    msg = String.format("Your computed arrow speed is %.0f m/s.  If you accept this value, your velocity will be automatically updated.\n\nAccept?\n",
                            Convert.feet2meters(m_cal_mv));
                }
                builder.setMessage(msg);
            }

            builder.setPositiveButton("Yes", (dialog, which) -> {
                Global.curProfile.mv = m_cal_mv;
                dialog.cancel();
                refreshDisplayExternal();

                if (Global.curProfile.proType == 0) {
                    Utilities.showExternalToastLong(this, "Your muzzle velocity is now calibrated.  To update the ballistic solution, range the target and your solution will be updated with the correct solution.");
                } else {
                    Utilities.showExternalToastLong(this, "Your arrow speed is now calibrated.  To update the ballistic solution, range the target and your solution will be updated with the correct solution.");
                }

                Profiles.saveProfile(Global.curProfile, true);
                Global.curProfile.sync();
                Global.shouldSync = true;
            });

            builder.setNegativeButton("No", (dialog, which) ->
                dialog.cancel()
            );

            AlertDialog dialog = builder.create();

            try {
                if(!isFinishing()) {    //prevents a crash if rangefinder disconnects and activity is left (finish() is called)
                    dialog.show();
                }
            } catch(Exception e) {
                Log.e(TAG,e);
            }

        });
    }

    // showProfileSyncDialog - Makes popup to perform a force sync
    public void showProfileSyncDialog() {
        // Answering Yes marks the profile for sync and sets shouldSync, which the worker's Elite
        // branch acts on in its next pass.
        Utilities.UIHandler.post(()-> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("BDX");
            builder.setMessage("WARNING: Custom Profiles are not Synced to your " + Global.BDX_RANGEFINDER_NAME +
                    "\n\nWithout performing Custom Profiles Sync to your rangefinder, solutions will not be accurate." +
                    "\n\nWould you like to perform a sync?");

            builder.setPositiveButton("Yes", (dialog, which) -> {
                Global.curProfile.sync();
                Global.shouldSync = true;
                refreshDisplayExternal();
                dialog.dismiss();
            });

            builder.setNegativeButton("No", (dialog, which) ->
                dialog.dismiss()
            );

            AlertDialog dialog = builder.create();

            try {
                if(!isFinishing()) {    //prevents a crash if rangefinder disconnects and activity is left (finish() is called)
                    dialog.show();
                }
            } catch(Exception e) {
                Log.e(TAG,e);
            }

        });
    }

    // choose_upgrade_fw - Make popup to update the rangefinder (MCU) or BLE firmware
    public void choose_upgrade_fw(boolean force ) {
        // Devices on the ignore list get a reconnect hint instead of a prompt. K devices always
        // get a non-forced BLE update prompt.
        Log.w("Rangefinder", String.format("Firmware Update prompting, read Bluetooth Version is %.3f",DeviceData.ble_fw_version));
        if(DeviceUpgradeIgnore.getInstance().containsDevice(Global.BDX_RANGEFINDER_NAME)) {
            Utilities.showExternalToast(this, "The device settings could be out of sync. Please disconnect and reconnect " + Global.BDX_RANGEFINDER_NAME + " for best performance.");
            return;
        }
        if(Global.isKSeries()) {
            DeviceData.ble_upgrade_needed = true;
            force = false;
        }

        // force is copied into a final local so the posted lambda can read the value as adjusted
        // above.
        boolean forced = force;
        Utilities.UIHandler.post(() -> {
            // Building is skipped while a prompt is already on screen, which stops the watchdog's
            // repeated calls from stacking dialogs.
            if(fw_update_dialog != null && fw_update_dialog.isShowing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A pending BLE update is offered first (selected 1), as part 1 when both are needed;
            // otherwise the MCU update is offered (selected 2), as part 2 when the BLE part has
            // been done.
            if (DeviceData.ble_upgrade_needed) {
                if (doubleUpgradeNeeded) {
                    builder.setMessage("Two updates are available for your device.\n\nYou will be prompted two times to update your device. Please perform each update sequentially.");
                    builder.setTitle("New Firmware Available\n(PART 1 of 2)");
                    Global.should_display_another_update_is_coming = true;

                } else {
                    builder.setMessage("An update is available for your device.\n\n" +
                            "For best results, it is recommend that you first put your phone into airplane mode, enable Bluetooth and WiFi, then restart this application before updating.\n\n" +
                            "Do you want to update?\n");
                    builder.setTitle("New Firmware Available");
                }
                selected = 1;
            }
            else {
                if (doubleUpgradeNeeded) {
                    builder.setMessage("The first update has completed.  Please perform the second update at this time.");
                    builder.setTitle("New Firmware Available\n(PART 2 of 2)");
                    doubleUpgradeNeeded = false;
                } else {
                    builder.setMessage("An update is available for your device.\n\n" +
                            "For best results, it is recommend that you first put your phone into airplane mode, enable Bluetooth and WiFi, then restart this application before updating.\n\n" +
                            "Do you want to update?\n");
                    builder.setTitle("New Firmware Available");
                }

                selected = 2;
            }
            // A forced prompt overrides the text and choice above, and says part 2 straight after
            // an update screen returns.
            if (forced) {
                if (doubleUpgradeNeeded) {
                    builder.setMessage("Two updates are available for your device.\n\nYou will be prompted two times to update your device. Please perform each update sequentially.");
                    builder.setTitle("New Firmware Available\n(PART 1 of 2)");
                    selected = 1;
                }
                else {
                    builder.setMessage("WARNING: It is has been detected that your rangefinder must complete a firmware update. You must finish this update before proceeding.");
                    builder.setTitle("New Firmware Available");
                    selected = 2;
                    doubleUpgradeNeeded = false;
                }
                if (justUpgradedBleFw) {
                    justUpgradedBleFw = false;
                    builder.setMessage("The first update has completed.  Please perform the second update at this time.");
                    builder.setTitle("New Firmware Available\n(PART 2 of 2)");
                    doubleUpgradeNeeded = false;
                }
                // For a forced update the device type and MCU version are set from the rangefinder
                // name; the first matching substring in this order wins, and an unmatched name
                // clears both.
                if (Global.BDX_RANGEFINDER_NAME.contains("1000")) {
                    DeviceData.device_type   = "K1000BDX";
                    DeviceData.mcu_fw_version = 10001;
                } else if (Global.BDX_RANGEFINDER_NAME.contains("1400")) {
                    DeviceData.device_type   = "K1400BDX";
                    DeviceData.mcu_fw_version = 14001;
                } else if (Global.BDX_RANGEFINDER_NAME.contains("1600")) {
                    DeviceData.device_type   = "K1600BDX";
                    DeviceData.mcu_fw_version = 16001;
                } else if (Global.BDX_RANGEFINDER_NAME.contains("1800")) {
                    DeviceData.device_type   = "K1800BDX";
                    DeviceData.mcu_fw_version = 18001;
                } else if (Global.BDX_RANGEFINDER_NAME.contains("2200")) {
                    DeviceData.device_type   = "K2200BDX";
                    DeviceData.mcu_fw_version = 22001;
                } else if (Global.BDX_RANGEFINDER_NAME.contains("22LR")) {
                    DeviceData.device_type   = "K22LRBDX";
                    DeviceData.mcu_fw_version = 22501;
                } else if (Global.BDX_RANGEFINDER_NAME.contains("2400")) {
                    DeviceData.device_type   = "K2400BDX";
                    DeviceData.mcu_fw_version = 24001;
                } else if (Global.BDX_RANGEFINDER_NAME.contains("3000")) {
                    DeviceData.device_type   = "K3000BDX";
                    DeviceData.mcu_fw_version = 30001;
                } else {
                    DeviceData.device_type   = "";
                    DeviceData.mcu_fw_version = 0;
                }

            }
            // Update records the update screen as current, closes the prompt, and starts the DFU
            // screen for the chosen part. A BLE update sends the extended command first and clears
            // its flag; an MCU update clears the MCU flag.
            builder.setPositiveButton("Update", (dialog, which) -> {
                Log.clearCaptureLog();
                Global.ActivityNumber = Global.DFU_ACTIVITY;
                fw_update_dialog.dismiss();
                fw_update_dialog.cancel();
                Intent intent = new Intent(RangefinderActivity.this, DfuActivity.class);
                if (selected == 1) {
                    Global.mBluetoothLeService.writeExtended(":RU,1,86\r");
                    intent.putExtra("UPDATE_TYPE", "UPDATE_TYPE_KILO");
                    intent.putExtra("UPDATE_BLE", true);
                    intent.putExtra("UPDATE_MCU", false);
                    Global.connected_device_type = 1;
                    DeviceData.ble_upgrade_needed = false;
                } else {
                    intent.putExtra("UPDATE_TYPE", "UPDATE_TYPE_KILO");
                    intent.putExtra("UPDATE_MCU", true);
                    intent.putExtra("UPDATE_BLE", false);
                    DeviceData.mcu_upgrade_needed = false;
                    Global.should_display_another_update_is_coming = false;
                    Utilities.showExternalToastLong(this,"Connecting...");
                }
                // The 10 ms delay lets the dialog close before scanning is stopped and the update
                // screen is started for a result, which onActivityResult handles.
                new Handler().postDelayed(
                    () -> {
                        scanHandler.removeCallbacks(scanCallback);
                        scanForDFULeDevice(false);
                        startActivityForResult(intent, 1);
                    }, 10
                );
            });
            // Cancel clears both update flags, and upgradeDialogAlreadyShown keeps the watchdog
            // from asking again until an update screen has returned.
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                        DeviceData.ble_upgrade_needed = false;
                        DeviceData.mcu_upgrade_needed = false;
                        Utilities.showExternalToast(this, "Firmware update cancelled.");
                    }
            );
            // The dialog is created and shown only while the activity is not finishing.
            if(!this.isFinishing()) {
                fw_update_dialog = builder.create();
                fw_update_dialog.show();

            }
        });
    } //choose_upgrade_fw

    @Override
    protected void deviceReady() {
        // Elite devices whose profile hash differs get a full profile sync when ready and are
        // disconnected afterwards; the saved hash keeps the reconnection from syncing again.
        if (!Global.isElite() || DeviceProfileHash.getInstance(Global.BDX_RANGEFINDER_NAME).getProfilesHash().equals(Profiles.buildSyncedProfilesHash())) return;
        // The true argument disconnects after the transfer.
        syncProfiles(true);
    }

    /**
     * Transfers all profiles to sync, then the active profile index and the profiles checksum.
     */
    private void syncProfiles(boolean disconnect) {
        // The wait dialog tracks progress; a missing service ends with an alert instead of a
        // transfer.
        showWaitDialog("Initializing profile transfer to " + Global.BDX_RANGEFINDER_NAME + ".");
        if (getBluetoothLeService() == null) {
            hideWaitDialog();
            showDialog(buildAlertDialog("Could not initialize profile transfer to " + Global.BDX_RANGEFINDER_NAME + ".", false));
            return;
        }
        // The order is fixed: profile count, each profile's commands, then the active profile
        // index and the checksum. A CommunicationException on the count or any profile ends the
        // transfer with an alert and closes this screen.
        List<GunProfile> profiles = Profiles.profilesToSync();
        int profilesCount = profiles.size();
        int current = 1;
        BtServiceCommands bluetoothCommands = new BtServiceCommands(getBluetoothLeService());
        // The wind meter is waited for before any profile command is sent.
        bluetoothCommands.waitForWindMeter();
        try {
            bluetoothCommands.sendNumberOfGunsCommand(profilesCount);
        } catch (CommunicationException e) {
            hideWaitDialog();
            showDialog(buildAlertDialog("Profile transfer interrupted.", false));
            finish();
            return;
        }
        for (GunProfile profile : profiles) {
            String waitMessage = "Sending " + current + " of " + profilesCount + " profiles to " + Global.BDX_RANGEFINDER_NAME + ".";
            Log.i(TAG, waitMessage);
            showWaitDialog(waitMessage);
            List<String> commands = new ProfileTransfer(profile).generateCommandString();
            try {
                bluetoothCommands.sendProfile(commands);
            } catch (CommunicationException e) {
                hideWaitDialog();
                showDialog(buildAlertDialog("Profile transfer interrupted.", false));
                finish();
                return;
            }
            current++;
        }
        showWaitDialog("Settings active profile to " + Global.curProfile.pro + ".");
        bluetoothCommands.sendSetCurrentProfile(Profiles.getTransferIndex(Global.curProfile));
        // The same hash is sent to the device and saved locally, which is the comparison
        // deviceReady and the sync prompt rely on to skip a sync when the device is already
        // current.
        String buildHash = Profiles.buildSyncedProfilesHash();
        bluetoothCommands.sendSetProfileChecksum(buildHash);
        DeviceProfileHash.getInstance(Global.BDX_RANGEFINDER_NAME).saveProfileHash(buildHash);
        if (disconnect) {
            disconnectRangefinder();
        }
        hideWaitDialog();
    }

    private void hideWaitDialog() {
        dismissDialog(this.connectionDialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("RangeFinder", "onActivityResult and resultCode = " + resultCode);
        // Any return from the update screen re-arms the update check, marks the next forced prompt
        // as part 2, and resets the unanswered-dump counter.
        upgradeDialogAlreadyShown = false;
        justUpgradedBleFw = true;
        forceMcuUpdateCounter = 0;
    }
} // end RangefinderActivity
