/*
 * Contract for handling received Bluetooth bytes, returning a boolean result.
 */
package com.telradex.common.bluetooth;

public abstract class BluetoothRX {
    abstract public boolean handleRX(byte[] rxBytes);
}
