/*
 * Update and connection states posted for either the shaver or its base;
 * ShavingSession.setUpdateState routes each one by the device's MAC address.
 */
package com.lanvalio.bic.panelist.model;

public enum ShaverUpdateState {
    STATE_UNKNOWN,
    STATE_NO_NETWORK,
    STATE_DOWNLOAD_ERROR,
    STATE_UPDATE_FAILED,
    STATE_BLUETOOTH_DISABLED,
    STATE_BLUETOOTH_ENABLED,
    STATE_DOWNLOADING,
    STATE_DOWNLOAD_COMPLETE,
    STATE_CONNECTING,
    STATE_CONNECTED,
    STATE_REBOOTING,
    STATE_POLLING,
    STATE_UPDATING,
    STATE_PROGRESS_CHANGED,
    STATE_UPDATED
}
