/*
 * Shows the application's unit and behaviour settings and lets each one be changed by tapping its
 * value. The click handlers set up in onCreate change static fields on Preferences, or the
 * SecondaryEffects singleton, and then call refreshDisplay. refreshDisplay rewrites every label
 * from that state, so no handler sets a label itself. Preferences changes are saved when onPause
 * calls Preferences.saveSettings, while secondary-effect flips are written at once by
 * SecondaryEffects. The screen also offers clearing the saved device list behind a confirmation
 * dialog and cloud sign-in or sign-out, and it shows the database and build versions.
 */
package com.telmerel.bdx.ApplicationSettings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.common.auth.Firebase;
import com.telradex.common.auth.SignOn;
import com.telmerel.bdx.BLE.DeviceUpgradeIgnore.DeviceUpgradeIgnore;
import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

public class ApplicationSettingsActivity extends BdxActivity
{
    /**
     * Tag passed to Log.e when the package version lookup fails.
     */
    private final static String TAG = "ApplicationSettingsActivity";

    /**
     * Container of the three secondary-effect rows; refreshDisplay hides it unless
     * Global.isElite() is true.
     */
    private LinearLayout ll_secondary_effects;

    private TextView tv_application_range_units;

    private TextView tv_application_alt_units;

    private TextView tv_application_wind_speed_units;

    private TextView tv_application_bd_units;

    private TextView tv_application_bw_units;

    private TextView tv_application_mv_units;

    private TextView tv_application_temp_units;

    private TextView tv_application_gun_parameters;

    private TextView tv_skip_setup;

    private TextView tv_cloudsync_value;

    private TextView tv_aerodynamic_jump_value;

    private TextView tv_coriolis_effect_value;
    
    private TextView tv_spin_drift_value;


    /**
     * Shared SecondaryEffects instance; its flip methods persist each change themselves, so
     * onPause does not need to save it.
     */
    private SecondaryEffects secondaryEffects;

    @Override
    protected int getActivityNumber()
    {
        return Global.APPLICATION_SETTINGS_ACTIVITY;
    }

    @Override
    protected int getActivityContentView()
    {
        return R.layout.activity_application_settings;
    }

    @Override
    protected int getActivityRootLayout()
    {
        return R.id.settingsView;
    }

    @Override
    protected String getActivityTitle()
    {
        return "Application Settings";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only the first getInstance call in the process uses the SharedPreferences passed in;
        // later calls return the existing instance unchanged.
        secondaryEffects = SecondaryEffects.getInstance(Global.prefs);
        ll_secondary_effects = (LinearLayout) findViewById(R.id.ll_secondary_effects);

        tv_application_range_units = (TextView) findViewById(R.id.tv_range_units_value);
        tv_application_wind_speed_units = (TextView) findViewById(R.id.tv_wind_speed_units_value);
        tv_application_mv_units = (TextView) findViewById(R.id.tv_muzzle_velocity_units_value);
        tv_application_bd_units = (TextView) findViewById(R.id.tv_bullet_diameter_value);
        tv_application_bw_units = (TextView) findViewById(R.id.tv_bullet_weight_units_value);
        tv_application_temp_units = (TextView) findViewById(R.id.tv_temperature_units_value);
        tv_application_alt_units = (TextView) findViewById(R.id.tv_altitude_units_value);
        tv_application_gun_parameters = (TextView) findViewById(R.id.tv_gun_parameter_units_value);
        // Kept as a local because this view and the offers view are only given a click action and
        // are never relabelled.
        TextView tv_clear_saved_devices_value = (TextView) findViewById(R.id.tv_clear_saved_devices_value);
        tv_skip_setup = (TextView) findViewById(R.id.tv_skip_setup_value);
        TextView tv_bdx_offers= findViewById(R.id.tv_bdx_offers_value);
        tv_cloudsync_value = findViewById(R.id.tv_cloudsync_value);
        tv_aerodynamic_jump_value = findViewById(R.id.tv_aerodynamic_jump_value);
        tv_coriolis_effect_value = findViewById(R.id.tv_coriolis_effect_value);
        tv_spin_drift_value = findViewById(R.id.tv_spin_drift_value);

        tv_application_range_units.setOnClickListener(view -> {
            // Range units alternate between 1 and 2, and the new value is also copied into
            // DeviceData.rangefinder_range_units to keep the two in step.
            Preferences.application_range_units = toggleValue(Preferences.application_range_units, 2, 1);
            DeviceData.rangefinder_range_units = Preferences.application_range_units;
            refreshDisplay();
        });

        tv_application_wind_speed_units.setOnClickListener(view -> {
            // Wind speed cycles through three values: 1 shows mph, 2 shows m/s and 3 shows kph
            // through the default branch; from 3, 3 + 1 = 4 exceeds the maximum and wraps to 1.
            Preferences.application_wind_speed_units = toggleValue(Preferences.application_wind_speed_units, 3, 1);
            refreshDisplay();
        });

        // This and the following unit settings each alternate between 1 and 2, and the new value
        // is not saved until onPause.
        tv_application_mv_units.setOnClickListener(view -> {
            Preferences.application_mv_units = toggleValue(Preferences.application_mv_units, 2, 1);
            refreshDisplay();
        });

        tv_application_bd_units.setOnClickListener(view -> {
            Preferences.application_bd_units = toggleValue(Preferences.application_bd_units, 2, 1);
            refreshDisplay();
        });

        tv_application_bw_units.setOnClickListener(view -> {
            Preferences.application_bw_units = toggleValue(Preferences.application_bw_units, 2, 1);
            refreshDisplay();
        });

        tv_application_temp_units.setOnClickListener(view -> {
            Preferences.application_temp_units = toggleValue(Preferences.application_temp_units, 2, 1);
            refreshDisplay();
        });

        tv_application_alt_units.setOnClickListener(view -> {
            Preferences.application_alt_units = toggleValue(Preferences.application_alt_units, 2, 1);
            refreshDisplay();
        });

        tv_application_gun_parameters.setOnClickListener(view -> {
            Preferences.application_gun_parameters = toggleValue(Preferences.application_gun_parameters, 2, 1);
            refreshDisplay();
        });

        tv_skip_setup.setOnClickListener(view -> {
            // Unlike the unit settings, this flag runs from 0 to 1, so each tap simply flips it.
            Preferences.isSkipDeviceSetup = toggleValue(Preferences.isSkipDeviceSetup, 1, 0);
            refreshDisplay();
        });

        tv_clear_saved_devices_value.setOnClickListener(view -> ask_user_to_clear_devices_list());

        tv_bdx_offers.setOnClickListener(view -> {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/contact/"));
            startActivity(i);
        });
        
        findViewById(R.id.tv_cloudsync_value).setOnClickListener(v -> {
            // When signed out, the tap opens the sign-in screen and the labels are redrawn by
            // onResume when this screen returns; when signed in, it signs out and refreshes
            // straight away.
            if (!Firebase.IsSignedIn())
            {
                SignOn.showDismissDialog = false;
                Intent signOnIntent = new Intent(ApplicationSettingsActivity.this, SignOn.class);
                startActivity(signOnIntent);
            }
            else
            {
                Firebase.SignOut();        
                refreshDisplayExternal();
            }
        });

        tv_aerodynamic_jump_value.setOnClickListener(v -> {
            secondaryEffects.flipAeroDynamicJump();
            refreshDisplay();
        });

        tv_coriolis_effect_value.setOnClickListener(v -> {
            secondaryEffects.flipCoriolisEffect();
            refreshDisplay();
        });

        tv_spin_drift_value.setOnClickListener(v -> {
            secondaryEffects.flipSpinDrift();
            refreshDisplay();
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Redraws every label whenever the screen becomes visible, so a sign-in finished on
        // another screen shows when this one returns.
        refreshDisplay();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Persists the Preferences fields changed by the unit and skip-setup taps, which only
        // change static fields until this point.
        Preferences.saveSettings();
    }

    //region Handle the clearing of all devices...

    public void ask_user_to_clear_devices_list()
    {
        // The dialog is built inside a task posted to Utilities.UIHandler rather than directly in
        // the caller.
        Utilities.UIHandler.post(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setTitle("Clear saved devices list?");
            dialog.setMessage("This application saves a list of previously paired BDX devices.  Do you wish to clear this list?");
            dialog.setPositiveButton("Clear List", (dialog1, which) -> {
                // Each pass resets the same Global device fields and stored keys, and only array
                // slot i differs, so after the loop all MAX_DEVICES saved rangefinder and sight
                // entries hold ".".
                for (int i = 0; i < Global.MAX_DEVICES; i++)
                {
                    Global.BDX_RANGEFINDER_NAME = null;
                    Global.rangefinderAddress = null;
                    Global.BDX_SIGHT_NAME = null;
                    Global.sightAddress = null;
                    Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = null;

                    SharedPreferences.Editor editor = Global.prefs.edit();
                    // String.format with %s turns null into the text "null", so these keys end up
                    // holding that string rather than being removed.
                    editor.putString("BDX_RANGEFINDER_NAME", String.format("%s", Global.BDX_RANGEFINDER_NAME));
                    editor.putString("rangefinderAddress", String.format("%s", Global.rangefinderAddress));
                    editor.putString("BDX_ACTIVE_RANGEFINDER_NAME", String.format("%s", Global.BDX_RANGEFINDER_NAME));

                    editor.putString("BDX_SIGHT_NAME", String.format("%s", Global.BDX_SIGHT_NAME));
                    editor.putString("sightAddress", String.format("%s", Global.sightAddress));
                    editor.putString("BDX_RANGEFINDER_BONDED_SIGHT_NAME", String.format("%s", Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME));
                    editor.apply();

                    DeviceUpgradeIgnore.getInstance().clear();

                    Preferences.saved_rangefinder_devices[i] = ".";
                    Preferences.saved_sight_devices[i] = ".";
                }

                // The cleared slots are saved once, after the loop.
                Preferences.saveSettings();

                Utilities.showExternalToast(ApplicationSettingsActivity.this, "Cleared...");
            });
            dialog.setNegativeButton("Cancel", (dialog12, which) -> dialog12.cancel());

            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        });
    }

    //endregion

    @Override
    public void refreshDisplay()
    {
        // Each two-value setting shows its first label when the matching Preferences check is
        // true, otherwise the second.
        tv_application_range_units.setText(Preferences.isApplicationRangeUnitsYards() ? "Yards" : "Meters");
        tv_application_mv_units.setText(Preferences.isApplicationMuzzleVelocityUnitsFps() ? "fps" : "m/s");
        tv_application_bd_units.setText(Preferences.isApplicationBulletDiameterUnitsInches() ? "inches" : "cm");
        tv_application_bw_units.setText(Preferences.isApplicationBulletWeightUnitsGrains() ? "grains" : "grams");
        tv_application_temp_units.setText(Preferences.isApplicationTemperatureUnitsFahrenheit() ? "F" : "C");
        tv_application_alt_units.setText(Preferences.isApplicationAltitudeUnitsFeet() ? "feet" : "meters");
        // The negation only swaps the branches; a true check still shows inches.
        tv_application_gun_parameters.setText(!Preferences.isApplicationGunParametersInches() ? "cm" : "inches");
        tv_skip_setup.setText(Preferences.yesOrNo(Preferences.isSkipDeviceSetup));

        // Any value other than 1 or 2 falls to the default and shows kph.
        switch (Preferences.application_wind_speed_units)
        {
            case 1:
                tv_application_wind_speed_units.setText("mph");
                break;

            case 2:
                tv_application_wind_speed_units.setText("m/s");
                break;

            default:
                tv_application_wind_speed_units.setText("kph");
                break;
        }

        // For non-elite users the secondary-effect rows are hidden, not disabled, and their labels
        // are still set below.
        ll_secondary_effects.setVisibility(Global.isElite() ? View.VISIBLE : View.GONE);
        tv_aerodynamic_jump_value.setText(secondaryEffects.getAerodynamicJumpDisplay());
        tv_coriolis_effect_value.setText(secondaryEffects.getCoriolisEffectDisplay());
        tv_spin_drift_value.setText(secondaryEffects.getSpinDriftDisplay());

        // When signed in, the label carries the account email and the value offers Log Out; when
        // signed out, the label reads plain Cloud Sync and the value offers Log in.
        TextView tv_cloudsync_label = (TextView) findViewById(R.id.tv_cloudsync_label);
        if (Firebase.IsSignedIn())
        {
            tv_cloudsync_label.setText("Cloud Sync (" + Firebase.GetUserEmail() + ")");
            tv_cloudsync_value.setText("Log Out");
        }
        else
        {
            tv_cloudsync_label.setText("Cloud Sync");
            tv_cloudsync_value.setText("Log in");
        }
        
        TextView tv_bullet_database = (TextView) findViewById(R.id.tv_bullet_database);
        // %d is filled with the bullet library's version number.
        String abLibraryVersionText = String.format("Ballistics Database - %d - Copyright Applied Ballistics", BulletLibrary.getInstance().getVersion());
        tv_bullet_database.setText(abLibraryVersionText);

        TextView tv_application_build = (TextView) findViewById(R.id.tv_application_build);
        // %03d pads the build number to at least three digits, so a version code of 7 shows as
        // 007.
        tv_application_build.setText(String.format("Application Software Build %03d", getVersionCode()));
    }

    /**
     * Returns the package's versionCode, or 0 after logging when the lookup throws
     * NameNotFoundException.
     */
    private int getVersionCode()
    {
        int version = 0;

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            Log.e(TAG, nnfe);
        }

        return version;
    }

    // Steps to the next value, wrapping back to minValue once maxValue is passed
    private int toggleValue(int currentValue, int maxValue, int minValue)
    {
        // For example, toggleValue(2, 2, 1) computes 3, which is above 2, so 1 is returned; a
        // value below minValue is just incremented.
        int newValue = currentValue + 1;

        if (newValue > maxValue)
        {
            newValue = minValue;
        }

        return newValue;
    }
}
