/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision): how far an image is turned.
 */
package com.google.firebase.ml.vision.common;

public final class FirebaseVisionImageMetadata {

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    /** The rotations above, for the annotated ints that hold one. */
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.SOURCE)
    public @interface Rotation {
    }

    private FirebaseVisionImageMetadata() {
    }
}
