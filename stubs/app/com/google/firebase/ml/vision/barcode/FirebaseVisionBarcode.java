/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision): one barcode found in an image.
 */
package com.google.firebase.ml.vision.barcode;

import android.graphics.Rect;

public class FirebaseVisionBarcode {

    public static final int FORMAT_QR_CODE = 256;

    private final String mRawValue;
    private final Rect mBoundingBox;

    FirebaseVisionBarcode(String rawValue, Rect boundingBox) {
        mRawValue = rawValue;
        mBoundingBox = boundingBox;
    }

    public String getRawValue() {
        return mRawValue;
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }
}
