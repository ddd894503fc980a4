/*
 * Observer type that ShavingSession's matching observe overload registers on the shaver head
 * state.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.Observer;

public interface ShaverHeadObserver extends Observer<ShaverHeadState> {
}
