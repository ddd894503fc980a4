/*
 * Holds shared camera targets: a fixed 3:4 aspect ratio, and a fullscreen resolution and ratio
 * taken from the display's pixel size once, when the class is first loaded.
 */
package com.lanvalio.bic.panelist.camera.common;

import android.util.Rational;
import android.util.Size;

import com.lanvalio.appkit.UIUtils;

public final class Constants {

    public static final Rational TARGET_ASPECT_RATIO_43 = new Rational(3, 4);

    public static final Size TARGET_RESOLUTION_FULLSCREEN = new Size(UIUtils.getDisplayWidthPixels(), UIUtils.getDisplayHeightPixels());
    public static final Rational TARGET_ASPECT_RATIO_FULLSCREEN = new Rational(UIUtils.getDisplayWidthPixels(), UIUtils.getDisplayHeightPixels());
}
