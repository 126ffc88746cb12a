/*
 * Shows a ballistic data screen for the static gunProfile. A header cycles through five panels:
 * environment, wind, target, gun and bullet. Below it is either a range card, with rows from a
 * minimum to a maximum distance in fixed steps, or a target card of eight editable distances.
 * Edited environment values are converted to stored units, clamped and written into the shared
 * DeviceData fields. refreshDisplay then rebuilds the panels and rows from DeviceData and
 * gunProfile, solving each row and collecting the results into a new RangeCard that the export
 * button passes to EmailTask. While the screen is resumed, a background thread polls DeviceData
 * for range notifications and offers to copy the ranged distance into the target field that last
 * had focus.
 */
package com.telmerel.bdx.Solutions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.telmerel.bdx.BLE.BtDeviceNames;
import com.telmerel.bdx.BLE.BtServiceCommands;
import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.Boilerplate.BdxBluetoothActivity;
import com.telmerel.bdx.Convert;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Model.RangeCard;
import com.telmerel.bdx.Model.RangeCardRow;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.Profiles.GunProfile;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Service.EmailTask;
import com.telmerel.bdx.Service.FieldFormatter;
import com.telmerel.bdx.Utilities;

import java.util.ArrayList;
import java.util.List;

public class RangeCardActivity extends BdxBluetoothActivity
{
    /**
     * Must be assigned before this activity is created, because onCreate and refreshDisplay
     * dereference it without a null check.
     */
    public static GunProfile gunProfile;

    /**
     * These tags equal the positions of the seven fields in the list built in onCreate, so the
     * loop index identifies the field. TEMPERATURE_TAG and WIND_SPEED_TAG also act as unit types
     * in validateValue.
     */
    private static final int TEMPERATURE_TAG = 0;
    private static final int PRESSURE_TAG = 1;
    private static final int HUMIDITY_TAG = 2;
    private static final int WIND_SPEED_TAG = 3;
    private static final int HEADING_TAG = 4;
    private static final int INCLINATION_TAG = 5;
    private static final int LATITUDE_TAG = 6;

    /**
     * A unit type that matches no case in validateValue, so the typed value is range-checked as
     * entered, with no conversion.
     */
    private static final int NONE_UNIT = 99;

    // Variables
    private EditText et_temp;
    private EditText et_pressure;
    private EditText et_humidity;
    private EditText et_ws;
    private EditText et_heading;
    private EditText et_inclination;
    private EditText et_latitude;
    /**
     * Holds the polling thread while it exists. runThreads sets it and the thread nulls it on
     * exit, both while holding this activity's lock.
     */
    private Thread rangefinderMessagesThread = null;
    /**
     * Written on the UI thread by onResume and onPause and read in the background loop, so it is
     * volatile.
     */
    private volatile boolean isRunRangefinderMessagesThread = true;
    private ImageView iv_bluetooth;
    /**
     * Selects which of the five header panels is visible, 0 to 4, wrapping in both directions.
     */
    private int dataSlide = 0;
    /**
     * True shows the eight-row target card and false shows the distance-stepped range card.
     * getActivityTitle also reads it.
     */
    private boolean showTargets = true;
    /**
     * Replaced on every refreshDisplay. It stays null until the first refresh, and the export
     * prompt does nothing while it is null.
     */
    private RangeCard activeRangeCard = null;
    private Targets targets;
    /**
     * Row of the target field that most recently gained focus, or -1 when there is none. A range
     * notification offers its dialog only when this is 0 or more.
     */
    private int lastTargetIndex = -1;
    /**
     * The latest range prompt, kept so that a newer notification can dismiss it before showing its
     * own.
     */
    AlertDialog rangeNotificationAlertDialog;

    /**
     * Identifies this screen to the shared Bluetooth base activity.
     */
    @Override
    protected int getActivityNumber() { return Global.RANGECARD_ACTIVITY; }

    /**
     * Does nothing while disconnected. A K-series device is polled with an environment request and
     * every other device gets a plain heartbeat.
     */
    @Override
    protected void runHeartbeat() {
        if (!Global.btConnected)
            return;

        if (BtDeviceNames.isKSeries(Global.BDX_DEVICE))
            new BtServiceCommands(Global.mBluetoothLeService).sendGetEnvironment();
        else
            new BtServiceCommands(Global.mBluetoothLeService).sendHeartBeat();
    }

    // RANGE CARD
    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Target distances are stored per profile, keyed by the profile's storage index.
        targets = new Targets(Global.prefs, gunProfile.storageIndex);

        ((ImageView) findViewById(R.id.iv_cycleRight)).setOnClickListener(v -> {
            // Wraps forward, so from panel 4 the next panel is (4 + 1) % 5 = 0.
            dataSlide = (dataSlide + 1) % 5;
            refreshDisplay();
        });
        ((ImageView) findViewById(R.id.iv_cycleLeft)).setOnClickListener(v -> {
            // Wraps backward, so from panel 0 the previous panel is 4.
            dataSlide--;
            if (dataSlide < 0) dataSlide = 4;
            refreshDisplay();
        });
        ((Button) findViewById(R.id.btn_rcSettings)).setOnClickListener(v -> startActivity(new Intent(RangeCardActivity.this, RangeCardSettingsActivity.class)));
        ((TextView) findViewById(R.id.tv_wdvalue)).setOnClickListener(v -> {
            Intent windDirectionActivity = new Intent(RangeCardActivity.this, WindDirectionActivity.class);
            // Opened through the result launcher so that refreshDisplay runs when the wind
            // direction screen returns.
            windActivityLauncher.launch(windDirectionActivity);
        });
        findViewById(R.id.btn_navRangeCard).setOnClickListener(v -> {
            showTargets = false;
            refreshDisplay();
        });
        findViewById(R.id.btn_navTargets).setOnClickListener(v -> {
            showTargets = true;
            refreshDisplay();
        });
        // Exports the RangeCard built by the most recent refresh.
        findViewById(R.id.btn_rcExport).setOnClickListener(v -> promptForUserEmailAddress());

        // Setup the bluetooth icon/button.
        iv_bluetooth = findViewById(R.id.iv_bluetooth);
        // Offers to disconnect when connected and to connect otherwise.
        iv_bluetooth.setOnClickListener(v -> {
            if (Global.btConnected)
                showDisconnectDialog();
            else
                showRangefinderConnectionDialog();

            refreshDisplayExternal();
        });

        // Cache the environmental input text boxes
        et_temp = (EditText) findViewById(R.id.et_temp);
        et_pressure = (EditText) findViewById(R.id.et_pressure);
        et_humidity = (EditText) findViewById(R.id.et_humidity);
        et_ws = (EditText) findViewById(R.id.et_ws);
        et_heading = (EditText) findViewById(R.id.et_heading);
        et_inclination = (EditText) findViewById(R.id.et_inclination);
        et_latitude = (EditText) findViewById(R.id.et_latitude);

        // Add listener to TextViews
        List<EditText> views = new ArrayList<EditText>();
        views.add(et_temp);
        views.add(et_pressure);
        views.add(et_humidity);
        views.add(et_ws);
        views.add(et_heading);
        views.add(et_inclination);
        views.add(et_latitude);

        // idx copies i into an effectively final local so the lambdas below can capture it, and
        // its value doubles as the field's tag.
        for (int i = 0; i < views.size(); i++) {
            EditText et = views.get(i);
            int idx = i;

            // Done or Next commits the value and asks for an external refresh. Returning true
            // marks the action as handled.
            et.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    textFieldDidEndEditing(et, idx, true);
                    return true;
                }
                return false;
            });

            // Losing focus also commits the value, but without the external refresh.
            et.setOnFocusChangeListener((view, b) -> {
                if (!b)
                    textFieldDidEndEditing(et, idx, false);
            });
        }
    }

    // Lifecycle methods
    @Override
    public void onResume() {
        super.onResume();

        // The flag must be set before runThreads so that the new thread's loop runs at least once.
        isRunRangefinderMessagesThread = true;
        runThreads();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling loop after its current 250 ms sleep. The thread itself is not
        // interrupted.
        isRunRangefinderMessagesThread = false;
    }

    /**
     * Parses the field, converts and clamps the value through getValidatedInputValue, and stores
     * it into the DeviceData field chosen by index. Each field's min and max are in stored units.
     */
    private void textFieldDidEndEditing(EditText et, int index, boolean shouldExternalUpdate) {
        // Get the value typed in, and store it according to the unit type.
        double val = Convert.toDouble(et.getText().toString());

        switch (index) {
            case TEMPERATURE_TAG:
                // Limits are in Fahrenheit because conversion happens first. For example, 90 typed
                // in Celsius becomes 194 °F, which is clamped to 180 with an alert.
                DeviceData.temp = getValidatedInputValue(val, -60, 180, TEMPERATURE_TAG);
                break;
            case PRESSURE_TAG:
                // No conversion is done, so the value is checked against 13.76 to 32 exactly as
                // typed.
                DeviceData.pressure = getValidatedInputValue(val, 13.76, 32, NONE_UNIT);
                break;
            case HUMIDITY_TAG:
                DeviceData.humidity = getValidatedInputValue(val, 0, 100, NONE_UNIT);
                break;
            case WIND_SPEED_TAG:
                // The check runs after conversion to the stored wind unit, so 40 is a limit in
                // that unit whatever unit the user typed in.
                DeviceData.ws = getValidatedInputValue(val, 0, 40, WIND_SPEED_TAG);
                break;
            case HEADING_TAG:
                // 360 is clamped to 359 with an alert rather than wrapped to 0.
                DeviceData.azimuth = getValidatedInputValue(val, 0, 359, NONE_UNIT);
                break;
            case INCLINATION_TAG:
                DeviceData.incl = getValidatedInputValue(val, -90, 90, NONE_UNIT);
                break;
            case LATITUDE_TAG:
                // Negative latitudes are clamped to 0 with the below-minimum alert.
                DeviceData.latitude = getValidatedInputValue(val, 0, 90, NONE_UNIT);
                break;
        }

        // UI Update.
        if (shouldExternalUpdate)
            refreshDisplayExternal();
    }

    // All UI updates are done here.
    @SuppressLint("SetTextI18n")
    @Override
    public void refreshDisplay() {
        // Rebuilds the whole screen from DeviceData, gunProfile and preferences: the visible
        // panel, the field values and locks, the header units, a fresh RangeCard and every list
        // row.
        TextView tvGroupTitle = (TextView) findViewById(R.id.tv_activeGroup);

        // Hide all parts of the tool by default.
        findViewById(R.id.ll_environment).setVisibility(View.GONE);
        findViewById(R.id.ll_wind).setVisibility(View.GONE);
        findViewById(R.id.ll_target).setVisibility(View.GONE);
        findViewById(R.id.ll_gun).setVisibility(View.GONE);
        findViewById(R.id.ll_bullet).setVisibility(View.GONE);

        switch (dataSlide) {
            case 0:
                tvGroupTitle.setText("Environmental Data");
                findViewById(R.id.ll_environment).setVisibility(View.VISIBLE);
                break;
            case 1:
                tvGroupTitle.setText("Wind");
                findViewById(R.id.ll_wind).setVisibility(View.VISIBLE);
                break;
            case 2:
                tvGroupTitle.setText("Target");
                findViewById(R.id.ll_target).setVisibility(View.VISIBLE);
                break;
            case 3:
                tvGroupTitle.setText("Gun");
                findViewById(R.id.ll_gun).setVisibility(View.VISIBLE);
                break;
            case 4:
                tvGroupTitle.setText("Bullet");
                findViewById(R.id.ll_bullet).setVisibility(View.VISIBLE);
                break;
        }

        // When a connected Elite device supplies these values, the matching fields are locked
        // against typing.
        boolean autoPopulateOverrideValues = Global.btConnected && BtDeviceNames.isElite(Global.BDX_DEVICE);

        FieldFormatter.Update(et_temp, DeviceData.temp, 3);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_tempUnits), 3);
        // Fields are enabled first and disabled only when needed, so they become editable again on
        // the first refresh after a disconnect.
        enableTextView(et_temp);
        // Temperature is locked only when the device is also selected as the temperature override
        // source, unlike pressure and humidity.
        if (autoPopulateOverrideValues && Global.isTemperatureOverrideSelectionDevice())
            disableTextView(et_temp);

        FieldFormatter.Update(et_pressure, DeviceData.pressure, 10);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_pressureUnits), 10);
        enableTextView(et_pressure);
        if (autoPopulateOverrideValues)
            disableTextView(et_pressure);     // Pressure is always tied to the device.

        FieldFormatter.Update(et_humidity, DeviceData.humidity, 11);
        enableTextView(et_humidity);
        if (autoPopulateOverrideValues)
            disableTextView(et_humidity);

        // Density altitude is recomputed on each refresh from the current temperature, pressure
        // and humidity, and is display-only.
        double da = Global.calc_density_altitude(DeviceData.temp, DeviceData.pressure, DeviceData.humidity);
        FieldFormatter.Update((TextView) findViewById(R.id.et_densityAltitude), da, 4);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_densityAltitudeUnits), 4);

        FieldFormatter.Update(et_ws, DeviceData.ws, 6);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_wsUnits), 6);

        FieldFormatter.Update((TextView) findViewById(R.id.tv_wdvalue), DeviceData.wd, 17);

        FieldFormatter.Update(et_heading, DeviceData.azimuth, 12);
        enableTextView(et_heading);
        if (autoPopulateOverrideValues)
            disableTextView(et_heading);

        FieldFormatter.Update(et_inclination, DeviceData.incl, 12);
        enableTextView(et_inclination);
        if (autoPopulateOverrideValues)
            disableTextView(et_inclination);

        // Latitude is never locked, even when values come from a device.
        FieldFormatter.Update(et_latitude, DeviceData.latitude, 12);

        // dc 1 gives G7 and dc 10 or more gives CC. Any other value, such as 0 or 5, keeps G1.
        String dragModel = "G1";
        if (gunProfile.dc == 1)
            dragModel = "G7";
        else if (gunProfile.dc >= 10)
            dragModel = "CC";

        TextView tbcUnits = findViewById(R.id.tv_bcUnits);
        tbcUnits.setText(dragModel);

        // When hasMVTT() is true, the value from Ballistics.abm_interp_mv replaces the stored mv
        // in this field.
        double mvToDisplay = gunProfile.mv;
        if (gunProfile.hasMVTT()) {
            mvToDisplay = Ballistics.abm_interp_mv(gunProfile);
        }
        FieldFormatter.Update((TextView) findViewById(R.id.et_mv), mvToDisplay, 9);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_mvUnits), 9);

        FieldFormatter.Update((TextView) findViewById(R.id.et_zr), gunProfile.zr, 7);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_zrUnits), 7);

        FieldFormatter.Update((TextView) findViewById(R.id.et_sh), gunProfile.shi, 8);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_shUnits), 8);

        // Shown as an absolute value, so the sign of bt is not displayed. The unit label uses
        // format 18, while the value uses format 8.
        FieldFormatter.Update((TextView) findViewById(R.id.et_tr), StrictMath.abs(gunProfile.bt), 8);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_trUnits), 18);

        FieldFormatter.Update((TextView) findViewById(R.id.et_bc), gunProfile.bc, 13);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_bcUnits), 13);
        FieldFormatter.Update((TextView) findViewById(R.id.et_bw), gunProfile.bw, 2);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_bwUnits), 2);
        FieldFormatter.Update((TextView) findViewById(R.id.et_bd), gunProfile.bd, 1);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_bdUnits), 1);
        FieldFormatter.Update((TextView) findViewById(R.id.et_bl), gunProfile.bl, 1);
        FieldFormatter.UpdateUnits((TextView) findViewById(R.id.tv_blUnits), 1);

        TextView tvRcProfile = findViewById(R.id.tv_rcProfile);
        tvRcProfile.setText(gunProfile.pro);

        // Update the range card tabular information.
        String rangeUnits = (Preferences.isApplicationRangeUnitsYards()) ? "y" : "m";
        ((TextView) findViewById(R.id.tv_rchRange)).setText("RANGE\n[" + rangeUnits + "]");

        // Elevation and windage column headers follow the profile's scope unit.
        String angularUnit = (gunProfile.isScopeMILS()) ? "mrad" : "moa";
        ((TextView) findViewById(R.id.tv_rchElevation)).setText("ELEVATION\n[" + angularUnit + "]");
        ((TextView) findViewById(R.id.tv_rchWindage)).setText("WINDAGE\n[" + angularUnit + "]");

        String velocityUnits = (Preferences.isApplicationMuzzleVelocityUnitsFps()) ? "fps" : "mps";
        ((TextView) findViewById(R.id.tv_rchVelocity)).setText("VELOCITY\n[" + velocityUnits + "]");

        // Header values are copied from DeviceData. wd is divided by 30 and rounded, so a wd of 95
        // gives 3.
        activeRangeCard = new RangeCard();
        activeRangeCard.temp = DeviceData.temp; activeRangeCard.ws = DeviceData.ws; activeRangeCard.alt = DeviceData.alt; activeRangeCard.wd = (int) Math.round(DeviceData.wd / 30);

        LinearLayout llRows = findViewById(R.id.ll_rcItems);
        // Clearing first keeps rows from piling up across refreshes, and makes a child's index
        // equal its row number, which updateTargetRow relies on.
        llRows.removeAllViews();

        if (!showTargets) {
            ((TextView) findViewById(R.id.tv_rcTitle)).setText("Range Card");
            findViewById(R.id.ll_rcsettings).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_navTargets).setBackgroundResource(R.drawable.btn_solid_blue);
            findViewById(R.id.btn_navRangeCard).setBackgroundResource(R.drawable.btn_outline_gray);

            RangeCardSettings rcs = new RangeCardSettings(Global.prefs, gunProfile.storageIndex);
            // Distances run from the minimum to the maximum inclusive. For example, 100 to 1000
            // with a step of 100 gives 10 rows.
            int current_range = rcs.getMinDistance();
            while (current_range <= rcs.getMaxDistance()) {
                populateRangeCardRow(llRows, current_range);
                current_range += rcs.getStep();
            }
        } else {
            ((TextView) findViewById(R.id.tv_rcTitle)).setText("Target Card");
            findViewById(R.id.ll_rcsettings).setVisibility(View.GONE);
            findViewById(R.id.btn_navTargets).setBackgroundResource(R.drawable.btn_outline_gray);
            findViewById(R.id.btn_navRangeCard).setBackgroundResource(R.drawable.btn_solid_blue);

            // The card always has eight target rows, the same count the text watcher recomputes
            // after an edit.
            for (int row = 0; row < 8; row++)
                populateTargetCardRow(llRows, row);
        }

        // Bluetooth icons.
        iv_bluetooth.setImageResource(Global.btConnected ? R.mipmap.id_bt_active_icon : R.mipmap.id_bt_inactive_icon);
        ImageView ivConnectedDevice = findViewById(R.id.iv_connected_device);
        // The device icon appears only on the target card and only while connected.
        ivConnectedDevice.setVisibility(showTargets && Global.btConnected ? View.VISIBLE : View.GONE);
        ivConnectedDevice.setImageResource(BtDeviceNames.isElite(Global.BDX_DEVICE) ? R.mipmap.id_rangefinder_active : R.mipmap.id_scope_active);
    }

    /**
     * range is in the app's range units. In metric mode it is converted to yards before it reaches
     * the solver, and that yard value is also what the range cell is given.
     */
    private void populateRangeCardRow(@NonNull LinearLayout llRows, int range) {
        int r = range;
        if (!Preferences.isApplicationRangeUnitsYards()) {
            r = Convert.meters2yards(range);
        }

        // The ballistic solver leaves its result in Ballistics.lastResult.
        Ballistics.calculate_ballistics_elite(gunProfile, r);
        // The result is read straight after the call because the solver reports through this
        // shared static field rather than a return value.
        RangeCardRow rcr = Ballistics.lastResult;

        // The row is added to the card before the time-of-flight check, so the exported card holds
        // the solver's values even where the screen shows zeros.
        activeRangeCard.rows.add(rcr);

        // Inflate the layout
        View v = getLayoutInflater().inflate(R.layout.list_rangecard_row, llRows, false);

        // Set row colors.
        if (llRows.getChildCount() % 2 == 1)
            v.findViewById(R.id.rangecard_row_ll).setBackgroundResource(R.color.rangecardrow_even);
        else
            v.findViewById(R.id.rangecard_row_ll).setBackgroundResource(R.color.rangecardrow_odd);

        EditText tvRcRange = v.findViewById(R.id.et_rcRange);
        FieldFormatter.Update(tvRcRange, r, 7);
        // Range cells on the range card are read-only. Only target card ranges can be edited.
        tvRcRange.setFocusable(false);
        tvRcRange.setFocusableInTouchMode(false);
        tvRcRange.setTextColor(Color.WHITE);

        // A time of flight over 10 seconds is displayed as all zeros instead of the computed
        // values.
        if (rcr.tof > 10.0) {
            FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcElevation), 0.0, 14, false);
            ((TextView) v.findViewById(R.id.tv_rcTof)).setText(String.format("%.2f", 0.0));

            // Windage, velocity and energy are filled only when Global.curProfile.proType is 0.
            // Otherwise those cells keep their layout defaults.
            if (Global.curProfile.proType == 0) {
                FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcWindage), 0.0, 15, false);
                FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcVelocity), 0.0, 9);
                FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcEnergy), 0.0, 16);
            }
        } else {
            FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcElevation), rcr.elevation, 14, false);
            ((TextView) v.findViewById(R.id.tv_rcTof)).setText(String.format("%.2f", rcr.tof));

            if (Global.curProfile.proType == 0) {
                FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcWindage), rcr.windage, 15, false);
                FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcVelocity), rcr.velocity, 9);
                FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcEnergy), rcr.energy, 16);
            }
        }

        // Add row to the list layout.
        llRows.addView(v);
    }

    /**
     * intValue truncates, so a stored 499.9 reads as 499.
     */
    private int getTargetRange(int index) {
        return targets.getTarget(index).intValue();
    }

    /**
     * In metric mode the entered range is converted to yards before saving. In yard mode it is
     * saved unchanged.
     */
    private void setTargetRange(int index, int range) {
        double r = range;
        if (!Preferences.isApplicationRangeUnitsYards())
            r = Convert.meters2yards(r);

        targets.setTargetAndSave(index, r);
    }

    /**
     * Adds one editable target row. Focusing it marks it as the target for range notifications,
     * and typing saves the new distance and re-solves all eight rows.
     */
    private void populateTargetCardRow(@NonNull LinearLayout llRows, int row) {
        // Get the target range. Always store the targets as (meters or yards!).
        int r = getTargetRange(row);

        // Inflate the layout
        View v = getLayoutInflater().inflate(R.layout.list_rangecard_row, llRows, false);

        // Set row colors.
        v.findViewById(R.id.rangecard_row_ll).setBackgroundResource(llRows.getChildCount() % 2 == 1 ? R.color.rangecardrow_even : R.color.rangecardrow_odd);

        // Set the range.
        EditText etTarget = v.findViewById(R.id.et_rcRange);
        FieldFormatter.Update(etTarget, r, 7);
        etTarget.setOnFocusChangeListener((view, b) -> {
            // Only gaining focus updates the index. Losing focus leaves it set, so the last row
            // touched stays selected.
            if (b) lastTargetIndex = row;
        });
        etTarget.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String newTarget = s.toString();
                // isDigitsOnly rejects minus signs and decimal points. An empty field, or digits
                // too large for an int, make parseInt throw, and the exception is only logged.
                if (TextUtils.isDigitsOnly(newTarget)) {
                    try {
                        int nr = Integer.parseInt(newTarget);
                        // Fires even when not changed.
                        if (nr != getTargetRange(row)) {
                            setTargetRange(row, nr);
                            // updateTargetRow appends to the card on every call, so the rows are
                            // cleared and all eight are re-solved to avoid duplicates.
                            activeRangeCard.rows.clear();
                            for (int t = 0; t < 8; t++)
                                updateTargetRow(t);
                        }
                    }
                    catch (Exception e) { Log.i("Range Error", "Invalid range entered."); }
                }
            }
        });

        // Make this the only element we can edit, if shown.
        etTarget.setFocusable(true);
        // Unlike the range card, target ranges accept focus and typing.
        etTarget.setFocusableInTouchMode(true);
        etTarget.setTextColor(getResources().getColor(R.color.targetcard_editable, null));

        // Add row to the list layout.
        llRows.addView(v);

        // Do an initial population.
        updateTargetRow(row);
    }

    /**
     * Re-solves one target row and writes the results into the existing row view at child index
     * row. No new view is inflated.
     */
    private void updateTargetRow(int row) {
        // Update ballistic information.
        LinearLayout llRows = findViewById(R.id.ll_rcItems);
        int targetRange = getTargetRange(row);

        // A range of zero or less skips the solver, leaves the row's cells unchanged and adds
        // nothing to the card, so the card can hold fewer than eight rows.
        if (targetRange > 0) {
            Ballistics.calculate_ballistics_elite(gunProfile, targetRange);
            RangeCardRow rcr = Ballistics.lastResult;

            // Every call appends another row, so editing a target clears the card and rebuilds
            // every target row.
            activeRangeCard.rows.add(rcr);

            if (llRows.getChildCount() >= row) {
                View v = llRows.getChildAt(row);

                // Uses the same over-10-second rule and proType 0 check as populateRangeCardRow.
                if (rcr.tof > 10.0) {
                    FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcElevation), 0.0, 14, false);
                    ((TextView) v.findViewById(R.id.tv_rcTof)).setText(String.format("%.2f", 0.0));

                    if (Global.curProfile.proType == 0) {
                        FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcWindage), 0.0, 15, false);
                        FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcVelocity), 0.0, 9);
                        FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcEnergy), 0.0, 16);
                    }
                } else {
                    FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcElevation), rcr.elevation, 14, false);
                    ((TextView) v.findViewById(R.id.tv_rcTof)).setText(String.format("%.2f", rcr.tof));

                    if (Global.curProfile.proType == 0) {
                        FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcWindage), rcr.windage, 15, false);
                        FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcVelocity), rcr.velocity, 9);
                        FieldFormatter.Update((TextView) v.findViewById(R.id.tv_rcEnergy), rcr.energy, 16);
                    }
                }
            }
        }
    }

    /**
     * Asks for an address, prefilled from Preferences.user_email, and on Send saves the address
     * and starts EmailTask with the current card.
     */
    public void promptForUserEmailAddress() {
        if (activeRangeCard == null)
            return;

        // Use UIHandler to post to the UI thread.
        Utilities.UIHandler.post(() -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(RangeCardActivity.this);
            alert.setTitle(getResources().getString(R.string.hud_email_range_card));
            alert.setMessage(getResources().getString(R.string.hud_enter_email));

            // Create the e-mail input field
            LinearLayout ll = new LinearLayout(RangeCardActivity.this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            final EditText input = new EditText(RangeCardActivity.this);
            input.setSingleLine();
            input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            input.setText(Preferences.user_email);
            ll.setPadding(50, 0, 50, 0);
            ll.addView(input);
            alert.setView(ll);
            alert.setPositiveButton(getResources().getString(R.string.hud_email_send), (dialogInterface, i) -> {
                Preferences.user_email = input.getText().toString();
                // EmailTask reads the card from a static field, so it must be assigned before
                // execute. The card includes any target edits since the last refresh.
                EmailTask.rangecard = activeRangeCard;
                new EmailTask().execute();

                Utilities.showExternalToast(RangeCardActivity.this, getResources().getString(R.string.hud_emailing));
            });
            alert.setNegativeButton(getResources().getString(R.string.hud_email_cancel), (dialogInterface, i) -> {
            });

            AlertDialog ad = alert.create();
            ad.show();
        });
    }

    /**
     * Called by getValidatedInputValue when the converted value exceeds the field's maximum.
     */
    private void aboveMaximumAlert() {
        Utilities.showExternalToast(this, "ERROR: Value entered is greater than the maximum allowed. Value has been set to the maximum.");
    }

    /**
     * Called by getValidatedInputValue when the converted value is below the field's minimum.
     */
    private void belowMinimumAlert() {
        Utilities.showExternalToast(this, "ERROR: Value entered is less than the minimum allowed. Value has been set to the minimum.");
    }

    /**
     * The typed value is first converted to its stored unit, and the range check uses the converted
     * value, so a clamped result is the limit in stored units. For example, a Fahrenheit
     * temperature typed as 200 with limits -60..180 is stored as 180. The below-minimum check runs
     * last, so it wins if both could apply.
     */
    private double getValidatedInputValue(double val, double min, double max, int valueType) {
        double newValue = validateValue(valueType, val);

        // Out-of-range input is clamped to the limit.
        if (newValue > max) {
            aboveMaximumAlert();
            newValue = max;
        }

        if (newValue < min) {
            belowMinimumAlert();
            newValue = min;
        }

        return newValue;
    }

    /**
     * Only temperature and wind speed are converted. Every other valueType, including NONE_UNIT,
     * returns the value unchanged.
     */
    private double validateValue(int valueType, double originalValue) {
        double val = originalValue;

        switch (valueType) {
            case TEMPERATURE_TAG:
                val = getStoreTemperature(originalValue);
                break;
            case WIND_SPEED_TAG:
                val = getStoreWind(originalValue);
                break;
        }

        return val;
    }

    /**
     * Temperatures are stored in Fahrenheit, so a Celsius entry is converted and a Fahrenheit
     * entry passes through.
     */
    private double getStoreTemperature(double val) {
        double retval = val;

        // Convert temperature to Fahrenheit
        if (!Preferences.isApplicationTemperatureUnitsFahrenheit())
            retval = Convert.celsius2fahr(val);

        return retval;
    }

    /**
     * Unit code 2 is treated as m/s and 3 as km/h. Any other code returns the value unchanged.
     */
    private double getStoreWind(double val) {
        double retval;

        // Wind speed is stored in miles per hour.
        switch (Preferences.application_wind_speed_units) {
            case 2:     // meters per second
                retval = Convert.mps2mph(val);
                break;
            case 3:     // kilometers per hour
                retval = Convert.kmh2mph(val);
                break;
            default:
                retval = val;
                break;
        }

        return retval;
    }

    /**
     * The positive button starts a connection and the negative button stops the BLE scan. Both
     * refresh the icons.
     */
    private void showRangefinderConnectionDialog() {
        DialogInterface.OnClickListener connectListener = (dialogInterface, i) -> {
            connectToRangefinder();
            refreshDisplay();
        };
        DialogInterface.OnClickListener cancelListener = (dialogInterface, i) -> {
            stopBleScan();

            refreshDisplay();       // Update the screen icons.
        };

        AlertDialog ad = buildAlertDialog("Please ensure that the rangefinder " + Global.BDX_RANGEFINDER_NAME + " is powered ON.", connectListener, cancelListener);
        showDialog(ad);
    }

    /**
     * The positive button disconnects and refreshes. The negative button does nothing.
     */
    private void showDisconnectDialog()
    {
        DialogInterface.OnClickListener yesListener = (dialogInterface, i) -> {
            // Disconnect from the device
            disconnectBluetooth();

            // Update the screen icons.
            refreshDisplay();
        };

        DialogInterface.OnClickListener nulListener = (dialogInterface, i) -> { };

        AlertDialog ad = buildAlertDialog("Disconnect your " + Global.BDX_DEVICE + "?", yesListener, nulListener);
        showDialog(ad);
    }

    // Run the threads
    private synchronized void runThreads() {
        // Synchronized with the thread's exit block, so creating the thread and clearing the field
        // cannot interleave and only one polling thread exists at a time.
        if (rangefinderMessagesThread == null)
        {
            rangefinderMessagesThread = new Thread(() -> {
                Looper.prepare();

                // onPause clears this flag. The loop then exits within about one sleep and nulls
                // the field, so the next runThreads starts a fresh thread. If the activity resumes
                // before that, the field is still set, no second thread starts, and the old one
                // either keeps looping on the restored flag or starts a new one as it exits.
                while (isRunRangefinderMessagesThread)
                {
                    if (DeviceData.receivedRangeNotification)
                    {
                        // The flag is cleared before handling, so a notification that arrives
                        // during handling is picked up on the next pass.
                        DeviceData.receivedRangeNotification = false;
                        receivedRangeNotification();
                    }

                    // Polls four times a second.
                    Global.sleep(250);
                }

                synchronized (RangeCardActivity.this) {
                    rangefinderMessagesThread = null;
                    // Restarts polling when onResume set the flag again after this loop had
                    // already ended.
                    if (isRunRangefinderMessagesThread)
                        runThreads();
                }
            });

            // Start the thread.
            rangefinderMessagesThread.start();
        }
    }

    /**
     * Runs on the polling thread and posts all UI work to the main thread. The ranged distance is
     * truncated to an int, so 512.8 becomes 512.
     */
    private void receivedRangeNotification() {
        String unitsSuffix = (Preferences.isApplicationRangeUnitsYards()) ? "y" : "m";
        int r = (int) DeviceData.range;

        Utilities.UIHandler.post(() -> {
            // Show the range notification.
            Utilities.showExternalToast(RangeCardActivity.this, "Target Ranged at " + r + " " + unitsSuffix);

            // The toast always shows, but the offer to copy the range is made only when a target
            // row has been focused.
            if (lastTargetIndex < 0)
                return;

            // Stores the range through setTargetRange, which converts it to yards in metric mode,
            // then clears the selection.
            DialogInterface.OnClickListener okListener = (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                setTargetRange(lastTargetIndex, r);

                lastTargetIndex = -1;
                refreshDisplayExternal();
            };

            // Declining also clears the selection, so later notifications show only the toast
            // until a row is focused again.
            DialogInterface.OnClickListener cancelListener = (dialogInterface, i) -> {
                lastTargetIndex = -1;
                refreshDisplay();
            };

            // If there is a pending AlertDialog that the user has not acted on,
            // dismiss it and replace it with the current dialog.
            if (rangeNotificationAlertDialog != null)
                dismissDialog(rangeNotificationAlertDialog);

            // If the user is on the target card, prompt the user to quickly change a target range
            // to this updated value.
            rangeNotificationAlertDialog = buildAlertDialog("Would you like to set\nTarget #" + (lastTargetIndex + 1) + " range to " + r + " " + unitsSuffix + "?", okListener, cancelListener);
            // The dialog text numbers targets from 1, so index 0 is shown as Target #1.
            showDialog(rangeNotificationAlertDialog);
        });
    }

    // Refresh the display when the wind direction screen returns.
    ActivityResultLauncher<Intent> windActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> refreshDisplay());
    /////////////////////////////////////////////////////////////////////////
    @Override
    protected int getActivityContentView() { return R.layout.activity_rangecard; }

    /**
     * Root view ID that the base activity uses for this screen.
     */
    @Override
    protected int getActivityRootLayout() { return R.id.rangeCardView; }

    /**
     * Follows the current card mode set by the navigation buttons.
     */
    @Override
    protected String getActivityTitle() { return showTargets ? "Target Card" : "Range Card"; }
    /////////////////////////////////////////////////////////////////////////
}
