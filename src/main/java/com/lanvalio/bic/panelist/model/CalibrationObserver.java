/*
 * Observer type that ShavingSession's matching observe overload registers on its calibration
 * state.
 */
package com.lanvalio.bic.panelist.model;

import androidx.lifecycle.Observer;

public interface CalibrationObserver extends Observer<ShaverCalibrationState> {
}
