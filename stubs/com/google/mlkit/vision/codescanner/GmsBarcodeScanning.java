// Stand-in for Play services' code scanner module (com.google.android.gms:play-services-code-scanner)
// and the phone camera it scans with, neither of which is here. Its camera is the image file named by
// the system property scanner.image (see GmsBarcodeScanner and README.md).
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {
    public static GmsBarcodeScanner getClient(Context context) {
        return new GmsBarcodeScanner();
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner();
    }
}
