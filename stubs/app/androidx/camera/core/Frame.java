/*
 * Stand-in for the camera device behind the old CameraX alpha API: one YUV_420_888 frame made from
 * the image a run puts in front of the camera (luminance from the pixels, the colour planes U and V
 * from every second pixel of every second row, BT.601), or a JPEG picture of it (one plane holding
 * the JPEG bytes).
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

final class Frame extends Image {

    private final int mFormat;
    private final int mWidth;
    private final int mHeight;
    private final Plane[] mPlanes;
    /** The image in front of the camera, or a black one of the frame's size. */
    final Bitmap bitmap;

    /** A black frame of the given size: what a camera sees with nothing in front of it. */
    Frame(int width, int height) {
        this(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    Frame(Bitmap image) {
        this(image, ImageFormat.YUV_420_888, yuv(image));
    }

    private Frame(Bitmap image, int format, Plane[] planes) {
        bitmap = image;
        mFormat = format;
        mWidth = image.getWidth();
        mHeight = image.getHeight();
        mPlanes = planes;
    }

    /** A JPEG picture of the image. */
    static Frame jpeg(Bitmap image, byte[] bytes) {
        return new Frame(image, ImageFormat.JPEG, new Plane[] {plane(bytes, 0, 0)});
    }

    private static Plane[] yuv(Bitmap image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        final int chromaWidth = (width + 1) / 2;
        final byte[] u = new byte[chromaWidth * ((height + 1) / 2)];
        final byte[] v = new byte[u.length];
        for (int i = 0; i < u.length; i++) {
            final int p = pixels[2 * (i / chromaWidth) * width + 2 * (i % chromaWidth)];
            u[i] = (byte) (128 + (-169 * Color.red(p) - 331 * Color.green(p) + 500 * Color.blue(p)) / 1000);
            v[i] = (byte) (128 + (500 * Color.red(p) - 419 * Color.green(p) - 81 * Color.blue(p)) / 1000);
        }
        return new Plane[] {plane(luminance(pixels), width, 1), plane(u, chromaWidth, 1), plane(v, chromaWidth, 1)};
    }

    private static byte[] luminance(int[] pixels) {
        final byte[] y = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            final int p = pixels[i];
            y[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        return y;
    }

    private static Plane plane(final byte[] data, final int rowStride, final int pixelStride) {
        return new Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(data).asReadOnlyBuffer();
            }
        };
    }

    @Override
    public int getFormat() {
        return mFormat;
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
        return mPlanes;
    }

    @Override
    public void close() {
    }
}
