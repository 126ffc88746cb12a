/*
 * Gives Nordic's DataSentCallback a project-level name and adds no methods.
 */
package com.telmerel.bdx.BLE.Library;

import no.nordicsemi.android.ble.callback.DataSentCallback;

public interface BleManagerCallback extends DataSentCallback {

}
