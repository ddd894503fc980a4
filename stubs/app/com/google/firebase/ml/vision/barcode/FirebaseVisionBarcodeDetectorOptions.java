/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision): which barcode formats a detector
 * looks for.
 */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcodeDetectorOptions {

    final int formats;

    private FirebaseVisionBarcodeDetectorOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        /**
         * Unset, this looks for no format; Firebase's default detects all.
         */
        private int formats = 0;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) {
                formats |= f;
            }
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(formats);
        }
    }
}
