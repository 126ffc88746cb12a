/*
 * Runs the sight step of the setup wizard. It lists scanned sights, connects to the one the user
 * taps, and then checks that the user owns it before saving it. When deviceReady runs, a sight
 * already saved in Preferences is accepted at once. Any other sight needs a pin code, checked in
 * handlePinCodeOk, or a brightness value, compared in verifyBrightness or
 * verifyBrightnessEasySights. Every success goes through setSight, which writes Global state and
 * persisted preferences; refreshDisplay then redraws from that Global state. The Type extra
 * decides whether the wizard ends here or moves on to rangefinder setup.
 */
package com.telmerel.bdx.DeviceSetup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.BLE.DeviceInformation;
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

public class DeviceSetupSightActivity extends DeviceSetupAbstractActivity {

    private ImageView iv_device;
    private ImageView iv_power_indicator;

    private LinearLayout ll_next_button;

    private TextView tv_connected_device;
    private TextView tv_next_button;

    /**
     * The five scan-result rows in screen order. refreshDisplay reads them by index 0 to 4, so the
     * list must hold exactly five views.
     */
    private List<TextView> deviceScanList;

    /**
     * Spinner shown while a sight connects and reports its brightness. It is created once in
     * onCreate and reused for every connection attempt.
     */
    private ProgressDialog brightnessDialog;
    /**
     * The brightness prompt built most recently. showEnterBrightnessDialog and ask_user_brightness
     * each replace it, and their OK handlers reuse it to show the verifying message.
     */
    private AlertDialog enterBrightnessDialog;

    /**
     * Wizard mode taken from the Type extra. It is passed on unchanged to every activity this
     * screen starts.
     */
    private String wizardType;
    boolean isSightWizardType;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iv_device = findViewById(R.id.iv_device);
        iv_power_indicator = findViewById(R.id.iv_power_indicator);
        tv_connected_device = findViewById(R.id.tv_connected_device);
        tv_next_button = findViewById(R.id.tv_next_button);

        TextView tv_device_scan_1 = findViewById(R.id.tv_device_scan_1);
        TextView tv_device_scan_2 = findViewById(R.id.tv_device_scan_2);
        TextView tv_device_scan_3 = findViewById(R.id.tv_device_scan_3);
        TextView tv_device_scan_4 = findViewById(R.id.tv_device_scan_4);
        TextView tv_device_scan_5 = findViewById(R.id.tv_device_scan_5);

        ll_next_button = findViewById(R.id.ll_next_button);

        LinearLayout ll_back_button = findViewById(R.id.ll_back_button);
        ll_back_button.setOnClickListener(view -> backOnClickListener());

        brightnessDialog = new ProgressDialog(this);

        deviceScanList = Arrays.asList(tv_device_scan_1, tv_device_scan_2, tv_device_scan_3,
                tv_device_scan_4, tv_device_scan_5);

        wizardType = getIntent().getStringExtra("Type");
        // A missing extra or Pair Sight means this screen ends the wizard. Any other text, for
        // example a rangefinder pairing type, gives false, and after the sight is saved the
        // rangefinder setup activity opens.
        isSightWizardType = (wizardType == null || wizardType.equals("Pair Sight"));
    }

    /**
     * Runs once the selected device is connected. It either accepts a sight already saved in
     * Preferences or starts one of the ownership checks. The device tests below are checked in
     * order, so the first one that matches decides the path.
     */
    @Override
    protected void deviceReady() {
        // Get Device Info
        DeviceInformation sightScan = getDeviceInformationFromSights(selectedDevice);

        // The address is read only when the scan record has a device object. Otherwise null goes
        // to setSight or to the pin prompt.
        String sightAddress = (sightScan.device != null) ? sightScan.getAddress() : null;

        // A sight that is already known needs no check. It is stored again, the link is dropped,
        // and any open progress or pin dialog is closed before returning.
        if (Preferences.is_a_saved_sight(selectedDevice)) {
            // set sight name
            setSight(selectedDevice, sightAddress);

            if (!isSightWizardType) {
                // open rangefinder wizard
                Intent intent = new Intent();
                intent.putExtra("Type", wizardType);
                intent.setClass(this, DeviceSetupRangefinderActivity.class);
                emptyResultLauncher.launch(intent);
            }
            // The disconnect also runs after the rangefinder activity starts, because this step
            // sends nothing more to the sight.
            disconnectBluetooth();
            dismissDialog(brightnessDialog);
            dismissDialog(pinDialog);
            return;
        }

        // Pin path: the pin request goes to the sight first, then the waiting dialog shows, and
        // after a short pause the pin prompt opens. handlePinCodeOk compares the entry with
        // Global.pin_code.
        if (Global.isEcho3Sights(selectedDevice)) {
            Global.mBluetoothLeService.send_rangefinder_pin_code(selectedDevice);
            showConnectingForPinDialog(false);
            Global.sleep(125);
            askUserForPinCode(false, sightAddress);
        }
        else if (Global.BDX_DEVICE.contains("E6")) {
            Global.mBluetoothLeService.send_request_for_brightness(selectedDevice);
            Global.sleep(250);
            ask_user_brightness();
        }
        else if (Global.isEchoCVorSV(Global.BDX_DEVICE)) {
            Global.mBluetoothLeService.send_rangefinder_pin_code(selectedDevice);
            showConnectingForPinDialog(false);
            Global.sleep(125);
            askUserForPinCode(false, sightAddress);
        }
        else if (Global.isEchoCVorSV(Global.BDX_DEVICE)) {
            Global.mBluetoothLeService.send_rangefinder_pin_code(selectedDevice);
            showConnectingForPinDialog(false);
            Global.sleep(125);
            askUserForPinCode(false, sightAddress);
        }
        else
        {
            // Default path: the brightness is requested, and the user is asked to set the sight to
            // the value in Global.new_sight_brightness. verifyBrightness then compares the two
            // values.
            Global.mBluetoothLeService.send_request_for_brightness(selectedDevice);
            Global.sleep(250);
            showEnterBrightnessDialog();
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void refreshDisplay() {
        // Each refresh starts from the inactive, powered-off look with the next button disabled.
        // Only the saved-sight block at the end turns them back on.
        tv_connected_device.setText(Global.BDX_SIGHT_NAME);
        iv_device.setImageResource(R.mipmap.id_scope_inactive);
        iv_power_indicator.setImageResource(R.mipmap.id_power_off_icon);

        tv_next_button.setText(isSightWizardType ? "Done" : "Next");
        disableWidget(ll_next_button);

        // The saved sight is taken out of the sorted scan results, so the rows list only other
        // sights. remove returns true only if the saved sight is in the current scan, and that
        // result drives the power icon.
        DeviceInformation sightInfo = sights.get(Global.BDX_SIGHT_NAME);
        List<DeviceInformation> sightsList = new ArrayList<>(sights.values());
        Collections.sort(sightsList);
        boolean isSightPresent = sightsList.remove(sightInfo);

        // Each row is cleared before it is filled, so no stale name or listener survives a
        // refresh. For example, three results fill rows 1 to 3 and leave rows 4 and 5 blank and
        // not clickable.
        for (int i = 0; i < 5; i++) {
            TextView tv_device_scan = deviceScanList.get(i);
            tv_device_scan.setText("");
            tv_device_scan.setOnClickListener(null);
            if (sightsList.size() > i) {
                DeviceInformation deviceScan = sightsList.get(i);
                tv_device_scan.setText(deviceScan.getName());
                // Tapping a row connects to that sight. It then shows the pin waiting dialog for
                // the sight families that use pin codes, or the brightness spinner for the rest,
                // and redraws.
                tv_device_scan.setOnClickListener(view -> {
                    connect(deviceScan.device);
                    showConnectingForBrightnessDialog(Global.isEcho3Sights(deviceScan.getName()) || Global.isEchoCVorSV(deviceScan.getName()));
                    refreshDisplayExternal();
                });
            }
        }

        // Next works only once a sight name is stored. When this screen ends the wizard, Next
        // finishes it and opens MainActivity; otherwise it opens rangefinder setup with the same
        // Type.
        if (hasSavedSight()) {
            View.OnClickListener nextViewListener = v -> {
                Intent intent = new Intent();
                intent.putExtra("Type", wizardType);
                if (isSightWizardType) {
                    finish();
                    intent.setClass(this, MainActivity.class);
                } else {
                    intent.setClass(this, DeviceSetupRangefinderActivity.class);
                }
                emptyResultLauncher.launch(intent);
            };

            // The power icon shows on when the saved sight appears in the scan or when a Bluetooth
            // link is up.
            if (isSightPresent || Global.btConnected) {
                iv_power_indicator.setImageResource(R.mipmap.id_power_on_icon);
            }

            iv_device.setImageResource(R.mipmap.id_scope_active);
            enableWidget(ll_next_button, nextViewListener);
        }
    }

    //----------------------------------------------------------------------------------------------

    private boolean hasSavedSight() {
        // A null Global.BDX_SIGHT_NAME means no sight has been saved. setSight is the only place
        // in this class that sets it.
        return Global.BDX_SIGHT_NAME != null;
    }

    //----------------------------------------------------------------------------------------------

    private void setSight(String sightName, String sightAddress) {
        // The sight is written both to Global fields, which refreshDisplay reads, and to storage
        // by two routes: Preferences.save_sight_name with saveSettings, and Global.savePreference.
        // save_sight_name receives selectedDevice, and every caller here also passes
        // selectedDevice as sightName, so both routes store the same name.
        Global.BDX_SIGHT_NAME = sightName;
        Global.sightAddress = sightAddress;
        Preferences.save_sight_name(selectedDevice);
        Preferences.saveSettings();

        Global.savePreference("BDX_SIGHT_NAME", sightName);
        Global.savePreference("sightAddress", sightAddress);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected int getActivityContentView() {
        return R.layout.activity_device_setup_sight;
    }

    @Override
    protected String getActivityTitle() {
        return "Device Setup - Sight";
    }

    //----------------------------------------------------------------------------------------------

    private void showConnectingForBrightnessDialog(boolean forPinCode) {
        // Pin-code sights use the shared pin waiting dialog. Other sights get the brightness
        // spinner, set up and shown from a new thread that first prepares a Looper for itself.
        if (forPinCode) {
            showConnectingForPinDialog(false);
        }
        else {
            Thread thread = new Thread(() -> {
                Looper.prepare();

                String message = "Connecting and receiving current brightness setting.\n\n" +
                        "Ensure that the sight is powered ON. Do not modify the brightness setting.\n\n" +
                        "Please wait...";

                brightnessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                brightnessDialog.setMessage(message);
                brightnessDialog.setIndeterminate(true);
                brightnessDialog.setCanceledOnTouchOutside(false);

                showDialog(brightnessDialog);
            });

            thread.start();
        }
    }

    //----------------------------------------------------------------------------------------------

    private void showEnterBrightnessDialog() {
        // The prompt is built on the UI handler. It first closes the connecting spinner, then asks
        // the user to set the sight to Global.new_sight_brightness. Cancel and back both
        // disconnect without redrawing.
        Utilities.UIHandler.post(() -> {
            dismissDialog(brightnessDialog);

            final AlertDialog.Builder enterPinBuilder = new AlertDialog.Builder(this);
            enterPinBuilder.setTitle("Brightness Setting");

            String message = String.format("To confirm this is your sight, turn the brightness of your sight to %d and press OK.\n",Global.new_sight_brightness);
            enterPinBuilder.setMessage(message);
            enterPinBuilder.setPositiveButton("OK", (dialog, i) -> {
                dialog.dismiss();
                // The dismissed prompt is shown again, now holding the verifying text. The
                // Bluetooth request and comparison in verifyBrightness run on a worker thread, not
                // on the UI handler.
                Utilities.UIHandler.post(() -> {
                    enterBrightnessDialog.setMessage("Verifying brightness level....");
                    enterBrightnessDialog.invalidateOptionsMenu();
                    showDialog(enterBrightnessDialog);

                    Thread thread = new Thread(this::verifyBrightness);

                    thread.start();
                });
            });

            enterPinBuilder.setNegativeButton("Cancel", (dialog, i) -> {
                dialog.dismiss();
                disconnectBluetooth();
            });

            enterPinBuilder.setOnCancelListener(dialog -> {
                dialog.dismiss();
                disconnectBluetooth();
            });

            enterBrightnessDialog = enterPinBuilder.create();

            showDialog(enterBrightnessDialog);
        });
    }

    //----------------------------------------------------------------------------------------------

    private void ask_user_brightness() {
        // Closes any earlier brightness prompt and the connecting spinner. It then asks for the
        // brightness the sight shows now, in a single-line field that takes only digits.
        Utilities.UIHandler.post(() -> {

            if ((enterBrightnessDialog != null) && enterBrightnessDialog.isShowing()) {
                enterBrightnessDialog.dismiss();
            }
            final AlertDialog.Builder enterPinBuilder = new AlertDialog.Builder(this);
            enterPinBuilder.setTitle("Brightness Setting");

            String message = String.format("To confirm this is your sight, enter the current brightness setting of your sight and press OK.\n");

            enterPinBuilder.setMessage(message);

            if ((brightnessDialog != null) && brightnessDialog.isShowing()) {
                brightnessDialog.dismiss();
            }
            LinearLayout linearLayout = new LinearLayout(this);

            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            final EditText inputPin = new EditText(this);
            inputPin.setSingleLine();
            inputPin.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.setPadding(80, 0, 80, 0);
            linearLayout.addView(inputPin);
            enterPinBuilder.setView(linearLayout);

            enterPinBuilder.setPositiveButton("OK", (dialog, i) -> {
                enterBrightnessDialog.setMessage("Verifying brightness level....");
                enterBrightnessDialog.invalidateOptionsMenu();
                try {
                    // The typed number becomes the expected value for verifyBrightnessEasySights.
                    // An entry with too many digits, such as 3000000000, overflows int and also
                    // ends in the catch below.
                    Global.new_sight_brightness = Integer.parseInt(inputPin.getText().toString());
                }
                catch (NumberFormatException e) {
                    // empty or unparsable entry counts as a wrong brightness
                    Log.e("DeviceSetup", e);
                    Utilities.showExternalToastLong(this, "Incorrect brightness level entered. Please re-scan for devices and re-select the sight.");
                    refreshDisplayExternal();
                    return;
                }

                Thread thread = new Thread(this::verifyBrightnessEasySights);

                thread.start();
            });

            enterPinBuilder.setNegativeButton("Cancel", (dialog, i) -> {
                // Cancel and back both clear the spinner, redraw, and drop the link, so the user
                // has to pick the sight again.
                brightnessDialog.dismiss();
                brightnessDialog.cancel();
                refreshDisplayExternal();
                disconnectBluetooth();
            });

            enterPinBuilder.setOnCancelListener(dialog -> {
                if (brightnessDialog != null) {
                    brightnessDialog.dismiss();
                    brightnessDialog.cancel();
                }
                refreshDisplayExternal();
                disconnectBluetooth();
            });

            enterBrightnessDialog = enterPinBuilder.create();

            showDialog(enterBrightnessDialog);
        });
    }

    //----------------------------------------------------------------------------------------------

    private void verifyBrightness() {
        // Asks for the brightness again, drops the link, and closes the verifying dialog. It then
        // compares the target value with Global.cur_sight_brightness.
        Global.mBluetoothLeService.send_request_for_brightness(selectedDevice);
        disconnectBluetooth();

        dismissDialog(enterBrightnessDialog);
        // On a match the sight is saved. If this screen does not end the wizard, rangefinder setup
        // opens and the method returns without a redraw. On a mismatch both values are logged, a
        // toast tells the user to rescan, and the screen redraws.
        if (Global.new_sight_brightness == Global.cur_sight_brightness) {
            setSight(selectedDevice, selectedAddress);
            Utilities.showExternalToastLong(this, "Your sight is now unlocked.");
            if (!isSightWizardType) {
                // open rangefinder wizard
                Intent intent = new Intent();
                intent.putExtra("Type", wizardType);
                intent.setClass(this, DeviceSetupRangefinderActivity.class);
                emptyResultLauncher.launch(intent);
                return;
            }
        }
        else {
            Log.e("DeviceSetup", String.format("Brightness mismatch - expected (%d) received (%d)", Global.new_sight_brightness, Global.cur_sight_brightness));
            Utilities.showExternalToastLong(this, "Incorrect brightness level selected. Please re-scan for devices and re-select the sight.");
        }

        refreshDisplayExternal();
    }

    //----------------------------------------------------------------------------------------------

    void verifyBrightnessEasySights() {
        // Same comparison as verifyBrightness, but for the value the user typed. The link stays
        // open, there is no hand-off to rangefinder setup, and both outcomes end in a redraw. For
        // example, typing 4 when cur_sight_brightness is 4 saves the sight, while typing 5 logs
        // expected (5) received (4).
        Global.mBluetoothLeService.send_request_for_brightness(selectedDevice);

        if (Global.new_sight_brightness == Global.cur_sight_brightness) {
            setSight(selectedDevice, selectedAddress);
            Utilities.showExternalToastLong(this, "Your sight is now unlocked.");
        }
        else {
            Log.e("DeviceSetup", String.format("Brightness mismatch - expected (%d) received (%d)", Global.new_sight_brightness, Global.cur_sight_brightness));
            Utilities.showExternalToastLong(this, "Incorrect brightness level entered. Please re-scan for devices and re-select the sight.");
        }

        refreshDisplayExternal();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void handlePinCodeOk(EditText input) {
        // Called with the field from the pin prompt. The prompt and the soft keyboard are closed
        // before the check, whatever the result.
        String inputPinString = input.getText().toString();

        // inputPin stays 0 when the text does not parse, so an empty entry is compared as 0
        // against Global.pin_code.
        int inputPin = 0;
        try {
            inputPin = Integer.parseInt(inputPinString);
        }
        catch (NumberFormatException e) {
            Log.e("DeviceSetup", e);
        }

        dismissDialog(pinDialog);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null) {
            inputMgr.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }

        // On a match the sight is saved. If this screen does not end the wizard, rangefinder setup
        // opens and the method returns before the redraw. On a mismatch the link drops, so the
        // user must scan again.
        if (inputPin == Global.pin_code) {
            Utilities.showExternalToast(this, "Correct pin code entered.  Your sight is now unlocked. Press the any button to clear the pin displayed.");
            setSight(selectedDevice, selectedAddress);
            if (!isSightWizardType) {
                // open rangefinder wizard
                Intent intent = new Intent();
                intent.putExtra("Type", wizardType);
                intent.setClass(this, DeviceSetupRangefinderActivity.class);
                emptyResultLauncher.launch(intent);
                return;
            }
        }
        else {
            disconnectBluetooth();
            Utilities.showExternalToast(this, "Incorrect pin code entered.  Please re-scan for devices and re-select the sight.");
        }
        refreshDisplayExternal();
    }
}
