/*
 * Observer type that ShavingSession's matching observe overload registers on the shaving state.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.Observer;

public interface ShavingObserver extends Observer<ShavingState> {
}
