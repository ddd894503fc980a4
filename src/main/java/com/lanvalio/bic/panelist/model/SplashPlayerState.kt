/*
 * Splash playback stages: UNKNOWN at first, then STARTED and FINISHED as posted.
 */
package com.lanvalio.bic.panelist.model

internal enum class SplashPlayerState {
    UNKNOWN,
    STARTED,
    FINISHED,
}
