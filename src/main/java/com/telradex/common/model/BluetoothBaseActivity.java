/*
 * Finds supported rangefinders over Bluetooth LE, keeps the shared device list in
 * BluetoothScanningResult, binds BluetoothLeService and turns broadcasts into hook calls for
 * subclasses. Control runs from initBluetooth to the service binding, whose onServiceConnected
 * tries autoConnect and then startBluetoothScanning. That goes through scanLeDevice(true) and
 * requestPermissions, which starts the scan at once when permissions are held and otherwise leaves
 * it to onRequestPermissionsResult. Scan results land in mLeScanCallback, which updates the list
 * and may trigger auto-connect, while broadcasts reach mGattUpdateReceiver, which calls the
 * matching empty hook and then the abstract refresh. Flags such as btRestartDialog,
 * requestStartScanning and scanStarted carry state between these steps.
 */
package com.telradex.common.model;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telradex.common.Log;
import com.telradex.common.Preferences;
import com.telradex.common.R;
import com.telradex.common.ReticleManager;
import com.telradex.common.bluetooth.BTDevice;
import com.telradex.common.bluetooth.BTService;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.bluetooth.DeviceService;
import com.telradex.common.environment.Weather;
import com.telradex.common.ui.DialogService;

/**
 * Subclasses implement refresh and override the empty hooks at the end; the permission, scanning
 * and service-binding flow is shared by all of them.
 */
public abstract class BluetoothBaseActivity extends DialogBaseActivity {

    /**
     * Set once a Bluetooth or location error dialog is shown; while set, initBluetooth and
     * startBluetoothScanning do nothing and further error dialogs are suppressed. Only the
     * location dialog's handlers clear it again.
     */
    private boolean btRestartDialog = false;
    protected BluetoothAdapter mBluetoothAdapter;
    protected BluetoothManager bluetoothManager;

    /**
     * When false, an ACTION_BT_CONNECTED broadcast stops the running scan; set it true to keep
     * scanning after a connection.
     */
    protected boolean continueScanningOnConnect = false;
    protected LanguageHandler language;
    /**
     * Static, so it is shared by every instance of every subclass; it is assigned only in
     * startBluetoothScanning, and the startScan calls elsewhere rely on that having happened
     * first.
     */
    static BluetoothLeScanner bluetoothLeScanner;
    /**
     * True from a startScan call until scanLeDevice(false) stops the scan; that stop does nothing
     * while this is false.
     */
    protected boolean scanStarted = false;
    /**
     * Records that a scan was asked for, so requestPermissions or the permission result can start
     * it once permissions are in place; it is set by scanLeDevice(true) and not cleared in this
     * class.
     */
    protected boolean requestStartScanning = false;
    protected BTService btService;
    /**
     * Marks that the system enable-Bluetooth prompt was already shown; if Bluetooth is still off
     * on the next initBluetooth, the restart dialog appears instead of asking again.
     */
    private Boolean didAskForBluetooth = false;
    /**
     * Request code passed with the permission request and matched in onRequestPermissionsResult to
     * pick out this class's own request.
     */
    private int permissionRequestBluetooth = 87;
    /**
     * Gates autoConnect, both in that method and in the scan callback; disableAutoConnect clears
     * it.
     */
    protected boolean autoConnectEnabled = true;

    public BluetoothBaseActivity() {
        super();
    }

    public BluetoothBaseActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    /**
     * Called for each LE advertisement. A result is dropped when neither the device nor its scan
     * record gives a name, or when DeviceService.isValidDevice rejects it; otherwise it replaces
     * the entry with the same address or is appended. For example, a second advert from a listed
     * address overwrites that entry with the fresh RSSI and timestamp and causes no refresh, while
     * a first advert appends the entry and posts a refresh.
     */
    ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            // The BTDevice is built before the name fallback below, so its type is looked up from
            // the device's own name, which may still be null here.
            BTDevice btDevice = new BTDevice(device, result.getRssi(), System.currentTimeMillis(), DeviceService.getDeviceType(device.getName(), null));

            String name = device.getName();
            if(name == null) {
                // Some devices carry their name only in the advertisement; getScanRecord can
                // return null, and the resulting exception just leaves name null so the result is
                // dropped.
                try {
                    name = result.getScanRecord().getDeviceName();
                    btDevice.name = name;
                }
                catch(Exception ignored) {

                }

            }

            if(name == null)
                return;

            // deviceDiscovered runs for every named device before the support check, so subclasses
            // see unsupported devices as well.
            deviceDiscovered(device);

            // Check if this is an actual device we support
            if (!DeviceService.isValidDevice(btDevice))
                return;

            // Check if this rangefinder is already in the list
            boolean alreadyListed = false;
            // The loop does not stop at the first match, so every entry with this address is
            // replaced.
            for (int i = 0; i < BluetoothScanningResult.devices.size(); i++) {
                BTDevice current = BluetoothScanningResult.devices.get(i);
                if (current.getAddress().equals(device.getAddress())) {
                    BluetoothScanningResult.devices.set(i, btDevice);
                    alreadyListed = true;
                }
            }

            // Add this rangefinder
            boolean newDevice = false;
            // Auto-connect is tried only on the first sighting of the saved rangefinder address
            // and only when no connect thread is running, so repeated adverts start no further
            // attempts.
            if (!alreadyListed) {
                // Add this rangefinders
                BluetoothScanningResult.devices.add(btDevice);
                // Autoconnect?
                if(btDevice.address.equals(BluetoothLeService.rangefinderAddress) && autoConnectEnabled && !BluetoothLeService.rangefinder_connect_thread_running)
                    autoConnect();

                Log.d("LE-Scan", "Rangefinder count: " + BluetoothScanningResult.devices.size());
                newDevice = true;
            }

            // Only a newly added device logs the full list and triggers a refresh; refreshExternal
            // posts it through UIHandler rather than calling refresh inline.
            if (newDevice) {
                Log.i("LE-Scan", "Found NEW Rangefinder: " + name);
                for (int i = 0; i < BluetoothScanningResult.devices.size(); i++) {
                    BTDevice current = BluetoothScanningResult.devices.get(i);
                    Log.d("LE-Scan", "Devices (" + i + "):  " + current.getName());
                }
            }

            if (newDevice) {
                refreshExternal();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Request some permissions and enable location based stuff if they were denied
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
        }
    }

    /**
     * Asks the bound service to run its connect thread; while mBluetoothLeService is still null
     * the resulting exception is swallowed, so nothing happens.
     */
    protected void autoConnect() {
        if (autoConnectEnabled) {
            try {
                BluetoothLeService.mBluetoothLeService.runConnectThread();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Clears the local flag and, when a service is bound, also switches off the service's
     * bleThreadEnabled.
     */
    protected void disableAutoConnect() {
        autoConnectEnabled = false;
        if (BluetoothLeService.mBluetoothLeService != null)
            BluetoothLeService.mBluetoothLeService.bleThreadEnabled = false;
    }

    /**
     * Entry point for Bluetooth setup, also rerun by btResult when the enable prompt closes. On a
     * first run with Bluetooth off it launches the enable prompt and still binds the service; on a
     * later run with Bluetooth still off, or with no adapter at all, it shows a dialog whose
     * action ends the task. Any exception is swallowed.
     */
    protected void initBluetooth() {
        try {
            if (!btRestartDialog) {
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bluetoothManager.getAdapter();

                if (mBluetoothAdapter == null || (!mBluetoothAdapter.isEnabled() && didAskForBluetooth)) {
                    if(!btRestartDialog) {
                        btRestartDialog = true;
                        showAlertDialog(getResources().getString(R.string.hud_bt_required_dialog_title),
                                getResources().getString(R.string.hud_bt_required_restart),
                                () -> {
                                    finishAndRemoveTask();
                                    finish();
                                    return null;
                                });
                    }
                } else {
                    if (!mBluetoothAdapter.isEnabled()) {
                        didAskForBluetooth = true;
                        // Bluetooth is not enable  :(
                        Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        btResult.launch(enableBluetooth);
                    }

                    // The service is bound even while the enable prompt is still open;
                    // auto-connect and scanning then follow from onServiceConnected.
                    Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                    bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns null when there is no adapter or no saved rangefinder address; otherwise the adapter
     * builds a BluetoothDevice for that address without checking that it is in range.
     */
    public BluetoothDevice getPairedDevice() {
        return mBluetoothAdapter == null || BluetoothLeService.rangefinderAddress == null ? null : mBluetoothAdapter.getRemoteDevice(BluetoothLeService.rangefinderAddress);
    }

    /**
     * False whenever the service is not bound; otherwise whatever the service's isReady reports.
     */
    public boolean isBTConnected() {
        return BluetoothLeService.mBluetoothLeService != null ? BluetoothLeService.mBluetoothLeService.isReady() : false;
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires; whatever the user chose, it reruns initBluetooth to
     * check the adapter again.
     */
    ActivityResultLauncher<Intent> btResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // There are no request codes
                    initBluetooth();
                }
            });

    /**
     * Fetches the adapter and LE scanner afresh, stores the scanner in the static field and then
     * asks for a scan through scanLeDevice(true). Nothing happens once the restart dialog has been
     * shown, or when there is no adapter or the scanner is null, as the platform returns while
     * Bluetooth is off.
     */
    public void startBluetoothScanning() {
        if (!btRestartDialog) {
            try {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

                if (bluetoothManager.getAdapter() != null)
                    if (bluetoothManager.getAdapter().getBluetoothLeScanner() != null) {
                        // This local variable hides the field of the same name, so the field is
                        // not changed here.
                        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

                        scanLeDevice(true);
                    }
            } catch (SecurityException e) {
                requestPermissions();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestBluetooth) {
            boolean deniedBluetooth = false;
            boolean deniedLocation = false;
            int count = 0;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    if (permissions[count].equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[count].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        deniedLocation = true;
                    } else {
                        deniedBluetooth = true;
                    }
                }
                count++;
            }

            // This runs only when nothing was denied, and not for a cancelled request (no
            // results). If location is switched off, the settings screen opens, but scanning
            // below still starts.
            if(grantResults.length > 0 && !deniedBluetooth && !deniedLocation) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // Enable location
                boolean isGPSEnabled = lm.isLocationEnabled();
                if (!isGPSEnabled) {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } else {
                    // Update current location
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Only the latitude of the last GPS fix is kept, copied into both
                        // Preferences and DeviceData; a null fix leaves them as they were.
                        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            Preferences.latitude = location.getLatitude();
                            DeviceData.latitude = Preferences.latitude;
                        }
                    }
                }

                // Start scanning if needed
                if (requestStartScanning) {
                    scanStarted = true;
                    BluetoothScanningResult.scanning = true;
                    bluetoothLeScanner.startScan(mLeScanCallback);
                    Log.i("BluetoothBaseActivity", "Scanning started.");
                }
            } else if(deniedBluetooth) {
                // Show Bluetooth Error
                showBTError();
            } else if(deniedLocation) {
                // Show location error
                showLocationError();
            }
        }
    }

    /**
     * Shows the Bluetooth-required dialog once; its action ends the task and leaves
     * btRestartDialog set, so it cannot appear twice.
     */
    private void showBTError() {
        try {
            if (!btRestartDialog) {
                btRestartDialog = true;
                showAlertDialog(getResources().getString(R.string.hud_bt_required_dialog_title),
                        getResources().getString(R.string.hud_bt_required_restart),
                        () -> {
                            finishAndRemoveTask();
                            finish();
                            return null;
                        });
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Of the two handlers, the first just finishes the activity and the second opens this app's
     * details page in system settings and then finishes; both clear btRestartDialog.
     */
    private void showLocationError() {
        try {
            if (!btRestartDialog) {
                btRestartDialog = true;
                DialogService.showConfirmDialog(this, getString(R.string.hud_location_required_dialog_title), getString(R.string.hud_location_required_restart), new DialogService.DialogResultInterface() {
                    @Override
                    public void onResult(int result) {
                        finish();
                        btRestartDialog = false;
                    }
                }, new DialogService.DialogResultInterface() {
                    @Override
                    public void onResult(int result) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI points the settings screen at this app, where its
                        // permissions can be granted by hand.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                        finish();
                        btRestartDialog = false;
                    }
                }, getString(R.string.ct_dialog_cancel), getString(R.string.ct_opensettings));
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * With true, it only records the request and goes through requestPermissions, which starts the
     * scan at once if everything is granted, or later from onRequestPermissionsResult. With false,
     * it stops the scan and clears the shared scanning flag, but only while scanStarted is set.
     */
    public void scanLeDevice(boolean enable) {
        if (enable) {
            requestStartScanning = true;
            requestPermissions();
            Log.i("BluetoothActivity", "Request Start scanning.");
        } else {
            if (scanStarted) {
                BluetoothScanningResult.scanning = false;
                if (mLeScanCallback != null && bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
                scanStarted = false;

                Log.i("BluetoothBaseActivity", "Scanning stopped.");
            }
        }
    }

    /**
     * Checks the permission set for the running version: from API level S the location pair plus
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT, before that the location pair plus BLUETOOTH. If any
     * is missing, the whole set is requested together; if all are held and a scan was requested,
     * it starts at once. The two-argument requestPermissions calls are the Activity method, not
     * this one. Any exception is swallowed.
     */
    protected void requestPermissions() {
        // Request some permissions and enable location based stuff if they were denied
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT
                            },
                            permissionRequestBluetooth);
                } else {
                    if (requestStartScanning) {
                        scanStarted = true;
                        BluetoothScanningResult.scanning = true;
                        bluetoothLeScanner.startScan(mLeScanCallback);
                        Log.i("BluetoothBaseActivity", "Scanning started.");
                    }
                }
            } else {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.BLUETOOTH,
                            },
                            permissionRequestBluetooth);
                } else {
                    if (requestStartScanning) {
                        scanStarted = true;
                        BluetoothScanningResult.scanning = true;
                        bluetoothLeScanner.startScan(mLeScanCallback);
                        Log.i("BluetoothBaseActivity", "Scanning started.");
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs when the bind from initBluetooth completes; it publishes the service in the static
     * BluetoothLeService.mBluetoothLeService, which the rest of this class reads, and finishes the
     * activity if the service cannot initialize.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BluetoothLeService.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!BluetoothLeService.mBluetoothLeService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            } else {
                autoConnect();
                // Start scanning unless already connected
                try {
                    if (BluetoothLeService.mBluetoothLeService.getConnectionState() != 2) {
                        startBluetoothScanning();
                    }
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the static reference makes isBTConnected report false and autoConnect do
            // nothing until the service is bound again.
            BluetoothLeService.mBluetoothLeService = null;
        }
    };

    /**
     * Hands the PIN prompt to btService, mapping its three outcomes onto the hooks below;
     * btService is not assigned in this class, so it has to be set before this is called.
     */
    protected void showPinEntry(BTDevice device) {
        btService.showPinEntry(this, device, () -> {
            validPinEntered();
            return null;
        }, () -> {
            invalidPinEntered();
            return null;
        }, () -> {
            pinDismissed();
            return null;
        });
    }

    /**
     * Empty hooks for the PIN outcomes, for subclasses to override.
     */
    protected void validPinEntered() {

    }

    protected void invalidPinEntered() {

    }

    protected void pinDismissed() {

    }

    /**
     * Registers the receiver as not exported, so only this app's broadcasts reach it; each pause
     * unregisters it, so it must be registered again to keep receiving.
     */
    protected void registerForBluetoothNotifications() {
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        // Stops any running scan through the static scanner, leaving scanStarted and the shared
        // scanning flag as they are. The receiver must have been registered by
        // registerForBluetoothNotifications, since unregisterReceiver throws for an unknown
        // receiver.
        super.onPause();
        try{
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }

        } catch (Exception ignored) {

        }
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Maps each action to its hook; actions in the filter with no branch here, such as
     * ACTION_GATT_CONNECTED or ACTION_DATA_AVAILABLE, only lead to the refresh at the end. An
     * exception from a hook is logged, and refresh still runs for every broadcast received.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            try {
                if ("ACTION_BT_CONNECTED".equals(action)) {
                    Log.i("LA", "Bluetooth connected");
                    // Unless continueScanningOnConnect is set, a connection ends scanning before
                    // bluetoothConnected runs.
                    if (!continueScanningOnConnect) {
                        scanLeDevice(false);
                    }

                    // Connected to the BT device
                    bluetoothConnected();
                } else if ("ACTION_BT_ERROR".equals(action)) {
                    Log.i("LA", "BT Error, try restarting bluetooth");
                } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    // Disconnected from the BT device
                    bluetoothDisconnected();
                } else if ("com.ab.broadcast.SOLVER_CHANGED".equals(action)) {
                    // Solver changed
                    bluetoothSolverChanged();
                } else if ("com.ab.broadcast.RX".equals(action)) {
                    // Data update from the rangefinder
                    rxReceived(intent);
                } else if ("com.ab.broadcast.SENSOR_UPDATED".equals(action)) {
                    // Sensor data update
                    sensorsUpdated();
                } else if ("com.ab.broadcast.ACTION_GET_RFSETTINGS".equals(action)) {
                    // Rangefinder settings update
                    rangefinderSettingsUpdated();
                } else if ("com.ab.broadcast.WEATHER_UPDATED".equals(action)) {
                    // Weather update
                    try {
                        // A missing or wrongly typed extra is passed on as null, so weatherUpdated
                        // must accept null.
                        Weather weather = (Weather) intent.getSerializableExtra("weather");
                        weatherUpdated(weather);
                    } catch (Exception e) {
                        weatherUpdated(null);
                    }
                } else if ("ACTION_WEATHERSETTINGS_CHANGED".equals(action)) {
                    // Weather settings change
                    weatherPreferencesChanged();
                } else if(ReticleManager.ACTION_RETICLEUPDATEAVAILABLE.equals(action)) {
                	onReticleUpdateAvailable();
                } else if(ReticleManager.ACTION_RETICLESUPDATED.equals(action)) {
                	onReticleUpdated();
                }
            } catch (Exception e) {
                Log.e("Gatt Receiver", e.getLocalizedMessage());
            }
            refresh();
        }
    };

    /**
     * Static because it uses nothing from the instance; it lists every action this receiver
     * accepts, including several that onReceive does not branch on.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_BT_CONNECTED");
        intentFilter.addAction("ACTION_BT_ERROR");
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_GATT_INVALID");
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction("com.ab.broadcast.RX");
        intentFilter.addAction("com.ab.broadcast.SOLVER_CHANGED");
        intentFilter.addAction("com.ab.broadcast.SENSOR_UPDATED");
        intentFilter.addAction("com.ab.broadcast.ACTION_GET_RFSETTINGS");
        intentFilter.addAction("com.ab.broadcast.WEATHER_UPDATED");
        intentFilter.addAction("ACTION_WEATHERSETTINGS_CHANGED");
        intentFilter.addAction(ReticleManager.ACTION_RETICLEUPDATEAVAILABLE);
        intentFilter.addAction(ReticleManager.ACTION_RETICLESUPDATED);

        return intentFilter;
    }

    /**
     * Called directly from the receiver after every broadcast and through refreshExternal from the
     * scan callback.
     */
    public abstract void refresh();

    /**
     * Posts refresh to UIHandler instead of calling it directly, so the scan callback does not
     * redraw inline.
     */
    protected void refreshExternal() {
        UIHandler.post(() -> {
            refresh();
        });
    }

    /**
     * Empty hooks fired by mGattUpdateReceiver, one per broadcast action; subclasses override the
     * ones they need, and refresh follows each of them.
     */
    protected void bluetoothConnected() {

    }

    protected void bluetoothDisconnected() {

    }

    protected void bluetoothSolverChanged() {

    }

    /**
     * Public, unlike the other hooks; it receives the whole RX intent so a subclass can read its
     * extras.
     */
    public void rxReceived(Intent incomingIntent) {

    }

    protected void sensorsUpdated() {

    }

    protected void rangefinderSettingsUpdated() {

    }

    /**
     * weather is null when the broadcast carried no usable Weather extra.
     */
    protected void weatherUpdated(Weather weather) {

    }

    protected void weatherPreferencesChanged() {

    }
    
    protected void onReticleUpdateAvailable() {
    	
    }
    
    protected void onReticleUpdated() {
    	
    }

    /**
     * Called from the scan callback for every advert with a name, supported or not, before the
     * device list is touched.
     */
    protected void deviceDiscovered(BluetoothDevice device) {

    }
}
