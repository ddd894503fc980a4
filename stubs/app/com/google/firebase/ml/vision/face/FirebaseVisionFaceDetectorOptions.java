/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision): a face detector's settings. The
 * stand-in detector finds faces by colour alone (see FirebaseVisionFaceDetector), so it takes these
 * settings and finds no landmarks or contours whatever they say.
 */
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {

    public static final int NO_LANDMARKS = 1;
    public static final int ALL_CONTOURS = 2;

    private FirebaseVisionFaceDetectorOptions() {
    }

    public static class Builder {

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setContourMode(int contourMode) {
            return this;
        }

        public Builder enableTracking() {
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions();
        }
    }
}
