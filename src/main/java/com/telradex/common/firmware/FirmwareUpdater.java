/*
 * Runs a Bluetooth LE firmware update as an activity. It copies a firmware zip from the app's
 * assets into the cache folder, scans for the target device, connects through the bound
 * BluetoothLeFirmwareService and hands the file to the Nordic DFU library. Control passes from
 * onResume through initBluetooth and onServiceConnected to scanLeDevice(true), the permission
 * result, the scan callback and the ACTION_GATT_CONNECTED broadcast into bluetoothConnected. From
 * there the DFU progress listener finishes the activity with RESULT_OK or RESULT_CANCELED. The
 * public static fields set the matching rule, search values and file names, and must be set before
 * the activity resumes. A 15 second timer armed in onResume ends the activity with a dialog unless
 * a connection cancels it first.
 */
package com.telradex.common.firmware;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Guideline;

import com.telradex.common.R;
import com.telradex.common.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

// upgrade the firmware from an assets file (by default)
// public init variable defaults to scanning for device by name
public class FirmwareUpdater extends FirmwareActivity {

    private static final String TAG = "FirmwareUpdater";

    /**
     * Selects how onScanResult recognises the target: 1 matches the advertised name, 2 needs
     * manufacturer data plus at least one listed service UUID, and 3 needs every listed service
     * UUID; any other value rejects every result.
     */
    public static final int DEVICE_ID_NAME = 1;           // by default
    public static final int DEVICE_ID_UUID_ANY = 2;
    public static final int DEVICE_ID_UUID_ALL = 3;
    /**
     * Read on each scan result, so it must hold the wanted rule before scanning starts; being
     * static, it persists across activity instances.
     */
    public static int DeviceIdentificationMethod = DEVICE_ID_NAME;

    public static String deviceName = "ab-leica-dfu";
    /**
     * Compared with the advertised name after that name is lowercased, so only a lowercase value
     * can ever match.
     */
    public static String dfuNameSearch = "ab-leica-dfu";                            // name to search for
    /**
     * Compared case-insensitively with the string form of each advertised service UUID; under
     * DEVICE_ID_UUID_ANY an empty array matches no device, under DEVICE_ID_UUID_ALL it accepts any
     * result that has a scan record with service UUIDs.
     */
    public static String [] dfuUUIDSearch = {};        // UUID to search for (filtered for match)
    /**
     * Opened through AssetManager in LoadAssetFile; the copy lands in the cache folder under
     * firmwareDestination, the same path bluetoothConnected passes to the DFU service.
     */
    public static String firmwareSource = "";                                      // name of the source file in the asset folder (if it exists)
    public static String firmwareDestination = "firmware_file.zip";                // the temporary file to use for the update

    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;

    static BluetoothLeScanner bluetoothLeScanner;
    public String deviceAddress = "";
    private boolean pairRequest = false;
    private Timer pairingTimeout = new Timer();
    /**
     * Cleared by the pairing timeout so that a connection completing afterwards is ignored by
     * bluetoothConnected.
     */
    private boolean startFirmwareUpdate = true;
    /**
     * Set once bluetoothConnected begins; it stops a repeated connect broadcast from starting a
     * second DFU and stops onResume from re-arming the timeout.
     */
    private boolean firmwareUpdateStarted = false;
    private boolean isAllComplete = false;
    private boolean isFailed = false;
    private boolean isUpdating = false;
    private boolean isShowingRetry = false;
    /**
     * When true, a finished DFU starts another scan-and-connect round instead of finishing the
     * activity.
     */
    private boolean isUpdateMCU = false;
    private boolean isUpdateBLE = false;
    private int updatePartsTotal = 0;
    private int updatePartCurrent = 0;
    /**
     * Returned by starter.start; the validation callback pauses and resumes the transfer through
     * it.
     */
    private DfuServiceController controller;
    private AlertDialog failDialog;

    /**
     * Shown as the step counter in onCreate; with stepCurrent 2 and stepTotal 3, the two ints are
     * passed in that order to the firmware_step format string.
     */
    public static int stepCurrent = 1;
    public static int stepTotal = 1;
    private AlertDialog alertDialog;

    public FirmwareUpdater() {
        super(R.layout.activity_firmware);
    }

    /**
     * Shows an informational dialog with no follow-up action when it closes.
     */
    protected void showAlertDialog(String title, String message){
        showAlertDialog(title, message, null);
    }

    /**
     * The callback runs from the dismiss listener, so it fires however the dialog closes, not only
     * through the OK button; an exception it throws is printed and dropped. The new dialog
     * replaces any earlier reference held in alertDialog.
     */
    protected void showAlertDialog(String title, String message, Callable<Void> callWhenClosed){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(getResources().getString(R.string.dialog_ok), (di, i) -> {
                    di.dismiss();
                });

        alertDialog = builder.create();
        alertDialog.show();

        // Attaching the listener after show() still covers the later dismissal.
        alertDialog.setOnDismissListener(dialog -> {
            if(callWhenClosed != null){
                try {
                    callWhenClosed.call();
                }catch (Exception err){
                    err.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps a touch outside the window from finishing the activity.
        setFinishOnTouchOutside(false);

        TextView tv = findViewById(R.id.tv_firmware_step);
        // The counter is read once here, so changing stepCurrent or stepTotal later does not
        // refresh the label.
        tv.setText(String.format(getString(R.string.firmware_step), stepCurrent, stepTotal));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and removed in onPause, so DFU events reach this activity
        // only while it is in the foreground.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        // The timeout is armed only while no update is running; once DFU has started, a resume
        // must not end the activity 15 seconds later.
        if (!firmwareUpdateStarted) {

            if (pairingTimeout != null)
                try {
                    pairingTimeout.cancel();
                } catch (Exception ignored) {
                }

            // A cancelled Timer rejects new tasks, so a fresh one is created for every arming.
            pairingTimeout = new Timer();
            pairingTimeout.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // The TimerTask runs on the Timer's own thread, so the flag change,
                            // scan stop and dialog are posted to Utilities.UIHandler.
                            Utilities.UIHandler.post(() -> {
                                // Clearing this makes bluetoothConnected ignore a connection that
                                // completes after the timeout.
                                startFirmwareUpdate = false;
                                scanLeDevice(false);

                                showAlertDialog(
                                        getString(R.string.pairing_connectfailed_title),
                                        getString(R.string.pairing_connectfailed),
                                        () -> {
                                            // The activity ends only once the failure dialog is
                                            // dismissed.
                                            finish();
                                            return null;
                                        }
                                );
                            });
                        }
                    },
                    15000
            );
        }

        // The firmware file is rewritten on each resume before Bluetooth is bound, so it is on
        // disk before any connection can start DFU.
        LoadAssetFile();

        initBluetooth();

        // Pairs with unregisterReceiver in onPause, so the receiver is live only between resume
        // and pause.
        registerForBluetoothNotifications();
    }

    /**
     * Copies the asset named by firmwareSource into the cache folder under firmwareDestination in
     * one pass. Any IOException is printed and swallowed, so the method never reports failure to
     * onResume.
     */
    private void LoadAssetFile() {

        try {

            AssetManager assetManager = getAssets();
            InputStream inputStream = assetManager.open(firmwareSource);

            // available() is taken as the full asset length and one read() is expected to fill the
            // buffer; a mismatch is only logged.
            int size = inputStream.available();
            byte[] buffer = new byte[size];

            // Read the entire asset into a local byte buffer.
            int bytesRead = inputStream.read(buffer);
            if(size != bytesRead)
                Log.w(TAG, "Buffer does match Read Result");

            inputStream.close();

            //Create a new file that points into the cache folder
            FileOutputStream fileOutputStream = new FileOutputStream(getCacheDir()+"/" + FirmwareUpdater.firmwareDestination, false);
            // The stream was opened with append false, so an earlier copy is replaced rather than
            // extended; bluetoothConnected rebuilds the same path from getCacheDir() and
            // firmwareDestination.
            fileOutputStream.write(buffer);
            fileOutputStream.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops the timeout from firing in the background; onResume arms a new one if
        // DFU has not started.
        if (pairingTimeout != null)
            try {
                pairingTimeout.cancel();
            } catch (Exception ignored) {
            }
        unregisterReceiver(mGattUpdateReceiver);           // stop listening for GATT updates
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen stays on from start until onDestroy clears the flag, so the display does not
        // sleep during the transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The spinner stays visible until showProgress swaps it for the progress bar.
        findViewById(R.id.pb_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.cl_progress).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // The static service reference becomes null when the service disconnects; the catch
            // absorbs that case as well as any failure inside close().
            BluetoothLeFirmwareService.mBluetoothLeFirmwareService.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Called from the GATT receiver on ACTION_GATT_CONNECTED. It proceeds only if the timeout has
     * not fired and no update has begun, then cancels the timeout and configures a
     * DfuServiceInitiator for deviceAddress, which the scan callback stored. The connected device
     * is fetched from the service only to copy its name into the DFU request.
     */
    protected void bluetoothConnected() {
        Log.i("Firmware", "Start update.");

        if (startFirmwareUpdate) {
            if (firmwareUpdateStarted)
                return;
        } else {
            return;
        }

        BluetoothDevice mBluetoothDevice = BluetoothLeFirmwareService.mBluetoothLeFirmwareService.getBluetoothDevice(BluetoothLeFirmwareService.lastConnectedDevice);

        // Set before starting, so any further connect broadcast returns at the guard above.
        firmwareUpdateStarted = true;

        if (pairingTimeout != null)
            try {
                pairingTimeout.cancel();
            } catch (Exception ignored) {
            }


        if (!TextUtils.isEmpty(deviceAddress)) {
            final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress).setDeviceName(mBluetoothDevice.getName()).setKeepBond(false);

            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            // Same cache path LoadAssetFile wrote to; the zip is passed both as a Uri and as its
            // file path.
            final Uri fileLocation = Uri.fromFile(new File(getCacheDir() + "/" + firmwareDestination));
            starter.setZip(fileLocation, fileLocation.getPath());

            // Request a packet receipt notification every 50 packets.
            starter.setPacketsReceiptNotificationsEnabled(true);
            starter.setPacketsReceiptNotificationsValue(50);
            // The notification channel is created before start so the DFU service can post its
            // progress notification.
            DfuServiceInitiator.createDfuNotificationChannel(this);
            // The returned controller lets the listener below pause and resume the running
            // transfer.
            controller = starter.start(this, FirmwareUpdateService.class);

            // Swaps the spinner for an empty bar as soon as DFU is launched.
            showProgress(0);
        }
    }

    /**
     * Takes a fraction from 0 to 1 that becomes the gl_width guideline position, which sets how
     * far the bar reaches; 0.5 places the guideline at half the layout width.
     */
    private void showProgress(float progressPercent) {
        findViewById(R.id.pb_spinner).setVisibility(View.GONE);
        findViewById(R.id.cl_progress).setVisibility(View.VISIBLE);

        Guideline guideline = findViewById(R.id.gl_width);
        guideline.setGuidelinePercent(progressPercent);
    }

    /**
     * Receives DFU events between registration in onResume and removal in onPause; early stages
     * move the bar, and completion, error or abort end the activity through handleDfuSuccess or
     * handleDfuFail.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnected(final String deviceAddress) {
            // Fixed small steps show that connection and start happened before any data is sent.
            showProgress(0.01f);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            showProgress(0.02f);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // Values of 3 or less are skipped so the bar does not drop back below the 1% and 2%
            // markers; a report of 57 percent becomes 0.57.
            if (percent > 3) {
                showProgress(percent / 100.0f);
            }
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {

            Log.i(TAG, "--- NORDIC DFU Validating -----");
            // Relies on the controller set in bluetoothConnected; the transfer is paused and at
            // once resumed when validation begins.
            controller.pause();
            controller.resume();
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // The error number is printed in hex: error 26 with type 1 and message x logs as
            // ErrNum=0x1A ErrType=1 Message=x.
            String err = String.format(Locale.getDefault(), "Error! ErrNum=0x%X ErrType=%d Message=%s ", error, errorType, message);
            handleDfuFail(err);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // new Handler() binds to the calling thread's Looper, and handleDfuSuccess runs 200 ms
            // after completion instead of inside the callback.
            new Handler().postDelayed(() -> {
                handleDfuSuccess();
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            handleDfuFail(getString(R.string.firmware_aborted));
        }
    };


    /**
     * Clears isUpdateBLE, then either starts another round when isUpdateMCU is set, moving
     * updatePartCurrent from 1 to 2, or finishes with success. The next round goes through
     * scanLeDevice(true), so it again waits for the permission result before any scan.
     */
    private void handleDfuSuccess() {

        isUpdateBLE = false;

        if (isUpdateMCU) {

            // advance to the next part
            if (updatePartCurrent == 1)
                updatePartCurrent++;

            Log.i(TAG, String.format(Locale.getDefault(),"Part %d/%d - Starting Firmware Update.", updatePartCurrent, updatePartsTotal));

            // start again
            showProgress(0);

            // reset for 'scan, connect' loop
            scanLeDevice(true);

        } else {
            // on everything complete here
            handleOnSuccess();
        }
    }

    private void handleOnSuccess() {

        // RESULT_OK tells the calling activity the whole update finished.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Any DFU error or abort ends the activity with RESULT_CANCELED; the reason goes only to the
     * log, never to the user.
     */
    private void handleDfuFail(final String error) {
        Log.e(TAG, error);

        isUpdating = false;
        isFailed = false;
        isShowingRetry = false;
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    // ---Bluetooth setup---------------------------------------------------------------------------------------------------------------------
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches plain action names listed by makeGattUpdateIntentFilter; only connect and
            // disconnect are acted on. Exceptions from those handlers are logged here instead of
            // escaping onReceive.
            final String action = intent.getAction();
            try {
                if ("ACTION_GATT_CONNECTED".equals(action)) {
                    bluetoothConnected();

                } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    bluetoothDisconnected();

                } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // nothing to do
                }
            } catch (Exception e) {
                Log.e("Gatt Receiver", e.getLocalizedMessage());
            }
        }
    };


    protected void registerForBluetoothNotifications() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }
    /**
     * Five actions are listed, though the receiver acts only on connected and disconnected.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_GATT_INVALID");
        return intentFilter;
    }


    /**
     * Finishes the activity when there is no adapter or Bluetooth is off, and when an adapter
     * exists binds BluetoothLeFirmwareService; the rest of setup continues in onServiceConnected.
     */
    protected void initBluetooth() {

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // Gets the bluetooth adapter
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device. If not, stops.
        if (mBluetoothAdapter == null || (!mBluetoothAdapter.isEnabled() && mBluetoothAdapter.isEnabled())) {
            // bluetooth not available, stop
            finish();

        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                // Bluetooth is not enabled, stop
                finish();
            }

            // Prepare the bluetooth service
            Intent gattServiceIntent = new Intent(this, BluetoothLeFirmwareService.class);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Stored in a static field so the scan callback, bluetoothConnected and onDestroy
            // reach the same instance.
            BluetoothLeFirmwareService.mBluetoothLeFirmwareService = ((BluetoothLeFirmwareService.LocalBinder) service).getService();
            if (!BluetoothLeFirmwareService.mBluetoothLeFirmwareService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            } else {
                // close any connection left from a previous instance
                BluetoothLeFirmwareService.mBluetoothLeFirmwareService.close();

                // start up the callbacks
                startBluetoothScanning();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this the static reference stays null until the next successful bind.
            BluetoothLeFirmwareService.mBluetoothLeFirmwareService = null;
            // BLE dead
        }

        @Override
        public void onNullBinding(ComponentName name) {
            Log.e("BLE", "Null Binding");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.e("BLE", "Binding died.");
        }
    };

    /**
     * Request code linking requestPermissions in scanLeDevice to onRequestPermissionsResult.
     */
    private int permissionRequestBluetooth = 87;
    /**
     * Set true when startScan is called.
     */
    protected boolean scanStarted = false;

    /**
     * Returns quietly when the device has no LE scanner, leaving the pairing timeout to end the
     * activity; otherwise stores the scanner in the static field that scanLeDevice and
     * onRequestPermissionsResult use.
     */
    public void startBluetoothScanning(){

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager)getSystemService(Activity.BLUETOOTH_SERVICE)).getAdapter();

        // bluetooth le scan not available
        if(bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null)
            return;

        bluetoothLeScanner =  bluetoothAdapter.getBluetoothLeScanner();

        scanLeDevice(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode ==  permissionRequestBluetooth) {

            // scan only if no permission was denied
            boolean permissionGranted = grantResults.length > 0;
            // Any single denial cancels the scan. An empty result array, as on a cancelled
            // request, counts as denied.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    permissionGranted = false;
                    break;
                }
            }

            // A granted request still needs location services on; when they are off the user is
            // sent to location settings and no scan starts from this result.
            if (permissionGranted) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                if (locationManager.isLocationEnabled()) {

                    scanStarted = true;
                    // The scan runs without filters; every result goes to mLeScanCallback, which
                    // does the matching.
                    bluetoothLeScanner.startScan(mLeScanCallback);

                    Log.i("Bluetooth Pairing", "Scanning started.");
                } else {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    public void scanLeDevice(final boolean enable) {
        // SDK 31 and newer need the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions,
        // while older versions ask for the legacy BLUETOOTH permission alongside location.
        if (enable) {
            // The scan itself starts once the permissions are granted.
            if(Build.VERSION.SDK_INT >= 31)
                requestPermissions(new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, permissionRequestBluetooth );
            else
                requestPermissions(new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH }, permissionRequestBluetooth );

        } else {
            // The scanner is null if startBluetoothScanning returned early, and stopping is
            // skipped then.
            if (mLeScanCallback != null && bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }

            Log.i("Bluetooth Pairing", "Scanning stopped.");
        }

    }


    /**
     * Tests each scan result against the rule in DeviceIdentificationMethod; a mismatch or
     * exception returns and scanning goes on, while a match stops the scan, records deviceAddress
     * for bluetoothConnected and asks the service to connect.
     */
    ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result){
            super.onScanResult(callbackType, result);
            ScanRecord scanRecord = result.getScanRecord();

            // display device found (for debugging)
            BluetoothDevice mNewDevice = result.getDevice();
            if(mNewDevice != null && mNewDevice.getName() != null)
                Log.i("Firmware", "Found device " + mNewDevice.getName());

            switch (DeviceIdentificationMethod){

                case DEVICE_ID_NAME:
                    if(mNewDevice == null || mNewDevice.getName() == null)
                        return;

                    // Exact match after lowercasing: an advertised AB-DFU matches only a
                    // dfuNameSearch of ab-dfu.
                    if(!mNewDevice.getName().toLowerCase().equals(dfuNameSearch))
                        return;
                    break;
                case DEVICE_ID_UUID_ANY:
                    try {
                        // Results without manufacturer data under id 1306 are rejected before the
                        // UUID check.
                        byte[] dfuManufacturerData = scanRecord.getManufacturerSpecificData(1306);
                        List<ParcelUuid> dfuServiceUuids = scanRecord.getServiceUuids();

                        if(dfuManufacturerData == null)
                            return;
                        boolean isDFUServiceFound = false;
                        // Stops at the first search UUID found among the advertised ones.
                        for (String uuid_compare : dfuUUIDSearch) {
                            for (ParcelUuid uuid_found : dfuServiceUuids) {
                                if (uuid_found.toString().toUpperCase().equals(uuid_compare.toUpperCase())) {
                                    isDFUServiceFound = true;
                                    break;
                                }
                            }

                            if(isDFUServiceFound)
                                break;
                        }

                        if(!isDFUServiceFound)
                            return;

                    }catch (Exception ignored){
                        // A null scan record or UUID list throws inside the loop, and the result
                        // is skipped here.
                        return;
                    }
                    break;
                case DEVICE_ID_UUID_ALL:
                    try {
                        List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                        // Starts true, so an empty dfuUUIDSearch accepts the device.
                        boolean foundAllCompareUUIDS = true;

                        for (String uuid_compare : dfuUUIDSearch) {
                            boolean foundUUID = false;
                            for (ParcelUuid uuid_found : serviceUuids) {
                                if (uuid_found.toString().toUpperCase().equals(uuid_compare.toUpperCase())) {
                                    foundUUID = true;
                                    break;
                                }
                            }

                            // one of the UUIDs is missing, stop
                            if (!foundUUID){
                                foundAllCompareUUIDS = false;
                                break;
                            }
                        }

                        if(!foundAllCompareUUIDS)
                            return;
                    }catch (Exception exc){
                        // Exceptions such as a null scan record or UUID list reject the result.
                        return;
                    }

                    break;

                default:
                    // Unknown identification values reject every result.
                    return;
            }

            // stop scanning for devices
            scanLeDevice(false);

            // connect to found device
            deviceAddress = mNewDevice.getAddress();
            // Connection success is handled when mGattUpdateReceiver receives
            // ACTION_GATT_CONNECTED, which leads to bluetoothConnected.
            BluetoothLeFirmwareService.mBluetoothLeFirmwareService.connect(mNewDevice.getAddress());
        }
    };

    /**
     * Hook for disconnect broadcasts; empty here, so a disconnect during scanning or DFU changes
     * nothing in this class.
     */
    protected void bluetoothDisconnected() {
    }
}
