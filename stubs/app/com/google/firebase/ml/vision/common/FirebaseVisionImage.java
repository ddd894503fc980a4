/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision): an image to detect in. It keeps
 * the luminance (Y plane) of a camera frame, its colour (U and V planes, one sample for each 2x2
 * pixels) and how far the frame must be turned to stand upright.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

public final class FirebaseVisionImage {

    private final byte[] mLuminance;
    private final byte[] mU;
    private final byte[] mV;
    private final int mWidth;
    private final int mHeight;
    private final int mRotation;

    private FirebaseVisionImage(byte[] luminance, byte[] u, byte[] v, int width, int height, int rotation) {
        mLuminance = luminance;
        mU = u;
        mV = v;
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
    }

    /** Copies the planes of a YUV_420_888 image; rotation is one of FirebaseVisionImageMetadata's. */
    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        final Image.Plane[] planes = image.getPlanes();
        final int width = image.getWidth();
        final int height = image.getHeight();
        return new FirebaseVisionImage(copy(planes[0], width, height), copy(planes[1], (width + 1) / 2, (height + 1) / 2),
                copy(planes[2], (width + 1) / 2, (height + 1) / 2), width, height, rotation);
    }

    private static byte[] copy(Image.Plane plane, int width, int height) {
        final ByteBuffer buffer = plane.getBuffer();
        final byte[] samples = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                samples[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        return samples;
    }

    public byte[] getLuminance() {
        return mLuminance;
    }

    /** The blue-difference sample (U, Cb) of the pixel at x, y. */
    public int getU(int x, int y) {
        return mU[(y / 2) * ((mWidth + 1) / 2) + x / 2] & 0xFF;
    }

    /** The red-difference sample (V, Cr) of the pixel at x, y. */
    public int getV(int x, int y) {
        return mV[(y / 2) * ((mWidth + 1) / 2) + x / 2] & 0xFF;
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
