/*
 * Shows and edits sight settings held in static DeviceData fields. Each tappable label steps its
 * setting through a fixed range and redraws. Two text fields take energy and velocity thresholds,
 * which are kept in the units shown when mv_units is 1 and converted back into them otherwise.
 * refreshDisplay maps every code to a label, greys out the dependent controls when sight_bdc_mode
 * is 1, and fills in version details. Between onResume and onStop a background thread resends the
 * settings about every 1.5 s while Global.btConnected is true, and onPause saves preferences and
 * sends once more.
 */
package com.telmerel.bdx.Sight;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.Convert;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;

public class SightSettingsActivity extends BdxActivity {

    /**
     * Tag passed to Log.e for the exceptions caught below.
     */
    private static final String TAG = "SightSettingsActivity";

    // Views
    private TextView tv_pref_levelplex_sensitivity;
    private TextView tv_pref_motac_timeout;
    private TextView tv_pref_hard_timeout;
    private TextView tv_pref_bsm;
    private TextView tv_pref_ballistic_reticle;
    private TextView tv_pref_wind_holds;
    private TextView tv_pref_threshold_setting;
    private EditText et_pref_energy_threshold;
    private EditText et_pref_velocity_threshold;
    /**
     * Worker thread that pushes settings to the sight. It is null when no worker exists, and the
     * thread resets it to null as it exits so that onResume can start a new one.
     */
    private Thread settingsThread = null;
    /**
     * Loop flag for settingsThread: onResume sets it, onStop clears it, and the thread checks it
     * once per pass.
     */
    private boolean isSendSettings = true;

    @Override protected int getActivityContentView() { return R.layout.activity_sight_settings; }
    @Override protected int getActivityNumber() { return Global.SIGHT_SETTINGS_ACTIVITY; }
    @Override protected int getActivityRootLayout() { return R.id.settingsView; }
    /**
     * Adds " - Echo3" to the title when Global.isEcho3Sights accepts Global.BDX_SIGHT_NAME.
     */
    @Override protected String getActivityTitle() {
        String title = "Sight Settings";
        if(Global.isEcho3Sights(Global.BDX_SIGHT_NAME)) {
            title += " - Echo3";
        }
        return title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get element handles
        tv_pref_levelplex_sensitivity = (TextView)findViewById(R.id.tv_pref_101);
        tv_pref_motac_timeout = (TextView)findViewById(R.id.tv_pref_102);
        tv_pref_hard_timeout = (TextView)findViewById(R.id.tv_pref_103);
        tv_pref_bsm = (TextView)findViewById(R.id.tv_pref_109);
        tv_pref_ballistic_reticle = (TextView)findViewById(R.id.tv_pref_104);
        tv_pref_wind_holds = (TextView)findViewById(R.id.tv_pref_105);
        tv_pref_threshold_setting = (TextView)findViewById(R.id.tv_pref_106);
        et_pref_energy_threshold = (EditText)findViewById(R.id.et_pref_107);
        et_pref_velocity_threshold = (EditText)findViewById(R.id.et_pref_108);

        // Steps sensitivity from 0 to 5 and wraps to 0. When sight_bdc_mode is 1, the top value 5
        // ("Auto" in refreshDisplay) is skipped: from 4 the step gives 5, which is above 4, so it
        // resets to 0.
        tv_pref_levelplex_sensitivity.setOnClickListener(v -> {
            DeviceData.sight_levelplex_sensitivity++;
            if(DeviceData.sight_levelplex_sensitivity > 5) {
                DeviceData.sight_levelplex_sensitivity = 0;
            }
            if(DeviceData.sight_bdc_mode == 1 && DeviceData.sight_levelplex_sensitivity > 4) {
                DeviceData.sight_levelplex_sensitivity = 0;
            }
            refreshDisplay();
        });

        // Cycles 0–4, each code matching one timeout label in refreshDisplay. Any value above 4
        // resets to 0 on the next tap.
        tv_pref_motac_timeout.setOnClickListener(v -> {
            DeviceData.sight_motac_setting++;
            if(DeviceData.sight_motac_setting > 4) {
                DeviceData.sight_motac_setting = 0;
            }
            refreshDisplay();
        });

        // Tapping reaches only 0, 1 and 2, though refreshDisplay has labels up to 5. A value
        // already above 2 also resets to 0 on the next tap.
        tv_pref_hard_timeout.setOnClickListener(v -> {
            DeviceData.sight_hard_timeout++;
            if(DeviceData.sight_hard_timeout > 2) {
                DeviceData.sight_hard_timeout = 0;
            }
            refreshDisplay();
        });

        tv_pref_bsm.setOnClickListener(v -> {
            DeviceData.sight_battery_saver_mode++;
            if(DeviceData.sight_battery_saver_mode > 1) {
                DeviceData.sight_battery_saver_mode = 0;
            }
            refreshDisplay();
        });

        // Toggles between 0 and 1. Turning it on while sensitivity is 5 moves sensitivity to 2
        // ("1°"). This keeps the rule, which the sensitivity handler also enforces, that 5 is not
        // used with bdc_mode 1.
        tv_pref_ballistic_reticle.setOnClickListener(v -> {
            DeviceData.sight_bdc_mode++;
            if(DeviceData.sight_bdc_mode > 1) {
                DeviceData.sight_bdc_mode = 0;
            }
            if(DeviceData.sight_bdc_mode == 1 && DeviceData.sight_levelplex_sensitivity == 5) {
                DeviceData.sight_levelplex_sensitivity = 2;
            }
            refreshDisplay();
        });

        tv_pref_wind_holds.setOnClickListener(v -> {
            DeviceData.sight_wind_holds++;
            if(DeviceData.sight_wind_holds > 2) {
                DeviceData.sight_wind_holds = 0;
            }
            refreshDisplay();
        });

        // Cycles 0–2. While sight_bdc_mode is 1, refreshDisplay disables this label, so a disabled
        // view gets no clicks and taps reach this handler only when that mode is 0.
        tv_pref_threshold_setting.setOnClickListener(v -> {
            DeviceData.sight_threshold_setting++;
            if(DeviceData.sight_threshold_setting > 2) {
                DeviceData.sight_threshold_setting = 0;
            }
            refreshDisplay();
        });

        // Acts only on the keyboard's Done action and returns true so the action is consumed;
        // other actions return false and get default handling. With mv_units 1 the entry is taken
        // as is; otherwise it goes through joules2ftlbs and the int cast truncates it. The result
        // is clamped to 0–3000 in stored units, so 4000 becomes 3000 and -20 becomes 0.
        et_pref_energy_threshold.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    if(Preferences.application_mv_units == 1) {
                        int eng_value = Integer.parseInt(et_pref_energy_threshold.getText().toString());
                        if(eng_value > 3000) {
                            eng_value = 3000;
                        }
                        if(eng_value < 0) {
                            eng_value = 0;
                        }
                        DeviceData.sight_energy_threshold = eng_value;
                    } else {
                        int eng_value = (int) Convert.joules2ftlbs(Integer.parseInt(et_pref_energy_threshold.getText().toString()));
                        if(eng_value > 3000) {
                            eng_value = 3000;
                        }
                        if(eng_value < 0) {
                            eng_value = 0;
                        }
                        DeviceData.sight_energy_threshold = eng_value;
                    }
                }
                catch(Exception e) {
                    // Empty or non-numeric text throws NumberFormatException. It is logged and the
                    // stored threshold stays as it was, and the refreshDisplay call below then
                    // overwrites the field with that stored value.
                    Log.e(TAG, e);
                }
                // Hides the soft keyboard once the entry is handled, whether or not it parsed.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_pref_energy_threshold.getWindowToken(),0);
                refreshDisplay();
                return true;
            }
            return false;
        });

        // Same flow as the energy field: the entry is taken as is when mv_units is 1, and
        // otherwise it is converted with meters2feet, truncated and clamped to 0–3000.
        et_pref_velocity_threshold.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    if(Preferences.application_mv_units == 1) {
                        int vel_value = Integer.parseInt(et_pref_velocity_threshold.getText().toString());
                        if(vel_value > 3000) {
                            vel_value = 3000;
                        }
                        if(vel_value < 0) {
                            vel_value = 0;
                        }
                        DeviceData.sight_velocity_threshold = vel_value;
                    } else {
                        int vel_value = (int) Convert.meters2feet(Integer.parseInt(et_pref_velocity_threshold.getText().toString()));
                        if(vel_value > 3000) {
                            vel_value = 3000;
                        }
                        if(vel_value < 0) {
                            vel_value = 0;
                        }
                        DeviceData.sight_velocity_threshold = vel_value;
                    }
                }
                catch(Exception e) {
                    Log.e(TAG, e);
                }
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_pref_energy_threshold.getWindowToken(),0);
                refreshDisplay();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onResume() {
        // Set before the null check. If onResume follows onStop before the old thread has exited,
        // that thread sees true again and keeps running, and no second thread is started.
        isSendSettings = true;
        if(settingsThread == null) {
            settingsThread = new Thread(() -> {
                // Gives the worker thread a Looper, so that calls made on it that need one, such
                // as creating a Handler, can work.
                Looper.prepare();
                // The flag is checked once per pass, so after onStop the thread may send once more
                // and then ends within about one sleep period. While Bluetooth is disconnected,
                // sends are skipped rather than queued.
                while(isSendSettings) {
                    if(Global.btConnected) {
                        Global.mBluetoothLeService.send_sight_settings();
                    }
                    Global.sleep(1500L);
                }
                settingsThread = null;
            });
            settingsThread.start();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Runs on every pause, even though the thread keeps looping until onStop. Preferences are
        // saved first, then one immediate send pushes the latest values without waiting for the
        // next loop pass.
        super.onPause();
        Preferences.saveSettings();
        if(Global.btConnected) {
            Global.mBluetoothLeService.send_sight_settings();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only clears the loop flag; the thread notices on its next pass and clears settingsThread
        // itself.
        isSendSettings = false;
    }

    @Override
    public void refreshDisplay() {
        // Each switch maps a stored code to its label, and any code outside the handled range
        // shows "Error" instead of failing.
        switch (DeviceData.sight_levelplex_sensitivity) {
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
                tv_pref_levelplex_sensitivity.setText("Error");
                break;
        }

        switch (DeviceData.sight_motac_setting) {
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

        switch (DeviceData.sight_hard_timeout) {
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
        switch (DeviceData.sight_battery_saver_mode) {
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
        switch (DeviceData.sight_bdc_mode) {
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
        switch (DeviceData.sight_wind_holds) {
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
        switch (DeviceData.sight_threshold_setting) {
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

        // Energy/Velocity Configuration
        if(Preferences.application_mv_units == 1) {
            ((TextView)findViewById(R.id.tv_107)).setText("Energy Threshold (ft-lbs)");
            ((TextView)findViewById(R.id.tv_108)).setText("Velocity Threshold (fps)");
            // The fields are rewritten from DeviceData on every refresh, which discards any
            // unconfirmed typing. With mv_units 1 the stored numbers are shown unchanged.
            et_pref_energy_threshold.setText(String.format("%d",DeviceData.sight_energy_threshold));
            et_pref_velocity_threshold.setText(String.format("%d",DeviceData.sight_velocity_threshold));
        } else {
            ((TextView)findViewById(R.id.tv_107)).setText("Energy Threshold (J)");
            ((TextView)findViewById(R.id.tv_108)).setText("Velocity Threshold (m/s)");
            // Other unit codes convert for display and the int cast truncates. Entry also
            // truncates, so the number shown after a metric entry need not equal the one typed.
            et_pref_energy_threshold.setText(String.format("%d",(int)Convert.ftlbs2joules(DeviceData.sight_energy_threshold)));
            et_pref_velocity_threshold.setText(String.format("%d",(int)Convert.feet2meters(DeviceData.sight_velocity_threshold)));
        }

        // With sight_bdc_mode 1, the wind hold label, the threshold mode label and both threshold
        // fields are disabled and greyed, so their handlers above stop receiving input. Levelplex
        // sensitivity, both timeouts, battery saver and the bdc toggle stay active.
        if(DeviceData.sight_bdc_mode == 1) {
            tv_pref_wind_holds.setEnabled(false);
            tv_pref_threshold_setting.setEnabled(false);
            et_pref_energy_threshold.setEnabled(false);
            et_pref_velocity_threshold.setEnabled(false);

            tv_pref_wind_holds.setTextColor(Color.parseColor("#555555"));
            tv_pref_threshold_setting.setTextColor(Color.parseColor("#555555"));
            et_pref_energy_threshold.setTextColor(Color.parseColor("#555555"));
            et_pref_velocity_threshold.setTextColor(Color.parseColor("#555555"));
        } else {
            tv_pref_wind_holds.setEnabled(true);
            tv_pref_threshold_setting.setEnabled(true);
            et_pref_energy_threshold.setEnabled(true);
            et_pref_velocity_threshold.setEnabled(true);

            tv_pref_wind_holds.setTextColor(Color.parseColor("#ffffff"));
            tv_pref_threshold_setting.setTextColor(Color.parseColor("#ffffff"));
            et_pref_energy_threshold.setTextColor(Color.parseColor("#ffffff"));
            et_pref_velocity_threshold.setTextColor(Color.parseColor("#ffffff"));
        }

        // Additional Information
        int version = 0;
        // If the package lookup fails, the build number stays 0 and prints as "000". %03d pads to
        // three digits, so build 42 shows as "042".
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e);
        }
        ((TextView)findViewById(R.id.id_201)).setText(String.format("Ballistics Database - %d - Copyright Applied Ballistics",
                BulletLibrary.getInstance().getVersion()));
        ((TextView)findViewById(R.id.id_202)).setText(String.format("Application Software Build %03d",version));

        ((TextView)findViewById(R.id.id_203)).setText(String.format("Sight Software Build %.3f",DeviceData.ble_fw_version));
    }
}
