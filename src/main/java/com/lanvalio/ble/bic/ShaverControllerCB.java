/*
 * Defines the callbacks a shaver client can receive, extending the generic BLE controller
 * callbacks with events for state, blink, calibration, session recording, session reset, time and
 * base data. Every method has an empty body, so a subclass overrides only the events it needs and
 * leaves the rest as no-ops.
 */
package com.lanvalio.ble.bic;

import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleDeviceControllerCB;

public abstract class ShaverControllerCB extends BleDeviceControllerCB {

	//region Internal Events
	public void onBaseDataInfo(BleDevice device, ShaverTlvBaseDataInfo tlv) {}
	public void onBaseDataInfoFailed(BleDevice device) {}
	public void onBaseDataReceived(BleDevice device, byte[] data) {}
	public void onBlinkEnded(BleDevice device) {}
	public void onBlinkStarted(BleDevice device) {}
	public void onCalibrationStarted(BleDevice device) {}
	public void onCalibrationStopped(BleDevice device) {}
	/**
	 * Session events carry a session index next to the device, so a client can match failures and
	 * data to the session it asked about.
	 */
	public void onReadSessionAccelerometerDataFailed(BleDevice device, int session) {}
	public void onReadSessionAccelerometerDataSent(BleDevice device, int session) {}
	public void onReadSessionMagnetometerDataFailed(BleDevice device, int session) {}
	public void onReadSessionMagnetometerDataSent(BleDevice device, int session) {}
	public void onResetSessionsDataFailed(BleDevice device) {}
	public void onResetSessionsDataSent(BleDevice device) {}
	public void onSessionAccelerometerData(BleDevice device, byte[] data, int session) {}
	public void onSessionMagnetometerData(BleDevice device, byte[] data, int session) {}
	public void onSessionRecordingInfo(BleDevice device, ShaverTlvSessionInfo tlv) {}
	public void onSessionRecordingInfoFailed(BleDevice device, int session) {}
	public void onSessionRecordingStarted(BleDevice device) {}
	public void onSessionRecordingStopped(BleDevice device) {}
	public void onSessionsRecordingCount(BleDevice device, int count) {}
	public void onSessionsRecordingCountFailed(BleDevice device) {}
	/**
	 * Receives the parsed ShaverState, which holds the session count and the state code.
	 */
	public void onStateChanged(BleDevice device, ShaverState state) {}
	public void onTLVStatusCmdUnknown(BleDevice device, int command) {}
	public void onTimeFailed(BleDevice device) {}
	public void onTimeSent(BleDevice device) {}
	//endregion
}
