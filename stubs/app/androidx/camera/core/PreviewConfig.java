/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core): the preview's settings.
 */
package androidx.camera.core;

import android.util.Rational;

public final class PreviewConfig {

    final CameraX.LensFacing lensFacing;
    /**
     * Stored but unused by this stub's Preview, which reports the frame's size and rotation 0;
     * CameraX applies both.
     */
    final Rational targetAspectRatio;
    final int targetRotation;

    private PreviewConfig(Builder builder) {
        lensFacing = builder.lensFacing;
        targetAspectRatio = builder.targetAspectRatio;
        targetRotation = builder.targetRotation;
    }

    public static final class Builder {
        private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
        private Rational targetAspectRatio = null;
        private int targetRotation = 0;

        public Builder setLensFacing(CameraX.LensFacing lens) {
            lensFacing = lens;
            return this;
        }

        public Builder setTargetAspectRatio(Rational ratio) {
            targetAspectRatio = ratio;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(this);
        }
    }
}
