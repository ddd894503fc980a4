/*
 * Stand-in for the camera device behind the old CameraX alpha API: one YUV_420_888 frame made from
 * the image a run puts in front of the camera (luminance from the pixels, the colour planes U and V
 * from every second pixel of every second row, BT.601).
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

final class Frame extends Image {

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
        bitmap = image;
        mWidth = image.getWidth();
        mHeight = image.getHeight();
        final int[] pixels = new int[mWidth * mHeight];
        image.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
        final int chromaWidth = (mWidth + 1) / 2;
        final byte[] u = new byte[chromaWidth * ((mHeight + 1) / 2)];
        final byte[] v = new byte[u.length];
        for (int i = 0; i < u.length; i++) {
            final int p = pixels[2 * (i / chromaWidth) * mWidth + 2 * (i % chromaWidth)];
            u[i] = (byte) (128 + (-169 * Color.red(p) - 331 * Color.green(p) + 500 * Color.blue(p)) / 1000);
            v[i] = (byte) (128 + (500 * Color.red(p) - 419 * Color.green(p) - 81 * Color.blue(p)) / 1000);
        }
        mPlanes = new Plane[] {plane(luminance(pixels), mWidth), plane(u, chromaWidth), plane(v, chromaWidth)};
    }

    private static byte[] luminance(int[] pixels) {
        final byte[] y = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            final int p = pixels[i];
            y[i] = (byte) ((299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000);
        }
        return y;
    }

    private static Plane plane(final byte[] data, final int rowStride) {
        return new Plane() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return 1;
            }

            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(data).asReadOnlyBuffer();
            }
        };
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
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
