/*
 * Mutable holder for a Bluetooth device: name and address copied from a BluetoothDevice, plus
 * optional signal strength, discovery time and supported-device type; constructors leave unset
 * fields at 0 or null.
 */
package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.telradex.common.model.ABSupportedDevice;

public class BTDevice {
    public String name;
    public String address;
    public int rssi;
    public ABSupportedDevice type;
    public long discoveredAt;
    /**
     * No constructor sets this, so it stays 0 unless assigned through the public field.
     */
    public long lastConnected;

    public BTDevice() {}

    public BTDevice(BluetoothDevice device) {
        this.name = device.getName();
        this.address = device.getAddress();
    }

    public BTDevice(BluetoothDevice device, int rssi) {
        this.name = device.getName();
        this.address = device.getAddress();
        this.rssi = rssi;
    }

    public BTDevice(BluetoothDevice device, int rssi, long discoveredAt, ABSupportedDevice type) {
        this.name = device.getName();
        this.address = device.getAddress();
        this.rssi = rssi;
        this.discoveredAt = discoveredAt;
        this.type = type;
    }

    public String getAddress(){
        return this.address;
    }
    public String getName(){
        return this.name;
    }
}
