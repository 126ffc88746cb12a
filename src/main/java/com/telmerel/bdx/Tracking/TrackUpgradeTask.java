package com.telmerel.bdx.Tracking;

import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Log;

/**
 * Tracks the end of a device firmware upgrade: whether it succeeded, and its message.
 */
public class TrackUpgradeTask {
    private static final String TAG = "Tracking";

    public static void run(boolean success, String message) {
        try {
            TrackingWeaponTaskRunner.send(TrackingWeaponTaskRunner.newEvent("device_upgrade")
                    .put("success", success)
                    .put("message", message)
                    .put("mcu_fw_version", DeviceData.mcu_fw_version)
                    .put("ble_fw_version", DeviceData.ble_fw_version));
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }
}
