/*
 * ViewModel holding what a loading screen shows: a LiveData state and a LiveData progress that
 * observers watch, plus plain fields for a title resource, previous and next UI ids and an error
 * callback. setMeta and withTitle return this, so calls can be chained. setState and setProgress
 * use postValue, so they may be called from any thread. The constructor and reset use setValue, so
 * they must run on the main thread.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.lanvalio.bic.panelist.R;

import javax.annotation.Nonnull;

public class LoadingModel extends ViewModel {
    private final MutableLiveData<State> mLoadingState;
    private final MutableLiveData<Float> mLoadingProgress;
    private int mLoadingNextId;
    private int mLoadingPrevId;
    private int mLoadingDrawableRes;
    private int mLoadingTitleRes;
    private Runnable mLoadingErrorRunnable;

    public LoadingModel() {
        mLoadingState = new MutableLiveData<State>();
        mLoadingProgress = new MutableLiveData<Float>();

        // -1 means no previous or next UI id is set; reset restores the same defaults.
        mLoadingNextId = -1;
        mLoadingPrevId = -1;
        mLoadingDrawableRes = -1;
        mLoadingTitleRes = R.string.APPKIT_EMPTY;

        mLoadingErrorRunnable = null;

        // Observers attached before any setState first receive IDLE and a progress of 0.0.
        mLoadingState.setValue(State.IDLE);
        mLoadingProgress.setValue(0.0f);
    }

    public synchronized LoadingModel setMeta(final int title,
                                             final int prev,
                                             final int next,
                                             final Runnable runnable) {

        // Replaces all four values at once, so a null runnable clears a callback set earlier.
        mLoadingPrevId = prev;
        mLoadingNextId = next;
        mLoadingTitleRes = title;

        mLoadingErrorRunnable = runnable;

        return this;
    }

    public synchronized LoadingModel withTitle(final int title) {
        mLoadingTitleRes = title;
        return this;
    }

    public synchronized LoadingModel setState(final State state) {
        // postValue hands the value to the main thread later, so a read straight afterwards can
        // still see the old state, and several quick posts may reach observers only as the last
        // one.
        mLoadingState.postValue(state);
        return this;
    }

    public <T extends Observer<State>> void observeState(@Nonnull LifecycleOwner owner,
                                                         @Nonnull T observer) {
        mLoadingState.observe(owner, observer);
    }

    public synchronized void setProgress(final float progress) {
        mLoadingProgress.postValue(progress);
    }

    public <T extends Observer<Float>> void observeProgress(@Nonnull LifecycleOwner owner,
                                                            @Nonnull T observer) {
        mLoadingProgress.observe(owner, observer);
    }

    /**
     * Uses setValue, unlike setState and setProgress, so it must run on the main thread; a state
     * posted before this call but not yet delivered still arrives afterwards and replaces IDLE.
     */
    public LoadingModel reset() {
        mLoadingProgress.setValue(0.0f);
        mLoadingState.setValue(State.IDLE);

        mLoadingNextId = -1;
        mLoadingPrevId = -1;

        mLoadingTitleRes = R.string.APPKIT_EMPTY;
        mLoadingDrawableRes = -1;

        mLoadingErrorRunnable = null;

        return this;
    }

    public Runnable getErrorRunnable() {
        return mLoadingErrorRunnable;
    }

    public int getNextUI() {
        return mLoadingNextId;
    }

    public int getPrevUI() {
        return mLoadingPrevId;
    }

    public int getTitle() {
        return mLoadingTitleRes;
    }

    public enum State {
        IDLE,
        STARTED,
        SUCCEEDED,
        FAILED
    }
}
