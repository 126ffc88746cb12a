/*
 * Keeps one stored profile hash per rangefinder in SharedPreferences, under a key ending with the
 * rangefinder name. getInstance builds one shared instance from Global.prefs on first call. The
 * name given then is kept, and names passed on later calls are ignored. The hash is read once when
 * the instance is built and then served from memory. saveProfileHash updates memory and writes
 * asynchronously with apply.
 */
package com.telmerel.bdx.BLE;

import android.content.SharedPreferences;

import com.telmerel.bdx.Global;

public class DeviceProfileHash {
    private static final String DEVICE_PROFILE_HASHES_KEY = "BDX-DEVICE-PROFILE-HASHES";
    /**
     * Returned by getProfilesHash when nothing has been saved for this rangefinder.
     */
    private static final String DEFAULT_PROFILES_HASH = "NOT-SET";

    private static DeviceProfileHash deviceProfileHash = null;

    private final SharedPreferences preferences;
    private final String rangefinderName;

    private String profilesHash = DEFAULT_PROFILES_HASH;

    public static DeviceProfileHash getInstance(String rangefinderName) {
        if (deviceProfileHash != null) return deviceProfileHash;
        deviceProfileHash = new DeviceProfileHash(Global.prefs, rangefinderName);
        return deviceProfileHash;
    }

    private DeviceProfileHash(SharedPreferences preferences, String rangefinderName) {
        this.preferences = preferences;
        this.rangefinderName = rangefinderName;

        loadProfilesHash();
    }

    private void loadProfilesHash() {
        profilesHash = preferences.getString(getDeviceProfileHashesKey(), DEFAULT_PROFILES_HASH);
    }

    public void saveProfileHash(String hash) {
        profilesHash = hash;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getDeviceProfileHashesKey(), profilesHash);
        editor.apply();
    }

    private String getDeviceProfileHashesKey() {
        // e.g. rangefinder name "R1" gives key "BDX-DEVICE-PROFILE-HASHES-R1".
        return DEVICE_PROFILE_HASHES_KEY + "-" + rangefinderName;
    }

    public String getProfilesHash() {
        return profilesHash;
    }
}
