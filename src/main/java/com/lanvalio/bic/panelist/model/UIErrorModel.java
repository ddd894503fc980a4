/*
 * ViewModel holding what an error screen shows: title and message string resources, previous and
 * next UI ids and an optional retry callback, all kept in plain fields with no LiveData. Callers
 * set them through chained with-methods that return this and read them back through the getters.
 * reset restores the defaults, -1 for both ids and APPKIT_EMPTY for both texts, so a screen shown
 * earlier does not leave values behind.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.ViewModel;

import com.lanvalio.bic.panelist.R;

public class UIErrorModel extends ViewModel {
    private int mUINextId;
    private int mUIPrevId;

    private int mTitleRes;
    private int mMessageRes;

    /**
     * Null until withRetryRunnable sets a callback, and again after reset, so callers must check
     * for null before running it.
     */
    private Runnable mRetryRunnable;

    public UIErrorModel() {
        mUINextId = -1;
        mUIPrevId = -1;

        mTitleRes = R.string.APPKIT_EMPTY;
        mMessageRes = R.string.APPKIT_EMPTY;

        mRetryRunnable = null;
    }

    public synchronized UIErrorModel withTitle(final int title) {
        mTitleRes = title;
        return this;
    }

    public synchronized UIErrorModel withMessage(final int message) {
        mMessageRes = message;
        return this;
    }

    public synchronized UIErrorModel withPrevUI(final int prev) {
        mUIPrevId = prev;
        return this;
    }

    public synchronized UIErrorModel withNextUI(final int next) {
        mUINextId = next;
        return this;
    }

    public UIErrorModel reset() {
        mUINextId = -1;
        mUIPrevId = -1;

        mTitleRes = R.string.APPKIT_EMPTY;
        mMessageRes = R.string.APPKIT_EMPTY;

        mRetryRunnable = null;

        return this;
    }

    public int getMessageRes() {
        return mMessageRes;
    }

    public int getNextUI() {
        return mUINextId;
    }

    public int getPrevUI() {
        return mUIPrevId;
    }

    public Runnable getRetryRunnable() {
        return mRetryRunnable;
    }

    public int getTitleRes() {
        return mTitleRes;
    }

    public UIErrorModel withRetryRunnable(final Runnable runnable) {
        mRetryRunnable = runnable;
        return this;
    }
}
