/*
 * Receives, on the main thread, the result for each analyzed selfie frame.
 */
package com.lanvalio.bic.panelist.camera.selfie;

import android.graphics.RectF;

public interface SelfieAnalyzerListener {
    void onSelfieFaceDetected(RectF imageRect, RectF faceRect);

    void onSelfieNoFace();

    void onSelfieMultipleFaces();
}
