/*
 * Drives a shaver over BLE by pairing a generic BleDeviceController with a ShaverOps object that
 * carries the shaver commands and event handling. Settings supply the discovery services, the RSSI
 * value and the characteristic UUIDs. Generic BLE calls pass straight to the controller, while
 * shaver commands go to ShaverOps. onResume() registers ShaverOps as the controller's listener and
 * onDestroy() removes it, and isResumed records which of the two ran last. resetController() swaps
 * in a fresh controller and hands it to ShaverOps, so ShaverOps keeps working on the same
 * controller as this class.
 */
package com.lanvalio.ble.bic;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleDeviceController;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public class ShaverController implements ShaverControllerImplementer<ShaverController> {

	//region Constants
	private static final String DTAG = "ShaverController";
	//endregion

	//region Variables
	private final Context mContext;
	private final ShaverBleSettings mSettings;
	private final ShaverOps mShaverOps;

	/**
	 * True between onResume() and onDestroy(); resetController() reads it to decide whether the
	 * old controller must be destroyed and the new one resumed.
	 */
	private boolean isResumed = false;

	/**
	 * Not final because resetController() replaces it.
	 */
	private BleDeviceController mController;
	//endregion

	//region Constructors
	public ShaverController(Context context, ShaverBleSettings settings) {
		// Passes a null MAC address, the same value resetController() uses for its new controller.
		this(context, settings, null);
	}
	public ShaverController(Context context, ShaverBleSettings settings, String macAddress) {

		mContext = context;
		mSettings = settings;

		int rssi = mSettings.getDiscoverRssi();
		List<String> services = mSettings.getDiscoverServices();
		// The RSSI from settings is applied through withDiscoverRssi, and ShaverOps is given this
		// same controller, so its commands and the generic calls here go through one controller.
		mController = new BleDeviceController(context, services, macAddress).withDiscoverRssi(rssi);
		mShaverOps = new ShaverOps(mController, mSettings);
	}
	//endregion

	//region Overrides
	@Override
	@Nonnull
	public String toString() {
		// Prints the identity hash in hex so separate wrappers can be told apart in logs, followed
		// by the wrapped controller.
		return MoreObjects.toStringHelper(this)
		                  .add("this", Integer.toHexString(hashCode()))
		                  .addValue(mController)
		                  .toString();
	}
	//endregion

	//region ControllerImplementer
	@Override
	public ShaverController onResume() {

		Log.i(DTAG, "onResume() - " + this);

		isResumed = true;
		// From here until onDestroy() or resetController(), ShaverOps receives the controller's
		// events.
		mController.setListener(mShaverOps).onResume();
		return this;
	}

	@Override
	public ShaverController onDestroy() {

		Log.i(DTAG, "onDestroy() - " + this);

		isResumed = false;
		// The listener is cleared before the controller is destroyed, so ShaverOps is detached
		// first.
		mController.setListener(null).onDestroy();
		return this;
	}

	@Override
	public synchronized ShaverController setOwner(String owner) {
		// The setters are synchronized on this object, unlike the lifecycle, connection and
		// command methods.
		mShaverOps.setOwner(owner);
		return this;
	}
	@Override
	public synchronized ShaverController setListener(ShaverControllerCB listener) {
		mShaverOps.setListener(listener);
		return this;
	}
	@Override
	public synchronized ShaverController setMacAddress(String address) {

		// Update mac address
		if (address == null || address.isEmpty()) {
			// A null or empty address clears every stored MAC address instead of setting an empty
			// one.
			mController.clearMacAddresses();
		} else {
			mController.setMacAddress(address);
		}
		return this;
	}
	@Override
	public synchronized ShaverController setAutoReconnect(boolean autoReconnect) {

		mController.setAutoReconnect(autoReconnect);
		return this;
	}
	@Override
	public synchronized ShaverController setVibrate(boolean vibrate) {

		mController.setVibrate(vibrate);
		return this;
	}

	@Override
	public void openConnections() {
		mController.openConnections();
	}

	@Override
	public boolean openConnectionsPassively() {
		return mController.openConnectionsPassively();
	}

	@Override
	public void closeConnections() {

		// Set all ble device in disconnecting state to prevent error detection
		for (String device : mController.getDiscoverAddresses()) {
			// Every address from getDiscoverAddresses() is marked before any close call is made.
			mShaverOps.setDisconnectedState(device);
		}
		// Close connection to all device
		mController.closeConnections();
	}
	@Override
	public void closeConnection(String address) {

		// Set ble device in disconnecting state to prevent error detection
		mShaverOps.setDisconnectedState(address);
		// Close connection to specified device
		mController.closeConnection(address);
	}

	@Override
	public ShaverController resetController() {

		// Closes connections on the old controller, marking each device as disconnecting, before
		// the controller is replaced.
		closeConnections();
		if (isResumed) {
			// The old resumed controller is detached and released so that it delivers no more events.
			mController.setListener(null).onDestroy();
		}

		int rssi = mSettings.getDiscoverRssi();
		List<String> services = mSettings.getDiscoverServices();
		// The new controller is created with a null MAC address, so an address given earlier
		// through the constructor or setMacAddress() is not passed to it.
		mController = new BleDeviceController(mContext, services, (String) null).withDiscoverRssi(rssi);
		// ShaverOps is pointed at the new controller here, so its commands no longer go to the
		// replaced one.
		mShaverOps.setController(mController);

		// Update controller according to resumed state
		if (isResumed) {
			// When not resumed, the listener is attached and registered by the next onResume().
			mController.setListener(mShaverOps).onResume();
		}
		return this;
	}

	@Override
	public boolean isConnecting(String address) {
		return mController.isConnecting(address);
	}
	@Override
	public boolean isConnected(String address) {
		return mController.isConnected(address);
	}
	@Override
	public boolean hasAllDisconnected() {
		return mController.hasAllDisconnected();
	}

	@Override
	public boolean hasSupportFor(String address, @Nonnull UUID serviceUUID, @Nonnull UUID characteristicUUID) {
		return mController.hasSupportFor(address, serviceUUID, characteristicUUID);
	}
	@Override
	public boolean hasSupportFor(String address, @Nonnull UUID serviceUUID) {
		return mController.hasSupportFor(address, serviceUUID);
	}

	@Override
	public boolean enableNotification(String address, @Nonnull UUID serviceUUID, @Nonnull UUID characteristicUUID, boolean enable) {
		return mController.enableNotification(address, serviceUUID, characteristicUUID, enable);
	}

	@Override
	public boolean readCharacteristic(String address, @Nonnull UUID serviceUUID, @Nonnull UUID characteristicUUID) {
		return mController.readCharacteristic(address, serviceUUID, characteristicUUID);
	}

	@Override
	public boolean writeCharacteristic(String address, @Nonnull UUID serviceUUID, @Nonnull UUID characteristicUUID, @Nonnull byte[] data) {
		return mController.writeCharacteristic(address, serviceUUID, characteristicUUID, data);
	}
	@Override
	public boolean writeCharacteristic(String address, @Nonnull UUID serviceUUID, @Nonnull UUID characteristicUUID, @Nonnull ByteBuffer data) {
		return mController.writeCharacteristic(address, serviceUUID, characteristicUUID, data);
	}

	@Override
	public BleDevice getBleDevice(String address) {
		return mController.getBleDevice(address);
	}
	@Override
	public int getMtu(String address) {
		return mController.getMtu(address);
	}
	//endregion

	//region Operations
	@Override
	public boolean enableStateNotification(String address, boolean enable) {
		UUID serviceUUID = mSettings.getCmdService();
		UUID characteristicUUID = mSettings.getStateCharacteristic();
		// Uses the command service with the state characteristic from settings;
		// enableStreamNotification differs only in using the stream characteristic.
		return mController.enableNotification(address, serviceUUID, characteristicUUID, enable);
	}
	@Override
	public boolean enableStreamNotification(String address, boolean enable) {
		UUID serviceUUID = mSettings.getCmdService();
		UUID characteristicUUID = mSettings.getStreamCharacteristic();
		return mController.enableNotification(address, serviceUUID, characteristicUUID, enable);
	}

	@Override
	public boolean sendTime(String address) {
		// These shaver commands return ShaverOps' boolean result unchanged.
		return mShaverOps.sendTime(address);
	}
	@Override
	public boolean readState(String address) {
		return mShaverOps.readState(address);
	}
	@Override
	public boolean sendBlink(String address, @Nonnull ShaverBlinkParams params) {
		return mShaverOps.sendBlink(address, params);
	}
	@Override
	public boolean startCalibration(String address) {
		return mShaverOps.startCalibration(address);
	}
	@Override
	public boolean stopCalibration(String address) {
		return mShaverOps.stopCalibration(address);
	}
	@Override
	public boolean startSessionRecording(String address) {
		return mShaverOps.startSessionRecording(address);
	}
	@Override
	public boolean stopSessionRecording(String address) {
		return mShaverOps.stopSessionRecording(address);
	}
	@Override
	public boolean resetSessionsData(String address) {
		return mShaverOps.resetSessionsData(address);
	}
	@Override
	public boolean readSessionRecordingCount(String address) {
		return mShaverOps.readSessionRecordingCount(address);
	}
	@Override
	public boolean readSessionRecordingInfo(String address, int session) {
		// The session index is passed through without checks.
		return mShaverOps.readSessionRecordingInfo(address, session);
	}
	@Override
	public boolean readSessionRecordingAccelerometerData(String address, int session) {
		return mShaverOps.readSessionRecordingAccelerometerData(address, session);
	}
	@Override
	public boolean readSessionRecordingMagnetometerData(String address, int session) {
		return mShaverOps.readSessionRecordingMagnetometerData(address, session);
	}
	@Override
	public boolean readBaseDataInfo(String address, long baseTimestamp) {
		// baseTimestamp is forwarded as given, with no unit conversion here.
		return mShaverOps.readBaseDataInfo(address, baseTimestamp);
	}
	//endregion
}
