/*
 * Runs one shaver through its calibration over Bluetooth by reacting to the callbacks that
 * ShaverController reports. start() drops any connection and reconnects to the stored MAC address;
 * on connect the device state is read. While the session's calibration state is unknown, each
 * reported state goes to onInitialCalibrationState, which clears pending work (recording, full
 * memory, an unfinished calibration) or begins calibration. Later states go to
 * onShaverStateChanged, which follows the waiting-min and waiting-max steps to completion. The
 * session's calibration state and hasNotificationEnabled are shared across callbacks, and delayed
 * tasks are posted on mHandler under the device address so they can be cancelled on disconnect or
 * failure.
 */
package com.lanvalio.bic.panelist.bluetooth;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.model.ShaverCalibrationState;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.ble.bic.ShaverController;
import com.lanvalio.ble.bic.ShaverControllerCB;
import com.lanvalio.ble.bic.ShaverState;
import com.lanvalio.ble.core.BleDevice;

import javax.annotation.Nonnull;

/**
 * Shaver Calibration controller to manage shaver response for a particular device during a calibration process.
 */
public final class ShaverCalibrationController {
    private final static String DTAG = "ShaverCalibrationController";

    /**
     * Runs the delayed steps (notification toggling, calibration start, reconnect), each posted
     * with the device address so removeCallbacksAndMessages(address) can drop all of them for that
     * shaver.
     */
    private final ShaverHandler mHandler = new ShaverHandler();

    private final ShavingSession mSession;
    private final String mMacAddress;
    private final ShaverController mController;

    /**
     * Set only inside the delayed task of enableStateNotification, after the controller reports
     * success; cleared on start() and on disconnect.
     */
    private boolean hasNotificationEnabled = false;

    /**
     * Callback that feeds every BLE event into this controller; it only has effect once it is
     * handed to the ShaverController, which getControllerCB exposes.
     */
    private final ShaverControllerCB mControllerCB = new ShaverControllerCB() {
        @Override
        public void onBTEnabled() {
            Log.i(DTAG, "BT adapter on...");
        }

        @Override
        public void onDiscoverStarted() {
            onShaverDiscoverStarted();
        }

        @Override
        public void onConnected(BleDevice device) {
            onShaverConnected(device);
        }

        @Override
        public void onResetSessionsDataSent(BleDevice device) {
            onShaverResetSessionsDataSent();
        }

        @Override
        public void onSessionRecordingStopped(BleDevice device) {
            onShaverSessionRecordingStopped();
        }

        @Override
        public void onStateChanged(BleDevice device, ShaverState state) {
            // Routing depends on the session: until a handler moves the local state off unknown,
            // each state is treated as the device's starting condition.
            if (mSession.hasCalibrationStateUnknown()) {
                onInitialCalibrationState(state);
            } else {
                onShaverStateChanged(state);
            }
        }

        @Override
        public void onCalibrationStarted(BleDevice device) {
            onShaverCalibrationStarted();
        }

        @Override
        public void onCalibrationStopped(BleDevice device) {
            onShaverCalibrationStopped();
        }

        @Override
        public void onDisconnected(BleDevice device) {
            Log.i(DTAG, "Disconnected " + device);
            onShaverDisconnected(device);
        }

        @Override
        public void onConnectionFailed(BleDevice device) {
            onShaverConnectionFailed(device);
        }

        @Override
        public void onConnectTimeout(BleDevice device) {
            onShaverConnectionTimeout(device);
        }
    };

    /**
     * Create a controller for managing calibration process for a particular shaver.
     * Only one shaver per instance.
     *
     * @param controller A reference of {@link ShaverController}.
     * @param session    A {@link ShavingSession} for one shaver.
     * @param macAddress The current mac address of the targeted shaver.
     */
    public ShaverCalibrationController(@Nonnull ShaverController controller,
                                       @Nonnull ShavingSession session, String macAddress) {
        mSession = session;
        // Keeps the value returned by setAutoReconnect, so the stored controller is whatever that
        // call hands back.
        mController = controller.setAutoReconnect(true);
        mMacAddress = macAddress;
    }

    public synchronized void start() {
        Log.i(DTAG, "Request to start calibration process");
        // A fresh connection starts without state notifications, so the flag is reset before
        // reconnecting.
        hasNotificationEnabled = false;
        // Closing first makes sure an earlier connection is dropped before the controller is
        // pointed at this MAC address and reopened.
        mController.closeConnections();
        mController.setMacAddress(mMacAddress).openConnections();
    }

    private void onShaverDiscoverStarted() {
        Log.i(DTAG, "Discover started...");
    }

    private void onShaverConnected(BleDevice device) {
        mSession.updateShaver(device);

        ShaverDeviceWrapper shaver = mSession.getShaver();
        shaver.setPairingDone();

        Log.i(DTAG, "Connected " + shaver);

        String address = device.getAddress();

        // The state reply arrives through onStateChanged, which begins the calibration decision.
        mController.readState(address);
    }

    private void onShaverDisconnected(BleDevice device) {
        // Pending notification or calibration tasks for this address are dropped so they do not
        // fire against a lost link.
        mHandler.removeCallbacksAndMessages(device.getAddress());
        // A new connection must enable state notifications again.
        hasNotificationEnabled = false;
        mSession.updateShaver(device);
        Log.i(DTAG, "Shaver disconnected " + mSession.getShaver());
    }

    private void onShaverConnectionFailed(BleDevice device) {
        final String address = device.getAddress();
        // Connection failure closes everything, cancels this shaver's pending tasks and retries
        // start() after 2000 ms; start() resets the notification flag again.
        mController.closeConnections();
        mHandler.removeCallbacksAndMessages(address);
        mSession.updateShaver(device);
        Log.i(DTAG, "Trying to start again - Connection failed " + mSession.getShaver());
        Runnable r = () -> {
            Log.i(DTAG, "Trying reconnection after failed...");
            start();
        };
        mHandler.postTaskDelayed(r, address, 2000L);
    }

    private void onShaverConnectionTimeout(BleDevice device) {
        final String address = device.getAddress();
        // Same recovery as a failed connection: close, cancel tasks for the address, retry start()
        // after 2000 ms.
        mController.closeConnections();
        mHandler.removeCallbacksAndMessages(address);
        mSession.updateShaver(device);
        Log.i(DTAG, "Connection timeout " + mSession.getShaver());
        Runnable r = () -> {
            Log.i(DTAG, "Trying reconnection after timeout...");
            start();
        };
        mHandler.postTaskDelayed(r, address, 2000L);
    }

    private void onShaverResetSessionsDataSent() {
        ShaverDeviceWrapper shaver = mSession.getShaver();
        Log.i(DTAG, "Reset sessions data sent for " + shaver);

        String address = shaver.getAddress();

        // The calibration state is left unknown here, so the next notified state, expected to be
        // idle, goes back through onInitialCalibrationState.
        if (!hasNotificationEnabled) {
            enableStateNotification(address, true);
        }

        Log.i(DTAG, "Notification " + hasNotificationEnabled + ", Waiting idle state...");
    }

    private void onShaverSessionRecordingStopped() {
        ShaverDeviceWrapper wrapper = mSession.getShaver();
        String address = wrapper.getAddress();
        ShaverCalibrationState calibrationState = mSession.getCalibrationState();
        Log.i(DTAG, "Session recording stopped for " + wrapper + " state " + calibrationState);

        // Only the first stop while unknown moves the session to starting; from then on, state
        // changes go to onShaverStateChanged, and an idle report there asks for calibration again
        // if the delayed start did not take.
        if (calibrationState == ShaverCalibrationState.CALIBRATION_STATE_UNKNOWN) {
            mSession.setCalibrationState(ShaverCalibrationState.CALIBRATION_STATE_STARTING);

            if (!hasNotificationEnabled) {
                enableStateNotification(address, true);
            }

            Runnable r = () -> mController.startCalibration(address);
            // The 1000 ms delay lets the queued 500 ms notification enable run first.
            mHandler.postTaskDelayed(r, address, 1000L);
        } else {
            Log.w(DTAG, "Session recording stopped while not in unknown state...");
        }
    }

    private void onShaverCalibrationStopped() {
        ShaverDeviceWrapper wrapper = mSession.getShaver();
        String address = wrapper.getAddress();
        ShaverCalibrationState calibrationState = mSession.getCalibrationState();
        Log.i(DTAG, "Calibration stopped for " + wrapper + " state " + calibrationState);

        // Reached after onInitialCalibrationState stopped a pending calibration; the same path as
        // a stopped recording then restarts calibration from the beginning.
        if (calibrationState == ShaverCalibrationState.CALIBRATION_STATE_UNKNOWN) {
            mSession.setCalibrationState(ShaverCalibrationState.CALIBRATION_STATE_STARTING);
            if (!hasNotificationEnabled) {
                enableStateNotification(address, true);
            }
            Runnable r = () -> mController.startCalibration(address);
            mHandler.postTaskDelayed(r, address, 1000L);
        } else {
            Log.w(DTAG, "Calibration stopped while not in unknown state...");
        }
    }

    private void onShaverCalibrationStarted() {
        Log.i(DTAG, "Calibration process started for " + mSession.getShaver());
    }

    private void onShaverStateChanged(@Nonnull ShaverState state) {
        String address = mSession.getShaver().getAddress();

        ShaverCalibrationState calibrationState = mSession.getCalibrationState();
        Log.i(DTAG, "Calibration state changed for " + address + " - remote: " + state + " - local: " + calibrationState);
        switch (state.getState()) {
            case ShaverState.STATE_IDLE:
                // Idle while starting or busy means calibration has not begun yet, so it is
                // requested again. Idle in any other local state means the device has returned
                // from calibration, e.g. waiting min, then waiting max, then idle, giving complete
                // after notifications are turned off.
                if (calibrationState == ShaverCalibrationState.CALIBRATION_STATE_STARTING ||
                        calibrationState == ShaverCalibrationState.CALIBRATION_STATE_BUSY) {
                    // Device not yet calibrating
                    mController.startCalibration(address);
                } else {
                    enableStateNotification(address, false);
                    mSession.setCalibrationState(ShaverCalibrationState.CALIBRATION_STATE_COMPLETE);
                }
                break;

            case ShaverState.STATE_CALIBRATION_WAITING_MIN:
                mSession.setCalibrationState(ShaverCalibrationState.CALIBRATION_STATE_WAITING_MIN);
                break;

            case ShaverState.STATE_CALIBRATION_WAITING_MAX:
                mSession.setCalibrationState(ShaverCalibrationState.CALIBRATION_STATE_WAITING_MAX);
                break;

            // These states are only logged; the local calibration state is left unchanged.
            case ShaverState.STATE_BUSY:
                Log.w(DTAG, "Received busy while in the calibration process...");
                break;

            case ShaverState.STATE_MEMORY_FULL:
                Log.w(DTAG, "Received memory full while in the calibration process...");
                break;

            case ShaverState.STATE_RECORDING:
                Log.w(DTAG, "Received session recording while in the calibration process...");
                break;
        }
    }

    private void onInitialCalibrationState(@Nonnull ShaverState state) {
        Log.i(DTAG, "Calibration initial state " + state);

        String address = mSession.getShaver().getAddress();

        switch (state.getState()) {
            // If notifications are not yet on, only enabling is queued; the session is already
            // starting, so the next idle notification reaches onShaverStateChanged, which then
            // calls startCalibration.
            case ShaverState.STATE_IDLE:
                mSession.setCalibrationState(ShaverCalibrationState.CALIBRATION_STATE_STARTING);
                if (!hasNotificationEnabled) {
                    Log.i(DTAG, "Notification not yet enabled...");
                    enableStateNotification(address, true);
                } else {
                    Log.i(DTAG, "Notification already enabled...");
                    mController.startCalibration(address);
                }
                break;

            // Stopping the recording leads to onSessionRecordingStopped, which moves the session
            // to starting and schedules calibration.
            case ShaverState.STATE_RECORDING:
                Log.i(DTAG, "Stopping pending recording...");
                mController.stopSessionRecording(address);
                break;

            // Resetting the data leads to onResetSessionsDataSent, which enables notifications and
            // leaves the state unknown so the follow-up state is handled here again.
            case ShaverState.STATE_MEMORY_FULL:
                Log.i(DTAG, "Reset sessions data before calibration...");
                mController.resetSessionsData(address);
                break;

            case ShaverState.STATE_BUSY:
                // Recording busy locally means a later idle report is treated as not yet
                // calibrating and triggers startCalibration.
                mSession.setCalibrationState(ShaverCalibrationState.CALIBRATION_STATE_BUSY);
                if (!hasNotificationEnabled) {
                    enableStateNotification(address, true);
                }
                break;

            // An unfinished calibration is stopped; onCalibrationStopped then restarts it. Any
            // state not listed in this switch causes no action.
            case ShaverState.STATE_CALIBRATION_WAITING_MIN:
            case ShaverState.STATE_CALIBRATION_WAITING_MAX:
                Log.i(DTAG, "Stopping pending calibration...");
                mController.stopCalibration(address);
                break;
        }
    }

    /**
     * Runs 500 ms later on mHandler; the flag follows the requested value only when the controller
     * reports success, so a failed enable leaves it false and later callers try again.
     */
    private void enableStateNotification(final String address, final boolean enable) {
        Runnable r = () -> {
            if (mController.enableStateNotification(address, enable)) {
                hasNotificationEnabled = enable;
            }
            Log.i(DTAG, "Calibration notifications enabled: " + hasNotificationEnabled);
        };
        mHandler.postTaskDelayed(r, address, 500L);
    }

    public ShaverControllerCB getControllerCB() {
        return mControllerCB;
    }
}
