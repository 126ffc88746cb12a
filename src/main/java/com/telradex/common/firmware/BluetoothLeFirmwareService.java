package com.telradex.common.firmware;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.GattAttributes;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeFirmwareService extends Service {
    private static final String TAG = BluetoothLeFirmwareService.class.getSimpleName();

    // Public application defined Bluetooth actions
    public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";

    // Other app specific constants
    public final static String EXTRA_DATA = "EXTRA_DATA";
    public final static String ACTION_GATT_INVALID = "ACTION_GATT_INVALID";

    public final static int BLE_PACKET_SIZE = 200;

    public static BluetoothLeFirmwareService mBluetoothLeFirmwareService = null;
    private static int bytesSent = 0;
    private static int bytesToSend = 0;
    private static byte[] txData = null;
    public static String lastConnectedDevice = "";
    private static String rxString = "";
    /**
     * Overwritten with each received RX packet, decoded one byte per character, so it holds only
     * the latest packet and never an accumulation.
     */
    public static String rxStringRawCommunicationQueue = "";

    /**
     * Set by connect and cleared by close. The callbacks below reach the connection through this
     * field rather than through their gatt argument.
     */
    public BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Binding hands out the running service instance itself, so it is only usable by clients in
     * the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeFirmwareService getService() {
            return BluetoothLeFirmwareService.this;
        }
    }

    // Various callback methods defined by the Android BLE API
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /**
         * BLE connections and services
         * @param gatt BluetoothGatt
         * @param status status int
         * @param newState newState int
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Uses the bluetoothGatt field, which close() may already have set to null when this
            // callback arrives. The resulting NullPointerException is caught and discovery is
            // skipped.
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "Connected to device... discovering services...");
                    broadcastUpdate(ACTION_GATT_CONNECTED);
                    // Blocks the callback thread for one second after the connection is announced
                    // and before discovery starts.
                    Utilities.sleep(1000);
                    // The logged boolean only says whether discovery was started. Results arrive
                    // in onServicesDiscovered.
                    Log.i(TAG, "--- Service Discovery --- " + bluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from device...");
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                } else {
                    Log.i(TAG, "onConnectionStateChange: No state change detected");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports the result of service discovery
         * @param gatt BluetoothGatt
         * @param status status int
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Listeners hear about discovery only on success. Any other status is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite (@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReliableWriteCompleted (BluetoothGatt gatt, int status) {
            Log.i(TAG, "Reliable Write Called...");
        }

        @Override
        public void onCharacteristicChanged (@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
        }
    };
    
    /**
     * Must succeed before the lookups and connect below can do anything. The manager is cached,
     * but the adapter is fetched again on every call.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Gets the device for a mac address
     * @param address String mac address
     * @return device information for provided mac address
     */
    public BluetoothDevice getBluetoothDevice(String address) {
        // Returns null when not initialized, when the address is null, or when the adapter rejects
        // the address, since a malformed MAC makes getRemoteDevice throw.
        BluetoothDevice bluetoothDevice = null;

        if (bluetoothManager == null)
            return null;

        if (bluetoothAdapter == null)
            return null;

        if (address == null)
            return null;
        try {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);

        } catch (Exception ex) {
        }
        return bluetoothDevice;
    }

    /**
     * Gets the connection status of a device
     * @param address String mac address of the device to be connected
     * @return true if connected and false if not connected
     */
    public boolean isConnected(String address) {
        // Asks the system manager for the GATT connection state, so the answer does not depend on
        // bluetoothGatt. Any failure reads as not connected.
        boolean bConnected = false;

        if (bluetoothManager == null)
            return false;

        if (bluetoothAdapter == null)
            return false;

        if (address == null)
            return false;
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device != null) {
                if (bluetoothManager != null) {
                    if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)
                            == BluetoothProfile.STATE_CONNECTED) {
                        bConnected = true;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return bConnected;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     * @param address Bluetooth device address
     * @return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(String address) {
        // Returns true without touching bluetoothGatt when the device is already connected.
        if (bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized (connect)...");
            return false;
        }

        if (address == null) {
            Log.w( TAG, "Bluetooth address not specified...");
            return false;
        }

        if (isConnected(address)) {
            return true;
        }

        // Any existing connection is closed before a new one is opened
        close();

        // Reached only after close(), so at most one GATT client is held at a time.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d(TAG, "Invalid bluetooth device address. Unable to connect.");
            return false;
        }

        // Connect with autoConnect over the LE transport using the 1M PHY
        // (Android Oreo and onwards)
        bluetoothGatt = device.connectGatt(this, true, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        Log.d("BLE", "Connect: Android O method...");

        // Recorded as soon as the request is issued, before any connection is confirmed.
        lastConnectedDevice = address;
        return true;
    }

    private void broadcastUpdate(final String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Only the RX buffer characteristic is parsed, and parsing broadcasts nothing. Any other
     * characteristic broadcasts the placeholder "D,----". Bytes at or above 0x80 widen to negative
     * ints and fail the filter. For example, ":A1,2\r" leaves rxString as ":A1,2".
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);

        // Round-tripping through UUID gives the lowercase canonical form that getUuid().toString()
        // returns, so equals() compares like with like.
        final String rxBuf = UUID.fromString(GattAttributes.CHAR_RX_BUF).toString();

        if (characteristic == null) {
            return;
        }

        if (characteristic.getUuid().toString().equals(rxBuf)) {
            byte[] data = characteristic.getValue();

            for (final byte byteChar : data) {

                rxStringRawCommunicationQueue = new String(data, StandardCharsets.ISO_8859_1);

                if (Character.isAlphabetic(byteChar) || Character.isDigit(byteChar) ||
                        byteChar == 0x0D ||     // carriage return
                        byteChar == 0x3A ||     // :
                        byteChar == 0x2B ||     // +
                        byteChar == 0x2D ||     // -
                        byteChar == 0x20 ||     // space
                        byteChar == 0x2C ||     // comma (,)
                        byteChar == 0x2E ||     // period (.)
                        false)
                {
                    // A colon discards what was gathered and starts a new message with ":".
                    if (byteChar == 0x3A) {
                        rxString = ":";
                    } else if( byteChar == 0x0D) {
                        // Carriage returns pass the filter but are never stored.
                        continue;
                    } else {
                        rxString += String.format("%c", byteChar);   // ISO-8859-1
                    }
                }
            }


        } else {
            intent.putExtra(EXTRA_DATA, "D,----");
            sendBroadcast(intent);
        }

    }

    /**
     * Does nothing when no connection is open. Afterwards the next connect opens a fresh client.
     */
    public void close() {
        try {
            if (bluetoothGatt == null)
                return;

            bluetoothGatt.close();
            bluetoothGatt = null;
            Log.d("BLE", "BT Connection Closed...");
        } catch (Exception ex) {

        }
    }
}
