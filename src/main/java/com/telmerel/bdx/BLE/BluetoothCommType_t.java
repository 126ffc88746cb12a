/*
 * Holds one queued command: message, expected ack substring, timeout in milliseconds and remaining
 * retries.
 */
package com.telmerel.bdx.BLE;

class BluetoothCommType_t {
    String sndMsg;
    String ackStr;
    int timeout;
    int retries;
    BluetoothCommType_t(String sendMsgs, String checkRecStr, int delayMs, int tries){
        sndMsg = sendMsgs;
        ackStr = checkRecStr;
        timeout = delayMs;
        retries = tries;
    }
}
