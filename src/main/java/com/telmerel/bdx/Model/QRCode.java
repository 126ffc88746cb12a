/*
 * Holds the fields of a QR payload and builds them from text in two ways. The string constructor
 * reads a brace-wrapped list of key:value pairs, and fromString reads five bare comma-separated
 * values in a fixed order. Both the default constructor and fromString give a new code a
 * 10-character random uuid from generateRandomKey.
 */
package com.telmerel.bdx.Model;

import java.util.Random;

// The core class for encapsulating the QRCode information.
// We pass around models such as the Range Card within this VERY simple representation.
public class QRCode {

    public int versionType;
    public int dataType;
    public String appVersion;
    public String appName;
    public String data;
    public String uuid;

    public QRCode() {
        this.versionType = 0;
        this.dataType = 0;
        this.appVersion = "";
        this.appName = "";
        this.data = "";
        this.uuid = generateRandomKey();
    }

    public QRCode(String utf8string) {
        // Braces and quotes are stripped before splitting on commas, so each piece is one
        // key:value pair.
        String[] components = utf8string.replace("{", "").replace("}", "").replace("\"", "").split(",");
        for(Integer i = 0; i < components.length; i++) {
            String[] b = components[i].split(":", -1);
            // A key that is not present leaves its field at the Java default: 0 for the ints and
            // null for the strings, including uuid.
            if (b[0].contains("versionType")) {
                this.versionType = Integer.parseInt(b[1]);
            }
            else if (b[0].contains("dataType")) {
                this.dataType = Integer.parseInt(b[1]);
            }
            else if (b[0].contains("appVersion")) {
                this.appVersion = b[1];
            }
            else if (b[0].contains("appName")) {
                this.appName = b[1];
            }
            else if (b[0].contains("data")) {
                this.data = b[1];
            }
            else if (b[0].contains("uuid")) {
                this.uuid = b[1];
            }
        }
    }

    /**
     * The five values must come in the order versionType, dataType, appName, appVersion, uuid.
     * data stays empty, and the code is returned as a new object, leaving this one unchanged.
     */
    public QRCode fromString(String str) {
        QRCode code = new QRCode();
        String[] sp = str.split(",");
        code.versionType = Integer.parseInt(sp[0]);
        code.dataType = Integer.parseInt(sp[1]);
        code.appName = sp[2];
        code.appVersion = sp[3];
        code.uuid = sp[4];

        return code;
    }

    public String generateRandomKey() {
        char[] table = "ABCDEF1234567890".toCharArray();
        StringBuilder key = new StringBuilder();
        Random random = new Random();

        while (key.length() < 10) {
            // nextFloat is in [0,1), so the index is 0 to 15. For example, 0.5 gives index 8,
            // which is '3'.
            key.append(table[(int)(random.nextFloat() * 16)]);
        }

        return key.toString();
    }

}
