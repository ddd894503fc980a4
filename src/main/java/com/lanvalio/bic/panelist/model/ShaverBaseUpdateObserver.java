/*
 * Observer type that makes ShavingSession pick the overload for the base's update state, not the
 * shaver's.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.Observer;

public interface ShaverBaseUpdateObserver extends Observer<ShaverUpdateState> {
}
