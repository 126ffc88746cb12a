/*
 * Adds hooks to Nordic's manager callbacks that receive decoded text for incoming notifications
 * and finished writes.
 */
package com.telmerel.bdx.BLE.Library;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface BleManagerCustomCallbacks extends BleManagerCallbacks {
    void onDataReceived(String data);

    void onDataSent(String data);
}
