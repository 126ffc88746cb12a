/*
 * Keeps a set of device addresses in SharedPreferences under one key, through one shared instance
 * built from Global.prefs on first use. The set is loaded into memory once. Every add, remove or
 * clear then rewrites the whole set with apply.
 */
package com.telmerel.bdx.BLE.DeviceUpgradeIgnore;

import android.content.SharedPreferences;

import com.telmerel.bdx.Global;

import java.util.HashSet;
import java.util.Set;

public class DeviceUpgradeIgnore {
    private static final String DEVICE_UPGRADE_IGNORE_KEY = "BDX-DEVICE-UPGRADE-IGNORE";

    private static DeviceUpgradeIgnore deviceUpgradeIgnore = null;

    private final SharedPreferences preferences;

    private Set<String> deviceList = new HashSet<>();

    public static DeviceUpgradeIgnore getInstance() {
        if (deviceUpgradeIgnore != null) return deviceUpgradeIgnore;
        deviceUpgradeIgnore = new DeviceUpgradeIgnore(Global.prefs);
        return deviceUpgradeIgnore;
    }

    private DeviceUpgradeIgnore(SharedPreferences preferences) {
        this.preferences = preferences;

        loadDevices();
    }

    private void loadDevices() {
        // Copies the stored set, so later edits to deviceList never change the instance that
        // SharedPreferences returned.
        deviceList = new HashSet<>(preferences.getStringSet(DEVICE_UPGRADE_IGNORE_KEY, new HashSet<>()));
    }

    public boolean containsDevice(String address) {
        return deviceList.contains(address);
    }

    public void saveDevice(String address) {
        // Adding an address already present leaves the set unchanged, but the set is still written
        // again.
        deviceList.add(address);

        applyToSharedPreferences();
    }

    public void removeDevice(String address) {
        deviceList.remove(address);

        applyToSharedPreferences();
    }

    public void clear() {
        deviceList.clear();

        applyToSharedPreferences();
    }

    private void applyToSharedPreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        // A fresh copy is stored each time, so the preferences never hold the same Set object that
        // later edits change.
        editor.putStringSet(DEVICE_UPGRADE_IGNORE_KEY, new HashSet<>(deviceList));
        editor.apply();
    }
}
