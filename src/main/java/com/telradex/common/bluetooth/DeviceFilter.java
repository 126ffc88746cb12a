/*
 * Contract for matching a device name and deriving its unlock code.
 */
package com.telradex.common.bluetooth;

public abstract class DeviceFilter {

    public abstract boolean isDeviceType(String name);

    public abstract int getUnlockCode(String name);
}
