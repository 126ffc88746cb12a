// Stand-in for the options of Play services' code scanner module (see GmsBarcodeScanning and
// README.md). The stand-in reads QR codes, the one format the app asks for, from a still image, so
// the options change nothing.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
