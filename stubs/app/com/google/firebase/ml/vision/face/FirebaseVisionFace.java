/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision): one face found in an image.
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

public class FirebaseVisionFace {

    private final Rect mBoundingBox;

    FirebaseVisionFace(Rect boundingBox) {
        mBoundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return mBoundingBox;
    }
}
