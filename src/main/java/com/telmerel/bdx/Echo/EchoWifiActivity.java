/*
 * Keeps an ECHO3 sight linked to the phone, first over Bluetooth LE and then over the sight's own
 * Wi-Fi network, for activities that extend this abstract class. onResume resets the per-visit
 * flags, registers for GATT broadcasts and starts one background thread. Each pass of that
 * thread's loop does one of these: scan until BLE connects, wait while Wi-Fi is off, send the
 * unlock code once, request and bind the sight's Wi-Fi network, poll for the link, then watch it
 * every 5 s. A handler rescans every 8 s, and scan results that match the stored sight address
 * start the BLE connect. State is shared through Global and through fields that the UI thread,
 * handlers, callbacks and the connection thread all read and write; onPause stops the loop through
 * a volatile flag.
 */
package com.telmerel.bdx.Echo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * The subclass supplies the screen itself; this class only manages the link and the dialogs that
 * report its state.
 */
public abstract class EchoWifiActivity extends AppCompatActivity {

    private static final String TAG = "EchoWifiActivity";
    /**
     * The SSID is stored with surrounding quotes, set in onCreate. This matches the quoted form
     * WifiInfo.getSSID returns and the form WifiConfiguration expects; the quotes are stripped
     * before a WifiNetworkSpecifier is built.
     */
    private String echoWifiSSID = null;
    /**
     * The passphrase is kept in the quoted form WifiConfiguration.preSharedKey uses; the
     * connection thread strips the quotes before passing it to setWpa2Passphrase.
     */
    private static String echoWifiPassword = "\"<echo-wifi-password>\"";
    WifiManager wifiManager;
    WifiConfiguration echoWifiConfiguration;
    /**
     * A null value means no connection thread is running. It is read and cleared only inside the
     * two synchronized helpers, so onResume and the exiting thread agree on whether a new thread
     * is needed.
     */
    private Thread connectionThread = null;
    protected boolean isScanning;
    /**
     * This is volatile because onPause writes it on the UI thread while the connection thread
     * reads it between passes.
     */
    protected volatile boolean isRunWifiConnectionThread = true;
    /**
     * This is set when polling sees the sight's network with a completed supplicant state. It is
     * cleared on resume and when the watch loop sees the link drop, which sends the thread back to
     * reconnect.
     */
    boolean isConnectedWifi = true;
    /**
     * This one-shot flag is reset in each onResume, so the Wi-Fi-disabled dialog appears at most
     * once per visit.
     */
    boolean isShowWifiDisabled;
    boolean isShowWifiUnresponsive;
    protected ProgressDialog wifiConnectionProgressDialog = null;
	/**
	 * This is true on each resume, so the unlock code is sent once per visit, and only after BLE
	 * is connected and Wi-Fi is enabled.
	 */
	boolean isSendUnlock;
	/**
	 * This guards against a second connect attempt while one is pending. It is set when connect is
	 * issued and cleared by the 5 s timer, the disconnect and timeout broadcasts, onPause and
	 * onResume.
	 */
	boolean isConnecting = false;
    int missedWifiAcks;
    long lastUpdate;
    /**
     * This is the screen width in pixels less 10; for example, a 1080-pixel-wide display gives
     * 1070.
     */
    protected int imageSize;

    /**
     * This counts scan results received since the last scan start. scanLeDevice uses it to tell a
     * live scan from one that has produced nothing.
     */
    private int scanCount = 0;

    /**
     * The target name and address are copied from Global on each resume; only the address is
     * compared when a scan result is checked.
     */
    String bleName = null;
    String bleAddress = null;
    /**
     * This is true from requestNetwork until a callback reports available, unavailable or lost.
     * While it is true, the loop does not file a second request.
     */
    boolean waitingForConnection = false;
    /**
     * This holds the callback registered by the last requestNetwork, so releaseEchoNetwork can
     * unregister it and undo the process binding.
     */
    private ConnectivityManager.NetworkCallback echoNetworkCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Global.app_went_to_background = false;

        //////////////////////////////////////////////////////////////////////////////////////
        // Get images screen size
        //////////////////////////////////////////////////////////////////////////////////////
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The display width is read once here and not updated later.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        imageSize = displaymetrics.widthPixels;
        imageSize-=10;
        //////////////////////////////////////////////////////////////////////////////////////

        // Setup Wifi
        wifiManager = (WifiManager)getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);

        // ECHO3 wifi SSID
        echoWifiSSID = "\""+ Global.BDX_SIGHT_NAME + "\"";

        // This must run after echoWifiSSID is assigned, because the configuration copies that
        // field.
        echoWifiConfiguration = buildEchoWifiConfiguration();

        // The dialog is built once and reused by the connection thread, which shows and dismisses
        // it, and by onStop.
        wifiConnectionProgressDialog = buildProgressDialogWifiConnection();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = null;
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Without an adapter, the activity shows a toast and closes; nothing else in onCreate runs
        // after this check.
        if(mBluetoothAdapter==null)
        {
            // Device does not support Bluetooth
            Utilities.showExternalToast(this,"BLE is not Enabled!");
            finish();
        }
    }

        //////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume()
    {
        super.onResume();

        Global.app_went_to_background = false;

        // Connection state is rebuilt from scratch on each visit; the thread sets the flag again
        // once polling confirms the link.
        isConnectedWifi = false;

        isRunWifiConnectionThread = true;

        //////////////////////////////////////////////////////////////////////////////////////
        bleName = Global.BDX_SIGHT_NAME;
        bleAddress = Global.sightAddress;
        //////////////////////////////////////////////////////////////////////////////////////

        isConnecting = false;

        // The counters and one-shot flags are reset so the dialogs and the unlock code can occur
        // again on this visit.
        missedWifiAcks = 0;
        isShowWifiDisabled = true;
        isShowWifiUnresponsive = true;
        isSendUnlock = true;

        //////////////////////////////////////////////////////////////////////////////////////
        // Disable language setting for non English
        //////////////////////////////////////////////////////////////////////////////////////
        Locale locale = new Locale("en");
        // The locale is forced to English for the default locale and for the base context's
        // resources, whatever the device language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        //////////////////////////////////////////////////////////////////////////////////////

        scanHandler.postDelayed(scanCallback, 8000);

        //////////////////////////////////////////////////////////////////////////////////////
        // Register the BroadcastReceiver
        //////////////////////////////////////////////////////////////////////////////////////
        registerReceiver(broadcastReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_DISCONNECTED"), RECEIVER_NOT_EXPORTED);
        // The same receiver object is registered for four app-internal GATT actions.
        // RECEIVER_NOT_EXPORTED limits delivery to this app, and onPause unregisters the receiver.
        registerReceiver(broadcastReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_READY"), RECEIVER_NOT_EXPORTED);
        registerReceiver(broadcastReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECTED"), RECEIVER_NOT_EXPORTED);
        registerReceiver(broadcastReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT"), RECEIVER_NOT_EXPORTED);
        //////////////////////////////////////////////////////////////////////////////////////

        // If there is an active Bluetooth connection to another device type then disconnect
        if(Global.btConnected && (Global.connected_device_type!=2))
        {
            // A link to a device type other than 2 (the type set when this activity connects) is
            // dropped first. The 500 ms pause gives the disconnect time before scanning starts.
            Global.mBluetoothLeService.disconnect();
			Global.sleep(500);
        }

        if(!Global.btConnected)
        {
            // Scanning starts immediately rather than waiting 8 s for the first scanCallback run.
            scanLeDevice(true);
        }

        // A new thread starts only when the previous one has cleared its reference on exit. If
        // onPause and onResume happen before the old thread checks the flag, the old thread keeps
        // running and no second thread is created.
        if(isConnectionThreadToStart())
        {
            connectionThread = new Thread(() -> {
                // This gives the worker thread a message queue; the loop never calls Looper.loop.
                Looper.prepare();

                // The flag is checked once per pass through a synchronized helper. A stop is seen
                // only after the current step, which may be a 5 s sleep, finishes.
                while(isConnectionThreadToRun()) {

                    //////////////////////////////////////////////////////////////////////////////////////
                    // 1 - Connect Bluetooth
                    //////////////////////////////////////////////////////////////////////////////////////
                    if (!Global.btConnected && !Global.device_connecting && !isScanning)
                    {
                        // Step 1 runs when there is no link, no connect in progress and no scan.
                        // It starts a scan and sleeps 1 s so the next pass does not restart it at
                        // once.
                        scanLeDevice(true);
                        Global.sleep(1000);
                    }
                    else if (!Global.btConnected)
                    {
                        // BLE is still connecting or scanning, so the thread waits 500 ms before
                        // checking again.
                        Global.sleep(500);
                    }
                    /////////////////////////////////////////////////////////////////////////////


                    //////////////////////////////////////////////////////////////////////////////////////
                    // 2 - Check WiFi Disabled
                    //////////////////////////////////////////////////////////////////////////////////////
                    else if(!isWifiEnabled())
                    {
                        // Dialogs are posted to the UI handler because this code runs off the main
                        // thread. The flag keeps the prompt to one per visit, even though this
                        // branch repeats every 500 ms.
                        if(isShowWifiDisabled)
                        {
                            isShowWifiDisabled = false;
                            final AlertDialog.Builder b = buildAlertWifiDisabled();
                            Utilities.UIHandler.post(b::show);
                        }

                        Global.sleep(500);
                    }
                    /////////////////////////////////////////////////////////////////////////////


                    //////////////////////////////////////////////////////////////////////////////////////
                    // 3 - Send Unlock code
                    //////////////////////////////////////////////////////////////////////////////////////
                    else
                    {
                        // Reaching this branch means BLE is connected and Wi-Fi is enabled.
                        if(isSendUnlock)
                        {
                            Global.mBluetoothLeService.send_unlock_code_sight();
                            isSendUnlock = false;
                        }
                        ////////////////////////////////////////////////////////////////////////////////////


                        //////////////////////////////////////////////////////////////////////////////////////
                        // 4 - Create WiFi Connect
                        //////////////////////////////////////////////////////////////////////////////////////

                        if (!isConnectedToEcho3Wifi())
                        {
                            // The progress dialog is shown for the whole time the phone is off the
                            // sight's network.
                            if (!wifiConnectionProgressDialog.isShowing())
                            {
                                Utilities.UIHandler.post(wifiConnectionProgressDialog::show);
                            }

                            // Only one network request is outstanding at a time; a new one is
                            // filed once a callback has cleared waitingForConnection.
                            if (!this.waitingForConnection) {
                                // The quotes are removed for the specifier API; for example,
                                // "\"NAME\"" becomes NAME.
                                String ssidIn = echoWifiSSID.replace("\"", "");
                                String passIn = echoWifiPassword.replace("\"", "");

                                // Any previous callback is unregistered and the process unbound
                                // first, so at most one request is registered.
                                releaseEchoNetwork();
                                // This is set before the request so no later pass can file a
                                // second one before a callback arrives.
                                this.waitingForConnection = true;
                                // The specifier limits the request to this exact SSID with a WPA2
                                // passphrase.
                                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                                        .setSsid(ssidIn)
                                        .setWpa2Passphrase(passIn)
                                        .build();

                                NetworkRequest request = new NetworkRequest.Builder()
                                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                        .setNetworkSpecifier(specifier)
                                        .build();

                                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                                    @Override
                                    public void onAvailable(@NonNull Network network) {
                                        super.onAvailable(network);
                                        Log.d(TAG, "onAvailable:" + network);
                                        // Binding routes this process's sockets over the sight's
                                        // network. Without it, traffic could take a network that
                                        // has internet access instead.
                                        if (connectivityManager != null)
                                            connectivityManager.bindProcessToNetwork(network);
                                        // This is cleared on every outcome so that, if the link is
                                        // still down, a later pass releases this request and files
                                        // a new one.
                                        waitingForConnection = false;
                                    }

                                    @Override
                                    public void onUnavailable() {
                                        super.onUnavailable();
                                        waitingForConnection = false;
                                    }

                                    @Override
                                    public void onLost(@NonNull Network network) {
                                        super.onLost(network);
                                        waitingForConnection = false;
                                    }
                                };

                                if (connectivityManager != null) {
                                    // The callback is stored only when the request was actually
                                    // made, so releaseEchoNetwork never unregisters a callback
                                    // that was never registered.
                                    connectivityManager.requestNetwork(request, networkCallback);
                                    echoNetworkCallback = networkCallback;
                                } else {
                                    Log.e(TAG, "Connectivity Manager is null");
                                }
                            }
                        }
                        /////////////////////////////////////////////////////////////////////////////////

                        int count = 10;

                        ////////////////////////////////////////////////////////////////////////////////////////
                        while(count>0)
                        {
                            // Polling tries up to 10 times with 250 ms between tries, about 2.5 s
                            // in all. If the link does not appear, isConnectedWifi stays false and
                            // the outer loop tries again.
                            if(!isConnectedToEcho3Wifi())
                            {
                                count--;
                                Global.sleep(250);
                            }
                            else
                            {
                                isConnectedWifi = true;
                                break;
                            }
                        }
                        ///////////////////////////////////////////////////////////////////////////////////////

                        if(isConnectedWifi)
                        {
                            ////////////////////////////////////////////////////////////////////////////////////
                            // Dismiss progress dialog
                            ////////////////////////////////////////////////////////////////////////////////////
                            if (wifiConnectionProgressDialog.isShowing()) {
                                // The dismiss is posted to the main thread; the isShowing check
                                // above runs on this thread.
                                Utilities.UIHandler.post(wifiConnectionProgressDialog::dismiss);
                            }
                        }
                        //////////////////////////////////////////////////////////////////////////////////

                        // Keep track of when WiFi goes unconnected outside a wifi update process
                        while(isRunWifiConnectionThread && isConnectedWifi)
                        {
                            // The link is checked every 5 s while connected. When it drops, the
                            // flag is cleared and the thread breaks back to the outer loop, which
                            // shows the progress dialog and requests the network again.
                            if(!isConnectedToEcho3Wifi())
                            {
                                Log.w(TAG,"WiFi disconnected");
                                if(isConnectedWifi)
                                {
                                    isConnectedWifi = false;
                                    break;
                                }
                                else
                                {
                                    // If this event occurs during a wifi update - ignore
                                    if(!Global.wifiUpdateComplete && !Global.wifiUpdateFailed)
                                    {
                                        // Else alert user
                                        final AlertDialog.Builder b = buildAlertWifiDisconnected();
                                        Utilities.UIHandler.post(b::show);
                                    }
                                }
                            }
                            Global.sleep(5000);
                        }

                    }

                }
                // isConnectionThreadToRun() cleared connectionThread when the loop exited, so the
                // next resume starts a new thread.
            });

            // Minimum priority keeps the polling and sleeping from competing with the UI thread.
            connectionThread.setPriority(Thread.MIN_PRIORITY);
            connectionThread.start();
        }

    }

    /**
     * This shares a lock with isConnectionThreadToRun. Either the old thread sees the flag set to
     * true again and continues, or it has already nulled the reference and this returns true, so
     * only one thread runs the loop at a time.
     */
    private synchronized boolean isConnectionThreadToStart()
    {
        isRunWifiConnectionThread = true;
        return connectionThread == null;
    }

    /**
     * A thread that is about to exit clears the reference under the lock, so the next onResume
     * knows to start a new thread.
     */
    private synchronized boolean isConnectionThreadToRun()
    {
        if(!isRunWifiConnectionThread)
            connectionThread = null;
        return isRunWifiConnectionThread;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPause()
    {
        super.onPause();
        // This balances the registration in onResume; the activity cannot pause again without
        // passing through onResume first.
        unregisterReceiver(broadcastReceiver);

        scanHandler.removeCallbacks(scanCallback);
        isConnecting = false;
        // This only asks the thread to stop. It ends after its current step, and the network
        // request stays registered until onDestroy or the next request releases it.
        isRunWifiConnectionThread=false;

    }
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStart() {super.onStart();Global.running_activities++;}
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onStop()
    {
        super.onStop();

        // A progress dialog left showing would be attached to an activity that is no longer
        // visible.
        if(wifiConnectionProgressDialog.isShowing())
        {
            Utilities.UIHandler.post(wifiConnectionProgressDialog::dismiss);
        }

        Global.running_activities--;
        // When no activity is started any more, Global is told the app went to the background.
        if(Global.running_activities==0) {
            Global.handleAppWentToBackground();
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The periodic scan is removed and any scan is stopped before the network request is
        // released.
        scanHandler.removeCallbacks(scanCallback);
        scanLeDevice(false);
        releaseEchoNetwork();

    }

    /**
     * This unregisters the stored network callback and unbinds the process. ConnectivityManager
     * throws IllegalArgumentException for a callback that is not registered, which is logged here.
     * Both fields are cleared even when no callback was stored.
     */
    private void releaseEchoNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && echoNetworkCallback != null)
        {
            try
            {
                cm.unregisterNetworkCallback(echoNetworkCallback);
            }
            catch (IllegalArgumentException e)
            {
                Log.e(TAG, e);
            }
            cm.bindProcessToNetwork(null);
        }
        echoNetworkCallback = null;
        waitingForConnection = false;
    }

    /**
     * This builds a saved-network style configuration from the quoted SSID and passphrase, using
     * WPA protocol, WPA_PSK key management and priority 1.
     */
    protected WifiConfiguration buildEchoWifiConfiguration()
    {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.priority=1;
        wifiConfig.SSID = this.echoWifiSSID;
        wifiConfig.preSharedKey = this.echoWifiPassword;
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return wifiConfig;
    }

    private int getExistingNetworkId(String SSID)
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Request permission
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1337);
        }

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if(configuredNetworks!= null)
        {
            for(WifiConfiguration existingConfig : configuredNetworks)
            {
                if(existingConfig.SSID.equals(SSID))
                {
                    return existingConfig.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * The contains test uses the quoted SSID because getSSID returns the name in quotes. A
     * connection that is still associating or authenticating does not count, because the
     * supplicant state must be COMPLETED.
     */
    protected boolean isConnectedToEcho3Wifi()
    {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return (wifiInfo.getSSID().contains(echoWifiSSID) && (wifiInfo.getSupplicantState()== SupplicantState.COMPLETED));
    }

    protected boolean isWifiEnabled()
    {
        // This reports only whether the radio is enabled, not whether any network is joined.
        return wifiManager.isWifiEnabled();
    }

    /**
     * The key listener set here replaces the one set by buildProgressDialog. Pressing back while
     * this dialog shows therefore finishes the activity instead of only dismissing the dialog, and
     * the key is consumed either way.
     */
    protected ProgressDialog buildProgressDialogWifiConnection()
    {
        ProgressDialog progressDialog = buildProgressDialog("Establishing a connection to ECHO WiFi.");

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

             @Override
             public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && !event.isCanceled())
                {
                    if(progressDialog.isShowing())
                    {
                        finish();
                    }
                  return true;
                }
                return false;
             }
        });

        return progressDialog;
    }

    /**
     * With set_indeterminate, the dialog is a spinner; otherwise it is a horizontal bar whose
     * progress the caller sets. A touch outside does not close it, and back dismisses it and
     * consumes the key.
     */
    protected ProgressDialog buildProgressDialog(String message,boolean set_indeterminate)
    {
        ProgressDialog progressDialog = new ProgressDialog(this);

        if(set_indeterminate)
        {
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        }
        else
        {
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }


        progressDialog.setMessage(message);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && !event.isCanceled())
                {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        return progressDialog;
    }

    /**
     * The one-argument form gives a spinner.
     */
    protected ProgressDialog buildProgressDialog(String message)
    {
        return buildProgressDialog(message,true);
    }

    /**
     * The OK button only closes the dialog; the activity stays open.
     */
    protected AlertDialog.Builder buildWifiUnresponsiveDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Optics Link");
        builder.setMessage("ECHO3 Data Stream is unresponsive.\n" +
                "Please power cycle the device to perform review features.");
        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        builder.create();
        return builder;
    }

    /**
     * OK closes the activity rather than just the dialog.
     */
    private AlertDialog.Builder buildAlertWifiDisconnected()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Optics Link");
        builder.setMessage("Could not establish connection to ECHO3 WiFi - Please ensure WiFi is enabled, that the sight is powered ON, and it is connected to Bluetooth.");
        builder.setPositiveButton("OK", (dialog, which) -> finish());
        builder.create();
        return builder;
    }

    /**
     * OK opens the system internet-connectivity panel; Cancel closes the activity. After the panel
     * returns, the thread's loop sees Wi-Fi enabled and moves on.
     */
    private AlertDialog.Builder buildAlertWifiDisabled()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Optics Link");
        builder.setMessage("WiFi is disabled.\nPress OK to enable WiFi now.");
        builder.setPositiveButton("OK", (dialog, which) -> startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),0));
        builder.setNegativeButton("Cancel", (dialog, which) -> finish());
        builder.create();
        return builder;
    }

    /**
     * Nothing is shown once the activity is finishing, which avoids showing a dialog on a window
     * that is going away.
     */
    protected void showAlertDialog(AlertDialog.Builder builder)
    {
        if(!isFinishing())
        {
            showDialog(builder::show);
        }
    }

    protected void showProgressDialog(final ProgressDialog progressDialog)
    {
        // The isShowing check prevents the same dialog from being queued twice.
        if(!isFinishing() && !progressDialog.isShowing())
        {
            showDialog(progressDialog::show);
        }
    }

    private void showDialog(Runnable showFunction)
    {
        // Posting to the UI handler lets callers on any thread show dialogs.
        Utilities.UIHandler.post(showFunction);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////////

    Handler scanHandler = new Handler();
    /**
     * A scan starts only when there is no link, no connect pending, the app is in the foreground
     * and Global marks the sight activity as current; otherwise this pass does nothing but
     * reschedule.
     */
    private Runnable scanCallback = new Runnable()
    {
        @Override
        public void run()
        {
            if(!Global.btConnected && !Global.device_connecting && !isConnecting && !Global.app_went_to_background && Global.ActivityNumber==Global.SIGHT_ACTIVITY )
            {
                scanLeDevice(true);
            }
            // Reschedules itself every 8 s until onPause removes it.
            scanHandler.postDelayed(scanCallback, 8000);
        }
    };
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    Handler connectTimer = new Handler();
    /**
     * Five seconds after a connect is issued, both connecting flags are cleared so the loop and
     * the periodic scan may try again. Their own btConnected checks keep them idle if the connect
     * succeeded.
     */
    private Runnable connectTimeoutCallback = () ->
    {
        Global.device_connecting = false;
        isConnecting = false;
    };
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    ScanCallback nordicScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // This handles results delivered one at a time.
            parseBleScanResults(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);

            // With a 1000 ms report delay, results arrive in batches; the loop stops at the first
            // result that starts a connect.
            for(ScanResult result : results)
            {
                if(parseBleScanResults(result))
                    break;
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            super.onScanFailed(errorCode);
            // Only a log entry is made; the next 8 s scanCallback or loop pass starts a new scan.
            Log.e(TAG,"Scan failed with error code " + errorCode);
        }

    };
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void scanLeDevice(boolean enable)
    {
        if(Global.mBluetoothLeService==null)
        {
            finish();
        }

        if(enable)
        {
            // A scan that has delivered results since it started is left running. A scan that has
            // delivered none is stopped and restarted; for example, scanCallback firing 8 s after
            // a silent start restarts it.
            if(isScanning && scanCount>0)
            {
                return;
            }
            else if(isScanning && scanCount==0)
            {
                BluetoothLeScannerCompat.getScanner().stopScan(nordicScanCallback);
            }

            Log.i(TAG,"Scan for BLE started!");

            try
            {
                final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                // Low-latency mode scans aggressively, and setLegacy(false) also reports extended
                // advertisements. A 1000 ms report delay with hardware batching off sends results
                // to onBatchScanResults about once a second.
                final ScanSettings settings = new ScanSettings.Builder()
                        .setLegacy(false)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(1000)
                        .setUseHardwareBatchingIfSupported(false)
                        .build();
                final List<ScanFilter> filters = new ArrayList<>();
                // A single empty filter matches every device; the selection of the sight is done
                // in parseBleScanResults.
                filters.add(new ScanFilter.Builder().build());
                scanner.startScan(filters, settings, nordicScanCallback);
            }
            catch (NullPointerException e)
            {
                Log.e(TAG,e);
            }
            // The flag is set and the count reset even if starting the scan threw, so the next
            // call sees a scan with no results and restarts it.
            isScanning = true;
            scanCount=0;
        }
        else
        {
            if(isScanning)
            {
                Log.i(TAG,"Scan for BLE Stopped!");
            }

            try
            {
                if(nordicScanCallback!=null)
                    BluetoothLeScannerCompat.getScanner().stopScan(nordicScanCallback);
            } catch (NullPointerException e)
            {
                Log.e(TAG,e);
            }

            // The flag is cleared even if stopping the scan threw.
            isScanning = false;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean parseBleScanResults(ScanResult result)
    {

        // This returns true only when it has started a connect, which lets onBatchScanResults stop
        // early. Every result, including those from unrelated devices, counts toward scanCount.
        final BluetoothDevice device = result.getDevice();
        final ScanRecord scanRecord = result.getScanRecord();
        String name = device.getName();
        scanCount++;

        // Devices without a name or scan record are ignored. Both this activity's flag and the BLE
        // service's own connecting flag must be clear.
        if(name!=null && scanRecord!=null && !Global.app_went_to_background && !Global.btConnected  && !isConnecting())
        {
            String address = device.getAddress();
            final List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
            int advertiseFlags = scanRecord.getAdvertiseFlags();

            // Global decides from the advertised name whether the device is an ECHO3 sight.
            if (Global.isEcho3Sights(name) && !Global.btConnected && !isConnecting)
            {
                Log.d(TAG, String.format("Scanned Device Found: (%s)-(%s)", name, address));

                // Skip advertisements with flag 0x04 set that carry no service UUIDs
                if ((advertiseFlags & 4) == 4 && serviceUuids == null)
                    return false;
                // Only the sight whose address came from Global.sightAddress on resume is
                // connected; other sights are just logged.
                if (address.equals(bleAddress) && !Global.btConnected && !Global.device_connecting && !isConnecting)
                {
                    // Type 2 marks the link as this activity's sight, so the check in onResume
                    // keeps it instead of dropping it.
                    Global.connected_device_type = 2;
                    Log.w(TAG, String.format("BLE Scan: Connecting to device (%s) | (%s)", address, name));
                    isConnecting = true;

                    Global.mBluetoothLeService.connect(this, device);
                    // The 5 s timer clears the connecting flags if nothing else does.
                    connectTimer.postDelayed(connectTimeoutCallback, 5000L);
                    // The scan is stopped at once so later results in the same batch or the next
                    // report cannot start a second connect.
                    BluetoothLeScannerCompat.getScanner().stopScan(nordicScanCallback);
                    isScanning = false;
                    return true;
                }
            }
        }

        return false;
    }
    ////////////////////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // An intent without an action is ignored.
            if(action==null)return;
            else if (action.contains("com.telmerel.bdx.ACTION_GATT_CONNECTED"))
            {
                Log.v(TAG,"Bluetooth Connected");
            }
            else if (action.contains("com.telmerel.bdx.ACTION_GATT_DISCONNECTED"))
            {

                Log.d(TAG,"Connection:  disconnected <<-----");
                // The global link flags are cleared before rescanning so scanLeDevice and the loop
                // treat the sight as disconnected.
                Global.btConnected = false;
                Global.device_connecting = false;
                scanLeDevice(true);
                isConnecting = false;

            }
            else if (action.contains("com.telmerel.bdx.ACTION_GATT_READY"))
            {
                Log.i(TAG,"Gatt Ready.");
            }
            else if (action.contains("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT"))
            {
                Log.i(TAG,"Connect Timed out...");
                // After a connect timeout the activity scans again. Only its own flag is cleared
                // here; Global.device_connecting is not changed in this branch.
                scanLeDevice(true);
                isConnecting = false;
            }
        }
    };

    /**
     * This reads the BLE service's connecting flag, which is separate from the field of the same
     * name. parseBleScanResults checks both.
     */
    boolean isConnecting() {
        return Global.mBluetoothLeService.isConnecting;
    }
}
