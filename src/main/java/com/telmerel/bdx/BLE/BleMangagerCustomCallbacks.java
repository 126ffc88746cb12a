/*
 * Callbacks carrying decoded text received from, and written to, the device.
 */
package com.telmerel.bdx.BLE;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface BleMangagerCustomCallbacks extends BleManagerCallbacks {
    void onDataReceived(final String data);
    void onDataSent(final String data);
}
