/*
 * Holds the Bluetooth GATT UUID strings the app uses, the matching parsed UUID constants, and a
 * name lookup table keyed by UUID string.
 */
package com.telmerel.bdx;

import java.util.HashMap;
import java.util.UUID;

public class GattAttributes {
    private static HashMap<String, String> attributes = new HashMap();
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static String CHAR_RX_BUF = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String CHAR_TX_BUF = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String CHAR_RT_SER = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    public static String CHAR_S3_SER = "49538181-FE7D-4AE5-8FA9-9FAFD205E455";

    /**
     * These are parsed once when the class initialises, so a malformed string here would make
     * class loading fail.
     */
    public static final UUID UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);
    public static final UUID UUID_CHAR_S3_SER = UUID.fromString(CHAR_S3_SER);
    public static final UUID UUID_CHAR_RX_BUF = UUID.fromString(CHAR_RX_BUF);
    public static final UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_BUF);

    /**
     * Keys are matched as exact strings, so letter case matters, and an unknown uuid returns
     * defaultName.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
