/*
 * Holds the fields of a QR payload and turns them into a QR image, or reads them back from text.
 * The no-argument constructor sets zero types, empty strings and a fresh 10-character uuid.
 * generateQRCode serializes every field, rawValue included, to JSON with Gson and draws it as a
 * ZXing bitmap; the string constructor parses that JSON shape back into the fields. beginScanning
 * uses the Google Play services code scanner and stores its result in rawValue asynchronously.
 * Static helpers turn text into hex and XOR a hex key with repeated hex data.
 */
package com.telradex.common.qr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class QRCode {

    public int versionType;
    public int dataType;
    public String appVersion;
    public String appName;
    public String data;
    public String uuid;

    /**
     * Filled only by the scanner's success callback; until then it keeps its previous value, at
     * first the empty string.
     */
    public String rawValue = "";

    public QRCode() {
        this.versionType = 0;
        this.dataType = 0;
        this.appVersion = "";
        this.appName = "";
        this.data = "";
        this.uuid = generateRandomKey();
    }

    public QRCode(final String jsonString) {
        // Flattens the JSON by removing braces and quotes and splitting on commas, so each value
        // is taken as text between a colon and the next comma. Keys that match no branch, such as
        // rawValue, are ignored.
        String modString = jsonString.replace("{", "");
        modString = modString.replace("}", "");
        modString = modString.replace("\"", "");
        String[] components = modString.split(",");

        // For each identified component, determine what necessary tag that belongs to and apply it's value
        for (Integer k = 0; k < components.length; k++) {
            // The limit of -1 keeps an empty trailing piece, so an empty value such as appName:
            // still yields ca[1] as "".
            String[] ca = components[k].split(":", -1);
            if (ca[0].contains("versionType")) {
                this.versionType = Integer.parseInt(ca[1]);
            }
            else if (ca[0].contains("dataType")) {
                this.dataType = Integer.parseInt(ca[1]);
            }
            else if (ca[0].contains("appVersion")) {
                this.appVersion = ca[1];
            }
            else if (ca[0].contains("appName")) {
                this.appName = ca[1];
            }
            else if (ca[0].contains("data")) {
                 this.data = ca[1];
            }
            else if (ca[0].contains("uuid")) {
                this.uuid = ca[1];
            }
        }
    }

    /**
     * Generates a random hex code of 10 characters
     * @return key containing hex code of 10 characters
     */
    public String generateRandomKey() {
        // Draws 10 characters from this 16-symbol uppercase hex alphabet, each chosen
        // independently with SecureRandom.
        String hexNumbers = "ABCDEF1234567890";
        StringBuilder sb = new StringBuilder();
        SecureRandom rand = new SecureRandom();
        while (sb.length() < 10) {
            int index = rand.nextInt(hexNumbers.length());
            sb.append(hexNumbers.charAt(index));
        }
        String key = sb.toString();
        return key;
    }

    static public String toHex(String arg) {
        String result = "";
        for (byte b : arg.getBytes(StandardCharsets.UTF_8)) {
            // Two hex digits per UTF-8 byte, as GunProfile.fromQrCode decodes them. For example,
            // "A" becomes "41" and U+00FC becomes "c3bc".
            result += String.format("%02x", b & 0xff);
        }
        return result;
    }

    public static String generateStringFromKey(String key, String data) {
        // Repeats data until it is at least as long as the key, then XORs byte by byte over the
        // key's length only. For example, key "0F" and data "F0" give 15 ^ -16 = -1, whose hex
        // string "ffffffff" loses its leading "ffffff" to become "ff".
        String xData = "";
        while (xData.length() < key.length()) {
            xData += data;
        }
        byte[] pbKey = hexStringToByteArray(key);
        byte[] pbPlainData = hexStringToByteArray(xData);

        String cryptData = "";

        for (int k = 0; k < pbKey.length; k++) {
            int k1 = pbKey[k];
            int k2 = pbPlainData[k];
            int lv = (byte) (k1 ^ k2);
            String sData = Integer.toHexString(lv);
            // Negative bytes print as eight hex digits after sign extension, so removing the first
            // "ffffff" keeps the low two; the padding below turns single digits like "a" into
            // "0a".
            sData = sData.replaceFirst("ffffff", "");
            if (sData.length()<2) {
                sData = "0" + sData;
            }
            cryptData = cryptData + sData;
        }
        return cryptData;
    }



    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Each pair of characters becomes one byte, so input is expected to be even-length hex;
        // for example, "1a" gives (1 << 4) + 10 = 26.
        byte[] data = new byte[len/2];
        for (int i=0; i<len; i+=2) {
            data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public Bitmap generateQRCode(final String data) {
        QRCodeWriter writer = new QRCodeWriter ();
        // Returned as a blank 100 by 100 bitmap if encoding throws.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        try {
            // Set before serializing, so the argument becomes the data field inside the encoded
            // JSON.
            this.data = data;

            Gson gson = new GsonBuilder().create();
            String outToClient  = gson.toJson(this);

            BitMatrix bitMatrix = writer.encode (outToClient, BarcodeFormat.QR_CODE, 750, 750);
            int width = bitMatrix.getWidth ();
            int height = bitMatrix.getHeight ();
            bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++){
                for (int y = 0; y < height; y++){
                    // Copies the 750 by 750 matrix one pixel at a time, black for set modules and
                    // white otherwise.
                    bitmap.setPixel (x, y, bitMatrix.get (x,y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace ();
        }
        return bitmap;
    }


    public void beginScanning(Context context) {
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build();
        GmsBarcodeScanner gms = GmsBarcodeScanning.getClient(context, options);
        // Returns right away; rawValue is set later, and only on success, while cancel and failure
        // leave it unchanged.
        gms.startScan()
                .addOnSuccessListener(
                        barcode -> {
                            rawValue = barcode.getRawValue();
                        }
                )
                .addOnCanceledListener(
                        () -> {

                        }
                )
                .addOnFailureListener(
                        e -> {

                        }
                );
    }

    public void verifyScannerIsInstalled(Context context) {
        ModuleInstallClient moduleInstallClient = ModuleInstall.getClient(context);
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(context);
        // Requests installation of the scanner module; the outcome is not passed back to the
        // caller.
        moduleInstallClient
                .installModules(
                        ModuleInstallRequest.newBuilder()
                                .addApi(scanner)
                                .build())
                .addOnSuccessListener(
                    moduleInstallResponse -> {
                        if (moduleInstallResponse.areModulesAlreadyInstalled()) {
                            // Modules are already installed when the request is sent
                        } else {
                            // Modules are not installed when the request is sent
                        }
                    }
                )
                .addOnFailureListener(
                        e -> {

                        }
                );
    }
}
