/*
 * Calibration stages; ShavingSession treats UNKNOWN like an unset value and checks COMPLETE to
 * mean done.
 */
package com.lanvalio.bic.panelist.model;

public enum ShaverCalibrationState {
    CALIBRATION_STATE_UNKNOWN,
    CALIBRATION_STATE_BUSY,
    CALIBRATION_STATE_STARTING,
    CALIBRATION_STATE_WAITING_MIN,
    CALIBRATION_STATE_WAITING_MAX,
    CALIBRATION_STATE_COMPLETE
}
