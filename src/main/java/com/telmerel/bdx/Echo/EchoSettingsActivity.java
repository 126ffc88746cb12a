/*
 * Lets the user edit the sight's settings, which are held in shared DeviceData fields, and pushes
 * them to the sight over Bluetooth LE. A tap on a setting label steps that field through its
 * range. Pressing Done in a threshold field parses, converts and clamps the typed value. Either
 * way the handler sets a dirty flag and redraws through refreshDisplay. While the activity is
 * resumed, a background thread polls that flag every 50 ms and sends the settings when connected.
 * onPause saves preferences and sends once more, and onStop lets the thread end.
 */
package com.telmerel.bdx.Echo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.Convert;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.util.Locale;

public class EchoSettingsActivity extends AppCompatActivity {
    private static final String TAG = "SightEchoSettingsActivity";
    /**
     * Only one sender thread exists at a time: onResume creates one only while this is null, and
     * the thread clears it under the same lock as it exits.
     */
    private Thread settingsThread = null;
    /**
     * Written on the UI thread by onResume and onStop and read by the sender thread's loop, hence
     * volatile.
     */
    private volatile boolean isRunSendSettings = true;
    /**
     * Set by every edit and cleared by the sender thread just before it sends, so several edits
     * within one 50 ms poll become a single send.
     */
    private boolean isSendSettings = false;

    /**
     * Bound in onCreate; refreshDisplay writes all of them, so it must not run before they are
     * bound.
     */
    TextView tv_pref_levelplex_sensitivity;
    TextView tv_pref_motac_timeout;
    TextView tv_pref_ballistic_reticle;
    TextView tv_pref_threshold_setting;
    EditText et_pref_energy_threshold;
    EditText et_pref_velocity_threshold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_echo_settings);
        View main = findViewById(R.id.settingsView);

        tv_pref_levelplex_sensitivity = findViewById(R.id.tv_level_plex);
        tv_pref_motac_timeout = findViewById(R.id.tv_motac_timeout);
        tv_pref_ballistic_reticle = findViewById(R.id.tv_ballistic_reticle);
        tv_pref_threshold_setting = findViewById(R.id.tv_kinethic);
        et_pref_energy_threshold = findViewById(R.id.et_energy_threshold);
        et_pref_velocity_threshold = findViewById(R.id.et_velocity_threshold);

        // The bundled font is applied across the settings layout before any text is set.
        Typeface font = Typeface.createFromAsset(getAssets(), "hn.ttf");
        ViewGroup parentViewGroup = (ViewGroup) main;
        Utilities.applyCustomFont(parentViewGroup, font);

        tv_pref_levelplex_sensitivity.setOnClickListener(view -> {
            // Steps 0..4 and wraps from 4 back to 0; refreshDisplay shows 0 as Off and 1 to 4 as
            // 0.5°, 1°, 2° and 3°.
            DeviceData.sight_levelplex_sensitivity++;
            if (DeviceData.sight_levelplex_sensitivity > 4)
                DeviceData.sight_levelplex_sensitivity = 0;
            // Only marks the change for the sender thread started in onResume; nothing is sent
            // from the click handler itself.
            isSendSettings = true;
            refreshDisplay();
        });

        tv_pref_motac_timeout.setOnClickListener(view -> {
            // Steps 0..3 and wraps; value 3 shows as Off and 0 to 2 as the paired timeout pairs.
            DeviceData.sight_motac_setting++;
            if (DeviceData.sight_motac_setting > 3)
                DeviceData.sight_motac_setting = 0;
            isSendSettings = true;
            refreshDisplay();
        });

        tv_pref_ballistic_reticle.setOnClickListener(view -> {
            // Toggles between 0 and 1; at 1, refreshDisplay disables the threshold selector and
            // both threshold fields.
            DeviceData.sight_bdc_mode++;
            if (DeviceData.sight_bdc_mode > 1) DeviceData.sight_bdc_mode = 0;
            isSendSettings = true;
            refreshDisplay();
        });

        tv_pref_threshold_setting.setOnClickListener(view -> {
            // Steps 0..2 (Off, Energy, Velocity) and wraps back to Off.
            DeviceData.sight_threshold_setting++;
            if (DeviceData.sight_threshold_setting > 2) DeviceData.sight_threshold_setting = 0;
            isSendSettings = true;
            refreshDisplay();
        });

        et_pref_energy_threshold.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                int energy = 0;
                try {
                    // The stored value is always ft-lbs. In metric mode (units other than 1), the
                    // typed joules are converted first and any fraction is dropped by the cast.
                    // The clamp applies in ft-lbs, so typing 12000 in ft-lbs mode stores 10000 and
                    // "-5" stores 0. Empty or non-numeric text throws, is logged, and leaves
                    // DeviceData unchanged. The redraw below then overwrites the field with the
                    // stored value.
                    energy = Integer.parseInt(textView.getText().toString());
                    if (Preferences.application_mv_units != 1)
                        energy = (int) Convert.joules2ftlbs(energy);
                    if (energy > 10000) energy = 10000;
                    else if (energy < 0) energy = 0;
                    DeviceData.sight_energy_threshold = energy;
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(textView.getWindowToken(), 0);
                isSendSettings = true;
                refreshDisplay();
                // Returning true consumes Done; any other action returns false so the editor's
                // default handling still runs.
                return true;
            }
            return false;
        });

        et_pref_velocity_threshold.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                int velocity = 0;
                try {
                    // Stored in feet per second; metric mode converts the typed m/s before
                    // clamping to 0..10000.
                    velocity = Integer.parseInt(textView.getText().toString());
                    if (Preferences.application_mv_units != 1)
                        velocity = (int) Convert.meters2feet(velocity);
                    if (velocity > 10000) velocity = 10000;
                    else if (velocity < 0) velocity = 0;
                    DeviceData.sight_velocity_threshold = velocity;
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(textView.getWindowToken(), 0);
                isSendSettings = true;
                refreshDisplay();
                return true;
            }
            return false;
        });

        // The logo image acts as the back button and simply finishes the activity.
        ImageView iv_back_button = findViewById(R.id.iv_logo);
        iv_back_button.setOnClickListener(view -> finish());

        View iv_help = findViewById(R.id.iv_help);
        iv_help.setOnClickListener(v ->
                Utilities.showHelpDialog(this, "Sight Settings - Echo3"));
    }

    /**
     * Derives every control's text and state from DeviceData and Preferences, and is called after
     * each edit and on each resume. A field value outside its known range shows "Error" rather
     * than a wrong setting.
     */
    public void refreshDisplay() {
        switch (DeviceData.sight_levelplex_sensitivity) {
            case 4:
                tv_pref_levelplex_sensitivity.setText("3°");
                break;
            case 3:
                tv_pref_levelplex_sensitivity.setText("2°");
                break;
            case 2:
                tv_pref_levelplex_sensitivity.setText("1°");
                break;
            case 1:
                tv_pref_levelplex_sensitivity.setText("0.5°");
                break;
            case 0:
                tv_pref_levelplex_sensitivity.setText("Off");
                break;
            default:
                tv_pref_levelplex_sensitivity.setText("Error");
                break;
        }

        switch (DeviceData.sight_motac_setting) {
            case 3:
                tv_pref_motac_timeout.setText("Off");
                break;
            case 2:
                tv_pref_motac_timeout.setText("60min/60min");
                break;
            case 1:
                tv_pref_motac_timeout.setText("10min/60min");
                break;
            case 0:
                tv_pref_motac_timeout.setText("5min/30min");
                break;
            default:
                tv_pref_motac_timeout.setText("Error");
                break;
        }

        switch (DeviceData.sight_bdc_mode) {
            case 1:
                tv_pref_ballistic_reticle.setText("On");
                break;
            case 0:
                tv_pref_ballistic_reticle.setText("Off");
                break;
            default:
                tv_pref_ballistic_reticle.setText("Error");
                break;
        }

        switch (DeviceData.sight_threshold_setting) {
            case 2:
                tv_pref_threshold_setting.setText("Velocity");
                break;
            case 1:
                tv_pref_threshold_setting.setText("Energy");
                break;
            case 0:
                tv_pref_threshold_setting.setText("Off");
                break;
            default:
                tv_pref_threshold_setting.setText("Error");
                break;
        }

        // Imperial labels and the raw stored values are the default. In metric mode the labels
        // change and the stored ft-lbs and fps are converted for display, with fractions dropped
        // by the int cast.
        String energyLabel = "Energy Threshold (ft-lbs)";
        String velocityLabel = "Velocity Threshold (fps)";
        int energy = DeviceData.sight_energy_threshold;
        int velocity = DeviceData.sight_velocity_threshold;
        if (Preferences.application_mv_units != 1) {
            energyLabel = "Energy Threshold (J)";
            velocityLabel = "Velocity Threshold (m/s)";
            energy = (int) Convert.ftlbs2joules(DeviceData.sight_energy_threshold);
            velocity = (int) Convert.feet2meters(DeviceData.sight_velocity_threshold);
        }

        TextView tv_energy_label = findViewById(R.id.tv_energy_threshold);
        tv_energy_label.setText(energyLabel);
        // Formatting uses the default locale, which onResume forces to English before calling
        // this.
        et_pref_energy_threshold.setText(String.format("%d", energy));

        TextView tv_velocity_label = findViewById(R.id.tv_velocity_threshold);
        tv_velocity_label.setText(velocityLabel);
        et_pref_velocity_threshold.setText(String.format("%d", velocity));

        // The threshold controls are greyed out and disabled while the ballistic reticle is on.
        // Because this runs after every change, toggling the reticle takes effect immediately.
        if (DeviceData.sight_bdc_mode == 1) {
            tv_pref_threshold_setting.setEnabled(false);
            et_pref_energy_threshold.setEnabled(false);
            et_pref_velocity_threshold.setEnabled(false);
            tv_pref_threshold_setting.setTextColor(Color.parseColor("#555555"));
            et_pref_energy_threshold.setTextColor(Color.parseColor("#555555"));
            et_pref_velocity_threshold.setTextColor(Color.parseColor("#555555"));
        } else {
            tv_pref_threshold_setting.setEnabled(true);
            et_pref_energy_threshold.setEnabled(true);
            et_pref_velocity_threshold.setEnabled(true);
            tv_pref_threshold_setting.setTextColor(Color.parseColor("#ffffff"));
            et_pref_energy_threshold.setTextColor(Color.parseColor("#ffffff"));
            et_pref_velocity_threshold.setTextColor(Color.parseColor("#ffffff"));
        }

        // Stays 0 if the package lookup fails, so the build line then shows 000; %03d pads, so
        // versionCode 7 shows 007.
        int iVer = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            iVer = info.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(TAG, exception);
        }

        TextView tv_show_reticle_version = findViewById(R.id.id_201);
        tv_show_reticle_version.setText(String.format("Ballistics Database - %d - Copyright Applied Ballistics", BulletLibrary.getInstance().getVersion()));

        tv_show_reticle_version = (TextView) findViewById(R.id.id_202);
        tv_show_reticle_version.setText(String.format("Application Software Build %03d", iVer));

        tv_show_reticle_version = (TextView) findViewById(R.id.id_203);
        // The sight firmware version is shown with three decimals.
        tv_show_reticle_version.setText(String.format("Sight Software Build %.3f", DeviceData.ble_fw_version));
    }

    @Override
    public void onResume() {
        // Marks this screen as the current activity and clears the background flag kept in Global.
        Global.ActivityNumber = Global.SIGHT_ECHO_SETTINGS_ACTIVITY;
        Global.app_went_to_background = false;

        // Forces an English default locale and resource configuration on each resume, before
        // refreshDisplay formats any numbers.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        refreshDisplay();

        // Re-arming before the null check means a thread still winding down from onStop sees the
        // flag true again and keeps running instead of exiting.
        isRunSendSettings = true;
        if (rearmSettingsThread()) {
            settingsThread = new Thread(() -> {
                Looper.prepare();
                // While the run flag is true the loop continues. Once it is false,
                // releaseSettingsThread checks under the lock: if onResume re-armed the flag, the
                // loop goes on; otherwise it clears settingsThread and exits. So there is never a
                // second thread and never a gap.
                while (isRunSendSettings || !releaseSettingsThread()) {
                    // Edits made while disconnected stay flagged and go out on the first poll
                    // after the connection returns.
                    if(Global.btConnected) {
                        if (isSendSettings) {
                            // Clearing before sending means an edit made during the send sets the
                            // flag again and triggers one more send.
                            isSendSettings = false;
                            Global.mBluetoothLeService.send_sight_echo_settings();
                        }
                    }
                    // The 50 ms poll bounds both the delay before a send and how long the thread
                    // lingers after onStop.
                    Global.sleep(50);
                }
            });
            settingsThread.start();
        }

        super.onResume();
    }

    /**
     * Sets the run flag and reports whether a new thread is needed, atomically with
     * releaseSettingsThread.
     */
    private synchronized boolean rearmSettingsThread() {
        isRunSendSettings = true;
        return settingsThread == null;
    }

    /**
     * Clears the thread reference only when the run flag is still off, so the old thread either
     * stays alive or hands over to a fresh one.
     */
    private synchronized boolean releaseSettingsThread() {
        if (isRunSendSettings)
            return false;
        settingsThread = null;
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves preferences and sends the settings directly when connected, regardless of the
        // dirty flag, so they go out even if the poller has not run yet.
        Preferences.saveSettings();
        if (Global.btConnected)
            Global.mBluetoothLeService.send_sight_echo_settings();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts started activities app-wide; onStop uses it to detect that the last one stopped.
        Global.running_activities++;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the sender loop end within one poll unless onResume re-arms it first.
        isRunSendSettings = false;
        Global.running_activities--;
        // When no activity is left started, the app runs its background handling and this screen
        // finishes.
        if (Global.running_activities == 0) {
            Global.handleAppWentToBackground();
            finish();
        }
    }
}
