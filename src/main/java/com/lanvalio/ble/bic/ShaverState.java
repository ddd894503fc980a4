/*
 * Holds the session count and state code parsed from a two-byte characteristic value, and renders
 * the state as a readable label for logs.
 */
package com.lanvalio.ble.bic;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.IntDef;

import com.google.common.base.MoreObjects;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShaverState {

	//region Types
	@IntDef({STATE_IDLE, STATE_RECORDING, STATE_MEMORY_FULL, STATE_CALIBRATION_WAITING_MIN, STATE_CALIBRATION_WAITING_MAX, STATE_BUSY})
	@Retention(RetentionPolicy.SOURCE)
	@interface State {}
	//endregion

	//region Constants
	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;
	public static final int STATE_MEMORY_FULL = 2;
	public static final int STATE_CALIBRATION_WAITING_MIN = 3;
	public static final int STATE_CALIBRATION_WAITING_MAX = 4;
	public static final int STATE_BUSY = 5;
	//endregion

	//region Variables
	private final int sessions;
	/**
	 * Not checked against the State constants when parsed, so any byte value can appear here.
	 */
	private final @State int state;
	//endregion

	//region Constructors
	private ShaverState(int sessions, @State int state) {

		this.sessions = sessions;
		this.state = state;
	}
	//endregion

	//region Operations
	static ShaverState parse(BluetoothGattCharacteristic data) {

		byte[] value = data == null ? null : data.getValue();
		// Returns null for a missing characteristic, a null value or any length other than 2, so
		// callers must check the result.
		if (value == null || value.length != 2) {
			return null;
		}
		// Byte 0 is the session count and byte 1 the state; bytes {3, 1} give 3 sessions while
		// recording.
		return new ShaverState(value[0], value[1]);
	}
	//endregion

	//region Override
	private String toStringState() {
		switch (state) {
			case STATE_IDLE:
				return "idle";

			case STATE_RECORDING:
				return "recording";

			case STATE_MEMORY_FULL:
				return "memory full";

			case STATE_CALIBRATION_WAITING_MIN:
				return "calibration waiting min";

			case STATE_CALIBRATION_WAITING_MAX:
				return "calibration waiting max";

			case STATE_BUSY:
				return "busy";

			default:
				// Codes without a constant still print; state 9 appears as unknown(9).
				return String.format("unknown(%s)", String.valueOf(state));
		}
	}
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("sessions", sessions)
		                  .add("state", toStringState())
		                  .toString();
	}
	//endregion

	//region Getter & Setter
	public int getSessions() {
		return sessions;
	}

	public @State int getState() {
		return state;
	}
	//endregion
}
