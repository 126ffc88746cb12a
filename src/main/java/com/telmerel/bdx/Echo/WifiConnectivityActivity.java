/*
 * Activity base class that joins the device's Wi-Fi network. onResume checks the target SSID, and
 * when it is not connected it shows a dialog and starts scanWifi. scanWifi rescans every 5 s until
 * the SSID appears, then calls connectWifi, which requests that network through a
 * WifiNetworkSpecifier and binds the process to it when it becomes available. The static flags
 * tryConnectWifi and hasConnected stop the scan loop and the retry loop, and onConnectedWifi is
 * the hook run once the link is up.
 */
package com.telmerel.bdx.Echo;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.telradex.common.Log;

import java.util.List;

public class WifiConnectivityActivity extends AppCompatActivity {

    public static boolean tryConnectWifi;
    public static boolean hasConnected;
    public static WifiManager wifiManager = null;
    private ConnectivityManager.NetworkCallback callback;
    protected ConnectivityManager connectivityManager;
    protected AlertDialog connectDialog = null;
    protected Network activeNetwork = null;
    private int wifiConnectAttempts = 0;

    boolean isConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        isConnected = WifiUtils.isConnectedToWifi(this, WifiUtils.getTargetSSID());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on each resume so that onUnavailable retries can run again.
        hasConnected = false;

        isConnected = WifiUtils.isConnectedToWifi(this, WifiUtils.getTargetSSID());

        if(!isConnected) {
            tryConnectWifi = true;

            if (connectDialog != null)
                connectDialog.dismiss();

            connectDialog = WifiUtils.showWifiConnectDialog(this, WifiUtils.getTargetSSID());
            scanWifi(WifiUtils.getTargetSSID(), "12345678");
        } else {
            onConnectedWifi();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d("Wifi", "Stop scanning");
        // Clearing the flag stops the scan loop from rescheduling itself, and setting hasConnected
        // also stops further onUnavailable retries.
        tryConnectWifi = false;

        hasConnected = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (callback != null) {
            connectivityManager.unregisterNetworkCallback(callback);
            callback = null;
            connectivityManager.bindProcessToNetwork(null);
        }
    }

    protected void scanWifi(String targetSSID, String targetPassword) {
        try {
            tryConnectWifi = true;
            hasConnected = false;
            // Static, so a single WifiManager is shared by every instance once obtained.
            if(wifiManager == null)
                wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    wifiManager.startScan();
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    for (ScanResult result : scanResults) {
                        Log.d("WiFiScan", "SSID: " + result.SSID + ", RSSI: " + result.level);
                        // SSIDs match case-insensitively; scanning stops and the attempt counter
                        // resets before the first connection request.
                        if (result.SSID.equalsIgnoreCase(targetSSID)) {
                            Log.d("Wifi", "Stop scanning");
                            tryConnectWifi = false;
                            wifiConnectAttempts = 0;
                            connectWifi(result.SSID, "12345678");
                            return;
                        }
                    }
                    // Reschedules on the same Handler every 5 s while tryConnectWifi is set.
                    if(tryConnectWifi)
                        handler.postDelayed(this, 5000);
                }
            };

            handler.post(runnable);
        } catch (Exception ex) {}
    }

    private void connectWifi(String ssid, String password) {
        wifiConnectAttempts++;
        Log.d("Wifi", "Attempting to connect...");

        WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();

        // The request asks for a Wi-Fi network without requiring internet access, so a network
        // with no internet route can still satisfy it.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();

        // Only one callback stays registered; a previous one is dropped before a new request.
        if (callback != null) {
            connectivityManager.unregisterNetworkCallback(callback);
        }

        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d("WiFiConnection", "Connected to Wi-Fi network" + network);
                // Routes the whole process's sockets through this network until onDestroy unbinds
                // it.
                connectivityManager.bindProcessToNetwork(network);
                hasConnected = true;

                // Run UI-related code on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectedWifi();
                        if (connectDialog != null)
                            connectDialog.dismiss();
                    }
                });
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.d("WiFiConnection", "Failed to connect to Wi-Fi network");
                // Retries up to 60 attempts, each after a 1 s pause, and skips the retry if a
                // connection arrived in the meantime; each retry registers a fresh callback.
                if(wifiConnectAttempts < 60) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    if(!hasConnected) {
                        connectivityManager.unregisterNetworkCallback(callback);
                        callback = null;
                        connectWifi(ssid, password);
                    }
                }
            }
        };

        connectivityManager.requestNetwork(networkRequest, callback);
        Log.i("WiFiConnection", "Attempt to connect");
    }

    /**
     * Hook for subclasses, called on the UI thread after connecting or at once when onResume finds
     * the network already joined.
     */
    protected void onConnectedWifi() {
        hasConnected = true;
    }
}
