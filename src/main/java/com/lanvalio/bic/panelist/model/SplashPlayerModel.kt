/*
 * Holds splash playback state in LiveData for lifecycle-aware observers; it starts as UNKNOWN.
 */
package com.lanvalio.bic.panelist.model

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

internal class SplashPlayerModel : ViewModel() {

    private val mState: MutableLiveData<SplashPlayerState> by lazy {
        MutableLiveData(SplashPlayerState.UNKNOWN)
    }

    fun observe(owner: LifecycleOwner, observer: SplashPlayerObserver) {
        mState.observe(owner, observer)
    }

    fun setStarted() {
        // postValue delivers on the main thread, so callers may run on any thread.
        mState.postValue(SplashPlayerState.STARTED)
    }

    fun setFinished() {
        mState.postValue(SplashPlayerState.FINISHED)
    }

}
