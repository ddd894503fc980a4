/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core): the still capture use case. A
 * picture is the image in front of its lens, as a JPEG image (one plane holding the JPEG bytes,
 * quality 100 in MAX_QUALITY mode, 90 otherwise); the listener hears it on the main thread, or an
 * error while the use case is not bound to a started lifecycle.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageCapture extends UseCase {

    public enum CaptureMode {
        MAX_QUALITY,
        MIN_LATENCY
    }

    public enum ImageCaptureError {
        UNKNOWN_ERROR,
        FILE_IO_ERROR
    }

    public abstract static class OnImageCapturedListener {
        public void onCaptureSuccess(ImageProxy image, int rotationDegrees) {
            image.close();
        }

        public void onError(ImageCaptureError imageCaptureError, String message, Throwable cause) {
        }
    }

    private final CaptureMode mCaptureMode;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public ImageCapture(ImageCaptureConfig config) {
        super(config.lensFacing);
        mCaptureMode = config.captureMode;
    }

    public void takePicture(final OnImageCapturedListener listener) {
        if (!CameraX.isStarted(this)) {
            mMain.post(() -> listener.onError(ImageCaptureError.UNKNOWN_ERROR, "Not bound to a started lifecycle", null));
            return;
        }
        final Bitmap picture = CameraX.frame(getLensFacing()).bitmap;
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, mCaptureMode == CaptureMode.MAX_QUALITY ? 100 : 90, jpeg);
        final Image image = new Jpeg(picture.getWidth(), picture.getHeight(), jpeg.toByteArray());
        mMain.post(() -> listener.onCaptureSuccess(new ImageProxy() {
            @Override
            public Image getImage() {
                return image;
            }

            @Override
            public void close() {
            }
        }, 0));
    }

    @Override
    void onCameraStarted(Frame frame) {
    }

    private static final class Jpeg extends Image {
        private final int mWidth;
        private final int mHeight;
        private final Plane mPlane;

        Jpeg(int width, int height, final byte[] bytes) {
            mWidth = width;
            mHeight = height;
            mPlane = new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[] {mPlane};
        }

        @Override
        public void close() {
        }
    }
}
