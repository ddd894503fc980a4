/*
 * Checks the matrix from ImageUtils.Companion.getOrientationMatrix for each right-angle rotation
 * by mapping a 640x480 rectangle and the corner at (640, 0).
 */
package com.lanvalio.bic.panelist.camera.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    /** A 640x480 frame keeps its size at 0 and 180 degrees and stands up at 90 and 270; its corner turns with it. */
    @Test
    public void orientationMatrixTurnsTheFrame() {
        final int[] rotations = {0, 90, 180, 270};
        // These are the expected corners per rotation. The corner turns about the origin (90
        // degrees gives (0, 640), 180 gives (-640, 0)), so the matrix rotates without shifting the
        // result back into positive coordinates.
        final float[][] corners = {{640, 0}, {0, 640}, {-640, 0}, {0, -640}};
        for (int i = 0; i < rotations.length; i++) {
            final Matrix matrix = ImageUtils.Companion.getOrientationMatrix(rotations[i]);
            final RectF frame = new RectF(0, 0, 640, 480);
            matrix.mapRect(frame);
            // Even indexes (0 and 180 degrees) keep a width of 640, and odd ones swap width and
            // height.
            assertEquals(i % 2 == 0 ? 640 : 480, frame.width(), 0.01f);
            assertEquals(i % 2 == 0 ? 480 : 640, frame.height(), 0.01f);
            final float[] corner = {640, 0};
            matrix.mapPoints(corner);
            assertEquals(corners[i][0], corner[0], 0.01f);
            assertEquals(corners[i][1], corner[1], 0.01f);
        }
    }
}
