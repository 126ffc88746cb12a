/*
 * Connects to a device exposing one of two GATT services and exchanges ISO-8859-1 text over a
 * write characteristic (TX) and a notify characteristic (RX). Service discovery picks the two
 * characteristics, and initialize subscribes to RX and forwards each payload as a string to the
 * registered callbacks. Outgoing text is cut into MTU-sized chunks held in writeQueue.
 * writeNextValueFromQueue sends one chunk at a time, and the write-complete callback clears
 * isWriting and pulls the next chunk, so chunks go out in order. Disconnection drops both
 * characteristics, which send and addValuetoQueue use as their "not connected" test.
 */
package com.telmerel.bdx.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

public class BleManagerCustom extends BleManager<BleMangagerCustomCallbacks> {
    public final static UUID KILO_UUID_SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public final static UUID S3_UUID_SERVICE = UUID.fromString("49538181-fe7d-4ae5-8fa9-9fafd205e455");


    private static final UUID TX_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID RX_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * Set during service discovery and nulled on disconnect; while TX is null, send,
     * addValuetoQueue and writeExtended refuse to write.
     */
    private BluetoothGattCharacteristic mTxCharacteristic, mRxCharacteristic;
    String TAG = BleManagerCustom.class.getSimpleName();
    /**
     * Pending string chunks in FIFO order, filled by writeExtended or addValuetoQueue and drained
     * one entry per completed write.
     */
    private Queue writeQueue = new LinkedList<String>();
    /**
     * True while a chunk is in flight, so writeNextValueFromQueue keeps only one outstanding.
     * Write completion, disconnect, clearQueue, caught exceptions and isQueueEmpty clear it.
     */
    private boolean isWriting = false;

    public BleManagerCustom(final Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    @Override
    protected boolean shouldAutoConnect() {
        return super.shouldAutoConnect();
    }

    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        @Override
        protected void initialize() {
            // Payloads are decoded as ISO-8859-1, which maps every byte to one char, so arbitrary
            // bytes survive as a string; a decoding exception drops that payload.
            setNotificationCallback(mRxCharacteristic).with(new DataReceivedCallback() {
                @Override
                public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                    try {
                        mCallbacks.onDataReceived(new String(data.getValue(), "ISO-8859-1"));
                    } catch (Exception ignored) {
                    }
                }
            });
            // Subscribes to RX on the device; without this no notifications arrive and the
            // callback above never fires.
            enableNotifications(mRxCharacteristic).enqueue();
        }

        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {

            // first check KILO UUID.
            final BluetoothGattService KILO_Service = gatt.getService(KILO_UUID_SERVICE);

            //if not KILO, check S3 UUID
            final BluetoothGattService S3_Service = gatt.getService(S3_UUID_SERVICE);

            // When both services exist the KILO one wins, and the same TX and RX UUIDs are looked
            // up inside whichever service is found. If neither exists, the fields keep their
            // previous values, which are null after a disconnect.
            if (KILO_Service != null) {
                mTxCharacteristic = KILO_Service.getCharacteristic(TX_CHAR_UUID);
                mRxCharacteristic = KILO_Service.getCharacteristic(RX_CHAR_UUID);
            } else {
                if (S3_Service != null) {
                    mTxCharacteristic = S3_Service.getCharacteristic(TX_CHAR_UUID);
                    mRxCharacteristic = S3_Service.getCharacteristic(RX_CHAR_UUID);
                }
            }

            // Only a TX with the plain write property qualifies; a TX offering just
            // write-without-response makes discovery fail.
            boolean writeRequest = false;
            if (mTxCharacteristic != null) {
                final int rxProperties = mTxCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            }
            // Returning false reports the device as lacking the required service.
            return mRxCharacteristic != null && mTxCharacteristic != null && writeRequest;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Nulling the characteristics marks the manager as disconnected for send and
            // addValuetoQueue. Resetting isWriting stops a chunk lost mid-write from blocking
            // later sends, while writeQueue keeps its contents.
            mRxCharacteristic = null;
            mTxCharacteristic = null;
            isWriting = false;
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            String response;
            try {
                // Only reads of RX are forwarded; reads of other characteristics are ignored.
                if (characteristic == mRxCharacteristic) {
                    response = new String(data, "ISO-8859-1");
                    mCallbacks.onDataReceived(response);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // isWriting must be cleared before writeNextValueFromQueue, otherwise its guard
            // returns at once and the queue stalls. The echo to onDataSent happens after the next
            // chunk has already been enqueued.
            isWriting = false;
            writeNextValueFromQueue();
            try {
                byte[] data = characteristic.getValue();
                String response = new String(data, "ISO-8859-1");
                mCallbacks.onDataSent(response);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onCharacteristicNotified(final BluetoothGatt gatt,
                                             final BluetoothGattCharacteristic characteristic) {
            // RX notifications reach the callbacks through the callback set in initialize, so
            // this forwards only notifications from other characteristics.
            final byte[] data = characteristic.getValue();
            String response;
            try {
                if (characteristic != mRxCharacteristic) {
                    response = new String(data, "ISO-8859-1");
                    mCallbacks.onDataReceived(response);
                }
            } catch (Exception ignored) {
            }
        }
    };

    private boolean mUseLongWrite = false;

    /**
     * Enqueues one write of the message's bytes to TX through the library's request queue. Empty
     * or null messages, and calls while TX is unset, do nothing. The bytes come from the platform
     * default charset.
     */
    public void send(final String message) {
        // Are we connected?
        if (mTxCharacteristic == null)
            return;

        if (!TextUtils.isEmpty(message)) {
            final WriteRequest request = writeCharacteristic(
                    mTxCharacteristic, message.getBytes())
                    .with((device, data) ->
                            log(10, "\"" + data.getStringValue((0)) + "\" sent"));
            if (!mUseLongWrite) {
                // This will automatically split the long data into MTU-3-byte long packets.
                request.split();
            }
            request.enqueue();
        }
    }

    /**
     * Adds a value without starting a write; it goes out only when something later calls
     * writeNextValueFromQueue. A null value or a missing TX is logged and dropped.
     */
    public void addValuetoQueue(final String value) {
        // Are we connected?
        if (mTxCharacteristic == null || value == null)
            Log.e(TAG, "Tried to write null string!");
        else {
            writeQueue.add(value);
        }
    }

    /**
     * Splits value into chunks of getMtu() - 3 characters, queues them and starts sending; it
     * returns false when not connected or on an exception. With MTU 23 the chunk size is 20, so a
     * 45-char value gives [0,20), then [20,40), and the loop stops with 5 left. The remainder
     * [40,45) is added last, giving chunks of 20, 20 and 5. Chunking counts chars, not encoded
     * bytes.
     */
    public boolean writeExtended(String value) {
        if (mUseLongWrite) {
            send(value);
            return true;
        }
        try {
            //Need to reduce packet size by 3 bytes for header
            int chunk_size = getMtu() - 3;
            if (isConnected() && mTxCharacteristic != null) {
                int i = 0;
                if (value.length() > chunk_size) {
                    while (value.length() - i > chunk_size) {
                        String shortmsg = value.substring(i, i + chunk_size);
                        writeQueue.add(shortmsg);
                        i += chunk_size;
                    }
                    if (value.length() - i > 0) {
                        String shortmsg = value.substring(i, value.length());
                        writeQueue.add(shortmsg);
                    }
                } else {
                    writeQueue.add(value);
                }
                // If a chunk is already in flight this returns immediately, and the new chunks
                // wait for the write callback.
                writeNextValueFromQueue();
                return true;
            } else {

                return false;
            }
        } catch (NullPointerException except) {
            Log.e(TAG, "Null pointer exception: " + except.toString());
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

    }


    /**
     * Sends the head of writeQueue unless a write is in flight or the queue is empty, so each call
     * sends at most one chunk. Caught exceptions reset isWriting so later calls can proceed.
     */
    public void writeNextValueFromQueue() {
        try {
            if (isWriting) {
                return;
            }

            if (writeQueue.size() == 0) {
                isWriting = false;
                return;
            }

            isWriting = true;
            Object dataPolled;
            dataPolled = writeQueue.poll();
            if (dataPolled != null) {
                String strToWrite = dataPolled.toString();
                String encoded;
                try {
                    // Round-tripping through ISO-8859-1 turns characters outside that charset into
                    // '?'. If the charset is unavailable, the platform default is used both ways
                    // instead.
                    byte[] data = strToWrite.getBytes("ISO-8859-1");
                    encoded = new String(data, "ISO-8859-1");
                } catch (Exception e) {
                    byte[] data = strToWrite.getBytes();
                    encoded = new String(data);
                }
                send(encoded);


            } else {
                isWriting = false;
                writeQueue.clear();
                Log.e("BluetoothLeServiceError", "Polled null object!");
            }

        } catch (NullPointerException except) {
            Log.e(TAG, "Null pointer exception: " + except.toString());
            isWriting = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            isWriting = false;
        }

    }

    /**
     * Returns true only when the queue is empty and TX is known, and then also resets isWriting.
     * With TX unset it returns false even for an empty queue.
     */
    public boolean isQueueEmpty() {
        if (writeQueue != null) {
            if (writeQueue.size() == 0 && mTxCharacteristic != null) {
                isWriting = false;
                return true;
            }
        }

        return false;
    }

    /**
     * Drops all pending chunks and resets isWriting; a chunk already handed to the library's
     * request queue is not withdrawn.
     */
    public void clearQueue() {
        if (writeQueue != null) {
            Log.e(TAG, "Bluetooth Queue Cleared");
            writeQueue.clear();
            isWriting = false;
        }

    }

}
