/*
 * Base screen for the device setup flow: while it is resumed it runs a BLE scan, and every 2500 ms
 * on the UI thread it drops sights and rangefinders not seen for over 5000 ms, sets the two
 * "turned on" flags from what is left and redraws through refreshDisplay. Subclasses look devices
 * up in the pruned maps, connect to one, and drive the shared progress dialogs and the pin entry
 * dialog, whose OK goes to handlePinCodeOk, which is empty here. Bonding runs on its own thread:
 * it sends commands through Global.mBluetoothLeService and then stores the bonded sight name from
 * DeviceData in Global and in preferences. onPause cancels the timer, disconnects and stops
 * scanning, so each onResume has to build a fresh Timer.
 */
package com.telmerel.bdx.DeviceSetup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telmerel.bdx.BLE.DeviceInformation;
import com.telmerel.bdx.BLE.DeviceUpgradeIgnore.DeviceUpgradeIgnore;
import com.telmerel.bdx.Boilerplate.BdxBluetoothActivity;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.MainActivity;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DeviceSetupAbstractActivity extends BdxBluetoothActivity
{
    protected static final String TAG = "DeviceSetup";
    /**
     * Opacity of setup rows: fully opaque when they can be tapped, 30% when disabled.
     */
    protected static final float ALPHA_ENABLED = 1.f;
    protected static final float ALPHA_DISABLED = .3f;

    /**
     * Age, in milliseconds, after which a device not seen in a scan is pruned from the scan lists.
     */
    private static final int DEVICE_CONNECTION_TIMEOUT = 5000;

    /**
     * Replaced on every onResume, because a java.util.Timer cannot be scheduled again once onPause
     * has cancelled it.
     */
    private Timer deviceAvailableTimer = null;
    /**
     * At half of DEVICE_CONNECTION_TIMEOUT, a device that stops advertising is pruned between 5000
     * and 7500 ms after its last scan, depending on where the check falls.
     */
    private static final int TIMER_INTERVAL = 2500;

    /**
     * Intent extra key whose value, one of the three below, tells the next setup screen whether
     * the user picked the combo, sight-only or rangefinder-only flow.
     */
    protected static final String INTENT_EXTRA_TYPE_KEY = "Type";
    protected static final String INTENT_EXTRA_TYPE_COMBO_VALUE = "Pair Combo";
    protected static final String INTENT_EXTRA_TYPE_SIGHT_VALUE = "Pair Sight";
    protected static final String INTENT_EXTRA_TYPE_RANGEFINDER_VALUE = "Pair Rangefinder";

    /**
     * Button labels that the bond screen swaps depending on whether the elite flow, which adds a
     * wind meter step, is active.
     */
    protected static final String BUTTON_TEXT_WIND_METER = "Wind Meter";
    protected static final String BUTTON_TEXT_DONE = "Done";
    protected static final String BUTTON_TEXT_NEXT = "Next";

    /**
     * Shown by showSetBondDialog and dismissed by the bond thread once the bonded name has been
     * read back.
     */
    private ProgressDialog bondingDialog;
    /**
     * Shared by the pin and data connecting messages, so dismissing it closes whichever of the two
     * is showing. Subclasses can reach it.
     */
    protected ProgressDialog pinDialog;
    /**
     * Keeps the most recently built pin entry dialog.
     */
    private AlertDialog pinEnterDialog;
    { shouldScanOnDisconnect = true; }

    /**
     * Every setup screen reports the pairing activity number to the base class.
     */
    @Override
    protected int getActivityNumber()
    {
        return Global.PAIRING_ACTIVITY;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Built once per activity because they need this Context, then configured again before
        // each show.
        bondingDialog = new ProgressDialog(this);
        pinDialog = new ProgressDialog(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Scanning starts before the timer so the sight and rangefinder maps are already filling
        // when the first prune runs.
        startBleScan();

        deviceAvailableTimer = new Timer();

        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask.run executes on the Timer's thread, so the work is posted to the UI
                // handler.
                Utilities.UIHandler.post(DeviceSetupAbstractActivity.this::removeDisconnectedDevices);
            }
        };

        // The first run is immediate, then every 2500 ms. The task runs on the Timer's own thread
        // and hands the pruning to the UI thread, which also fills the scan lists.
        deviceAvailableTimer.scheduleAtFixedRate(timerTask, 0, TIMER_INTERVAL);

        // Draws the current state right away rather than waiting for the first posted prune.
        refreshDisplay();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops further prune posts. A prune already posted to the UI handler can still run after
        // this.
        deviceAvailableTimer.cancel();
        disconnectBluetooth();
        stopBleScan();
    }

    @Override
    protected int getActivityRootLayout()
    {
        return R.id.device_setup;
    }

    protected void disableWidget(LinearLayout ll)
    {
        // Clearing the listener is what actually blocks taps. The lowered alpha only signals it.
        ll.setAlpha(ALPHA_DISABLED);
        ll.setOnClickListener(null);
    }

    protected void enableWidget(LinearLayout ll, View.OnClickListener action)
    {
        ll.setAlpha(ALPHA_ENABLED);
        ll.setOnClickListener(action);
    }

    private void removeDisconnectedDevices()
    {
        // Both lists are pruned before the flags are read, so the flags always match what the scan
        // has seen recently.
        removeTimedOutDevices(sights);
        removeTimedOutDevices(rangefinders);

        // The flags follow the map sizes. For example, if every sight has aged out,
        // hasSightTurnedOn becomes false and the subclass disables the sight row on this refresh.
        hasSightTurnedOn = sights.size() > 0;
        hasRangefinderTurnedOn = rangefinders.size() > 0;

        refreshDisplayExternal();
    }

    private void removeTimedOutDevices(Map<String, DeviceInformation> devices)
    {
        Date currentTime = new Date();
        // Keys are collected first and removed in a second loop, so the map is not changed while
        // its entry set is being iterated.
        List<String> keysToRemove = new ArrayList<String>();

        for (Map.Entry<String, DeviceInformation> device : devices.entrySet())
        {
            String scanRecord = device.getKey();
            Date scanTime = device.getValue().scanTime;

            // Strictly greater than: a device last scanned at 10000 ms is kept at 15000 ms (age
            // 5000) and removed at 15001 ms (age 5001).
            if (currentTime.getTime() - scanTime.getTime() > DEVICE_CONNECTION_TIMEOUT)
            {
                keysToRemove.add(scanRecord);
            }
        }

        for (String key : keysToRemove)
        {
            devices.remove(key);
        }
    }

    protected DeviceInformation getDeviceInformationFromSights(String deviceName)
    {
        return getDeviceInformation(deviceName, sights);
    }

    protected DeviceInformation getDeviceInformationFromRangefinders(String deviceName)
    {
        return getDeviceInformation(deviceName, rangefinders);
    }

    /**
     * Never returns null. A name missing from the map gives a new placeholder named "Null Device",
     * so callers test its fields (such as device) instead of the reference.
     */
    private DeviceInformation getDeviceInformation(String deviceName, Map<String, DeviceInformation> devices)
    {
        DeviceInformation deviceInformation = devices.get(deviceName);

        if (deviceInformation == null)
        {
            deviceInformation = new DeviceInformation("Null Device");
        }

        return deviceInformation;
    }

    protected boolean isRangefinderBondedToSight()
    {
        // True when a rangefinder is set and its stored bonded sight, which must be neither null
        // nor the text "null", equals the current sight. It is also true whenever no sight is set.
        // Example: rangefinder set, bonded "S1", sight "S1" gives true; sight "S2" gives false.
        return (Global.BDX_RANGEFINDER_NAME != null && Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME != null && !Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals("null") && Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals(Global.BDX_SIGHT_NAME)) || (Global.BDX_SIGHT_NAME == null);
    }

    protected String getBondedText()
    {
        // The strings "null", "---" and "NOT-SET" count as no bond and give the "not yet
        // connected" text. Any other non-null name is shown as "Bond: " plus the name.
        return (Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME != null && !Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals("null") && !Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals("---") && !Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals("NOT-SET")) ? "Bond: " + Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME : "( Not Yet Connected to Sight )";
    }

    protected void bondSightToRangefinder()
    {
        // The dialog is posted to the UI thread while the Bluetooth exchange runs on a separate
        // thread, so the caller does not block.
        Utilities.UIHandler.post(this::showSetBondDialog);

        Thread bondThread;
        bondThread = new Thread(() ->
        {
            // The bonding command goes first, then the request for the bonded device, whose answer
            // is then read from DeviceData.bonded_device.
            Global.mBluetoothLeService.send_bonding_command();

            Global.mBluetoothLeService.send_request_for_bonded_device(false);

            // The value is stored both in Global and as a preference so it is still there after
            // the app restarts.
            Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = DeviceData.bonded_device;
            Global.savePreference("BDX_RANGEFINDER_BONDED_SIGHT_NAME", Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME);

            dismissDialog(bondingDialog);

            // Goes through the UI handler, because this runs on the bond thread.
            refreshDisplayExternal();
        });

        bondThread.start();
    }

    /**
     * Records the chosen rangefinder name and address, together with the sight it currently
     * reports as bonded, in Global, Preferences and the saved preferences.
     */
    protected void setRangefinder(String deviceName, String rangefinderAddress)
    {
        Global.BDX_RANGEFINDER_NAME = deviceName;
        Global.rangefinderAddress = rangefinderAddress;
        Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = DeviceData.bonded_device;

        Preferences.save_rangefinder_name(selectedDevice);
        Preferences.saveSettings();

        Global.savePreference("BDX_RANGEFINDER_NAME", deviceName);
        Global.savePreference("rangefinderAddress", rangefinderAddress);
        Global.savePreference("BDX_RANGEFINDER_BONDED_SIGHT_NAME", DeviceData.bonded_device);
    }

    @Override
    protected void refreshDisplayExternal()
    {
        // Lets background threads and the timer ask for a redraw without touching views off the UI
        // thread.
        Utilities.UIHandler.post(() ->
        {
            refreshDisplay();
        });
    }

    private void showSetBondDialog()
    {
        bondingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        bondingDialog.setMessage("Bonding the selected rangefinder and sight.\n\nEnsure that the rangefinder is powered ON.\n\nPlease wait...");
        bondingDialog.setIndeterminate(true);
        bondingDialog.setCanceledOnTouchOutside(false);

        showDialog(bondingDialog);
    }

    protected void showConnectingForPinDialog(boolean isRangefinder)
    {
        // Each call starts a new thread that prepares a Looper, then configures and shows the
        // shared pinDialog.
        Thread dialogThread = new Thread(() ->
        {
            Looper.prepare();
            String device = (isRangefinder ? "rangefinder" : "sight");

            pinDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pinDialog.setMessage("Connecting and sending the pin.\n\nEnsure that the " + device + " is powered ON.\n\nPlease wait...");
            pinDialog.setIndeterminate(true);
            pinDialog.setCanceledOnTouchOutside(false);

            showDialog(pinDialog);
        });

        dialogThread.start();
    }

    protected void showConnectingForDataDialog()
    {
        Thread dialogThread = new Thread(() ->
        {
            Looper.prepare();
            pinDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pinDialog.setMessage("Checking the rangefinder's actively bonded sight.\n\nEnsure that the rangefinder is powered ON.\n\nPlease wait...");
            pinDialog.setIndeterminate(true);
            pinDialog.setCanceledOnTouchOutside(false);

            showDialog(pinDialog);
        });

        dialogThread.start();
    }

    protected void askUserForPinCode(boolean isRangefinder, String address)
    {
        // Used only in the dialog text.
        String deviceType = (isRangefinder ? "rangefinder" : "sight");

        // Whichever connecting message is open is closed before either the bricked warning or the
        // pin prompt is shown.
        dismissDialog(pinDialog);

        // A rangefinder counts as stuck mid-upgrade when its MCU firmware reads 0 but its BLE
        // firmware does not, or when Global.isBricked is set. Example: mcu 0 and ble 5 triggers
        // the check.
        if (isRangefinder && ((DeviceData.mcu_fw_version == 0 && DeviceData.ble_fw_version != 0) || Global.isBricked)) // Applies to Rangefinders Only
        {
            //send this and receive back the mcu_fw_version value so that we know the MCU's true state of functionality.
            Global.mBluetoothLeService.send_rangefinder_data_dump();
            // Blocks the calling thread for one second so that the data dump reply can update
            // DeviceData before the recheck.
            Global.sleep(1000);

            // If the dump now reports a nonzero MCU version, the check fails and the normal pin
            // prompt follows. Otherwise the pin step is abandoned.
            if ((DeviceData.mcu_fw_version == 0 && DeviceData.ble_fw_version != 0) || Global.isBricked)
            {
                displayBrickedMcu(address);
                Log.d(TAG, "MCU REQUIRES REFLASH");

                return;
            }
        }

        // The dialog is built on the UI thread because this method may be called from a background
        // thread, as the sleep above suggests.
        Utilities.UIHandler.post(() ->
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Pin Code Entry");
            alert.setMessage("Look through the selected " + deviceType + " and enter the 2-digit pin code that is displayed.  For example, if your " + deviceType + " shows PIN 18, enter the number 18.");

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            final EditText editText = new EditText(this);

            editText.setSingleLine();
            // Numeric input only, for the two-digit pin.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            linearLayout.setPadding(80, 0, 80, 0);

            linearLayout.addView(editText);
            alert.setView(linearLayout);

            alert.setPositiveButton("OK", (dialog, id) ->
            {
                handlePinCodeOk(editText);
            });

            // Backing out of the prompt drops the connection that was opened for pairing.
            alert.setOnCancelListener(dialog -> disconnectBluetooth());

            pinEnterDialog = alert.create();
            Window dialogWindow = pinEnterDialog.getWindow();

            // getWindow can return null, so the soft keyboard is forced open only when a window
            // exists.
            if (dialogWindow != null)
            {
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            showDialog(pinEnterDialog);
        });
    }

    /**
     * Empty hook. Subclasses override it to read the entered pin and act on it.
     */
    protected void handlePinCodeOk(EditText editText)
    {
    }

    private void displayBrickedMcu(String rangefinderAddress)
    {
        // The rangefinder is saved even in this state, and that happens before the ignore list
        // check, so it is kept either way.
        setRangefinder(selectedDevice, rangefinderAddress);

        // Ignored devices return here without the warning and without the redraw at the end of
        // this method.
        if (DeviceUpgradeIgnore.getInstance().containsDevice(selectedDevice))
        {
            //skip the warning for devices on the upgrade ignore list
            return;
        }

        Utilities.UIHandler.post(() ->
        {
            dismissDialog(pinDialog);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Update Rangefinder Firmware");
            alert.setMessage("WARNING: It is has been detected that your rangefinder has not completed a firmware update.  You must finish this upgrade before proceeding.  You must go to the RANGEFINDERS page in this application and complete the upgrade process.");
            // OK closes this setup screen and sends the user to MainActivity to finish the
            // firmware upgrade.
            alert.setPositiveButton("OK", (dialog, id) ->
            {
                dialog.cancel();

                finish();

                Intent myIntent = new Intent();
                myIntent.setClass(this, MainActivity.class);

                emptyResultLauncher.launch(myIntent);
            });

            Dialog dialog = alert.create();
            showDialog(dialog);
        });

        refreshDisplayExternal();
    }

    protected void connect(BluetoothDevice device)
    {
        // Drops any current link and waits 250 ms before a new target is recorded.
        disconnectBluetooth();
        Global.sleep(250);

        Global.BDX_DEVICE = device.getName();

        // Only records the target. Nothing in this method opens the connection itself.
        deviceToConnect = device;
    }
}
