/*
 * Draws what the stand-in front camera shows for a selfie: a 480x640 grey frame with skin-coloured
 * ovals, the faces by the stand-in face detector's colour rule, each given as fractions of the frame.
 */
package com.lanvalio.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

public final class Faces {

    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;

    private Faces() {
    }

    public static Bitmap image(RectF... faces) {
        final int[] pixels = new int[WIDTH * HEIGHT];
        for (int i = 0; i < pixels.length; i++) {
            final float x = (i % WIDTH + 0.5f) / WIDTH, y = (i / WIDTH + 0.5f) / HEIGHT;
            pixels[i] = Color.rgb(128, 128, 128);
            for (RectF f : faces) {
                final float dx = (x - f.centerX()) / (f.width() / 2), dy = (y - f.centerY()) / (f.height() / 2);
                if (dx * dx + dy * dy <= 1) {
                    pixels[i] = Color.rgb(224, 172, 140);
                }
            }
        }
        return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
