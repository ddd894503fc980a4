/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision), which no registry serves: the
 * entry point that hands out detectors. Barcodes are decoded by zxing core; faces are found by the
 * colour rule of FirebaseVisionFaceDetector.
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

public final class FirebaseVision {

    private static final FirebaseVision INSTANCE = new FirebaseVision();

    private FirebaseVision() {
    }

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    public FirebaseVisionBarcodeDetector getVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        return new FirebaseVisionBarcodeDetector(options);
    }

    public FirebaseVisionFaceDetector getVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
        return new FirebaseVisionFaceDetector();
    }
}
