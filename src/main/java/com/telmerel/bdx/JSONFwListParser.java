/*
 * Decides whether MCU and BLE firmware upgrades are available for the connected device. It reads a
 * JSON "Firmware" array and compares each matching entry's versions with those recorded in
 * DeviceData. checkFwVersion first clears both upgrade flags. For every entry whose Device value
 * contains DeviceData.device_type, it sets a flag and filename wherever the online version is
 * higher. device_type and both device versions must be filled in before the call. A missing key or
 * unparsable input throws JSONException out of the method.
 */
package com.telmerel.bdx;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFwListParser {
    public static void checkFwVersion(String jsonStr) throws JSONException {
        //Get Firmware
        JSONObject json = new JSONObject(jsonStr);
        JSONArray arrayFirmware = json.getJSONArray("Firmware");
        float mcu_version = 0, ble_version = 0;
        String mcu_filename, ble_filename;

        // The flags are reset so an earlier result does not persist; if no entry matches, both
        // stay false.
        DeviceData.mcu_upgrade_needed = false;
        DeviceData.ble_upgrade_needed = false;

        Log.d("FW-Update", "Model detected from device: " + DeviceData.device_type);
        
        for (int countFw = 0; countFw < arrayFirmware.length(); countFw++) {
            JSONObject fw = arrayFirmware.getJSONObject(countFw);
            // This is a substring match. If several entries match, each is checked in order, so a
            // later match can replace an earlier filename.
            if(getString("Device", fw).contains(DeviceData.device_type)) {
                
                mcu_version = getFloat("McuVersion", fw);
                ble_version = getFloat("BleVersion", fw);
                mcu_filename = getString("McuFileName", fw);
                ble_filename = getString("BleFileName", fw);
    
                Log.d("FW-Update", "Online MCU FW Version: " + mcu_version);
                Log.d("FW-Update", "Device MCU FW Version: " + DeviceData.mcu_fw_version);
                Log.d("FW-Update", "Online BLE FW Version: " + ble_version);
                Log.d("FW-Update", "Device MCU FW Version: " + DeviceData.ble_fw_version);

                // An upgrade needs a strictly higher online version and a nonzero device version.
                // Online 1.2 against device 1.1 sets the flag; a device version of 0 never does.
                if(mcu_version > DeviceData.mcu_fw_version && DeviceData.mcu_fw_version != 0) {
                    DeviceData.mcu_upgrade_needed = true;
                    DeviceData.mcu_fw_filename = mcu_filename;
                    Log.d("FW-Update", "---> MCU Upgrade Available - Ver: " + mcu_version + " Filename: " + DeviceData.mcu_fw_filename);
                }

                if(ble_version > DeviceData.ble_fw_version && DeviceData.ble_fw_version != 0) {
                    DeviceData.ble_upgrade_needed = true;
                    DeviceData.ble_fw_filename = ble_filename;
                    Log.d("FW-Update", "---> BLE Upgrade Available - Ver: " + ble_version + " Filename: " + DeviceData.ble_fw_filename);
                }
            }
        }
    }

    private static JSONObject getObject(String tagName, JSONObject jObj)  throws JSONException {
        JSONObject subObj = jObj.getJSONObject(tagName);
        return subObj;
    }

    private static String getString(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getString(tagName);
    }

    /**
     * org.json returns the value as a double, which is narrowed here to float.
     */
    private static float getFloat(String tagName, JSONObject jObj) throws JSONException {
        return (float) jObj.getDouble(tagName);
    }

    private static int getInt(String tagName, JSONObject jObj) throws JSONException
    {
        return jObj.getInt(tagName);
    }
}
