/*
 * Sorts a Bluetooth device name into device families. K-series and Elite checks go to Global, and
 * wind meters are matched by substring.
 */
package com.telmerel.bdx.BLE;

import com.telmerel.bdx.Global;

import java.util.Arrays;
import java.util.List;

public class BtDeviceNames {
    private static final List<String> WIND_METER_DEVICE_IDENTIFIERS = Arrays.asList("WFAN");

    public static boolean isKSeries(String deviceName) {
        return Global.isKSeries(deviceName);
    }

    public static boolean isElite(String deviceName) {
        // A name that Global reports as Sight is never Elite here, even if Global.isElite would
        // accept it.
        if (Global.isSight(deviceName)) {
            return false;
        }

        return Global.isElite(deviceName);
    }

    public static boolean isWindMeter(String deviceName) {
        return isInList(deviceName, WIND_METER_DEVICE_IDENTIFIERS);
    }

    private static boolean isInList(String deviceName, List<String> list) {
        // Null or empty names never match. Any other name matches if it contains any listed
        // identifier, e.g. "WFAN-12" contains "WFAN".
        if (deviceName == null || deviceName.isEmpty()) return false;

        for (String item : list) {
            if (deviceName.contains(item)) {
                return true;
            }
        }

        return false;
    }
}
