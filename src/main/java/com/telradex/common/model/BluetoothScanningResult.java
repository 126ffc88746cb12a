package com.telradex.common.model;

import com.telradex.common.bluetooth.BTDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices found by the running Bluetooth scan, shared by every screen.
 */
public class BluetoothScanningResult {

    public static List<BTDevice> devices = new ArrayList<>();
    public static boolean scanning = false;
}
