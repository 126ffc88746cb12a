/*
 * Base activity that scans for BLE sights, rangefinders and wind meters, records each sighting in
 * shared static maps, and connects to a rangefinder on request. Scan results go through
 * parseScanResults, which fills the maps, broadcasts a device-available intent on a first sighting
 * and, after a connection request, hands the rangefinder to the connection thread through
 * deviceToConnect. A background loop started in onResume polls volatile flags set by the broadcast
 * receiver and by scanning. It reconnects, sends unlock and query commands once GATT connects,
 * calls deviceReady, dismisses the wait dialog and asks for display refreshes. onPause stops the
 * loop, the receiver, the heartbeat timer and the scan, so onResume and onPause must pair.
 */
package com.telmerel.bdx.Boilerplate;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.BLE.BtDeviceNames;
import com.telmerel.bdx.BLE.BtServiceCommands;
import com.telmerel.bdx.BLE.DeviceInformation;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BdxBluetoothActivity extends BdxActivity {
    private static final String TAG = "BdxBluetoothActivity";
    /**
     * Keyed by advertised device name, so a device seen again replaces its entry (with the new
     * RSSI) while LinkedHashMap keeps first-seen order. The maps are static, so the lists survive
     * across activity instances and subclasses.
     */
    protected static Map<String, DeviceInformation> sights = new LinkedHashMap<>();
    protected static Map<String, DeviceInformation> rangefinders = new LinkedHashMap<>();
    protected static Map<String, DeviceInformation> windMeters = new LinkedHashMap<>();
    protected ProgressDialog connectionDialog;

    protected String selectedDevice;
    protected String selectedAddress;
    /**
     * Heartbeat period in milliseconds, unless a subclass overrides runGetHeartbeatInterval.
     */
    private static final int CONNECTION_INTERVAL = 15_000;

    private static final String ACTION_DEVICE_AVAILABLE = "com.telmerel.bdx.ACTION_DEVICE_AVAILABLE";

    /**
     * Read by the receiver: when true, a GATT disconnect or connect timeout restarts scanning.
     */
    protected boolean shouldScanOnDisconnect = false;
    /**
     * Set by connectToRangefinder and cleared by the first rangefinder scan result, so only one
     * device is queued per request.
     */
    protected boolean shouldConnectToRangefinder = false;

    /**
     * Non-null from connectDevice until a disconnect or timeout broadcast; the loop sends
     * connection commands only while it is set.
     */
    protected volatile BluetoothDevice connectedDevice = null;
    /**
     * Handoff from the scan callback to the connection thread, which consumes and clears it.
     */
    protected BluetoothDevice deviceToConnect = null;

    private Timer connectionTimer = null;
    /**
     * Set on the receiver or loop thread and consumed once by the connection loop, which clears
     * each flag before acting on it.
     */
    private volatile boolean shouldHandleConnectionMessages = false;
    private volatile boolean shouldDeviceReady = false;
    private volatile boolean shouldDismissConnectionDialog = false;

    private volatile boolean isReady = false;

    private Thread connectionThread = null;
    /**
     * Cleared by onPause; the running loop sees it on its next pass and exits.
     */
    private volatile boolean isRunConnectionThread = true;

    private Thread demoThread = null;
    private volatile boolean isRunDemoThread = true;

    /**
     * Keeps startBleScan from registering the callback a second time while a scan runs.
     */
    private boolean isScanStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialog = new ProgressDialog(this);
        checkForBle();
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceiver(broadcastReceiver, new IntentFilter(ACTION_DEVICE_AVAILABLE), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(broadcastReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECTED"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(broadcastReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_DISCONNECTED"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(broadcastReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT"), Context.RECEIVER_NOT_EXPORTED);
        // Clears pending work so flags left from before the pause are not acted on after resume.
        shouldHandleConnectionMessages = false;
        shouldDeviceReady = false;
        shouldDismissConnectionDialog = false;
        isRunConnectionThread = true;
        isRunDemoThread = true;
        runThreads();
        refreshDisplay();

        // A new Timer is needed on each resume because a cancelled Timer cannot be rescheduled.
        // The first heartbeat runs at once (delay 0) on the timer's own thread, not the UI thread.
        connectionTimer = new Timer();
        connectionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runHeartbeat();
            }
        }, 0, runGetHeartbeatInterval());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The loop threads notice these on their next pass; they are not joined here.
        isRunConnectionThread = false;
        isRunDemoThread = false;
        unregisterReceiver(broadcastReceiver);
        connectionTimer.cancel();
        stopBleScan();
    }


    protected BluetoothLeService getBluetoothLeService() {
        return Global.mBluetoothLeService;
    }


    /**
     * finish() does not return from this method, so the adapter lookup below still runs; the null
     * checks keep it from failing when no adapter exists.
     */
    private void checkForBle() {
        // Verify that the device supports Bluetooth LE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Utilities.showExternalToast(this, "BLE is not supported...");

            finish();
        }

        // Initializes a Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter bluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;

        if (bluetoothAdapter == null) {
            Utilities.showExternalToast(this, "BLE is not supported...");

            finish();
        }

        // Ensures Bluetooth is enabled on the device.
        if ((bluetoothAdapter != null) && !bluetoothAdapter.isEnabled()) {
            // Asks the user to turn Bluetooth on; the result goes to the inherited
            // bluetoothResultLauncher.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            bluetoothResultLauncher.launch(intent);
        }
    }

    protected void showWaitDialog(String message) {
        // Posted to the UI handler so the connection and timer threads can call this. The one
        // ProgressDialog instance is reused for every message.
        Utilities.UIHandler.post(() -> {
            connectionDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            connectionDialog.setMessage(message);
            connectionDialog.setIndeterminate(true);
            connectionDialog.setCanceledOnTouchOutside(false);
            showDialog(connectionDialog);
        });
    }

    protected void showConnectingDialog() {
        showWaitDialog(
            "Waiting for a connection to " + Global.BDX_RANGEFINDER_NAME +
            ".\n\n" +
            "Please ensure that the rangefinder is powered ON."
        );
    }

    protected void dismissDialog(Dialog dialog) {
        // Posted to the UI handler because the connection loop calls this from a background
        // thread.
        Utilities.UIHandler.post(dialog::dismiss);
    }

    /**
     * The link is made later: the scan queues the first rangefinder it sees, and the connection
     * loop connects to it.
     */
    protected void connectToRangefinder() {
        shouldConnectToRangefinder = true;
        startBleScan();
        showConnectingDialog();
    }


    protected void disconnectRangefinder() {
        // Unlike disconnectBluetooth, this neither closes the service nor restarts scanning.
        getBluetoothLeService().disconnect();
    }

    /**
     * Run before each connection attempt. It drops any existing link, marks Global as not
     * connected, then resumes scanning so devices keep being listed.
     */
    protected void disconnectBluetooth() {
        BluetoothLeService pService = getBluetoothLeService();
        if (pService != null) {
            pService.disconnect();
            pService.close();
        }
        Global.btConnected = false;
        startBleScan();
    }


    /**
     * If the service is absent this returns without connecting, and the loop still clears
     * deviceToConnect.
     */
    private void connectDevice(BluetoothDevice device) {
        BluetoothLeService pService = getBluetoothLeService();
        if (pService == null) {
            return;
        }

        connectedDevice = device;
        selectedDevice = device.getName();
        selectedAddress = device.getAddress();
        Global.BDX_DEVICE = selectedDevice;

        // Type 1 marks a rangefinder, and 2 any other recognised name.
        Global.connected_device_type = Global.isRangefinder(selectedDevice) ? 1 : 2;
        pService.connect(this, device);
        Log.i(TAG, String.format("Attempting a connection to (%s)-(%s)", selectedDevice, selectedAddress));
    }


    /**
     * Stopping needs the same callback object that startBleScan registered.
     */
    protected void stopBleScan() {
        BluetoothLeService pService = getBluetoothLeService();
        if (pService == null) return;
        if (pService.bluetoothLeScanner != null) {
            pService.bluetoothLeScanner.stopScan(bleScanCallback);
            isScanStarted = false;
        }
    }

    protected void startBleScan() {
        BluetoothLeService pService = getBluetoothLeService();
        if (pService != null && (!isScanStarted)) {
            // The empty filter list reports every advertising device; matching by name happens in
            // parseScanResults.
            List<ScanFilter> filters = new ArrayList<>();
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            // Low-latency mode reports devices fastest, at a higher power cost.
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings settings = settingsBuilder.build();
            pService.bluetoothLeScanner.startScan(filters, settings, bleScanCallback);
            isScanStarted = true;
        }
    }

    /**
     * Single and batched results both go through parseScanResults; a failure is only logged, and
     * isScanStarted stays set.
     */
    private final ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            parseScanResults(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);

            for(ScanResult result: results)
            {
                parseScanResults(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "Scan failed with error code " + errorCode);
        }
    };


    /**
     * Only names recognised as a sight, rangefinder or wind meter are stored, and one name can
     * land in more than one map.
     */
    private void parseScanResults(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String deviceName = device.getName();
        if(deviceName != null) {
            Log.i("BDX Scan", deviceName);
            }

        if(deviceName != null && (Global.isSight(deviceName) || Global.isRangefinder(deviceName) || BtDeviceNames.isWindMeter(deviceName))) {
            // Checked before the puts so a broadcast goes out only on a name's first appearance. A
            // device advertising three times gives three map updates but one broadcast.
            boolean wasDeviceAlreadyFound = sights.containsKey(deviceName) || rangefinders.containsKey(deviceName) || windMeters.containsKey(deviceName);
            DeviceInformation deviceInformation = new DeviceInformation(device, result.getRssi());
            if (Global.isSight(deviceName)) { // sight
                hasSightTurnedOn = true;
                sights.put(deviceName, deviceInformation);
            }

            boolean isRangefinder = Global.isRangefinder(deviceName);

            if (isRangefinder || isRangefinder && deviceName.contains("UPDATE")) {
                hasRangefinderTurnedOn = true;
                rangefinders.put(deviceName, deviceInformation);
            }
            if(BtDeviceNames.isWindMeter(deviceName)) {
                windMeters.put(deviceName, deviceInformation);
            }

            if (!wasDeviceAlreadyFound) {
                broadcastUpdate();
            }
            // The first rangefinder seen after a request wins; later rangefinders are ignored
            // until connectToRangefinder is called again.
            if (shouldConnectToRangefinder && isRangefinder) {
                shouldConnectToRangefinder = false;
                deviceToConnect = device;
            }
        }
    }


    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched with contains, with disconnect and timeout tested first. The
            // receiver only sets flags, and the connection loop does the work.
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            Log.i(TAG, action);

            if (action.contains("com.telmerel.bdx.ACTION_GATT_DISCONNECTED") || action.contains("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT")) {
                if (shouldScanOnDisconnect) {
                    startBleScan();
                }
                isReady = false;
                connectedDevice = null;
            } else if (action.contains("com.telmerel.bdx.ACTION_GATT_CONNECTED")) {
                shouldDismissConnectionDialog = true;
                isReady = true;
                shouldHandleConnectionMessages = true;
            }
            // Every non-null action, including device-available broadcasts, asks the loop for a
            // display refresh.
            DeviceData.refreshDisplay = true;
        }
    };

    /**
     * Read once per onResume, when the timer is scheduled.
     */
    protected int runGetHeartbeatInterval() {
        return CONNECTION_INTERVAL;
    }

    /**
     * Called on the Timer thread once per interval while the activity is resumed; empty unless
     * overridden.
     */
    protected void runHeartbeat() {

    }

    /**
     * Called on the connection thread once per connection, after the unlock commands. For Elite
     * devices it also waits until Global.hasReceivedWindMeter is set.
     */
    protected void deviceReady() {

    }

    /**
     * Runs on the connection thread after a GATT connect has been reported and Global shows a
     * settled link. The commands sent depend on the device name stored by connectDevice.
     */
    private void handleConnectionMessages() {
        // Unlock device
        BluetoothLeService pService = getBluetoothLeService();
        pService.send_unlock_code(Global.BDX_DEVICE);

        if(BtDeviceNames.isKSeries(Global.BDX_DEVICE)) {
            new BtServiceCommands(pService).sendGetTemperatureOverride();
            new BtServiceCommands(pService).sendGetEnvironment();
        }

        if(BtDeviceNames.isElite(Global.BDX_DEVICE)) {
            new BtServiceCommands(pService).sendGetWindMeter();
        }
    }

    private synchronized void runThreads() {
        if (connectionThread == null) {
            connectionThread = new Thread(() -> {
                // Prepares a Looper for this thread; the loop below polls flags instead of running
                // it.
                Looper.prepare();
                while (isRunConnectionThread) {
                    // A queued device takes priority: disconnect, wait 150 ms, connect, wait 250
                    // ms, then skip the rest of this pass.
                    if(deviceToConnect != null) {
                        disconnectBluetooth();
                        Global.sleep(150);
                        connectDevice(deviceToConnect);
                        deviceToConnect = null;
                        Global.sleep(250);
                        continue;
                    }

                    // Elite devices wait for the wind meter reply before deviceReady; others go
                    // ahead on the pass after the commands are sent.
                    if (shouldDeviceReady && (!BtDeviceNames.isElite(Global.BDX_DEVICE) || Global.hasReceivedWindMeter)) {
                        shouldDeviceReady = false;
                        deviceReady();
                    }
                    // A bricked device also closes the wait dialog.
                    if (Global.isBricked) {
                        shouldDismissConnectionDialog = true;
                    }
                    if (shouldDismissConnectionDialog) {
                        shouldDismissConnectionDialog = false;
                        dismissDialog(connectionDialog);
                    }

                    // Needs the broadcast flag and Global's connected state with connecting
                    // finished. It then sets shouldDeviceReady so that deviceReady can run on a
                    // later pass.
                    if (connectedDevice != null && shouldHandleConnectionMessages && Global.btConnected && !Global.device_connecting) {
                        shouldHandleConnectionMessages = false;
                        shouldDeviceReady = true;

                        handleConnectionMessages();
                    }
                    if (DeviceData.refreshDisplay) {
                        DeviceData.refreshDisplay = false;
                        refreshDisplayExternal();
                    }
                    // Polling period: each flag is handled within about 250 ms of being set.
                    Global.sleep(250);
                }
                // Clearing this lets the next onResume start a new thread. If the activity resumed
                // after the loop saw the flag but before this point, a new thread is started here.
                synchronized (this) {
                    connectionThread = null;
                    if (isRunConnectionThread) {
                        runThreads();
                    }
                }
            }); // Use a separate thread to avoid blocking the main thread
            connectionThread.start();
        }

    }


    /**
     * Every 1.5 s it adds a fixed sight, then on a later pass a fixed rangefinder, broadcasting
     * after each so the lists fill without hardware. Once both are present it only sleeps until
     * isRunDemoThread is cleared.
     */
    private void runDemoLoop() {
        Looper.prepare();

        while (isRunDemoThread) {
            Global.sleep(1500);
            if (!hasSightTurnedOn) {
                sights.put("S3BDX-0000842", new DeviceInformation("S3BDX-0000842"));
                hasSightTurnedOn = true;
                broadcastUpdate();
            } else if (!hasRangefinderTurnedOn) {
                rangefinders.put("K1600BDX-000013", new DeviceInformation("K1600BDX-000013"));
                hasRangefinderTurnedOn = true;
                broadcastUpdate();
            }
        }
        demoThread = null;
    }

    /**
     * Received by broadcastReceiver while resumed, which for this action only sets the display
     * refresh flag.
     */
    private void broadcastUpdate() {
        sendBroadcast(new Intent(ACTION_DEVICE_AVAILABLE));
    }
}
