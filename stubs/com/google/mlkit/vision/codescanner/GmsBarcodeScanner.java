// Stand-in for Play services' code scanner module (com.google.android.gms:play-services-code-scanner)
// and the phone camera, neither of which is here. The camera sees the image file named by the system
// property scanner.image, read when a scan starts: the QR code in it is decoded with ZXing. No
// property, no such image or no code in it ends the scan as the user's cancel does. See README.md.
package com.google.mlkit.vision.codescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class GmsBarcodeScanner implements OptionalModuleApi {
    /** Built into the app: there is no module for Play services to install. */
    @Override
    public Feature[] getOptionalFeatures() {
        return new Feature[0];
    }

    public Task<Barcode> startScan() {
        String path = System.getProperty("scanner.image");
        Bitmap image = null;
        try {
            if (path != null) {
                // read here: decodeFile's close goes through Robolectric's interceptor, which needs
                // java.io opened to it
                byte[] file = Files.readAllBytes(Paths.get(path));
                image = BitmapFactory.decodeByteArray(file, 0, file.length);
            }
        } catch (IOException e) {
            // no such file: nothing in front of the camera
        }
        if (image == null) {
            return Tasks.forCanceled();
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // The multi-code reader also finds codes whose data modules look like a finder pattern,
            // which the single-code reader misses in about 1 of 20 profiles.
            String text = new QRCodeMultiReader().decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE))[0].getText();
            return Tasks.forResult(new Barcode(new Scanned(text)));
        } catch (NotFoundException e) {
            return Tasks.forCanceled();
        }
    }

    /** The code as read: its text, not parsed into a URL, contact or the like, and not located. */
    private static class Scanned implements BarcodeSource {
        private final String text;

        Scanned(String text) {
            this.text = text;
        }

        @Override public int getFormat() { return Barcode.FORMAT_QR_CODE; }
        @Override public int getValueType() { return Barcode.TYPE_TEXT; }
        @Override public String getRawValue() { return text; }
        @Override public String getDisplayValue() { return text; }
        @Override public byte[] getRawBytes() { return null; }
        @Override public Rect getBoundingBox() { return null; }
        @Override public Point[] getCornerPoints() { return null; }
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
    }
}
