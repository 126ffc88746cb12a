package com.telmerel.bdx.BLE;

/**
 * Reports each element's outcome: sent message, received text, success flag.
 */
public interface BluetoothCommQueueCallback {
    void commQueueReceiveCallback(String msg, String rec, Boolean success);
}
