/*
 * Lets the user view and change sight options that live in static DeviceData fields. Each tap on a
 * value row steps that option's integer code through a fixed cycle. The two text fields take
 * threshold numbers, convert them to stored units, clamp them to 0..3000 and store them. After
 * every change refreshDisplay rebuilds all labels and fields from DeviceData and Preferences, so
 * what is shown always follows those fields. While this screen is current and Bluetooth is
 * connected, a background thread resends the settings about every 1.5 seconds. onPause saves
 * preferences and sends twice around an acknowledgement wait, and onStart and onStop keep a shared
 * count of started activities in Global.
 */
package com.telmerel.bdx;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmerel.bdx.BulletLibrary.BulletLibrary;

import java.util.Locale;

/**
 * Activity for the sight settings screen. Its views are held in static fields so that the
 * listeners and refreshDisplay share them; each onCreate points them at the newest instance's
 * views.
 */
public class SightSettingsActivity extends AppCompatActivity {

    /**
     * All nine fields are assigned in onCreate before any listener or refreshDisplay can run.
     * refreshDisplay writes to every one of them, so it must not be called before onCreate has
     * looked them up.
     */
    public static TextView tv_pref_levelplex_sensitivity;
    public static TextView tv_pref_motac_timeout;
    public static TextView tv_pref_hard_timeout;
    public static TextView tv_pref_bsm;
    public static TextView tv_pref_ballistic_reticle;
    public static TextView tv_pref_wind_holds;
    public static TextView tv_pref_threshold_setting;
    public static EditText et_pref_energy_threhold;
    public static EditText et_pref_velocity_threshold;

    /**
     * Kept so the anonymous help listener can pass this activity to the dialog helper.
     */
    Activity thisActivity;

    /**
     * Root of the settings layout; refreshDisplay requests focus on it after each redraw.
     */
    public static View activityRootView;
    private boolean send_settings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sight_settings);

        thisActivity = this;

        // The screen is locked to portrait.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        activityRootView = findViewById(R.id.settingsView);

        tv_pref_levelplex_sensitivity = (TextView) findViewById(R.id.tv_pref_101);
        tv_pref_motac_timeout = (TextView) findViewById(R.id.tv_pref_102);
        tv_pref_hard_timeout = (TextView) findViewById(R.id.tv_pref_103);
        tv_pref_bsm = (TextView) findViewById(R.id.tv_pref_109);
        tv_pref_ballistic_reticle = (TextView) findViewById(R.id.tv_pref_104);
        tv_pref_wind_holds = (TextView) findViewById(R.id.tv_pref_105);
        tv_pref_threshold_setting = (TextView) findViewById(R.id.tv_pref_106);
        et_pref_energy_threhold = (EditText) findViewById(R.id.et_pref_107);
        et_pref_velocity_threshold = (EditText) findViewById(R.id.et_pref_108);

        //Set the custom font for the view
        Typeface font = Typeface.createFromAsset(getAssets(), "hn.ttf");
        // The font from the hn.ttf asset is applied to the views under the settings root.
        Utilities.applyCustomFont((ViewGroup)findViewById(R.id.settingsView), font);

        tv_pref_levelplex_sensitivity.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sensitivity codes 0..5 show as Off, 0.5°, 1°, 2°, 3° and Auto, and each
                        // tap advances one step and wraps. When sight_bdc_mode is 1 the top code
                        // is skipped. From 4 the increment gives 5, which the first check leaves
                        // alone because 5 is not above 5, and the bdc branch then resets it to 0,
                        // so the cycle is 0..4.
                        DeviceData.sight_levelplex_sensitivity++;
                        if (DeviceData.sight_levelplex_sensitivity > 5) DeviceData.sight_levelplex_sensitivity = 0;
                        if (DeviceData.sight_bdc_mode == 1) {
                            if (DeviceData.sight_levelplex_sensitivity > 4) DeviceData.sight_levelplex_sensitivity = 0;
                        }
                        else {
                            if (DeviceData.sight_levelplex_sensitivity > 5) DeviceData.sight_levelplex_sensitivity = 0;
                        }

                        refreshDisplay();
                    }
                }
        );

        tv_pref_motac_timeout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Codes 0..4 show as Off, 1, 2, 5 and 10 min; a tap on 4 wraps to 0.
                        DeviceData.sight_motac_setting++;
                        if (DeviceData.sight_motac_setting > 4) DeviceData.sight_motac_setting = 0;
                        refreshDisplay();
                    }
                }
        );

        tv_pref_hard_timeout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Codes 0..5 show as Off, 30 min, 60 min, 2, 4 and 8 hours.
                        DeviceData.sight_hard_timeout++;
                        if (DeviceData.sight_hard_timeout > 5) DeviceData.sight_hard_timeout = 0;
                        refreshDisplay();
                    }
                }
        );

        tv_pref_bsm.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Battery saver mode toggles between 0 (Off) and 1 (On).
                        DeviceData.sight_battery_saver_mode++;
                        if (DeviceData.sight_battery_saver_mode > 1) DeviceData.sight_battery_saver_mode = 0;
                        refreshDisplay();
                    }
                }
        );

        tv_pref_ballistic_reticle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles bdc mode between 0 and 1. Turning it on while sensitivity is 5
                        // (Auto) moves sensitivity to 2, shown as 1°, because in this mode the
                        // sensitivity cycle only covers 0..4. Turning it off leaves sensitivity as
                        // it is.
                        DeviceData.sight_bdc_mode++;
                        if (DeviceData.sight_bdc_mode > 1) DeviceData.sight_bdc_mode = 0;
                        if (DeviceData.sight_bdc_mode == 1) {
                            if (DeviceData.sight_levelplex_sensitivity == 5)
                                DeviceData.sight_levelplex_sensitivity = 2;
                        }
                        refreshDisplay();
                    }
                }
        );

        tv_pref_wind_holds.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Codes 0..2 show as Off, Directional and Symmetrical.
                        DeviceData.sight_wind_holds++;
                        if (DeviceData.sight_wind_holds > 2) DeviceData.sight_wind_holds = 0;
                        refreshDisplay();
                    }
                }
        );

        tv_pref_threshold_setting.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Codes 0..2 show as Off, Energy and Velocity.
                        DeviceData.sight_threshold_setting++;
                        if (DeviceData.sight_threshold_setting > 2) DeviceData.sight_threshold_setting = 0;
                        refreshDisplay();
                    }
                }
        );

        // Acts only on the keyboard's Done action and returns true to consume it. Any other action
        // returns false so the default handling runs.
        et_pref_energy_threhold.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    try {
                        int sight_energy_threshold;

                        // When application_mv_units is 1, the entry is taken as ft-lbs, matching
                        // the label refreshDisplay sets. Otherwise it is read as joules and
                        // converted with Convert.joules2ftlbs, and the int cast drops the
                        // fraction. The clamp runs after conversion, so it bounds the stored
                        // value: an entry of 5000 stores 3000, and -10 stores 0.
                        if (Preferences.application_mv_units == 1) {
                            sight_energy_threshold = Integer.parseInt(et_pref_energy_threhold.getText().toString());
                            if (sight_energy_threshold > 3000) sight_energy_threshold = 3000;
                            if (sight_energy_threshold < 0) sight_energy_threshold = 0;
                            DeviceData.sight_energy_threshold = sight_energy_threshold;
                        }
                        else {
                            sight_energy_threshold = (int) Convert.joules2ftlbs(Integer.parseInt(et_pref_energy_threhold.getText().toString()));
                            if (sight_energy_threshold > 3000) sight_energy_threshold = 3000;
                            if (sight_energy_threshold < 0) sight_energy_threshold = 0;
                            DeviceData.sight_energy_threshold = sight_energy_threshold;
                        }
                    }
                    catch (Exception e) {
                        // Empty or non-numeric text makes parseInt throw NumberFormatException,
                        // which is caught here. The stored threshold stays unchanged, and
                        // refreshDisplay below writes that old value back into the field.
                        e.printStackTrace();
                    }

                    // The keyboard is hidden and the display refreshed on every Done, whether or
                    // not the parse succeeded.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_pref_energy_threhold.getWindowToken(), 0);

                    // refreshDisplay shows the stored value again in the current units, replacing
                    // what was typed.
                    refreshDisplay();

                    return true;
                }
                return false;
            }
        }
        );

        et_pref_velocity_threshold.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    try {
                        int sight_velocity_threshold;

                        // Works the same way as the energy field. Unit mode 1 takes the entry as
                        // fps; otherwise the entry is labelled m/s and converted with
                        // Convert.meters2feet before the 0..3000 clamp. For example, 2000 fps
                        // typed in mode 1 is stored as 2000.
                        if (Preferences.application_mv_units == 1) {
                            sight_velocity_threshold = Integer.parseInt(et_pref_velocity_threshold.getText().toString());
                            if (sight_velocity_threshold > 3000) sight_velocity_threshold = 3000;
                            if (sight_velocity_threshold < 0) sight_velocity_threshold = 0;
                            DeviceData.sight_velocity_threshold = sight_velocity_threshold;
                        }
                        else {
                            sight_velocity_threshold = (int) Convert.meters2feet(Integer.parseInt(et_pref_velocity_threshold.getText().toString()));
                            if (sight_velocity_threshold > 3000) sight_velocity_threshold = 3000;
                            if (sight_velocity_threshold < 0) sight_velocity_threshold = 0;
                            DeviceData.sight_velocity_threshold = sight_velocity_threshold;
                        }
                    }
                    catch (Exception e) {
                        // Unparsable input is caught here as well, and the stored velocity is left
                        // as it was.
                        e.printStackTrace();
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_pref_energy_threhold.getWindowToken(), 0);

                    refreshDisplay();

                    return true;
                }
                return false;
            }
        }
        );

        ImageView iv_logo = (ImageView) findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Tapping the logo closes the screen; onPause then saves the settings and
                        // resends them.
                        SightSettingsActivity.this.finish();
                    }
                }
        );

        View iv_help = findViewById(R.id.iv_help);
        // Tapping the help icon opens a dialog with fixed text describing each setting.
        iv_help.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        String body = "You may configure the sight settings from this view. " +
                                "To change a value, click on the white-colored value.  The " +
                                "updated values will be immediately reflected in your sight." +
                                " For further information regarding specific values, please " +
                                "consult the user manual.\n\nLevelPlex Sensitivity - provides " +
                                "visual indicators on the reticle of the BDX sight at 0.5, 1, 2 " +
                                "or 3 degrees of system cant.  Can be turned OFF or set to AUTO " +
                                "where LevelPlex sensitivity automatically increases with ranged " +
                                "distance to target. \n\nMOTAC Timeout – Motion Activated " +
                                "Illumination system, can be set to 1, 2, 5, 10 minutes or OFF, " +
                                "powers ON when sight is in motion and powers OFF when it is not" +
                                ".  Any motion will turn sight back ON, unless a Hard Timeout " +
                                "has been activated. \n\nHard Timeout – Can be set to 30 minutes" +
                                ", 1, 2, 4, 8 hours or OFF, powers OFF the sight based on " +
                                "elapsed time regardless of motion.  Any change to Illumination " +
                                "dial setting or Power Selector magnification level will turn " +
                                "sight back ON. \n\nBattery Saver Mode – Conserves energy by " +
                                "shutting down blue LED on Power Selector ring when sight " +
                                "battery life drops below 25%.  BDX system remains fully " +
                                "operational in Battery Saver Mode, with BDX reticle updates " +
                                "indicated by both the Bluetooth symbol flashing in the BDX " +
                                "rangefinder and the reticle animation in the BDX sight, only " +
                                "the blue LED indicator is powered off. \n\nBallistic Reticle – " +
                                "turn ON to activate the multiple holdover dot Ballistic " +
                                "Reticle for use without the BDX rangefinder or when fixed " +
                                "holds are desired, turn OFF and set rangefinder to ABU mode " +
                                "when calculated ballistic holds are desired in the BDX sight. " +
                                "\n\nWind Holds – can be turned OFF, or set to Directional if a" +
                                " wind hold is desired into the direction of the wind only, or" +
                                " set to Symmetrical if wind holds in both directions are desired" +
                                ", useful when hunting and wind directions are shifting. " +
                                "\n\nKinETHIC Setting – can be turned OFF, or set to Energy if an" +
                                " indicator is desired to show when terminal bullet energy on " +
                                "target drops below a selectable threshold, or set to Velocity to show " +
                                "when terminal bullet velocity on target drops below a " +
                                "selectable threshold.  KinETHIC can only be set to one mode, " +
                                "and will communicate when terminal bullet performance has " +
                                "dropped below the threshold value by flashing the calculated " +
                                "holdover dot on the reticle of the BDX sight.";

                        // The activity is passed in as the context, together with the title and
                        // body.
                        Utilities.showHelpDialog(thisActivity, "Sight Settings", body);

                    }
                }
        );

    }

    /**
     * Rebuilds every label and field from DeviceData and Preferences. It is called after each
     * change and from onResume. Codes outside a row's cycle show "Error". It also fills in the
     * bullet library version, the app's version code and the sight firmware version.
     */
    public void refreshDisplay() {

        switch (DeviceData.sight_levelplex_sensitivity)
        {
            case 0:
                tv_pref_levelplex_sensitivity.setText("Off");
                break;

            case 1:
                tv_pref_levelplex_sensitivity.setText("0.5°");
                break;

            case 2:
                tv_pref_levelplex_sensitivity.setText("1°");
                break;

            case 3:
                tv_pref_levelplex_sensitivity.setText("2°");
                break;

            case 4:
                tv_pref_levelplex_sensitivity.setText("3°");
                break;

            case 5:
                tv_pref_levelplex_sensitivity.setText("Auto");
                break;

            default:
                // A code outside 0..5 shows Error. The next tap fixes it: for example 7 becomes 8,
                // which is above 5, so it wraps to 0.
                tv_pref_levelplex_sensitivity.setText("Error");
                break;
        }
        switch (DeviceData.sight_motac_setting)
        {
            case 0:
                tv_pref_motac_timeout.setText("Off");
                break;

            case 1:
                tv_pref_motac_timeout.setText("1 min");
                break;

            case 2:
                tv_pref_motac_timeout.setText("2 min");
                break;

            case 3:
                tv_pref_motac_timeout.setText("5 min");
                break;

            case 4:
                tv_pref_motac_timeout.setText("10 min");
                break;

            default:
                tv_pref_motac_timeout.setText("Error");
                break;
        }
        switch (DeviceData.sight_hard_timeout)
        {
            case 0:
                tv_pref_hard_timeout.setText("Off");
                break;

            case 1:
                tv_pref_hard_timeout.setText("30 min");
                break;

            case 2:
                tv_pref_hard_timeout.setText("60 min");
                break;

            case 3:
                tv_pref_hard_timeout.setText("2 hours");
                break;

            case 4:
                tv_pref_hard_timeout.setText("4 hours");
                break;

            case 5:
                tv_pref_hard_timeout.setText("8 hours");
                break;

            default:
                tv_pref_hard_timeout.setText("Error");
                break;
        }
        switch (DeviceData.sight_battery_saver_mode)
        {
            case 0:
                tv_pref_bsm.setText("Off");
                break;

            case 1:
                tv_pref_bsm.setText("On");
                break;

            default:
                tv_pref_bsm.setText("Error");
                break;
        }
        switch (DeviceData.sight_bdc_mode)
        {
            case 0:
                tv_pref_ballistic_reticle.setText("Off");
                break;

            case 1:
                tv_pref_ballistic_reticle.setText("On");
                break;

            default:
                tv_pref_ballistic_reticle.setText("Error");
                break;
        }
        switch (DeviceData.sight_wind_holds)
        {
            case 0:
                tv_pref_wind_holds.setText("Off");
                break;

            case 1:
                tv_pref_wind_holds.setText("Directional");
                break;

            case 2:
                tv_pref_wind_holds.setText("Symmetrical");
                break;

            default:
                tv_pref_wind_holds.setText("Error");
                break;
        }
        switch (DeviceData.sight_threshold_setting)
        {
            case 0:
                tv_pref_threshold_setting.setText("Off");
                break;

            case 1:
                tv_pref_threshold_setting.setText("Energy");
                break;

            case 2:
                tv_pref_threshold_setting.setText("Velocity");
                break;

            default:
                tv_pref_threshold_setting.setText("Error");
                break;
        }

        // In unit mode 1, stored values are shown as they are. Otherwise they are converted to
        // joules and m/s with Convert.ftlbs2joules and Convert.feet2meters, and the int cast drops
        // the fraction so %d can format a whole number.
        if (Preferences.application_mv_units == 1) {
            ((TextView) findViewById(R.id.tv_107)).setText("Energy Threshold (ft-lbs)");
            ((TextView) findViewById(R.id.tv_108)).setText("Velocity Threshold (fps)");
            et_pref_energy_threhold.setText(String.format("%d", DeviceData.sight_energy_threshold));
            et_pref_velocity_threshold.setText(String.format("%d", DeviceData.sight_velocity_threshold));
        }
        else {
            ((TextView) findViewById(R.id.tv_107)).setText("Energy Threshold (J)");
            ((TextView) findViewById(R.id.tv_108)).setText("Velocity Threshold (m/s)");
            et_pref_energy_threhold.setText(String.format("%d", (int) Convert.ftlbs2joules(DeviceData.sight_energy_threshold)));
            et_pref_velocity_threshold.setText(String.format("%d", (int) Convert.feet2meters(DeviceData.sight_velocity_threshold)));
        }

        //We disable some fields in BDC mode
        if (DeviceData.sight_bdc_mode == 1)
        {
            // Disabled views take no clicks or edits, so while bdc mode is 1 these four listeners
            // cannot fire. The text colour marks the views as inactive. The else branch re-enables
            // them, so each refresh sets both states from the current mode.
            tv_pref_wind_holds.setEnabled(false);
            tv_pref_threshold_setting.setEnabled(false);
            et_pref_energy_threhold.setEnabled(false);
            et_pref_velocity_threshold.setEnabled(false);

            tv_pref_wind_holds.setTextColor(Color.parseColor("#555555"));
            tv_pref_threshold_setting.setTextColor(Color.parseColor("#555555"));
            et_pref_energy_threhold.setTextColor(Color.parseColor("#555555"));
            et_pref_velocity_threshold.setTextColor(Color.parseColor("#555555"));
        }
        else {
            tv_pref_wind_holds.setEnabled(true);
            tv_pref_threshold_setting.setEnabled(true);
            et_pref_energy_threhold.setEnabled(true);
            et_pref_velocity_threshold.setEnabled(true);

            tv_pref_wind_holds.setTextColor(Color.parseColor("#ffffff"));
            tv_pref_threshold_setting.setTextColor(Color.parseColor("#ffffff"));
            et_pref_energy_threhold.setTextColor(Color.parseColor("#ffffff"));
            et_pref_velocity_threshold.setTextColor(Color.parseColor("#ffffff"));
        }

        // If the package lookup fails, these defaults stay and the build line shows vc 0 as "000".
        String version = "0";
        int vc = 0;

        try {
            // Reads this app's own package info. versionCode is formatted with %03d, so code 7
            // shows as "007" and larger codes print in full.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            vc  = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.id_201)).setText(String.format("Ballistics Database - %d - Copyright Applied Ballistics", BulletLibrary.getInstance().getVersion()));
        ((TextView) findViewById(R.id.id_202)).setText(String.format("Application Software Build %03d", vc));
        ((TextView) findViewById(R.id.id_203)).setText(String.format("Sight Software Build %.3f", DeviceData.ble_fw_version));

        // Focus moves onto the settings root after the fields are rewritten.
        activityRootView.requestFocus();

    }

    /**
     * Marks this screen as current in Global.ActivityNumber, which the background thread checks
     * before each send, and clears the background flag.
     */
    @Override
    public void onResume()
    {
        Global.ActivityNumber = Global.SIGHT_SETTINGS_ACTIVITY;
        Global.app_went_to_background = false;

        // The English default locale is set before refreshDisplay. String.format uses the default
        // locale, so %.3f prints the firmware version with a dot, such as 1.234, even where the
        // device uses a decimal comma.
        Locale locale = new Locale("en"); //Force English Display for this app
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        refreshDisplay();

        // The worker is started only while the flag is false, and the thread sets the flag itself
        // once it begins. This file never clears the flag and the loop never ends, so a running
        // thread outlives this activity, and the check keeps later resumes from starting more
        // threads.
        if (Global.sight_settngs_bg_task_running == false)
        {
            Thread thread = new Thread(new Runnable() {
                public void run() {

                    // Exit if this is already running
                    if (Global.sight_settngs_bg_task_running) return;
                    Global.sight_settngs_bg_task_running = true;

                    // Looper.prepare throws if called twice on one thread, so it sits before the
                    // loop and runs once.
                    Looper.prepare();
                    //noinspection InfiniteLoopStatement
                    while (true) {

                        try {

                            // While another screen is current the thread sends nothing and
                            // rechecks every second.
                            if (Global.ActivityNumber != Global.SIGHT_SETTINGS_ACTIVITY) {
                                Thread.sleep(1000);
                                continue;
                            }

                            // Settings are sent only while Global.btConnected is true; otherwise
                            // the thread just waits 1.5 seconds and checks again.
                            if (Global.btConnected) {
                                Global.mBluetoothLeService.send_sight_settings();
                            }

                            Thread.sleep(1500);

                        } catch (InterruptedException e) {
                            // An interrupt is printed and the loop carries on, so interrupting the
                            // thread does not stop it.
                            e.printStackTrace();
                        }

                    }
                }
            });

            thread.start();  //Periodically send the sight settings while this view is shown
        }

        super.onResume();
    }

    /**
     * Saves preferences first. Then, only when connected, it sends the settings, waits for an
     * acknowledgement, and sends them once more.
     */
    @Override
    public void onPause() {
        super.onPause();

        Preferences.saveSettings();

        if (Global.btConnected) {

            //Send the settings again a couple times
            Global.mBluetoothLeService.send_sight_settings();

            // ack_received is cleared first so that an acknowledgement from an earlier send is not
            // counted as the reply to this one.
            DeviceData.ack_received = false;
            Global.mBluetoothLeService.wait_for_ack();

            //And again
            Global.mBluetoothLeService.send_sight_settings();
        }

    }

    /**
     * Adds one to the shared count of started activities in Global; onStop takes one away.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        int running_activities = Global.running_activities;
        running_activities++;

        Global.running_activities = running_activities;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        int running_activities = Global.running_activities;
        running_activities--;
        Global.running_activities = running_activities;

        // A count of 0 means no counted activity is started, so handleAppWentToBackground runs and
        // this activity finishes. Android runs a new activity's onStart before the old one's
        // onStop. If the other activities count the same way, opening this screen over another
        // moves the count 1, 2, 1, and only leaving the app drops it to 0.
        if (Global.running_activities == 0)
        {
            Global.handleAppWentToBackground();
            this.finish();
        }

    }
}
