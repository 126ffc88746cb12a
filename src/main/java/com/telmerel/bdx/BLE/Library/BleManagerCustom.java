/*
 * Wraps Nordic's BleManager to reach a rangefinder through a pair of GATT characteristics used
 * like a serial line. On connection the library calls isRequiredServiceSupported, which takes the
 * transmit and receive characteristics from the first service found among Kilo, S3 and ECHO6. It
 * then calls initialize, which subscribes to receive notifications and may ask for a larger MTU.
 * Incoming notifications and finished writes are decoded as ISO-8859-1 text for onDataReceived and
 * onDataSent. Outgoing text is encoded the same way and queued as a characteristic write.
 * Disconnection clears the characteristics, so sends are dropped until the next connection.
 */
package com.telmerel.bdx.BLE.Library;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.telmerel.bdx.BLE.GattAttributes;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.MtuRequest;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;

public class BleManagerCustom extends BleManager<BleManagerCustomCallbacks> {
    public final static UUID KILO_UUID_SERVICE = UUID.fromString(GattAttributes.CHAR_RT_SER);
    public final static UUID S3_UUID_SERVICE = UUID.fromString(GattAttributes.CHAR_S3_SER);
    public final static UUID DFU_UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public final static UUID E6_UUID_SERVICE = UUID.fromString(GattAttributes.CHAR_ECHO6_SER);

    String TAG = "BleManagerCustom";

    private final boolean mUseLongWrite;

    // KILO/S3 devices
    private final static UUID TX_CHAR_UUID = UUID.fromString(GattAttributes.CHAR_TX_BUF);
    private final static UUID RX_CHAR_UUID = UUID.fromString(GattAttributes.CHAR_RX_BUF);

    //ECHO6 Devices
    private final static UUID TX_ECHO6_CHAR_UUID = UUID.fromString(GattAttributes.CHAR_ECHO6_TX_BUF);
    private final static UUID RX_ECHO6_CHAR_UUID = UUID.fromString(GattAttributes.CHAR_ECHO6_RX_BUF);

    /**
     * Set by isRequiredServiceSupported and cleared on disconnect. A null value means there is no
     * write or subscribe target.
     */
    private BluetoothGattCharacteristic mRxCharacteristic, mTxCharacteristic;

    /**
     * Strings waiting for writeNextValueFromQueue. isWriting is reset only by disconnect,
     * clearBLEQueue, a caught exception or a polled null.
     */
    private final Queue<String> writeQueue = new LinkedList<>();
    private boolean isWriting = false;
    /**
     * Counts failed MTU requests across all instances. Once it is above zero, initialize skips the
     * request and sets the packet size directly.
     */
    public static int mtu_error_count = 0;


    /**
     * Bluetooth Gatt Callback object
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        @Override
        protected void onDeviceDisconnected() {
            // With the characteristics gone, send returns without writing until a new connection
            // sets them again.
            mRxCharacteristic = null;
            mTxCharacteristic = null;
            isWriting = false;
        }

        @Override
        protected void initialize() {
            // Subscribes first, and any MTU request runs later on its own thread.
            setRX();

            String manufacturer = Build.MANUFACTURER;
            // The request is made only when no earlier MTU request has failed and the maker name
            // is not "samsung" in any letter case. Otherwise Global.BLE_PACKET_SIZE is set to 244
            // without asking.
            if(mtu_error_count <= 0 && !manufacturer.toLowerCase().equals("samsung")){

                // A separate thread waits one second before enqueuing the request, so initialize
                // returns without delay.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Thread.sleep(1000);
                        }catch(InterruptedException e){
                        }
                        Log.i(TAG, String.format("Request MTU of %d", 244));

                        // If granted, getMtuValue then reports 244 - 4 = 240.
                        MtuRequest mtuRequest = requestMtu(244)
                                .with((device, mtu) -> {

                                });

                        mtuRequest.fail(new FailCallback() {
                            @Override
                            public void onRequestFailed(BluetoothDevice device, int status) {
                                // Each failure raises the shared count, so later connections skip
                                // the request.
                                mtu_error_count++;
                                Log.e(TAG, String.format("Request MTU failed with status %d", status));
                            }
                        });
                        mtuRequest.done(new SuccessCallback() {
                            @Override
                            public void onRequestCompleted(BluetoothDevice device) {
                                Log.e(TAG, String.format("Request MTU succeeded."));
                            }
                        });
                        mtuRequest.enqueue();

                    }
                }).start();
            }else{
                Global.BLE_PACKET_SIZE = 244;
            }

        }
        // Registers a handler that turns each notification into text for onDataReceived, then
        // enqueues turning on notifications for the receive characteristic.
        public void setRX(){
            //Set the notification callback for when a notification is received
            setNotificationCallback( mRxCharacteristic).with((device, data) -> {
                try {
                    byte[] res = data.getValue();
                    // ISO-8859-1 maps each byte to one char, so any byte sequence converts without
                    // loss.
                    String encodedString = new String(res, StandardCharsets.ISO_8859_1);

                    callbacks.onDataReceived(encodedString);
                }catch(Exception ex){
                    Log.e(TAG,ex.getMessage());
                }

            });
            enableNotifications(mRxCharacteristic).enqueue();
        }

        @Override
        public boolean isRequiredServiceSupported(BluetoothGatt gatt) {

            // All four services are looked up, but the first present in the order Kilo, S3, ECHO6
            // supplies the characteristics.
            BluetoothGattService kilo_rt_service = gatt.getService(KILO_UUID_SERVICE);
            BluetoothGattService s3_service = gatt.getService(S3_UUID_SERVICE);
            BluetoothGattService e6_service = gatt.getService(E6_UUID_SERVICE);
            BluetoothGattService dfu_service = gatt.getService(DFU_UUID);


            if(kilo_rt_service != null){
                mTxCharacteristic =  kilo_rt_service.getCharacteristic(TX_CHAR_UUID);
                mRxCharacteristic =  kilo_rt_service.getCharacteristic(RX_CHAR_UUID);
            }else{
                if(s3_service != null){
                    mTxCharacteristic =  s3_service.getCharacteristic(TX_CHAR_UUID);
                    mRxCharacteristic =  s3_service.getCharacteristic(RX_CHAR_UUID);
                }else{
                    if(e6_service != null){
                        mTxCharacteristic = e6_service.getCharacteristic(TX_ECHO6_CHAR_UUID);
                        mRxCharacteristic = e6_service.getCharacteristic(RX_ECHO6_CHAR_UUID);
                    }else{
                        if(dfu_service != null){
                            // A device with only the DFU service is flagged in Global.isBricked
                            // and fails the check, because no characteristics are set.
                            Global.isBricked = true;
                            Log.e(TAG, "DFU service found!");

                        }else{
                            Log.e(TAG, "No BLE Service Found!");

                        }
                    }
                }
            }

            boolean writeRequest = false;
            if (mTxCharacteristic != null) {
                final int rxProperties = mTxCharacteristic.getProperties();
                // Only the write-with-response property counts, so a characteristic offering only
                // write-without-response fails the check.
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
            }

            // Returning false makes the library treat the device as unsupported.
            return mRxCharacteristic != null && mTxCharacteristic != null && writeRequest;
        }

    };
    /**
     * Attached to every write, so the bytes sent come back as ISO-8859-1 text through onDataSent.
     */
    private final BleManagerCallback mBleCallback = (device, data) -> {
        try {
            byte[] res = data.getValue();
            String encodedString = new String(res, StandardCharsets.ISO_8859_1);

            callbacks.onDataSent(encodedString);
        }catch(Exception ex){
            Log.e(TAG,ex.getMessage());
        }
    };
    /**
     * BluetoothGatt callbacks that is used by the Ble Manager
     *
     * @return GATT server callback
     */
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }


    public BleManagerCustom(Context context) {
        super(context);
        mUseLongWrite = true;
    }

    /**
     * Sends the data.
     * <p>
     * Send a string to the <b>Tx Buffer</b> of the rangefinder
     * </p>
     */


    public void send(String data) {
        // Uses the same charset as the received data. Characters outside ISO-8859-1 are replaced
        // with '?'.
        send(data.getBytes(StandardCharsets.ISO_8859_1));
    }


    public void send(byte[] data) {
        // Data is dropped without notice when no supported service is connected.
        if (mTxCharacteristic == null)
            return;
        // Null or empty data is ignored; anything else is queued as a write in the library's
        // request queue.
        if (data != null && data.length > 0) {
            writeCharacteristic(mTxCharacteristic, data).with(mBleCallback).enqueue();
        }

    }

    public int getMtuValue() {
        // Subtracts 4 from the negotiated MTU, e.g. 244 gives 240 and the default 23 gives 19.
        return getMtu() - 4;
    }


    public void requestLargerMtu(int value) {
        requestMtu(value).enqueue();
    }

    public void  writeExtended(String data){
        send(data);

    }

    public void writeNextValueFromQueue() {

        String serialResult = null;

        try {
            if (isWriting) {
                return;
            }
            if (writeQueue.size() == 0) return;

            // Set before polling, so a repeated call returns early rather than sending a second
            // item.
            isWriting = true;

            Object obj = writeQueue.poll();

            if (obj != null) {
                serialResult = obj.toString();
                try {
                    // The round trip through ISO-8859-1 turns characters outside that set into '?'
                    // before send encodes the text again.
                    serialResult = new String(serialResult.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
                } catch (Exception ex) {
                    serialResult = new String(serialResult.getBytes());
                }

                send(serialResult);
            } else {
                // A null item resets the writer and throws away the rest of the queue.
                isWriting = false;
                writeQueue.clear();
                Log.e("BluetoothLeServiceError", "Polled null object!");
            }

        } catch (NullPointerException npe) {
            Log.e(TAG, "Null pointer exception: " + npe.toString());
            isWriting = false;

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            isWriting = false;
        }
    }

    public void clearBLEQueue() {
        if (writeQueue != null) {
            Log.e(TAG, "Bluetooth Queue Cleared");
            writeQueue.clear();
            isWriting = false;
        }
    }


}
