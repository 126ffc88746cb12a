package com.telmerel.bdx.Model;

// The constants useful to the QRCode class.
public class QRCodeDataTypes {
    /**
     * Not final and not initialised, so both start at 0, matching QRCode's defaults.
     */
    public static int VERSION_BETA;
    public static int TYPE_PROFILE;
}
