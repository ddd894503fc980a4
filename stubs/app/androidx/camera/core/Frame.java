/*
 * Stand-in for the camera device behind the old CameraX alpha API: one YUV_420_888 frame made from
 * the image a run puts in front of the camera (luminance from the pixels, neutral colour planes).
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

    /** A black frame of the given size: what a camera sees with nothing in front of it. */
    Frame(int width, int height) {
        this(width, height, new byte[width * height]);
    }

    Frame(Bitmap bitmap) {
        this(bitmap.getWidth(), bitmap.getHeight(), luminance(bitmap));
    }

    private Frame(int width, int height, byte[] luminance) {
        mWidth = width;
        mHeight = height;
        final int chromaWidth = (width + 1) / 2;
        final byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
        java.util.Arrays.fill(chroma, (byte) 128);
        mPlanes = new Plane[] {plane(luminance, width), plane(chroma, chromaWidth), plane(chroma, chromaWidth)};
    }

    private static byte[] luminance(Bitmap bitmap) {
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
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
