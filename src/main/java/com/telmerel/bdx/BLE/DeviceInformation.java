/*
 * Holds one scan result: either a BluetoothDevice with its signal strength and scan time, or a
 * bare name with no device. Sorting puts the strongest signal first, and equality goes by address
 * alone.
 */
package com.telmerel.bdx.BLE;

import android.bluetooth.BluetoothDevice;

import java.util.Date;

public class DeviceInformation implements Comparable<DeviceInformation> {
    public BluetoothDevice device;
    public int rssi;
    public String deviceName;
    public Date scanTime;

    public DeviceInformation(BluetoothDevice device, int rssi) {
        scanTime = new Date();
        this.device = device;
        this.rssi = rssi;
        this.deviceName = null;
    }

    public DeviceInformation(String deviceName) {
        // Device is null and rssi is 0, so getAddress returns "" for such entries.
        this(null, 0);
        this.deviceName = deviceName;
    }

    public String getName() {
        if (deviceName != null) return deviceName;
        if (device != null) return device.getName();
        return "";
    }

    public String getAddress() {
        if (device != null) return device.getAddress();
        return "";
    }

    @Override
    public int compareTo(DeviceInformation deviceInformation) {
        // Negating the comparison sorts in descending order, e.g. -40 comes before -70.
        return Integer.compare(this.rssi, deviceInformation.rssi) * -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof DeviceInformation)) return false;

        DeviceInformation deviceInformation = (DeviceInformation)obj;
        // Entries without a device all have address "" and so are equal to each other.
        return this.getAddress().equals(deviceInformation.getAddress());
    }
}
