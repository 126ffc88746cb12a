/*
 * Holds the string and UUID forms of the GATT service and characteristic identifiers for the
 * supported rangefinder families. It also offers a name lookup keyed by UUID string.
 */
package com.telmerel.bdx.BLE;

import java.util.HashMap;
import java.util.UUID;

public class GattAttributes {

    /// Proprietary GATT service for S3 rangefinders
    public static String CHAR_S3_SER = "49538181-FE7D-4AE5-8FA9-9FAFD205E455";


    /// Proprietary GATT service for Kilo rangefinders
    public static String CHAR_RT_SER = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";

    /// Transmit buffer (written to)
    public static String CHAR_TX_BUF = "0000fff1-0000-1000-8000-00805f9b34fb";

    /// Receive buffer (notifications)
    public static String CHAR_RX_BUF = "0000fff2-0000-1000-8000-00805f9b34fb";



    /// Client characteristic configuration descriptor
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Parsed once when the class loads. Later assignments to the public string fields do not
     * change these UUIDs.
     */
    public static final UUID UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);
    public static final UUID UUID_CHAR_S3_SER = UUID.fromString(CHAR_S3_SER);

    public static final UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_BUF);


    /// ECHO6 series
    public static String CHAR_ECHO6_SER = "0000ABF0-0000-1000-8000-00805f9b34fb";
    public static String CHAR_ECHO6_RX_BUF = "0000ABF2-0000-1000-8000-00805f9b34fb";
    public static String CHAR_ECHO6_TX_BUF = "0000ABF1-0000-1000-8000-00805f9b34fb";
    /**
     * Built from the ECHO6 transmit characteristic string, not from the ECHO6 service.
     */
    public static final UUID UUID_CHAR_ECHO_TX_BUF = UUID.fromString(CHAR_ECHO6_TX_BUF );

    private static HashMap<String, String> attributes = new HashMap<>();




    public static String lookup(String uuid, String defaultName) {
        // Lookup uses the exact string, so case must match the stored key. A missing key returns
        // defaultName.
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }

}
