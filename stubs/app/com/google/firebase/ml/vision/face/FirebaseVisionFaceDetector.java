/*
 * Stand-in for Firebase ML Vision (com.google.firebase.ml.vision): the face detector. Its rule: a
 * face is a patch of skin-like colour that covers at least 1% of the image. A colour sample (one
 * for each 2x2 pixels) is skin-like when its U (Cb) lies in 77..127 and its V (Cr) in 133..173;
 * skin-like samples that touch (left, right, above, below) make one patch, and the face's bounding
 * box is the patch's, turned upright. The result comes as a play-services Task, whose listeners run
 * on the main thread.
 */
package com.google.firebase.ml.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionFaceDetector {

    public FirebaseVisionFaceDetector() {
    }

    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        final int w = (image.getWidth() + 1) / 2;
        final int h = (image.getHeight() + 1) / 2;
        final boolean[] skin = new boolean[w * h];
        for (int i = 0; i < skin.length; i++) {
            final int u = image.getU(2 * (i % w), 2 * (i / w));
            final int v = image.getV(2 * (i % w), 2 * (i / w));
            skin[i] = u >= 77 && u <= 127 && v >= 133 && v <= 173;
        }
        final List<FirebaseVisionFace> faces = new ArrayList<>();
        final ArrayDeque<Integer> patch = new ArrayDeque<>();
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start]) {
                continue;
            }
            skin[start] = false;
            patch.add(start);
            int size = 0, left = w, top = h, right = 0, bottom = 0;
            while (!patch.isEmpty()) {
                final int i = patch.poll();
                final int x = i % w, y = i / w;
                size++;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
                for (int n : new int[] {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, i - w, i + w}) {
                    if (n >= 0 && n < skin.length && skin[n]) {
                        skin[n] = false;
                        patch.add(n);
                    }
                }
            }
            if (size * 100 >= skin.length) {
                faces.add(new FirebaseVisionFace(image.toUpright(new Rect(2 * left, 2 * top,
                        Math.min(2 * right + 2, image.getWidth()), Math.min(2 * bottom + 2, image.getHeight())))));
            }
        }
        return Tasks.forResult(faces);
    }
}
