/*
 * Stand-in for the old CameraX alpha API (androidx.camera.core): the still capture use case. A
 * picture is the image in front of its lens, as a JPEG image (one plane holding the JPEG bytes,
 * quality 100 in MAX_QUALITY mode, 90 otherwise); the listener hears it on the main thread, or an
 * error while the use case is not bound to a started lifecycle.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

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
        final Image image = Frame.jpeg(picture, jpeg.toByteArray());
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
}
