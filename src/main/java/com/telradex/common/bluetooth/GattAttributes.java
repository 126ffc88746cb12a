/*
 * Supplies fixed characteristic UUIDs and an MTU of 244 for one device family, implementing
 * GattAttributesBase. Activate stores the RT and TX UUIDs in BluetoothLeService's static fields
 * and then asks the GATT connection for the larger MTU. The IsValid methods let callers classify a
 * characteristic UUID string.
 */
package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

public class GattAttributes extends GattAttributesBase {
    public static String CHAR_RT_SER = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    public static String CHAR_RX_BUF = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String CHAR_TX_BUF = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static UUID UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);
    public static UUID UUID_CHAR_RX_BUF = UUID.fromString(CHAR_RX_BUF);
    public static UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_BUF);

    /**
     * Exact, case-insensitive compare, so the UUID string matches in any case; a null argument
     * throws.
     */
    public boolean IsValidRX(String uuid)
    {
        if(uuid.equalsIgnoreCase(CHAR_RX_BUF))
        return true;
        else
        return false;

    }

    public boolean IsValidTX(String uuid)
    {
        if(uuid.equalsIgnoreCase(CHAR_TX_BUF))
            return true;
        else
            return false;
    }

    public boolean IsValidRT(String uuid)
    {
        if(uuid.equalsIgnoreCase(CHAR_RT_SER))
            return true;
        else
            return false;
    }

    public int GetMaxMTU()
    {
        return 244;
    }

    public String GetCharacteristicConfig()
    {
        return CLIENT_CHARACTERISTIC_CONFIG;
    }

    public void Activate(BluetoothGatt gatt)
    {
        BluetoothLeService.rtUUID = GetRTUUID();
        BluetoothLeService.txUUID = GetTXUUID();

        // requestMtu only starts the negotiation; the agreed size arrives later through the GATT
        // callback and may be smaller.
        gatt.requestMtu(GetMaxMTU());
    }

    public UUID GetRTUUID()
    {
        return UUID_CHAR_RT_SER;
    }

    public UUID GetRXUUID() { return UUID_CHAR_RX_BUF; }

    public UUID GetTXUUID() { return UUID_CHAR_TX_BUF; }

}
