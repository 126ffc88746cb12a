/*
 * Keeps a static registry of supported device descriptions and answers lookups against it by
 * advertised name, model text or numeric id. Devices enter only through addDevice, in insertion
 * order. Lookups that return a device return the first match, so a duplicate after the first is
 * never returned. The integer constants form alias chains, and every value resolves to a number
 * from 0 to 10.
 */
package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.telradex.common.model.ABSupportedDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceService {
    /**
     * Empty until addDevice is called; nothing in this class removes entries.
     */
    private static List<ABSupportedDevice> deviceList = new ArrayList<>();

    public static void addDevice(ABSupportedDevice device) {
        deviceList.add(device);
    }

    // finds the supported device whose identifier appears in the name and whose model matches
    public static ABSupportedDevice getDeviceType(String name, String model) {
        // Name matching ignores case, but only device.model is lowercased, so the caller's model
        // must already contain the lowercase form. A null model matches only entries with a null
        // model, and a non-null model matches only entries that have one. Example: with identifier
        // "Abc" and model "M1", name "my abc 7" with model "m1 v2" matches, but model "M1 v2" does
        // not.
        if (name != null) {
            String lowerName = name.toLowerCase();
            for (ABSupportedDevice device : deviceList) {
                if (lowerName.contains(device.identifier.toLowerCase()) && (model == null && device.model == null
                        || device.model != null && model != null && model.contains(device.model.toLowerCase()))) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Accepts any device whose name contains a registered identifier, ignoring case and model; a
     * null address or name gives false. The loop keeps going after a hit, but the result is the
     * same.
     */
    public static boolean isValidDevice(BTDevice device) {
        String address = device.getAddress();
        boolean valid = false;
        if (address == null) {
            return false;
        }
        // The return value is unused; this call reads the same static list.
        getDevices();
        String name = device.getName();
        if (name != null) {
            String lowerName = name.toLowerCase();
            for (ABSupportedDevice supported : deviceList) {
                if (lowerName.contains(supported.identifier.toLowerCase())) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * True when the model text contains any registered non-null model, ignoring case; the device
     * name is not checked, and a null model gives false.
     */
    public static boolean isValidModel(BluetoothDevice device, String model) {
        if (device.getAddress() == null) {
            return false;
        }
        if (model != null && model != "") {
            String lowerModel = model.toLowerCase();
            for (ABSupportedDevice supported : deviceList) {
                if (supported.model != null && lowerModel.contains(supported.model.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares by int value, so equal ids held in different Integer objects still match; a null
     * type returns null before the list is searched.
     */
    public static ABSupportedDevice getDeviceByType(Integer type) {
        getDevices();
        if (type == null) {
            return null;
        }
        for (ABSupportedDevice device : deviceList) {
            if (type.intValue() == device.id.intValue()) {
                return device;
            }
        }
        return null;
    }

    private static List<ABSupportedDevice> getDevices() {
        return deviceList;
    }

    private static void initDeviceList() {
    }

    public static final Integer DEVICE_LRF = 0;

    public static final Integer DEVICE_LAB10_2000R1 = 1;
    public static final Integer DEVICE_LA050_2000R1 = 2;
    public static final Integer DEVICE_LE020_2000R5 = 3;

    public static final Integer DEVICE_LEB10_3000R7 = 4;
    public static final Integer DEVICE_LMB10_3000R7 = 5;
    public static final Integer DEVICE_LMB20_2000R7 = 6;

    public static final Integer DEVICE_LR040_1600R4 = 7;
    public static final Integer DEVICE_LR040_1600H2 = 8;

    /**
     * These aliases share values with the device ids, so LRF_REGULAR is 1 and LRF_AB_EXTERNAL is
     * 5. Constants from different groups compare equal whenever their numbers coincide.
     */
    public static final Integer LRF_REGULAR = DEVICE_LAB10_2000R1;
    public static final Integer LRF_GOLF = DEVICE_LA050_2000R1;
    public static final Integer LRF_BOW = DEVICE_LE020_2000R5;
    public static final Integer LRF_AB_INSIDE = DEVICE_LEB10_3000R7;
    public static final Integer LRF_AB_EXTERNAL = DEVICE_LMB10_3000R7;

    // PROFILE SUPPORT
    public static final Integer REGULAR_LOS = LRF_REGULAR;  // PROFILE 1
    /**
     * Trace a chain to get its number: for example, REGULAR_AZIMUTH resolves through
     * LRF_AB_EXTERNAL to DEVICE_LMB10_3000R7, which is 5.
     */
    public static final Integer REGULAR_TANGENT = LRF_GOLF;  // PROFILE 2
    public static final Integer REGULAR_HORIZONTAL = LRF_BOW;  // PROFILE 3
    public static final Integer REGULAR_VERTICAL = LRF_AB_INSIDE;  // PROFILE 4
    public static final Integer REGULAR_AZIMUTH = LRF_AB_EXTERNAL;  // PROFILE 5

    public static final Integer REGULAR_HOLDOVER = DEVICE_LMB20_2000R7;
    public static final Integer REGULAR_WINDAGE = DEVICE_LR040_1600R4;
    public static final Integer REGULAR_BALLISTIC = DEVICE_LR040_1600H2;

    public static final Integer AB_PROFILE_NO_SUPPORT = DEVICE_LRF;
    /**
     * AB_PROFILE1 to AB_PROFILE5 resolve to 1 to 5, and AB_PROFILE_NO_SUPPORT is 0.
     */
    public static final Integer AB_PROFILE1 = REGULAR_LOS;
    public static final Integer AB_PROFILE2 = REGULAR_TANGENT;
    public static final Integer AB_PROFILE3 = REGULAR_HORIZONTAL;
    public static final Integer AB_PROFILE4 = REGULAR_VERTICAL;
    public static final Integer AB_PROFILE5 = REGULAR_AZIMUTH;

    // RANGE UNITS PREF
    public static final Integer RU_YARDS = AB_PROFILE1;
    /**
     * RU_YARDS is 1 and RU_METERS is 2.
     */
    public static final Integer RU_METERS = AB_PROFILE2;

    // RETICLE PREF
    public static final Integer RET_OFF = RU_YARDS;
    public static final Integer RET_CIRCLE = RU_METERS;
    /**
     * With RET_OFF at 1 and RET_CIRCLE at 2, the rest resolve to 5, 6, 7, 8, 9 and 10, so no
     * reticle constant has the value 3 or 4.
     */
    public static final Integer RET_SMALL_CROSS = AB_PROFILE5;
    public static final Integer RET_BIG_CROSS = REGULAR_HOLDOVER;
    public static final Integer RET_BIG_SMALL_CROSS = REGULAR_WINDAGE;
    public static final Integer RET_CIRCLE_SMALL_CROSS = REGULAR_BALLISTIC;
    public static final Integer RET_CIRCLE_BIG_CROSS = 9;
    public static final Integer RET_CIRCLE_BIG_SMALL_CROSS = 10;

    // BRIGHT PREF
    public static final Integer BRIGHT_NO_SUPPORT = AB_PROFILE_NO_SUPPORT;
    /**
     * Brightness resolves to 0 for no support, then 1 through 5 from BRIGHT_BLACK up to
     * BRIGHT_100.
     */
    public static final Integer BRIGHT_BLACK = RET_OFF;
    public static final Integer BRIGHT_25 = RET_CIRCLE;
    public static final Integer BRIGHT_50 = AB_PROFILE3;
    public static final Integer BRIGHT_75 = AB_PROFILE4;
    public static final Integer BRIGHT_100 = RET_SMALL_CROSS;
}
