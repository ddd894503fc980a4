/*
 * Declares the shaver controller contract: lifecycle hooks, configuration setters, BLE access
 * inherited from BleControllerImplementer, and shaver commands. The type parameter lets each
 * setter return the implementing class, so calls can be chained as ShaverController does.
 */
package com.lanvalio.ble.bic;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.lanvalio.ble.core.BleControllerImplementer;

import javax.annotation.Nonnull;

/**
 * Suppresses warnings at call sites that ignore the value returned by chainable or boolean
 * methods.
 */
@SuppressWarnings("UnusedReturnValue")
interface ShaverControllerImplementer<T extends ShaverControllerImplementer> extends BleControllerImplementer, LifecycleObserver {

	/**
	 * When this object is registered as an observer on an androidx Lifecycle, the ON_RESUME and
	 * ON_DESTROY events call these two methods.
	 */
	@OnLifecycleEvent(value = Lifecycle.Event.ON_RESUME)
	T onResume();

	@OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
	T onDestroy();


	T setOwner(String owner);

	T setListener(ShaverControllerCB listener);

	T setMacAddress(String address);

	T setAutoReconnect(boolean autoReconnect);

	T setVibrate(boolean vibrate);


	T resetController();


	boolean enableStateNotification(String address, boolean enable);

	boolean enableStreamNotification(String address, boolean enable);


	boolean sendTime(String address);

	boolean readState(String address);

	boolean sendBlink(String address, @Nonnull ShaverBlinkParams params);

	boolean startCalibration(String address);

	boolean stopCalibration(String address);

	boolean startSessionRecording(String address);

	boolean stopSessionRecording(String address);

	boolean resetSessionsData(String address);

	boolean readSessionRecordingCount(String address);

	boolean readSessionRecordingInfo(String address, int session);

	boolean readSessionRecordingAccelerometerData(String address, int session);

	boolean readSessionRecordingMagnetometerData(String address, int session);

	boolean readBaseDataInfo(String address, long baseTimestamp);
}
