/*
 * Runs a command/acknowledgement exchange over BLE: each element is a message to send, a substring
 * expected in the reply, a timeout and a retry count. SendElement queues an element, and
 * SendNextElement writes one at a time through whichever service the constructor received.
 * ReceiveRunnable polls every 20 ms until the reply contains the ack, the timeout passes or
 * retries run out. Each outcome reaches the callback with the sent message, the received text and
 * a success flag, and then the next element is sent. A failed write clears all queues and reports
 * "$CRITICAL-FAIL$".
 */
package com.telmerel.bdx.BLE;

import android.os.Handler;
import android.util.Log;

import com.telmerel.bdx.BluetoothLeService;
import com.telmerel.bdx.Global;

import java.util.LinkedList;

public class BluetoothCommQueue {
    private static final String TAG = BluetoothCommQueue.class.getSimpleName();
    private LinkedList<BluetoothCommType_t> writeQueue = new LinkedList<BluetoothCommType_t>();
    /**
     * True from a successful write until ReceiveRunnable sees the ack or a timeout; while it is
     * set SendNextElement does nothing, so only one element is outstanding.
     */
    private Boolean isWriting = false;
    /**
     * Tells SendNextElement to resend currSendElement instead of polling the queue.
     */
    private Boolean isSendingAgain = false;
    /**
     * Reply text for the current element, cleared before each write and searched for the ack
     * string.
     */
    private String RecString = "";
    private long startTime = 500;
    BluetoothCommQueueCallback btCallback;

    private BluetoothLeService mBleService;
    private BluetoothLeServiceQueued mBleServiceQueued;


    /**
     * Exactly one of the two service fields is non-null. WriteRawOverBle and ReceiveRunnable
     * branch on mBleService to choose the path.
     */
    public BluetoothCommQueue(BluetoothCommQueueCallback cb, BluetoothLeServiceQueued ble) {
        btCallback = cb;
        mBleService = null;
        mBleServiceQueued = ble;
    }

    public BluetoothCommQueue(BluetoothCommQueueCallback cb, BluetoothLeService ble) {
        btCallback = cb;
        mBleService = ble;
        mBleServiceQueued = null;
    }


    /**
     * Stops polling and drops queued elements; an element already sent gets no further callback.
     */
    public void close() {
        sendTimer.removeCallbacks(ReceiveRunnable);
        writeQueue.clear();
    }


    /**
     * Built with the constructing thread's Looper, so this object must be created on a thread with
     * a Looper, and ReceiveRunnable runs on that thread.
     */
    final Handler sendTimer = new Handler();

    private void SendCriticalFail() {
        btCallback.commQueueReceiveCallback("$CRITICAL-FAIL$", "", false);
    }


    /**
     * Returns true when the service accepted the write. On the plain-service path, connection
     * comes from Global.btConnected, and the service reference is refreshed from
     * Global.mBluetoothLeService. That service's raw receive string is then cleared so old data
     * cannot match the new ack. On disconnection both this queue and the service's queue are
     * cleared.
     */
    private boolean WriteRawOverBle(String value) {
        if (value == null) {
            Log.e(TAG, "WriteRawOverBle sending null string!");
            return false;
        }
        if (mBleService != null) {
            if (Global.btConnected) {
                mBleService = Global.mBluetoothLeService;//reset Ble service
                RecString = "";
                mBleService.rx_string_raw_commqueue = "";
                if (!mBleService.writeExtended(value)) {
                    return false;
                }

            } else {
                Log.e(TAG, "WriteRawOverBle found BLE disconnected");
                writeQueue.clear();
                mBleService.clearQueue();
                return false;
            }
            return true;
        } else {
            if (mBleServiceQueued != null) {
                if (mBleServiceQueued.isConnected) {
                    RecString = "";
                    if (!mBleServiceQueued.writeExtended(value)) {
                        return false;
                    }
                    return true;
                } else {
                    writeQueue.clear();
                    mBleServiceQueued.clearQueue();
                    Log.e(TAG, "WriteRawOverBle found BLE disconnected");
                    return false;
                }
            } else {
                return false;
            }
        }
    }


    //appends received data to the receive buffer
    public void receiveDataBuffer(String rx) {
        // Feeds the queued-service path; on the other path ReceiveRunnable overwrites RecString
        // from the service on each poll.
        RecString += rx;
    }

    private BluetoothCommType_t currSendElement;

    public void SendElement(String sndMsgs, String checkRecStr, int delayMs, int retries) {
        BluetoothCommType_t element = new BluetoothCommType_t(sndMsgs, checkRecStr, delayMs, retries);
        // Timeouts below 50 ms are raised to 50, so a delayMs of 10 becomes 50 and the reply still
        // gets a couple of 20 ms polls.
        if (element.timeout < 50) {
            element.timeout = 50;
        }

        writeQueue.add(element);
        SendNextElement();
    }


    private void SendNextElement() {
        if (isWriting) {
            return;
        }

        if (writeQueue.size() == 0) {
            if (!isSendingAgain) {
                isWriting = false;
                return;
            }
        }
        // On a resend the queue is left untouched and currSendElement is written again.
        if (!isSendingAgain) {
            currSendElement = writeQueue.poll();
        } else {
            isSendingAgain = false;
        }
        if (currSendElement != null) {
            // Removing any pending poll first keeps only one ReceiveRunnable scheduled.
            sendTimer.removeCallbacks(ReceiveRunnable);
            if (WriteRawOverBle(currSendElement.sndMsg)) {
                sendTimer.postDelayed(ReceiveRunnable, 20);
                isWriting = true;
                // startTime is reset on every write, so each retry gets the full timeout again.
                startTime = System.currentTimeMillis();
                Log.i(TAG, "Sending: " + currSendElement.sndMsg);
            } else {
                writeQueue.clear();
                if (mBleService != null) {
                    mBleService.clearQueue();
                } else {
                    mBleServiceQueued.clearQueue();
                }
                SendCriticalFail();
            }
        }
    }


    Runnable ReceiveRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBleService != null) {
                // On this path the service's raw receive string replaces RecString on each poll.
                RecString = mBleService.rx_string_raw_commqueue;
            }

            // check if ack received
            if (RecString.contains(currSendElement.ackStr)) {
                // ack received
                isWriting = false;
                btCallback.commQueueReceiveCallback(currSendElement.sndMsg, RecString, true);
                SendNextElement();
            } else {
                // if timed out, retry or report failure; otherwise keep polling
                if (System.currentTimeMillis() - startTime > currSendElement.timeout) {
                    isWriting = false;
                    //check retries
                    if (currSendElement.retries == 0) {
                        Log.e(TAG, "Receive Timed Out  Snd: " + currSendElement.sndMsg + " Ak: " + currSendElement.ackStr);
                        isSendingAgain = false;
                        btCallback.commQueueReceiveCallback(currSendElement.sndMsg, RecString, false);
                    } else {
                        Log.e(TAG, "Receive Timed Out - Retrying -  Snd: " + currSendElement.sndMsg + " Ak: " + currSendElement.ackStr);
                        // N retries allow up to N resends after the first try: retries 2 gives
                        // three writes, each with its own timeout, before the failure callback.
                        currSendElement.retries--;
                        isSendingAgain = true;
                    }
                    // This either resends the same element or moves on to the next one, so a
                    // failure does not stop the queue.
                    SendNextElement();

                } else {
                    sendTimer.postDelayed(this, 20);
                }
            }

        }
    };


}
