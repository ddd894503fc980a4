/*
 * Observer type that makes ShavingSession pick the overload for the shaver's own update state, not
 * the base's.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.Observer;

public interface ShaverUpdateObserver extends Observer<ShaverUpdateState> {
}
