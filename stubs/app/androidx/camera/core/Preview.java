/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core): the preview use case. When the
 * stand-in camera starts, it hands the listener a texture of the size of the image the camera shows.
 */
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.util.Size;

public class Preview extends UseCase {

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {
        private final SurfaceTexture mSurfaceTexture;
        private final Size mTextureSize;
        private final int mRotationDegrees;

        PreviewOutput(SurfaceTexture surfaceTexture, Size textureSize, int rotationDegrees) {
            mSurfaceTexture = surfaceTexture;
            mTextureSize = textureSize;
            mRotationDegrees = rotationDegrees;
        }

        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        public Size getTextureSize() {
            return mTextureSize;
        }

        public int getRotationDegrees() {
            return mRotationDegrees;
        }
    }

    private OnPreviewOutputUpdateListener mListener = null;

    public Preview(PreviewConfig config) {
        super(config.lensFacing);
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        mListener = listener;
    }

    @Override
    void onCameraStarted(Frame frame) {
        if (mListener != null) {
            mListener.onUpdated(new PreviewOutput(new SurfaceTexture(0),
                    new Size(frame.getWidth(), frame.getHeight()), 0));
        }
    }
}
