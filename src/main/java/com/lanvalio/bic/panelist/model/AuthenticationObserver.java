/*
 * Observer type that ShavingSession's matching observe overload registers on its authentication
 * state.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.Observer;

public interface AuthenticationObserver extends Observer<AuthenticationState> {
}
