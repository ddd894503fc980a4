/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision): an image to detect in. It keeps
 * the luminance (Y plane) of a camera frame and how far the frame must be turned to stand upright.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

public final class FirebaseVisionImage {

    private final byte[] mLuminance;
    private final int mWidth;
    private final int mHeight;
    private final int mRotation;

    private FirebaseVisionImage(byte[] luminance, int width, int height, int rotation) {
        mLuminance = luminance;
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
    }

    /** Copies the Y plane of a YUV_420_888 image; rotation is one of FirebaseVisionImageMetadata's. */
    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        final Image.Plane plane = image.getPlanes()[0];
        final ByteBuffer buffer = plane.getBuffer();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luminance[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        return new FirebaseVisionImage(luminance, width, height, rotation);
    }

    public byte[] getLuminance() {
        return mLuminance;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** A box found in the frame as the camera gave it, turned upright. */
    public Rect toUpright(Rect r) {
        switch (mRotation) {
            case FirebaseVisionImageMetadata.ROTATION_90:
                return new Rect(mHeight - r.bottom, r.left, mHeight - r.top, r.right);
            case FirebaseVisionImageMetadata.ROTATION_180:
                return new Rect(mWidth - r.right, mHeight - r.bottom, mWidth - r.left, mHeight - r.top);
            case FirebaseVisionImageMetadata.ROTATION_270:
                return new Rect(r.top, mWidth - r.right, r.bottom, mWidth - r.left);
            default:
                return r;
        }
    }
}
