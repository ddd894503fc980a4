/*
 * Fixes Observer to SplashPlayerState so the model's observe takes typed observers.
 */
package com.lanvalio.bic.panelist.model

import androidx.lifecycle.Observer

internal interface SplashPlayerObserver : Observer<SplashPlayerState>
