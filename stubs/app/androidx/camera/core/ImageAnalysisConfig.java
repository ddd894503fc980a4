/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core): the analysis' settings.
 */
package androidx.camera.core;

import android.os.Handler;

public final class ImageAnalysisConfig {

    final CameraX.LensFacing lensFacing;
    final ImageAnalysis.ImageReaderMode imageReaderMode;
    final Handler callbackHandler;

    private ImageAnalysisConfig(Builder builder) {
        lensFacing = builder.lensFacing;
        imageReaderMode = builder.imageReaderMode;
        callbackHandler = builder.callbackHandler;
    }

    public static final class Builder {
        private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
        private ImageAnalysis.ImageReaderMode imageReaderMode = ImageAnalysis.ImageReaderMode.ACQUIRE_NEXT_IMAGE;
        private Handler callbackHandler = null;

        public Builder setLensFacing(CameraX.LensFacing lens) {
            lensFacing = lens;
            return this;
        }

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            imageReaderMode = mode;
            return this;
        }

        public Builder setCallbackHandler(Handler handler) {
            callbackHandler = handler;
            return this;
        }

        /** The stand-in camera hands on the image at its own size and upright: taken, not used. */
        public Builder setTargetResolution(android.util.Size size) {
            return this;
        }

        /** Taken, not used: see setTargetResolution. */
        public Builder setTargetAspectRatio(android.util.Rational ratio) {
            return this;
        }

        /** Taken, not used: see setTargetResolution. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageAnalysisConfig build() {
            return new ImageAnalysisConfig(this);
        }
    }
}
