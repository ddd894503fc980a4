/*
 * States an authentication can be in; ShavingSession.clear resets to UNAUTHENTICATED.
 */
package com.lanvalio.bic.panelist.model;

public enum AuthenticationState {
    UNAUTHENTICATED,
    AUTHENTICATED,
    AUTHENTICATION_FAILED
}
