/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core): the still capture's settings.
 */
package androidx.camera.core;

public final class ImageCaptureConfig {

    final CameraX.LensFacing lensFacing;
    final ImageCapture.CaptureMode captureMode;

    private ImageCaptureConfig(Builder builder) {
        lensFacing = builder.lensFacing;
        captureMode = builder.captureMode;
    }

    /**
     * Holds only lens and capture mode; the CameraX alpha builder also sets flash mode, rotation
     * and resolution.
     */
    public static final class Builder {
        private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
        private ImageCapture.CaptureMode captureMode = ImageCapture.CaptureMode.MIN_LATENCY;

        public Builder setLensFacing(CameraX.LensFacing lens) {
            lensFacing = lens;
            return this;
        }

        public Builder setCaptureMode(ImageCapture.CaptureMode mode) {
            captureMode = mode;
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig(this);
        }
    }
}
