/*
 * Runs an endless back-and-forth animation of an avatar across a horizontal bar bound from a
 * screen's view. onViewCreated must come before start(), because start() reads the binding. stop()
 * can be called at any time and also hides the bar.
 */
package com.lanvalio.bic.panelist.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;

import com.lanvalio.bic.panelist.R;
import com.lanvalio.bic.panelist.databinding.ProgressIndeterminateHorizontalBinding;

/**
 * Drives the horizontal indeterminate progress of a screen: its avatar moves to and fro along the
 * bar while the work has no known length.
 */
public class HProgressIndeterminateController {

    private ProgressIndeterminateHorizontalBinding mBinding = null;
    private ObjectAnimator mAnimator = null;

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Cancels any animation tied to the previous view before the new view is bound.
        stop();
        mBinding = ProgressIndeterminateHorizontalBinding.bind(view.findViewById(R.id.progress_indeterminate_horizontal));
    }

    public void start() {
        // A second start while the animation runs does nothing, so animations never pile up.
        if (mAnimator != null) return;
        View bar = mBinding.progressIndeterminateHorizontal;
        View avatar = mBinding.progressIndeterminateHorizontalAvatar;
        bar.setVisibility(View.VISIBLE);
        // Travel ends where the avatar's right edge meets the bar's. Example: a 300 px bar and a
        // 40 px avatar give 260. Zero widths, or an avatar wider than the bar, give 0.
        float end = Math.max(0, bar.getWidth() - avatar.getWidth());
        mAnimator = ObjectAnimator.ofFloat(avatar, View.TRANSLATION_X, 0f, end);
        mAnimator.setDuration(1200);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.start();
    }

    public void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (mBinding != null) {
            mBinding.progressIndeterminateHorizontal.setVisibility(View.INVISIBLE);
        }
    }
}
