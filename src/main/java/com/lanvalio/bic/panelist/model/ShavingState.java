/*
 * Shaving progress stages; ShavingSession checks PENDING and COMPLETE and maps an unset value to
 * UNKNOWN.
 */
package com.lanvalio.bic.panelist.model;

public enum ShavingState {
    SHAVING_STATE_UNKNOWN,
    SHAVING_STATE_STARTING,
    SHAVING_STATE_PENDING,
    SHAVING_STATE_STOPPING,
    SHAVING_STATE_COMPLETE
}
