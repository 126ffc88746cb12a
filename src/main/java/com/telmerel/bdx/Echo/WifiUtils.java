package com.telmerel.bdx.Echo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telmerel.bdx.Global;

/**
 * The Echo6 sight's own Wi-Fi network: its SSID is the sight's name, as for the Echo3.
 */
public class WifiUtils {

    public static String getTargetSSID() {
        return Global.BDX_SIGHT_NAME;
    }

    /**
     * True once the phone has finished joining the network named ssid. WifiInfo reports the SSID
     * in double quotes.
     */
    public static boolean isConnectedToWifi(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID().contains("\"" + ssid + "\"")
                && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
    }

    /**
     * Shown while the phone looks for and joins the sight's network; Cancel leaves the screen.
     */
    public static AlertDialog showWifiConnectDialog(Activity activity, String ssid) {
        return new AlertDialog.Builder(activity)
                .setTitle("Optics Link")
                .setMessage("Connecting to the sight's WiFi network " + ssid + ".\nPlease make sure the sight is powered ON.")
                .setCancelable(false)
                .setNegativeButton("Cancel", (dialog, which) -> activity.finish())
                .show();
    }
}
