/*
 * Drives the rangefinder step of a device setup wizard: it lists scanned rangefinders, connects to
 * the chosen one, and either accepts it directly or unlocks it with a PIN. onCreate binds the
 * views and reads the wizard type from the launching intent. refreshDisplay rebuilds the screen
 * from the shared rangefinders map and Global state, and its tap handlers start a connection.
 * deviceReady then routes the connected device, and handlePinCodeOk and finalizeBluetooth finish
 * the PIN path. That path checks ABU mode on a worker thread and either prompts for sight bonding
 * or opens the bond screen.
 */
package com.telmerel.bdx.DeviceSetup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telmerel.bdx.BLE.DeviceInformation;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.MainActivity;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceSetupRangefinderActivity extends DeviceSetupAbstractActivity {

    private TextView tv_back_button;
    private TextView tv_next_button;
    private ImageView iv_device;
    private ImageView iv_power_indicator;
    private TextView tv_connected_device;
    /**
     * The five scan slots in display order; refreshDisplay indexes 0 to 4, so this list must hold
     * at least five views.
     */
    private List<TextView> deviceScanList;
    private TextView tv_bonded_device;
    private RelativeLayout rl_device;
    private LinearLayout ll_next_button;
    private String wizardType;
    /**
     * True when the intent carries no "Type" or carries "Pair Rangefinder". It selects whether
     * finishing goes to the sight-bonding check, Wind Meter or main screen, or on to
     * DeviceSetupBondActivity.
     */
    boolean isRangefinderWizardType;
    private AlertDialog autoBondDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iv_device          = findViewById(R.id.iv_device);
        iv_power_indicator = findViewById(R.id.iv_power_indicator);

        tv_connected_device  = findViewById(R.id.tv_connected_device);
        tv_bonded_device     = findViewById(R.id.tv_bonded_device);
        tv_back_button       = findViewById(R.id.tv_back_button);
        tv_next_button       = findViewById(R.id.tv_next_button);
        TextView tv_device_scan_1 = findViewById(R.id.tv_device_scan_1);
        TextView tv_device_scan_2 = findViewById(R.id.tv_device_scan_2);
        TextView tv_device_scan_3 = findViewById(R.id.tv_device_scan_3);
        TextView tv_device_scan_4 = findViewById(R.id.tv_device_scan_4);
        TextView tv_device_scan_5 = findViewById(R.id.tv_device_scan_5);

        rl_device               = findViewById(R.id.ll_device);
        ll_next_button          = findViewById(R.id.ll_next_button);
        LinearLayout ll_back_button = findViewById(R.id.ll_back_button);

        ll_back_button.setOnClickListener(v -> backOnClick());

        // Arrays.asList gives a fixed-size list whose order matches slots 1 to 5.
        deviceScanList = Arrays.asList(
                tv_device_scan_1,
                tv_device_scan_2,
                tv_device_scan_3,
                tv_device_scan_4,
                tv_device_scan_5
        );

        Intent i = getIntent();
        wizardType = i.getStringExtra("Type");

        // The null test comes first so equals is never called on a missing extra.
        isRangefinderWizardType = wizardType == null || wizardType.equals("Pair Rangefinder");
    }

    @Override
    protected void deviceReady() {

        // The device may be absent, in which case address stays null and is passed on as null.
        DeviceInformation deviceInformation = getDeviceInformationFromRangefinders(selectedDevice);

        String address = null;
        if (deviceInformation.device != null) {
            address = deviceInformation.getAddress();
        }

        // A bricked or updating device skips the data dump and PIN entirely; it is only recorded
        // and the PIN dialog is closed.
        if (Global.isBricked) {
            setRangefinder(selectedDevice, address);
            dismissDialog(pinDialog);
            return;
        } else if (Preferences.is_a_saved_rangefinder(selectedDevice)) {
            Global.mBluetoothLeService.send_rangefinder_data_dump();

            setRangefinder(selectedDevice, address);

            Global.mBluetoothLeService.send_request_for_bonded_device(true);

            if (isRangefinderWizardType) {
                checkRangefinderBonding();
                refreshDisplayExternal();
            } else {
                Intent i = new Intent();
                i.putExtra("Type", wizardType);
                i.setClass(this, DeviceSetupBondActivity.class);
                emptyResultLauncher.launch(i);
            }

            dismissDialog(pinDialog);
            return;
        }

        // An unknown rangefinder is told to show a PIN, and the user is asked to type it;
        // handlePinCodeOk continues from there.
        Global.mBluetoothLeService.send_rangefinder_pin_code(selectedDevice);
        askUserForPinCode(true, address);
    }
    @Override
    protected void refreshDisplay() {
        // Everything is first reset to the inactive state so listeners and texts from an earlier
        // refresh do not linger.
        rl_device.setOnClickListener(null);
        tv_connected_device.setText(Global.BDX_RANGEFINDER_NAME);
        tv_bonded_device.setText("");
        iv_device.setImageResource(R.mipmap.id_rangefinder_inactive);
        iv_power_indicator.setImageResource(R.mipmap.id_power_off_icon);
        tv_back_button.setText(isRangefinderWizardType && Global.isElite() ? "Done" : "Back");
        // Rangefinder wizard on Elite gives "Wind Meter", rangefinder wizard otherwise gives
        // "Done", and any other wizard type gives "Next".
        tv_next_button.setText(isRangefinderWizardType ? Global.isElite() ? "Wind Meter" : "Done" : "Next");
        disableWidget(ll_next_button);

        DeviceInformation saved = rangefinders.get(Global.BDX_RANGEFINDER_NAME);

        // Sorting relies on DeviceInformation's own ordering. The saved rangefinder is removed so
        // it never fills a scan slot, and remove returns true only if it was among the scanned
        // values.
        List<DeviceInformation> sorted = new ArrayList<>(rangefinders.values());
        Collections.sort(sorted);
        boolean foundBondedRangefinder = sorted.remove(saved);

        // Only the first five sorted devices are shown; further devices are ignored and unused
        // slots stay blank with no listener.
        for (int i = 0; i < 5; ++i) {
            TextView scanView = deviceScanList.get(i);
            scanView.setText("");
            scanView.setOnClickListener(null);
            if (sorted.size() > i) {
                DeviceInformation info = sorted.get(i);
                scanView.setText(info.getName());
                // Each listener captures its own info, so a tap connects the device shown in that
                // slot.
                scanView.setOnClickListener(v -> {

                    connect(info.device);

                    // A device name containing "-UPDATE-" is treated as bricked and goes straight
                    // to deviceReady without any dialog.
                    if (Global.BDX_DEVICE.contains("-UPDATE-")) {
                        selectedDevice = Global.BDX_DEVICE;
                        Global.isBricked = true;
                        deviceReady();
                    }
                    else {
                        if (Preferences.is_a_saved_rangefinder(Global.BDX_DEVICE)) {
                            showConnectingForDataDialog();
                        }
                        else {
                            showConnectingForPinDialog(true);
                        }
                        refreshDisplayExternal();
                    }

                });
            }
        }

        // The next button is only enabled once a rangefinder name is saved; otherwise it stays
        // disabled from the reset above.
        if (hasSavedRangefinder()) {

            tv_bonded_device.setText(getBondedText());

            View.OnClickListener listener = v -> {
                Intent i = new Intent();
                i.putExtra("Type", wizardType);
                if (isRangefinderWizardType) {
                    if (Global.isElite()) {
                        i.setClass(this, DeviceSetupWindMeterActivity.class);
                    } else {
                        // For a non-Elite rangefinder wizard this screen is finished before the
                        // main screen is launched.
                        finish();
                        i.setClass(this, MainActivity.class);
                    }
                } else {
                    i.setClass(this, DeviceSetupBondActivity.class);
                }
                emptyResultLauncher.launch(i);
            };

            // Power shows on when the saved rangefinder was seen in this scan or Bluetooth reports
            // a connection.
            if (foundBondedRangefinder || Global.btConnected) {
                iv_power_indicator.setImageResource(R.mipmap.id_power_on_icon);
            }

            // Tapping the device tile reconnects to the saved rangefinder only when it appeared in
            // the scan results.
            if (foundBondedRangefinder) {
                rl_device.setOnClickListener(v -> {
                    selectedDevice = Global.BDX_RANGEFINDER_NAME;
                    DeviceInformation deviceInformation = getDeviceInformationFromRangefinders(Global.BDX_RANGEFINDER_NAME);
                    connect(deviceInformation.device);
                });
            }

            iv_device.setImageResource(R.mipmap.id_rangefinder_active);

            enableWidget(ll_next_button, listener);
        }
    }

    private boolean hasSavedRangefinder() {
        return Global.BDX_RANGEFINDER_NAME != null;
    }

    @Override
    protected void handlePinCodeOk(EditText et_pim_code) {

        String c = et_pim_code.getText().toString();

        // Non-numeric input is logged and leaves 0, which is then compared against Global.pin_code
        // like any other value.
        int codeEntered = 0;
        try { codeEntered = Integer.parseInt(c); }
        catch (NumberFormatException e) { Log.e("DeviceSetup", e); }
        // Finishes editing and hides the soft keyboard before the dialog is dismissed.
        et_pim_code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(et_pim_code.getWindowToken(), 0);
        }

        dismissDialog(pinDialog);

        // A match saves the rangefinder under the address chosen earlier and continues setup; a
        // mismatch drops the connection so the user must rescan.
        if (codeEntered == Global.pin_code) {
            Utilities.showExternalToast(DeviceSetupRangefinderActivity.this,
                    "Correct pin code entered.  Your rangefinder is now unlocked. Press the RANGE button to clear the pin displayed.");

            setRangefinder(selectedDevice, selectedAddress);

            finalizeBluetooth();
        }
        else {
            disconnectBluetooth();
            Utilities.showExternalToast(DeviceSetupRangefinderActivity.this,
                    "Incorrect pin code entered.  Please re-scan for devices and re-select the rangefinder.");
        }
        refreshDisplayExternal();
    }

    private void finalizeBluetooth() {
        // Runs off the UI thread; all dialogs it triggers are posted to Utilities.UIHandler.
        // Looper.prepare gives this thread a message queue, but loop() is never called on it.
        new Thread(() -> {

            Looper.prepare();

            // Rangefinder mode 3 is ABU
            boolean isAbuMode = DeviceData.rangefinder_mode == 3;
            // Outside ABU mode the warning is shown, yet the rangefinder wizard still runs the
            // bonding check; other wizard types open the bond screen only in ABU mode.
            if (!isAbuMode) {
                Log.w("DeviceSetup", "Rangefinder not in ABU");
                displayNotInAbuMode();
            }

            if (isRangefinderWizardType) {
                checkRangefinderBonding();
            }
            else {
                if (isAbuMode) {
                    Intent i = new Intent();
                    i.putExtra("Type", wizardType);
                    i.setClass(this, DeviceSetupBondActivity.class);
                    emptyResultLauncher.launch(i);
                }
            }

            refreshDisplayExternal();
        }).start();
    }

    private void notifyUserRangefinderAndSightsNotBonded() {

        // Posted to the UI handler because finalizeBluetooth calls this from its worker thread.
        Utilities.UIHandler.post(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Bond Sight to Rangefinder");
            builder.setMessage("The selected Rangefinder and Sight are not bonded. To bond them now press OK.\n");
            builder.setPositiveButton("OK", (dialog, which) -> {
                bondSightToRangefinder();
                dialog.dismiss();
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());

            // Kept in a field so the created dialog stays referenced after this runnable ends.
            autoBondDialog = builder.create();

            showDialog(autoBondDialog);
        });
    }

    /**
     * Prompts only when the rangefinder is not bonded, a sight is saved and that sight is not an
     * Echo CV or SV. Any exception while checking is swallowed, so no prompt appears.
     */
    private void checkRangefinderBonding() {
        try {
            if (!isRangefinderBondedToSight()
                    && (Global.BDX_SIGHT_NAME != null && !Global.isEchoCVorSV(Global.BDX_SIGHT_NAME))) {
                notifyUserRangefinderAndSightsNotBonded();
            }
        }
        catch (Exception e) {
            // NOP
        }
    }

    private void displayNotInAbuMode() {

        Utilities.UIHandler.post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Attention");
            builder.setMessage("The rangefinder must be in ABU mode (or ABE/ABX if pairing a KILO2400BDX or KILO3000BDX with a Kestrel or other device) in order for the BONDED rangefinder and sight to communicate with each other.  They will not be able to communicate with each other, even if BONDED, when the rangefinder is in LOS or AMR rangefinder modes or if the sight is in Ballistic Reticle mode.");
            builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
            showDialog(builder.create());
        });
    }

    /**
     * Always closes this screen. On Elite it also brings the existing MainActivity to the front
     * and clears activities above it.
     */
    protected void backOnClick() {
        finish();
        if (Global.isElite()) {
            Intent i = new Intent();
            i.setClass(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }


    @Override
    protected int getActivityContentView() {
        return R.layout.activity_device_setup_rangefinder;
    }

    @Override
    protected String getActivityTitle() {
        return "Device Setup - Rangefinder";
    }


}
