/*
 * Numeric codes for the payload's versionType and dataType fields.
 */
package com.telradex.common.qr;

public class QRCodeDataTypes {
    public static int VERSION_BETA = 0;

    public static int TYPE_PROFILE = 0;
}
