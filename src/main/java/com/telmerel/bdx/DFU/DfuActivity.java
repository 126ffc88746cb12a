/*
 * Runs a firmware update of the stored rangefinder or sight over Bluetooth LE in up to two parts:
 * a radio firmware zip sent through the Nordic DFU library's DfuService, and for some rangefinders
 * a microcontroller image sent by McuBoot over the app's own link. onCreate reads the intent
 * extras, copies the chosen bundled assets into the cache directory and shows the progress dialog,
 * and onResume registers the broadcast receiver and DFU listener and starts a scan. The scan
 * callback matches devices by name and address, either connecting to send the unlock and
 * update-mode commands or starting the DFU on the device's update name. Success, failure and
 * timeout paths share the flags isUpdating, isFailed, isAllComplete and isShowingRetry, which
 * decide whether later scan results are acted on.
 */
package com.telmerel.bdx.DFU;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.BLE.Library.BleManagerCustom;
import com.telmerel.bdx.BLE.Library.BleManagerCustomCallbacks;
import com.telmerel.bdx.BLE.Library.BluetoothCommQueue;
import com.telmerel.bdx.BLE.Library.BluetoothCommQueueCallback;
import com.telmerel.bdx.BLE.Library.McuBoot;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Tracking.TrackUpgradeTask;
import com.telmerel.bdx.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 *
 * Used for Firmware Update of Rangefinders and Sight Magnification Upgrades
 *
 * DFU = Device Firmware Update
 *
 */

public class DfuActivity extends AppCompatActivity implements BootProgress, BluetoothCommQueueCallback , BleManagerCustomCallbacks {

    private static final String TAG ="DfuActivity" ;

    // Intent Extra Strings
    public static final String EXTRAS_UPDATE_MCU = "UPDATE_MCU";        // boolean
    /**
     * Read with getBooleanExtra and a default of true, so a caller that leaves it out still gets
     * the radio firmware part.
     */
    public static final String EXTRAS_UPDATE_BLE = "UPDATE_BLE";        // boolean
    /**
     * onCreate calls contains on this extra's value to choose between the KILO and S3 branches, so
     * the caller must supply it.
     */
    public static final String EXTRAS_UPDATE_TYPE = "UPDATE_TYPE";      // string
    /**
     * Read only on the S3 branch; its value must contain one of the seven magnification constants
     * below, or onCreate finishes the activity.
     */
    public static final String EXTRAS_UPDATE_SIGHTMAG = "UPDATE_SIGHTMAG"; //string
    public static final String EXTRAS_UPDATE_TYPE_KILO = "UPDATE_TYPE_KILO"; //string
    public static final String EXTRAS_UPDATE_TYPE_S3 = "UPDATE_TYPE_S3"; //string

    /**
     * These constants pick which bundled zip onCreate copies; the three S6 values all map to the
     * same asset.
     */
    public static final String EXTRAS_UPDATE_SIGHTMAG_8X = "EXTRAS_UPDATE_SIGHTMAG_8X"; //string
    public static final String EXTRAS_UPDATE_SIGHTMAG_10X = "EXTRAS_UPDATE_SIGHTMAG_10X"; //string
    public static final String EXTRAS_UPDATE_SIGHTMAG_14X = "EXTRAS_UPDATE_SIGHTMAG_14X"; //string
    public static final String EXTRAS_UPDATE_SIGHTMAG_20X = "EXTRAS_UPDATE_SIGHTMAG_20X"; //string

    public static final String EXTRAS_UPDATE_SIGHTMAG_S6_12X = "EXTRAS_UPDATE_SIGHTMAG_S6_12X"; //string
    public static final String EXTRAS_UPDATE_SIGHTMAG_S6_18X = "EXTRAS_UPDATE_SIGHTMAG_S6_18X"; //string
    public static final String EXTRAS_UPDATE_SIGHTMAG_S6_30X = "EXTRAS_UPDATE_SIGHTMAG_S6_30X"; //string

    /**
     * Empty until onCreate reads EXTRAS_UPDATE_SIGHTMAG on the S3 branch; the rangefinder branches
     * never read it.
     */
    private String SightMag = "";

    /**
     * Decides which stored name and address are targeted, which name the unlock code is built
     * from, and which address bleConnect uses when the scan finds the normally named device.
     */
    private enum DeviceType_t {
        DEVICE_NONE,
        DEVICE_IS_KILO,
        DEVICE_IS_S3
    }

    private DeviceType_t DeviceType = DeviceType_t.DEVICE_NONE;

    /**
     * Absolute cache paths of the copied MCU images; the bank 2 path is set only when a second
     * bank asset was opened, which happens for version prefixes 10 and 16.
     */
    private String mMCUFilePath;
    private String mMCUFilePathBank2;
    /**
     * Together these act as the list of pending parts: RunCurrentUpdate does the BLE part first,
     * handleDfuSuccess clears isUpdateBLE and handleMcuSuccess clears isUpdateMCU.
     */
    private boolean isUpdateMCU = false;
    private boolean isUpdateBLE = false;

    /**
     * Created with the activity, so it posts ScanTimeout on the main looper; the same handler is
     * used to remove pending timeouts on connect, disconnect and scan stop.
     */
    private final Handler scanTimeoutHandler = new Handler();
    private BluetoothCommQueue mBleCommQueue;
    private DfuServiceInitiator starter;
    /**
     * Returned by initiator.start in startNordicDFU; the progress listener pauses and resumes
     * through it during validation, and onDestroy aborts through it.
     */
    private DfuServiceController controller;
    private McuBoot mcuBoot;
    /**
     * Static and shared between instances; onResume fetches it again because onDestroy sets it to
     * null.
     */
    private static BluetoothLeScanner bluetoothLeScanner;

    /**
     * Kept so handleDfuFail and handleDfuTimeout can cancel an earlier failure dialog before
     * showing another.
     */
    private AlertDialog failDialog;
    private ProgressDialog dfuDialog;

    /**
     * Address of the target as stored in Global; scan results are matched against it with contains
     * rather than equality.
     */
    private String mBleAddress;
    private String mBleName;
    private BluetoothLeService mBluetoothLeService;
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Cache copy of the radio firmware zip written in onCreate and handed to startNordicDFU.
     */
    private File UpdateFile;
    /**
     * Used only in log text; a BLE update counts as part 1, and handleDfuSuccess moves
     * updatePartCurrent to 2 when an MCU part follows.
     */
    private int updatePartsTotal = 0;
    private int updatePartCurrent = 0;
    private final boolean isUsingBleManager = false;
    /**
     * Set in handleOnSuccess; once true the scan callback, StartMCUBoot and handleDfuTimeout all
     * stop acting.
     */
    private boolean isAllComplete = false;
    /**
     * Set by handleDfuFail and handleDfuTimeout and cleared by their Retry buttons; while true the
     * scan callback ignores results.
     */
    private boolean isFailed = false;
    private BleManagerCustom mBleManager;

    /**
     * Receives progress from the DFU service for the running update and drives dfuDialog; connect
     * and start events set the bar to 1 and 2.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnected(@NonNull final String deviceAddress){
            dfuDialog.setProgress(1);
        }

        @Override
        public void onDfuProcessStarting(@NonNull final String deviceAddress) {
            dfuDialog.setProgress(2);
        }

        @Override
        public void onProgressChanged(@NonNull final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed,
                                      final int currentPart, final int partsTotal) {
            // Library percentages of 3 or less are skipped so the bar stays at the early 1 and 2
            // markers instead of falling back to 0.
            if( percent > 3)
                dfuDialog.setProgress(percent);
        }

        @Override
        public void onFirmwareValidating(@NonNull final String deviceAddress) {

            Log.i("DfuActivity","--- NORDIC DFU Validating -----");

            controller.pause();
            controller.resume();
        }

        @Override
        public void onError(@NonNull final String deviceAddress, final int error, final int errorType, final String message) {
            // For example error 4096 with type 1 gives "ErrNum=0x1000 ErrType=1 ..." as the text
            // shown in the failure dialog.
            String error_str = String.format(Locale.getDefault(),"Error! ErrNum=0x%X ErrType=%d Message=%s ",error,errorType,message);
            handleDfuFail(error_str);
        }
        @Override
        public void onDfuCompleted(@NonNull final String deviceAddress) {
            // handleDfuSuccess runs 200 ms later on the looper of the thread that delivered the
            // callback.
            new Handler().postDelayed(() -> handleDfuSuccess(), 200);
        }

        @Override
        public void onDfuAborted(@NonNull final String deviceAddress) {
            handleDfuFail("Upgrade Aborted..");
        }
    };

    /**
     * Set when ScanTimeout fires and cleared whenever scanForDFULeDevice(true) runs; while set,
     * scan results are dropped.
     */
    boolean isScanTimedOut = false;

    /**
     * Fires 10 s after a scan starts; when none of the three conditions holds it checks again
     * after another 10 s. handleDfuTimeout itself returns while isAllComplete or isUpdating is
     * set, so the timeout dialog appears only when the DFU activity is current and no update is
     * running, although isScanTimedOut is set in every case.
     */
    Runnable ScanTimeout = new Runnable() {
        public void run() {
            if( isAllComplete || isUpdating || Global.ActivityNumber == Global.DFU_ACTIVITY) {

                isScanTimedOut = true;
                handleDfuTimeout();

            } else {
                // Check again in 10 more seconds.
                scanTimeoutHandler.postDelayed(ScanTimeout, 10000);
            }
        }
    };

    /**
     * mScanning is true between a scan start and stop, and results are ignored while it is false;
     * isUpdating is set as soon as a match starts a connect or DFU so that later results do not
     * start a second one.
     */
    Boolean mScanning = false;
    Boolean isUpdating = false;
    Boolean isShowingRetry = false;

    /**
     * Counts every delivered result, including ignored ones, and is reset when the scan stops;
     * scanForDFULeDevice uses it to tell whether a running scan has already reported something.
     */
    int scan_cnt = 0;

    ScanCallback mLeScanCallbackDFU = new ScanCallback() {

        // Decides from one advertisement what to do next: drop it, connect to the normally named
        // device to send the update commands, start the DFU on a device advertising an update
        // name, or, for an MCU-only update, connect to the stored rangefinder.
        public void onScanResult(int callbackType, @NonNull ScanResult result) {

            // The device name is used for matching; the scan record name is only logged.
            String rxDeviceName = result.getDevice().getName();
            String scanDeviceName = result.getScanRecord().getDeviceName();
            String deviceAddress = result.getDevice().getAddress();
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            int flags = result.getScanRecord().getAdvertiseFlags();

            scan_cnt++;

            if( rxDeviceName == null) return;
            if( mBluetoothLeService == null) return;

            if (isScanTimedOut) {

                return;
            }

            // Is This a Scan Data or Garbage Scan Record???
            if ((flags & 0x4) == 0x4) {

                if (uuids == null) return;
            }

            // Results are acted on only while this activity is the one recorded as current, which
            // onCreate and onResume set.
            if( Global.ActivityNumber != Global.DFU_ACTIVITY)
                return;

            // Only while no retry or failure dialog is showing
            if( false == isShowingRetry && false == isFailed) {


                if (!isUpdateMCU && !isUpdateBLE)
                    return; // nothing to do

                if (!mScanning)
                    return;

                // A live link, a running update or a finished job means a match has already been
                // acted on, so further results are ignored until one of these is reset.
                if(Global.btConnected == true || isUpdating || isAllComplete) return;

                // set scan log marker
                if (rxDeviceName.contains("BDX") || rxDeviceName.contains("-UPDATE")) {

                    Log.d("DFU Scan", String.format("Scanned Device Found - Name(%s) ScanName(%s)", rxDeviceName, scanDeviceName));
                }

                // BLE path: the device first shows up under its normal name and is connected to
                // for the unlock and update-mode commands, then after the disconnect it reappears
                // under an update name and the DFU is started on it.
                if(isUpdateBLE) {

                    if( isFailed) {

                        Log.i("DfuActivity", "Cannot connect to scanned device - handling fail screen");
                    }

                    // Compare the address without its first and last two characters
                    int length = deviceAddress.length();
                    // For "AA:BB:CC:DD:EE:FF" (length 17) this gives substring(2, 15) =
                    // ":BB:CC:DD:EE:", so an update device whose first and last bytes differ from
                    // the stored address still matches.
                    String nordicAddress = deviceAddress.substring(2, length - 2);

                    boolean kilo_match_found = false;
                    // Is this a KILO???
                    if (rxDeviceName.equals("KILO-UPDATE") ||
                            rxDeviceName.contains("K1600-UPDATE") ||
                            rxDeviceName.contains("K2200-UPDATE") ||
                            rxDeviceName.contains("K2800-UPDATE") ||
                            rxDeviceName.contains("K3000-UPDATE") ||
                            rxDeviceName.contains("K3KBE-UPDATE") ||
                            rxDeviceName.contains("K3KM-UPDATE") ||
                            rxDeviceName.contains("K4K-UPDATE") ||
                            rxDeviceName.contains("K5K-UPDATE") ||
                            rxDeviceName.contains("K6K-UPDATE") ||
                            rxDeviceName.contains("K6KHDX-UPDATE") ||
                            rxDeviceName.contains("K6K10X-UPDATE") ||
                            rxDeviceName.contains("K8K-UPDATE") ||
                            rxDeviceName.contains("K10K-UPDATE") ||
                            rxDeviceName.contains("K10KG2-UPDATE") ||
                            rxDeviceName.contains("KILOTAC-UPDATE")
                    ) {
                        if (mBleAddress.contains(nordicAddress)) {

                            Log.d("DFU Scan", "DFU \"KILO-UPDATE\" Device found.");

                            // Chosen from DeviceData.bMDVersion and passed to
                            // setPacketsReceiptNotificationsValue: 2 by default, 0 when the
                            // version is above 2.0.
                            int KILO_PACKET_VALUE = 2;
                            if( DeviceData.bMDVersion > 2.0)
                                KILO_PACKET_VALUE = 0;

                                isUpdating = true;
                                kilo_match_found = true;

                                // The app's own link is dropped first, and the DFU starts 50 ms
                                // later through a Handler on the calling thread's looper.
                                bleDisconnect();

                                // The lambda can only capture an effectively final local, so the
                                // value is copied into one.
                                final int packetSendValue = KILO_PACKET_VALUE;

                                Handler updateHandler = new Handler();
                                updateHandler.postDelayed(() -> startNordicDFU(UpdateFile, deviceAddress, rxDeviceName, packetSendValue), 50);


                        }
                    }

                    // No update-name match, so the result is checked against the normal stored
                    // name and then against the two sight update names.
                    if (!kilo_match_found) {    // Else match S3 Scope strings

                        // Connect to the device to put it into DFU mode
                        if (rxDeviceName.equals(mBleName) && mBleAddress.contains(deviceAddress)) {

                            Log.d("DfuActivity", "Connecting to Start DFU Mode.");

                            isUpdating = true;
                            if( DeviceType == DeviceType_t.DEVICE_IS_S3 ){

                                Global.connected_device_type = 2;
                                bleConnect(Global.sightAddress);

                            } else if( DeviceType == DeviceType_t.DEVICE_IS_KILO){

                                Global.connected_device_type = 1;
                                bleConnect(Global.rangefinderAddress);
                            }

                            // Skips the update-name checks below, since this result is the
                            // normally named device.
                            return;
                        }

                        // Process SightMag Upgrade
                        if (rxDeviceName.equals("BDX3-UPDATE") && mBleAddress.contains(nordicAddress)) {

                            Log.d("DFU Scan", "DFU \"BDX3-UPDATE\" Device found.");

                            isUpdating = true;

                            bleDisconnect();
                            new Handler().postDelayed(() -> startNordicDFU(UpdateFile, deviceAddress, rxDeviceName, 2), 50);

                        } else if (rxDeviceName.equals("S6-UPDATE") && mBleAddress.contains(nordicAddress)) {

                            Log.d("DFU Scan", "DFU \"S6-UPDATE\" Device found.");

                            isUpdating = true;

                            bleDisconnect();
                            new Handler().postDelayed(() -> startNordicDFU(UpdateFile, deviceAddress, rxDeviceName, 0), 50);
                        }
                    }
                } else if (isUpdateMCU) {

                    // If procuring a Global Service - return immediately - must wait for response
                    if (Global.mBluetoothLeService != null && Global.mBluetoothLeService.isConnecting)
                        return;

                    if (Global.btConnected == true) return;

                    if (deviceAddress.contains(Global.rangefinderAddress)) {

                        Log.d("DfuActivity", "DFU MCU Update Device found.");

                        isUpdating = true;
                        Global.connected_device_type = 1;
                        bleConnect(Global.rangefinderAddress);
                    }
                }  // if ( isUpdateMCU)
            }
        }
    };

    /**
     * Registered five times in onResume, once per action, and removed in onPause; actions are
     * matched with contains on the action string.
     */
    private final BroadcastReceiver dfuBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (action.contains("com.telmerel.bdx.ACTION_GATT_CONNECTED")) {

                // A connection means the device was found, so the pending scan timeout is
                // cancelled.
                scanTimeoutHandler.removeCallbacks(ScanTimeout);

                if( isUpdateMCU && ! isUpdateBLE)
                    update_mcuboot_progress(1);

            } else if (action.contains("com.telmerel.bdx.ACTION_GATT_DISCONNECTED")) {

                // A disconnect in the middle of an MCU upload closes McuBoot and reports a
                // failure; the rescan below still starts, but results are ignored while isFailed
                // is set until Retry.
                if (mcuBoot != null && mcuBoot.isBootMode) {
                    mcuBoot.close();
                    handleDfuFail("Cancelling MCU Boot while upload in Progress!");
                }

                scanTimeoutHandler.removeCallbacks(ScanTimeout);

                Log.e(TAG, "ACTION_GATT_DISCONNECTED");
                // Any disconnect restarts scanning; after the update-mode command this is how the
                // device is found again under its update name.
                scanForDFULeDevice(true);

            } else if (action.contains("com.telmerel.bdx.ACTION_GATT_READY")) {

                if( isUpdateMCU && ! isUpdateBLE)
                    update_mcuboot_progress(2);

                // With a BLE part pending, the unlock command is sent first and RunCurrentUpdate
                // follows from its reply; otherwise the MCU upload starts now.
                if (isUpdateBLE) {

                    SendUnlockString();

                } else {

                    RunCurrentUpdate();
                }

            } else if (action.contains("com.telmerel.bdx.ACTION_DATA_AVAILABLE")) {

                // Incoming text goes to both consumers: the command queue that waits for replies,
                // and McuBoot while it is in boot mode.
                String rxLine = intent.getStringExtra("com.telmerel.bdx.EXTRA_DATA");

                if (mBleCommQueue != null) {
                    mBleCommQueue.receiveDataBuffer(rxLine);
                }

                if (mcuBoot != null && mcuBoot.isBootMode) {
                    if (rxLine != null)
                        mcuBoot.setRxString(rxLine);
                }
            }
            else if (action.contains("com.telmerel.bdx.ACTION_DATA_SENT")) {

                String txLine = intent.getStringExtra("com.telmerel.bdx.EXTRA_DATA");

                if (txLine != null) {

                    // Progress counts only lines sent while McuBoot is writing data; with
                    // write_bytes_total_rounded = 20000 and 5000 bytes written the integer result
                    // is 25, and only values above the last one posted reach the dialog. Unlike
                    // onDataSent, there is no lower bound of 3 here.
                    if (mcuBoot != null && mcuBoot.isBootMode && mcuBoot.bootState == McuBoot.bootState_t.BOOT_WRITE_DATA_BUFFER_SEND) {

                        int percent = 0;
                        // Update Progress
                        mcuBoot.mBroadcastBytesWritten += txLine.length();

                        // Calculate percent
                        percent = mcuBoot.mBroadcastBytesWritten * 100 / mcuBoot.write_bytes_total_rounded;

                        // Is this a new percent value - prevent UI thread flooding!
                        if (percent > mcuBoot.mProgressPercent) {

                            mcuBoot.mProgressPercent = percent;
                            update_mcuboot_progress(mcuBoot.mProgressPercent);

                            Log.i(TAG, "Progress is %" + percent);
                        }
                    }

                }
            } // ACTION_DATA_SEND
        } // Receive
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before anything else because the scan callback, timeout and failure paths check
        // ActivityNumber before acting.
        Global.ActivityNumber = Global.DFU_ACTIVITY;

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Drops any ScanTimeout still queued on the handler.
        scanTimeoutHandler.removeCallbacks(ScanTimeout);

        final BluetoothManager bluetoothManager =  (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Without an adapter there is nothing to scan with, so the activity shows a toast and
        // finishes.
        if(mBluetoothAdapter == null) {
            Utilities.showExternalToast(this,"BLE is not supported...");
            finish();
            return;
        }
        bluetoothLeScanner =  mBluetoothAdapter.getBluetoothLeScanner();


        // Reuses the app-wide LE service instance; bleConnect and bleDisconnect go through it when
        // it is not null.
        mBluetoothLeService = Global.mBluetoothLeService;

        Intent mMyIntent = getIntent();
        isUpdateBLE = mMyIntent.getBooleanExtra(EXTRAS_UPDATE_BLE, true);
        isUpdateMCU = mMyIntent.getBooleanExtra(EXTRAS_UPDATE_MCU, false);
        // A BLE part counts as part 1 of the update.
        if( isUpdateBLE ) {
            updatePartsTotal++;
            updatePartCurrent = 1;
        }

        String typeStr = mMyIntent.getStringExtra(EXTRAS_UPDATE_TYPE);
        // The rangefinder branch needs a stored name and address; without either the activity
        // finishes before any file work.
        if (typeStr.contains(EXTRAS_UPDATE_TYPE_KILO)) {

            if (Global.BDX_RANGEFINDER_NAME == null || Global.rangefinderAddress == null) {

                Log.e(TAG, "No name or address set!");
                finish();
                return;
            }

            DeviceType = DeviceType_t.DEVICE_IS_KILO;
            mBleName = Global.BDX_RANGEFINDER_NAME;
            mBleAddress = Global.rangefinderAddress;

        } else if (typeStr.contains(EXTRAS_UPDATE_TYPE_S3)) {

            SightMag = mMyIntent.getStringExtra(EXTRAS_UPDATE_SIGHTMAG);

            // The magnification extra must contain one of the seven constants, otherwise the
            // activity finishes.
            if (
                     !SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_8X) &&
                    !SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_10X) &&
                    !SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_14X) &&
                    !SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_20X) &&

                    !SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_S6_12X) &&
                    !SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_S6_18X) &&
                    !SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_S6_30X))
             {
                    Log.e(TAG, "No Mag set for sight!");
                    finish();
                    return;
            }

            if( Global.BDX_SIGHT_NAME == null || Global.sightAddress == null ) {

                Log.e(TAG, "No name or address set!");
                finish();
                return;
            }

            // The sight branch always sends a BLE part, whatever EXTRAS_UPDATE_BLE said.
            isUpdateBLE = true;
            DeviceType = DeviceType_t.DEVICE_IS_S3;
            mBleName = Global.BDX_SIGHT_NAME;
            mBleAddress = Global.sightAddress;
        }

        // BLE APP or FULL HEX FILE
        try {
            // Picks the radio firmware asset: sights by magnification, rangefinders first by the
            // Global name tests and then by DeviceData.device_type, and the first match wins. The
            // newer-model branches clear isUpdateMCU, so those devices get only the DFU zip and no
            // MCU upload.
            File rBLEAppFile = null;
            InputStream rawFileFW = null;

            if(DeviceType == DeviceType_t.DEVICE_IS_S3) {

                if( SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_8X)) {

                    rBLEAppFile = new File(getCacheDir() + "/sierra3_app_only_8X.zip");
                    rawFileFW = getAssets().open("sierra3_app_only_8X.zip");
                }
                else if( SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_10X)) {

                    rBLEAppFile = new File(getCacheDir() + "/sierra3_app_only_10X.zip");
                    rawFileFW = getAssets().open("sierra3_app_only_10X.zip");
                }
                else if( SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_14X)) {

                    rBLEAppFile = new File(getCacheDir() + "/sierra3_app_only_14X.zip");
                    rawFileFW = getAssets().open("sierra3_app_only_14X.zip");
                }
                else if( SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_20X)) {

                    rBLEAppFile = new File(getCacheDir() + "/sierra3_app_only_20X.zip");
                    rawFileFW = getAssets().open("sierra3_app_only_20X.zip");
                }
                else if( SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_S6_12X)) {  // S6 File

                    rBLEAppFile = new File(getCacheDir() + "/s6_app_only.zip");
                    rawFileFW = getAssets().open("s6_app_only.zip");
                }
                else if( SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_S6_18X)) {  // S6 File

                    rBLEAppFile = new File(getCacheDir() + "/s6_app_only.zip");
                    rawFileFW = getAssets().open("s6_app_only.zip");
                }
                else if( SightMag.contains(EXTRAS_UPDATE_SIGHTMAG_S6_30X)) {  // S6 File

                    rBLEAppFile = new File(getCacheDir() + "/s6_app_only.zip");
                    rawFileFW = getAssets().open("s6_app_only.zip");
                }
                else {

                    Log.e(TAG, "No mag version set!");
                    return;
                }
            }
            else if( Global.isK3BE(mBleName))
            {
                rBLEAppFile = new File(getCacheDir() + "/kilo_3000BE_ota.zip");
                rawFileFW = getAssets().open("kilo_3000BE_ota.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( Global.isK3K(mBleName))
            {
                rBLEAppFile = new File(getCacheDir() + "/k3k_mono_17.020.zip");
                rawFileFW = getAssets().open("k3k_mono_17.020.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( Global.isK4K(mBleName))
            {
                rBLEAppFile = new File(getCacheDir() + "/kilo4k_ota_24.028.zip");
                rawFileFW = getAssets().open("kilo4k_ota_24.028.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( Global.isK5K(mBleName))
            {
                rBLEAppFile = new File(getCacheDir() + "/kilo5k_ota_14.059.zip");
                rawFileFW = getAssets().open("kilo5k_ota_14.059.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( Global.isK8K(mBleName))
            {
                rBLEAppFile = new File(getCacheDir() + "/kilo8k_ota_11.122.zip");
                rawFileFW = getAssets().open("kilo8k_ota_11.122.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( Global.isK10K(mBleName))
            {
                rBLEAppFile = new File(getCacheDir() + "/kilo10k_ota_13.122.zip");
                rawFileFW = getAssets().open("kilo10k_ota_13.122.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( Global.isK10KG2(mBleName))
            {
                rBLEAppFile = new File(getCacheDir() + "/k10k_gen2_ota_44.022.zip");
                rawFileFW = getAssets().open("k10k_gen2_ota_44.022.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( "KILO-6K".equals(DeviceData.device_type))
            {
                rBLEAppFile = new File(getCacheDir() + "/k6000_ota_16.028.zip");
                rawFileFW = getAssets().open("k6000_ota_16.028.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( "KILO-6K-10X".equals(DeviceData.device_type))
            {
                rBLEAppFile = new File(getCacheDir() + "/kilo6k10x_ota_27.021.zip");
                rawFileFW = getAssets().open("kilo6k10x_ota_27.021.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( "KILO-6KHDX".equals(DeviceData.device_type))
            {
                rBLEAppFile = new File(getCacheDir() + "/kilo6khdx_ota_41.004.zip");
                rawFileFW = getAssets().open("kilo6khdx_ota_41.004.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( "K1600-TOLED".equals(DeviceData.device_type))
            {
                rBLEAppFile = new File(getCacheDir() + "/K1600_toled_ota.zip");
                rawFileFW = getAssets().open("K1600_toled_ota.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( "K2200-TOLED".equals(DeviceData.device_type))
            {
                rBLEAppFile = new File(getCacheDir() + "/K2200_toled_ota.zip");
                rawFileFW = getAssets().open("K2200_toled_ota.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( "K2800-TOLED".equals(DeviceData.device_type))
            {
                rBLEAppFile = new File(getCacheDir() + "/K2800_toled_ota.zip");
                rawFileFW = getAssets().open("K2800_toled_ota.zip");
                isUpdateMCU = false; // no MCU Update
            }
            else if( mBleName.contains("3000"))
            {
                // For names containing "3000", a BLE firmware version above 2.0 selects a combined
                // zip and drops the MCU part; otherwise the app-only zip is used and the MCU part
                // stays as requested.
                if( DeviceData._ble_fw_version > 2.0 ) {
                    rBLEAppFile = new File(getCacheDir() + "/kilo_raytac_ota.zip");
                    rawFileFW = getAssets().open("kilo_raytac_ota.zip");
                    isUpdateMCU = false; // no MCU Update
                }  else {
                    //  app only file
                    rBLEAppFile = new File(getCacheDir() + "/kilo_firmware.zip");
                    rawFileFW = getAssets().open("kilo_app_only.zip");
                }
            }
            else {
                rBLEAppFile = new File(getCacheDir() + "/kilo_firmware.zip");
                rawFileFW = getAssets().open("kilo_app_only.zip");
            }

            // The buffer is sized from available() and filled by one read; a mismatch with the
            // count read is only logged.
            int size = rawFileFW.available();
            byte[] buffer = new byte[size];
            if( size != rawFileFW.read(buffer)  ) {
                Log.w(TAG, "Buffer does match Read Result");
            }
            rawFileFW.close();

            // The false flag makes the cache copy overwrite an earlier file of the same name.
            FileOutputStream  fos = new FileOutputStream (rBLEAppFile,false);
            fos.write(buffer);
            fos.close();
            UpdateFile = rBLEAppFile;

        } catch (Exception e) {

            // Any failure opening or copying the asset ends the activity with a toast.
            Log.e(TAG, "Could not read BLE File");
            Utilities.showExternalToast(this,"Critical Error - restart program...");
            finish();
            return;
        }

        // MCU FILE
        if( isUpdateMCU ) {
            // Writes one or two MCU images to fixed cache names; the choice comes from the
            // thousands prefix of DeviceData.mcu_fw_version.
            try {

                File rMCUFile = new File(getCacheDir() + "/mcu_firmware.zip");
                File rMCUFileBank2 = new File(getCacheDir() + "/mcu_firmware_bank2.zip");

                // When the device reported version 0, a value is assigned from the name so the
                // prefix table below can choose an image; for example a name containing "K2200"
                // gives 22169, whose prefix 22 and range 22000 to 22499 select K2200.bin. Names
                // are tested in order, so "3000" wins over the others.
                if( DeviceData.mcu_fw_version == 0 )
                {
                    // Is this a BDX 3000 - upload latest MCU file
                    if (mBleName.contains("3000") )
                        DeviceData.mcu_fw_version = 32170;

                    else if (mBleName.contains("K2400"))
                        DeviceData.mcu_fw_version = 24170;

                    else if (mBleName.contains("K2200"))
                        DeviceData.mcu_fw_version = 22169;

                    else if (mBleName.contains("K22LR"))
                        DeviceData.mcu_fw_version = 22562;

                    else if (mBleName.contains("K1800"))
                        DeviceData.mcu_fw_version = 18170;

                    else if (mBleName.contains("K1600"))
                        DeviceData.mcu_fw_version = 16170;

                    else if (mBleName.contains("K1400"))
                        DeviceData.mcu_fw_version = 14169;

                    else if (mBleName.contains("K1000"))
                        DeviceData.mcu_fw_version = 10170;
                    else
                    {
                        Log.e(TAG, "****************************");
                        Log.e(TAG, "Could not determine MCU Type");
                        Log.e(TAG, "****************************");

                        Utilities.showExternalToast(this, "Critical Error - restart program...");

                        finish();
                        return;

                    }
                }


                // Prefix mapping: 30 or above, 24, 22, 18 and 14 open one image, while 10 and 16
                // open a second bank as well; any other prefix ends the activity.
                InputStream rawFileMCU = null;
                InputStream rawFileMCUBank2 = null;

                // Is this a BDX 3000 - upload latest MCU file
                if ( (DeviceData.mcu_fw_version / 1000) >= 30 )
                    rawFileMCU = getAssets().open("K3000.bin");

                    // Is this a K2400
                else if( (DeviceData.mcu_fw_version/1000) == 24 )
                    rawFileMCU = getAssets().open("K2400.bin");

                    // K2200 or K22LR
                else if( (DeviceData.mcu_fw_version / 1000) == 22 )
                {
                    // Both bounds are exclusive, so 22562 or exactly 22000 selects K22LR.bin
                    // instead.
                    if( DeviceData.mcu_fw_version > 22000 && DeviceData.mcu_fw_version < 22499)
                        rawFileMCU = getAssets().open("K2200.bin");
                    else
                        rawFileMCU = getAssets().open("K22LR.bin");

                }
                    // Is this a K1800
                else if( (DeviceData.mcu_fw_version/1000) == 18 )
                    rawFileMCU = getAssets().open("K1800.bin");

                    // Is this a K1400
                else if( (DeviceData.mcu_fw_version/1000) == 14 )
                    rawFileMCU = getAssets().open("K1400.bin");

                else if( (DeviceData.mcu_fw_version/1000) == 10 )
                {
                    rawFileMCU = getAssets().open("K1000_bank1.bin");
                    rawFileMCUBank2 = getAssets().open("K1000_bank2.bin");
                }
                    // K1600
                else if( (DeviceData.mcu_fw_version/1000) == 16 )
                {
                    rawFileMCU = getAssets().open("K1600_bank1.bin");
                    rawFileMCUBank2 = getAssets().open("K1600_bank2.bin");
                }
                else {

                    Log.e(TAG, "Could not read MCU File");
                    Utilities.showExternalToast(this,"Critical Error - restart program...");
                    finish();
                    return;
                }

                // Same copy as for the radio zip: one read into a buffer sized by available(), and
                // a short read is only logged.
                int size = rawFileMCU.available();
                byte[] buffer = new byte[size];
                int bytes_read = rawFileMCU.read(buffer);

                rawFileMCU.close();

                if( size != bytes_read ) {
                    Log.w(TAG, "Bank1 Buffer does match Bank1 Read Result");
                }

                FileOutputStream fos = new FileOutputStream(rMCUFile);
                fos.write(buffer);
                fos.close();
                mMCUFilePath = rMCUFile.getAbsolutePath();
                // The bank 2 path is recorded only when a second asset was opened, which
                // StartMCUBoot relies on for dual-bank devices.
                if (rawFileMCUBank2 != null) {

                    size = rawFileMCUBank2.available();
                    buffer = new byte[size];
                    bytes_read = rawFileMCUBank2.read(buffer);
                    rawFileMCUBank2.close();
                    if( size != bytes_read ) {
                        Log.w(TAG, "Bank2 Buffer does match Bank2 Read Result");
                    }

                    fos = new FileOutputStream(rMCUFileBank2);
                    fos.write(buffer);
                    fos.close();
                    mMCUFilePathBank2 = rMCUFileBank2.getAbsolutePath();
                }
            } catch (Exception e) {

                Log.e(TAG, "Could not read MCU File");
                Utilities.showExternalToast(this,"Critical Error - restart program...");
                finish();
                return;
            }
        }

        // The progress dialog is on screen before the link is dropped or the upload starts.
        dfuDialogInit();

        // An MCU-only update with a link already up starts at once over that link; otherwise the
        // link is dropped so the scan started in onResume can find the device again.
        if( !isUpdateMCU || isUpdateBLE || Global.btConnected == false ) {

            Global.sleep(750);
            Global.mBluetoothLeService.disconnect();
        }
        else
            RunCurrentUpdate();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this activity current again after returning from another one, which the scan and
        // failure paths require.
        Global.ActivityNumber = Global.DFU_ACTIVITY;

        final IntentFilter BleIntentFilter = new IntentFilter("com.telmerel.bdx.ACTION_GATT_DISCONNECTED");
        // The same receiver is registered once per action and not exported, so only broadcasts
        // from inside the app reach it; the single unregisterReceiver in onPause removes all five
        // registrations.
        registerReceiver(dfuBroadcastReceiver, BleIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        final IntentFilter GattReadyIntentFilter = new IntentFilter("com.telmerel.bdx.ACTION_GATT_READY");
        registerReceiver(dfuBroadcastReceiver, GattReadyIntentFilter, Context.RECEIVER_NOT_EXPORTED);


        final IntentFilter GattConnectedIntentFilter = new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECTED");
        registerReceiver(dfuBroadcastReceiver, GattConnectedIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        final IntentFilter DataAvailIntentFilter = new IntentFilter("com.telmerel.bdx.ACTION_DATA_AVAILABLE");
        registerReceiver(dfuBroadcastReceiver, DataAvailIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        final IntentFilter DataSentIntentFilter = new IntentFilter("com.telmerel.bdx.ACTION_DATA_SENT");
        registerReceiver(dfuBroadcastReceiver, DataSentIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        // Fetched again because onDestroy sets the static scanner to null.
        bluetoothLeScanner =  mBluetoothAdapter.getBluetoothLeScanner();

        // DFU progress is delivered only while the activity is resumed, since onPause unregisters
        // this listener.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

        // A scan is needed for a BLE part, or for an MCU part when no link is up; an MCU-only
        // update over a live link was already started in onCreate.
        Log.d("DFUActivity", "---> Starting activity....");

        // Scan for LE Device, If we need it...
        if ( isUpdateBLE || (isUpdateMCU && !Global.btConnected ))
            scanForDFULeDevice(true);


    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, GATT broadcasts and DFU progress are not handled here; a running scan
        // keeps delivering but results are ignored unless ActivityNumber still names this
        // activity.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        unregisterReceiver(dfuBroadcastReceiver);
    }

    public void onStart()
    {
        super.onStart();
        // Global.running_activities goes up in onStart and down in onStop.
        Global.running_activities += 1;
    }

    public void onStop()
    {
        super.onStop();
        Global.running_activities -= 1;

        // Only the reference is dropped; a running DFU is not stopped here.
        if( starter != null)
            starter = null;
    }

    public void onDestroy()
    {
        // Each step in this cleanup runs only if the steps before it did not throw. An exception
        // ends the cleanup and is only logged.
        try {
            super.onDestroy();

            // Stopping the scan also removes any pending ScanTimeout, so it cannot fire after the
            // activity is gone.
            scanForDFULeDevice(false);

            if (mBluetoothLeService != null) {

                mBluetoothLeService = null;
            }

            if( mBleManager != null){

                mBleManager.disconnect();
                mBleManager.close();

            }

            if (controller != null) {

                // Aborts a DFU service that may still be running, then drops the controller.
                controller.abort();
                controller = null;
            }

            if (mBleCommQueue != null)
                mBleCommQueue.close();

            if (mcuBoot != null) {
                mcuBoot.close();
                // The McuBoot's service reference is cleared after closing it.
                mcuBoot.mBluetoothLeService = null;
            }

            bluetoothLeScanner = null;
        } catch( Exception e )
        {
            Log.e(TAG,e);
        }
    }

    public void onBackPressed() {

        // Back does not leave directly; it goes through the failure dialog, whose Retry or Cancel
        // decides, and super.onBackPressed is not called.
        handleDfuFail("Back button pressed");
    }

    /**
     * Updates the dialog bar; calls made before dfuDialogInit, while dfuDialog is null, are
     * ignored.
     */
    public void update_mcuboot_progress(int progress){

        if( dfuDialog != null)
            dfuDialog.setProgress(progress);
    }

    /**
     * Maps a status text to an outcome: "Complete" ends the MCU part successfully, "Critical
     * Error" fails, and otherwise a set isCriticalError flag on McuBoot fails. Calls while
     * dfuDialog is null are ignored.
     */
    public void update_mcuboot_status(String status){

        if( dfuDialog == null) return;

        if(status.contains("Complete")) {

            handleMcuSuccess();

        } else if (status.contains("Critical Error")) {

            handleDfuFail("Critical Error During Firmware Update");

        } else if(mcuBoot != null && mcuBoot.isCriticalError){

            handleDfuFail("mcuBoot.osCriticalError is true");
        }
    }

    private void SendUnlockString()
    {
        // A new command queue is created on each call, bound to the current LE service;
        // RunCurrentUpdate later sends through this same queue.
        mBleCommQueue = new BluetoothCommQueue(this, mBluetoothLeService);

        String unlock_command = null;

        if( DeviceType == DeviceType_t.DEVICE_IS_KILO ) {

            if (Global.BDX_RANGEFINDER_NAME == null) {

                Log.e(TAG, "Critical Global error.");
            }

            // The unlock command is ":DU," plus a code built from the stored device name, with a
            // checksum appended by the service; ":AK" is passed as the expected reply and the
            // outcome arrives in commQueueReceiveCallback.
            String uc = BluetoothLeService.create_unlock_code(Global.BDX_RANGEFINDER_NAME);
            unlock_command = BluetoothLeService.AppendCheckSum(":DU," + uc);

            Log.i(TAG, String.format("Unlocking Rangefinder '%s'", Global.BDX_RANGEFINDER_NAME));

            mBleCommQueue.SendElement(unlock_command, ":AK", 250, 0);
        }
        else if( DeviceType == DeviceType_t.DEVICE_IS_S3 ) {

            String uc = BluetoothLeService.create_unlock_code(Global.BDX_SIGHT_NAME );
            unlock_command = BluetoothLeService.AppendCheckSum(":DU," + uc);

            Log.i(TAG, String.format("Unlocking S3 Sight '%s'", Global.BDX_SIGHT_NAME));
            mBleCommQueue.SendElement(unlock_command, ":AK", 250, 0);
        }

        // With DEVICE_NONE neither branch runs, so no command is queued and the chain toward the
        // update stops here.
        Log.d(TAG, "Ble Service Connection Fully Complete");
    }
    /*
     *   AFTER BLE COMMAND HAS BEEN SENT OUT - HOW DOES THE RESULT LOOK???
     */
    public void commQueueReceiveCallback(String command, String response, Boolean isFail)
    {
        // Moves the update chain on by the command that was answered: the unlock reply sends the
        // update-mode command, and the update-mode reply disconnects and rescans.
        if( command.contains(":DU,") ) {

            RunCurrentUpdate();

        } else if( command.contains(":RU,") ) {

            // The device has been told to enter update mode; dropping the link and rescanning 200
            // ms later, with isUpdating cleared, lets the scan callback accept it under its update
            // name.
            if( Global.btConnected)
                mBluetoothLeService.disconnect();

            Handler mHandler = new Handler();
            mHandler.postDelayed(() -> {
                // Comes here after attempting to put into Update Mode
                isUpdating = false;
                scanForDFULeDevice(true);
            }, 200);
        }
    }

    /**
     * The BLE part goes first; it relies on mBleCommQueue having been created by SendUnlockString,
     * while the MCU part needs no queue.
     */
    private void RunCurrentUpdate()
    {
        // Is this BLE or MCU?

        if (isUpdateBLE) {

            // Update the Following Scopes: KILO, Sierra3, S6
            mBleCommQueue.SendElement(":RU,1,86\r", ":AK", 500, 1);

        } else if (isUpdateMCU) {

            StartMCUBoot();
        }
    }

    /**
     * Replaces any earlier McuBoot, picks the LE service or the BleManager as transport and starts
     * sending the MCU image; it does nothing once the job is complete or when another activity is
     * current.
     */
    private void StartMCUBoot()
    {
        if(isAllComplete )
            return;

        if( Global.ActivityNumber != Global.DFU_ACTIVITY)
            return;

        Log.i(TAG, "Starting MCU Boot");

        try {

            if (mcuBoot != null)
                mcuBoot.close();

            File mcuFile = new File(mMCUFilePath);

            if (mBluetoothLeService != null)
                mcuBoot = new McuBoot(this, mBluetoothLeService);
            else
                mcuBoot = new McuBoot(this, mBleManager);

            // Boot mode is set before the send so the receiver and onDataReceived forward replies
            // and count sent bytes for progress.
            mcuBoot.isBootMode = true;

            try {

                // A 100 ms pause on the calling thread before the upload begins.
                Thread.sleep(100);
            } catch (Exception e) {

                Log.e(TAG,e.getMessage());
            }

            // Is this K1000 or K1600 MCU Firmware Update File - is it dual bank?
            if ( (DeviceData.mcu_fw_version/1000) == 10 ||
                 (DeviceData.mcu_fw_version/1000) == 16 ||
                 (mBleName.contains("K1600BDX")) ||
                 (mBleName.contains("K1000BDX")) )
            {
                // Dual-bank devices are chosen by version prefix 10 or 16 or by name; if no bank 2
                // copy was made, new File(null) throws and the catch below reports a failure.
                File mcuFileBank2 = new File(mMCUFilePathBank2);

                mcuBoot.setDualBootHexFile(mcuFileBank2);

            }

            mcuBoot.sendKinetisHexFile(mcuFile);

        } catch (Exception e) {

            Log.e(TAG,e);
            handleDfuFail("MCU Boot failed to start");
        }
    }

    /**
     * Called after the radio firmware DFU completes; with an MCU part pending, the bar is reset
     * and the scan restarts to find the rangefinder, otherwise the whole job is reported as done.
     */
    private void handleDfuSuccess()
    {
        isUpdateBLE = false;
        if( isUpdateMCU ) {

            // Moves the part number from 1 to 2 for the logs when the MCU part follows the radio
            // part.
            if( updatePartCurrent == 1) updatePartCurrent++;

            Log.i(TAG, String.format(Locale.getDefault(), "Part %d/%d - Starting Firmware Update.", updatePartCurrent,updatePartsTotal));

            dfuDialog.setProgress(0);
            isUpdating = false;
            scanForDFULeDevice(true);

        } else {

            if( BulletLibrary.getInstance().hasInternet(this))
                TrackUpgradeTask.run(true, "Firmware Device Upgrade Complete");

            handleOnSuccess();
        }
    }

    /**
     * Called when McuBoot reports "Complete"; clears the MCU part, reports the upgrade when online
     * and finishes through handleOnSuccess.
     */
    private void handleMcuSuccess()
    {
        isUpdateMCU = false;
        Log.i(TAG, String.format(Locale.getDefault(), "Part %d/%d - Firmware Update Complete.", updatePartCurrent,updatePartsTotal));

        if( BulletLibrary.getInstance().hasInternet(this))
            TrackUpgradeTask.run(true, "MCU Device Upgrade Complete");

        handleOnSuccess();
    }

    /**
     * The dialog work is posted to the UI thread, while the block after the post runs at once on
     * the calling thread, so a stored update-named rangefinder is forgotten before the completion
     * dialog is shown.
     */
    private void handleOnSuccess()
    {
        Utilities.UIHandler.post(() -> {

            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DfuActivity.this);

            isAllComplete = true;
            isUpdating = false;
            dfuDialog.dismiss();
            dfuDialog.cancel();
            Global.isBricked = false;

            // The "Update 1 of 2" text is shown when the global flag is set and the name matches
            // none of the four listed models; the flag is cleared so the next success shows the
            // final text.
            if( Global.should_display_another_update_is_coming &&
                    ( false == Global.isK5K(mBleName)) &&
                    ( false == Global.isK8K(mBleName)) &&
                    ( false == Global.isK10K(mBleName)) &&
                    ( false == Global.isK10KG2(mBleName))
                )
            {
                Global.should_display_another_update_is_coming = false;
                alertDialogBuilder.setTitle("Update 1 of 2\nComplete");
                alertDialogBuilder.setMessage("Please press the RANGE button on your rangefinder and wait for the " +
                        "second update to begin.\n");
            } else {

                alertDialogBuilder.setTitle("Update Complete");
                alertDialogBuilder.setMessage("Please ensure your rangefinder is in ABU mode and your sight does not have the " +
                        "electronic ballistic reticle enabled.  You must also ensure that your " +
                        "devices are BONDED on the PAIRING page.");
            }

            // OK finishes with RESULT_OK 10 ms after closing the dialog; the dialog itself is also
            // shown after a 10 ms post.
            alertDialogBuilder.setPositiveButton("OK", (dialog, which) -> {

                dialog.dismiss();

                new Handler().postDelayed(() -> {

                    setResult(RESULT_OK);
                    finish();

                }, 10);

            });

            new Handler().postDelayed(() -> {

                    alertDialogBuilder.create().show();

            }, 10);
        });

        // Forget a rangefinder that is still named as an update device
        if(Global.BDX_RANGEFINDER_NAME != null && Global.BDX_RANGEFINDER_NAME.contains("UPDATE")) {

            Global.BDX_RANGEFINDER_NAME = null;
            Global.rangefinderAddress = null;
            Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = null;

            SharedPreferences.Editor editor = Global.prefs.edit();
            // The globals were just set to null, and String.format with %s writes the text "null"
            // into the preferences, not an absent value.
            editor.putString("BDX_RANGEFINDER_NAME", String.format("%s", Global.BDX_RANGEFINDER_NAME ));
            editor.putString("rangefinderAddress", String.format("%s",Global.rangefinderAddress ));
            editor.putString("BDX_ACTIVE_RANGEFINDER_NAME",String.format("%s", Global.BDX_RANGEFINDER_NAME ));
            editor.apply();

            // The shared LE service is disconnected and closed, and Global.deviceRecovered is set
            // for other screens to read.
            Global.mBluetoothLeService.disconnect();
            Global.mBluetoothLeService.close();

            Global.deviceRecovered = true;
        }
    }

    /**
     * Builds a new non-cancelable progress dialog starting at 1; the Retry buttons call it again
     * because the failure paths dismiss the old one.
     */
    private void dfuDialogInit() {

        dfuDialog = new ProgressDialog(this);
        dfuDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dfuDialog.setIndeterminate(false);
        dfuDialog.setProgress(1);
        dfuDialog.setTitle("Updating Firmware");
        dfuDialog.setMessage("This process should complete in approximately 2-3 minutes.\n\nPlease wait...\n");
        dfuDialog.setCanceledOnTouchOutside(false);
        dfuDialog.setCancelable(false);
        dfuDialog.show();
    }

    /**
     * State is reset and the progress dialog dismissed even when another activity is current; the
     * Retry or Cancel dialog and the tracking report happen only while this activity is current.
     */
    private void handleDfuFail(String error) {

        Log.e(TAG, error);

        isFailed = true;
        isUpdating = false;
        dfuDialog.dismiss();
        dfuDialog.cancel();

        if( Global.ActivityNumber != Global.DFU_ACTIVITY)
            return;

        if(failDialog != null)
         failDialog.cancel();

        if( BulletLibrary.getInstance().hasInternet(this))
            TrackUpgradeTask.run(false,  error);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Update Failed");
        alertDialogBuilder.setMessage(error + "\n\nWould you like to Retry or Cancel?\n\n"
                + "Prior to retrying, ensure the device is powered ON.");

        // Retry clears the flags that block scan handling, shows a new progress dialog and
        // restarts the scan; Cancel finishes without setResult, so the caller gets the default
        // canceled result.
        alertDialogBuilder.setPositiveButton("Retry", (dialog, which) -> {

            isUpdating = false;
            isFailed = false;
            isShowingRetry = false;
            dialog.dismiss();
            dfuDialogInit();
            scanForDFULeDevice(true);
        });

        alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {

                dialog.cancel();
                dialog.dismiss();
                finish();
        });

        failDialog = alertDialogBuilder.create();
        // No dialog is shown while the activity is finishing.
        if (!isFinishing()){

            failDialog.show();
        }

    }

    /**
     * Shown when a scan finds no usable device in time; it returns while an update is running or
     * done, and unlike handleDfuFail it sends no tracking report.
     */
    private void handleDfuTimeout()
    {
        if(isAllComplete || isUpdating )
            return;

        if( Global.ActivityNumber != Global.DFU_ACTIVITY)
            return;

        dfuDialog.dismiss();
        dfuDialog.cancel();

        if(failDialog != null)
            failDialog.cancel();

        isFailed = true;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Upgrade Timed Out");
        alertDialogBuilder.setMessage("Could not find device to update.\n\nWould you like to Retry or Cancel?");

        alertDialogBuilder.setPositiveButton("Retry", (dialog, which) -> {

            dialog.dismiss();
            dfuDialogInit();
            scanForDFULeDevice(true);
            isShowingRetry = false;
            isFailed = false;
        });

        alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {

                dialog.cancel();
                dialog.dismiss();
                finish();
        });

        AlertDialog ad = alertDialogBuilder.create();
        if (!isFinishing()) {

            ad.show();
            // isShowingRetry is set only when the dialog actually appears; the scan callback
            // ignores results until Retry clears it.
            isShowingRetry = true;
        }
    }



    /**
     * Starts or stops the LE scan together with its 10 s timeout; with no scanner, as after
     * onDestroy, it does nothing.
     */
    public void scanForDFULeDevice( boolean enable)
    {
        if(bluetoothLeScanner ==null)
            return;

        if (enable) {
            // A scan that is already running and has reported results is not restarted; only the
            // timed-out flag is cleared and a new timeout posted.
            if( mScanning == true &&  scan_cnt > 0) {
                isScanTimedOut = false;
                // restart timer
                scanTimeoutHandler.postDelayed(ScanTimeout, 10000);

                return;
            }

            Log.d("DfuActivity","scanForDFULeDevice starting.");
            mScanning = true;

            isScanTimedOut = false;

            new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleManagerCustom.KILO_UUID_SERVICE));
            new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleManagerCustom.S3_UUID_SERVICE));
            new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleManagerCustom.DFU_UUID));

            // An empty filter list reports every advertising device, so the callback does all
            // matching by name and address; a report delay of 0 delivers each result as it
            // arrives.
            List<ScanFilter> filters = new ArrayList<>();

            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            settingsBuilder.setReportDelay(0);

            bluetoothLeScanner.startScan(filters,settingsBuilder.build(),  mLeScanCallbackDFU);

            scanTimeoutHandler.postDelayed(ScanTimeout, 10000);

        } else {
            if( mScanning ){

                Log.d("DfuActivity","scanForDFULeDevice STOPPED.");

                // Stopping resets the result count, so the next enable starts a fresh scan instead
                // of only re-arming the timer.
                mScanning = false;
                scan_cnt = 0;

            }

            // stopScan is called whether or not mScanning was set, and the pending timeout is
            // removed in both cases.
            if( mLeScanCallbackDFU != null)
                bluetoothLeScanner.stopScan(mLeScanCallbackDFU);

            scanTimeoutHandler.removeCallbacks(ScanTimeout);
        }
    }

    /**
     * Uses the LE service when present, otherwise the BleManager; with neither available the
     * activity shows a toast and finishes.
     */
    public void bleConnect(String address) {

        if (mBluetoothLeService != null) {

            mBluetoothLeService.connect(this, address);
        } else if (mBleManager != null) {

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mBleManager.connect(device).enqueue();
        } else {

            Log.e(TAG, "No Bluetooth Service Started");

            Utilities.showExternalToast(this, "Critical Error - restart program...");
            finish();
        }
    }

    private void bleDisconnect() {

        try {
            // The LE service is disconnected only when Global.btConnected is set; exceptions from
            // either transport are only logged.
            if (mBluetoothLeService != null && Global.btConnected)
                mBluetoothLeService.disconnect();
            else if (mBleManager != null && mBleManager.isConnected())
                mBleManager.disconnect().enqueue();

        } catch( Exception e )
        {
            Log.e(TAG,e);
        }
    }


    /**
     * Starts the DFU service on the device advertising under its update name, with the zip from
     * onCreate and the given packet receipt value; isUpdating stays set so the scan callback
     * starts no second DFU.
     */
    public void startNordicDFU(File file, String sourceAddress, String destinationName, int packetSend) {

        isUpdating = true;


            Log.w(TAG, "\n\n---------- StartNordicDFU ---------------");

            Log.w(TAG, String.format(Locale.getDefault(), "\tDFU File Size: %d , 0x%X", file.length(), file.length()));
            Log.w(TAG, String.format(Locale.getDefault(), "\tDFU Device Name: %s ", destinationName));
            Log.w(TAG, String.format(Locale.getDefault(), "\tDFU Device Address: %s ", sourceAddress));


        DfuServiceInitiator initiator = new DfuServiceInitiator(sourceAddress)
                .setDeviceName(destinationName)
                .setKeepBond(false);
        initiator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(false);

        initiator.setZip(Uri.fromFile(file), file.getPath());
        initiator.setDeviceName(destinationName);
        initiator.setKeepBond(false);
        initiator.setPacketsReceiptNotificationsEnabled(true);
        initiator.setPacketsReceiptNotificationsValue(packetSend);
        // Creates the notification channel the DFU service posts its progress notification to,
        // before the service is started.
        DfuServiceInitiator.createDfuNotificationChannel(this);
        // The returned controller is kept for pause and resume during validation and for abort in
        // onDestroy.
        controller = initiator.start(this, DfuService.class);
    }

    /**
     *   BLE MANAGER RAW PROCESSING ONLY
     */
    @Override
    public void onDeviceReady(@NonNull BluetoothDevice device) {

        // BleManager transport only: once the device is ready, RunCurrentUpdate runs on the UI
        // thread as it does after ACTION_GATT_READY for the LE service.
        Log.i(TAG,"BleManager - onDeviceReady!");

        runOnUiThread(this::RunCurrentUpdate);
    }

    @Override
    public void onDataReceived(@Nullable String message) {

        // Same forwarding as the ACTION_DATA_AVAILABLE branch of the receiver, for the BleManager
        // transport.
        if( mBleCommQueue != null) {
            mBleCommQueue.receiveDataBuffer(message);
        }

        if( mcuBoot != null && mcuBoot.isBootMode ) {
            mcuBoot.setRxString(message);
        }
    }

    @Override
    public void onDataSent(@Nullable String txLine) {
        if (txLine != null) {

            // Same progress calculation as the ACTION_DATA_SENT branch, but values of 3 or less
            // are not posted, which keeps the early 1 and 2 markers on the bar.
            if (mcuBoot != null && mcuBoot.isBootMode && mcuBoot.bootState == McuBoot.bootState_t.BOOT_WRITE_DATA_BUFFER_SEND) {

                int percent = 0;
                // Update Progress
                mcuBoot.mBroadcastBytesWritten += txLine.length();

                // Calculate percent
                percent = mcuBoot.mBroadcastBytesWritten * 100 / mcuBoot.write_bytes_total_rounded;

                // Is this a new percent value - prevent UI thread flooding!
                if (percent > mcuBoot.mProgressPercent && percent > 3) {

                    mcuBoot.mProgressPercent = percent;
                    update_mcuboot_progress(mcuBoot.mProgressPercent);

                    Log.i(TAG, "Progress is %" + percent);
                }
            }

        }
    }

    @Override
    public void onDeviceConnecting(@NonNull BluetoothDevice device) {

    }
    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {

        Log.w(TAG,"BleManager Connected.");
    }

    @Override
    public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device) {

        Log.e(TAG,"BleManager - Disconnected!");


    }

    @Override
    public void onBondingRequired(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onBonded(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onBondingFailed(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
        // Errors from the BleManager are only logged and do not open the failure dialog.
        Log.e(TAG,String.format("OnError = Device:%s Message:%s ErrorCode:%s",device.getName(), message, errorCode));
    }

    @Override
    public void onDeviceNotSupported(@NonNull BluetoothDevice device) {

    }

    @Override
    public void onLinkLossOccurred(@NonNull BluetoothDevice device) {

        Log.e(TAG,"BleManager - Link Loss Occurred!");

        // A link loss during the upload closes McuBoot without a failure dialog, and the rescan
        // below then looks for the device again.
        if (mcuBoot != null && mcuBoot.isBootMode) {

            Log.e(TAG, "Cancelling MCU Boot while upload in Progress!");

            mcuBoot.close();
        }

        scanForDFULeDevice(true);
    }

    @Override
    public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
        Log.i(TAG,"BleManager - onServicesDiscovered!");
    }


}
