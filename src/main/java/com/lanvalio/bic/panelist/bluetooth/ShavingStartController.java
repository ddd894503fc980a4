/*
 * Drives one shaving-session recording through a ShaverController by reacting to its callbacks and
 * moving the session's ShavingState forward. start marks the session STARTING and reconnects to
 * the fixed address. The callbacks then chain connect, stop any running recording, send the time
 * and start recording, ending in PENDING. stop marks the session STOPPING and either stops
 * recording at once or reconnects first, after which the recording-stopped callback sets COMPLETE.
 * The callback object is only exposed through getControllerCB and this class never registers it,
 * so none of these steps run unless it is registered.
 */
package com.lanvalio.bic.panelist.bluetooth;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.model.ShavingSession;
import com.lanvalio.bic.panelist.model.ShavingState;
import com.lanvalio.ble.bic.ShaverController;
import com.lanvalio.ble.bic.ShaverControllerCB;
import com.lanvalio.ble.core.BleDevice;

import javax.annotation.Nonnull;

/*
 * Simple wrapper to handle different operations to record a shaving session.
 */

public class ShavingStartController {
    private static final String DTAG = "ShavingStartController";

    private final ShaverController mController;
    /**
     * Each callback forwards to a private method of the outer class; the recording callbacks drop
     * the BleDevice argument, and onBTEnabled only logs.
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
        public void onConnectionFailed(BleDevice device) {
            onShaverConnectionFailed(device);
        }

        @Override
        public void onDisconnected(BleDevice device) {
            Log.i(DTAG, "Disconnected " + device);
            onShaverDisconnected(device);
        }

        @Override
        public void onTimeSent(BleDevice device) {
            onShaverTimeSent(device);
        }

        @Override
        public void onTimeFailed(BleDevice device) {
            onShaverTimeFailed(device);
        }

        @Override
        public void onSessionRecordingStarted(BleDevice device) {
            onShaverRecordingStarted();
        }

        @Override
        public void onSessionRecordingStopped(BleDevice device) {
            onShaverRecordingStopped();
        }
    };

    private final ShavingSession mSession;
    private final String mAddress;

    public ShavingStartController(@Nonnull ShaverController controller, @Nonnull ShavingSession session,
                                  String address) {
        mSession = session;
        mAddress = address;
        mController = controller;
    }

    public synchronized void start() {
        Log.i(DTAG, "Request to start shaving recording process");
        onStart();
    }

    public synchronized void stop() {
        Log.i(DTAG, "Request to stop shaving recording process");
        onStop();
    }

    /**
     * Closes existing connections before opening one for mAddress; the rest of the start sequence
     * is driven by the later onConnected callback, not by this method.
     */
    private void onStart() {
        mSession.setShavingState(ShavingState.SHAVING_STATE_STARTING);

        mController.closeConnections();
        mController.setMacAddress(mAddress).openConnections();
    }

    private void onStop() {
        final ShaverDeviceWrapper shaver = mSession.getShaver();
        final ShavingState state = mSession.getShavingState();

        Log.i(DTAG, "Stopping recording " + shaver + " with current state " + state);
        mSession.setShavingState(ShavingState.SHAVING_STATE_STOPPING);

        // When not connected, the stop is deferred: a later onConnected callback, seen while the
        // session is STOPPING, issues stopSessionRecording.
        if (mController.isConnected(mAddress)) mController.stopSessionRecording(mAddress);
        else mController.openConnections();
    }

    private void onShaverDiscoverStarted() {
        Log.i(DTAG, "Discover started...");
    }

    private void onShaverConnected(BleDevice device) {
        mSession.updateShaver(device);

        final ShaverDeviceWrapper shaver = mSession.getShaver();
        final ShavingState recordingState = mSession.getShavingState();
        Log.i(DTAG, "Connected " + shaver + " with recording state " + recordingState);

        // In STARTING this stop is the first step of the start chain, because its stopped callback
        // sends the time. In STOPPING it carries out the requested stop. Other states, such as
        // PENDING or COMPLETE, leave the device alone.
        switch (recordingState) {
            case SHAVING_STATE_UNKNOWN:
            case SHAVING_STATE_STARTING:
            case SHAVING_STATE_STOPPING:
                mController.stopSessionRecording(mAddress);
                break;
            default:
                break;
        }
    }

    private void onShaverRecordingStarted() {
        Log.i(DTAG, "Recording started for " + mSession.getShaver());
        mSession.setShavingState(ShavingState.SHAVING_STATE_PENDING);
    }

    private void onShaverRecordingStopped() {
        final ShaverDeviceWrapper shaver = mSession.getShaver();
        final ShavingState recordingState = mSession.getShavingState();
        Log.i(DTAG, "Recording stopped for " + shaver + " with current recording state " +
                recordingState);

        // UNKNOWN and STARTING continue the start chain by sending the time, and STOPPING finishes
        // as COMPLETE. Any other state is ignored because there is no default branch.
        switch (recordingState) {
            case SHAVING_STATE_UNKNOWN:
            case SHAVING_STATE_STARTING:
                mController.sendTime(mAddress);
                break;
            case SHAVING_STATE_STOPPING:
                mSession.setShavingState(ShavingState.SHAVING_STATE_COMPLETE);
                break;
        }
    }

    private void onShaverTimeSent(BleDevice device) {
        mSession.updateShaver(device);
        final ShaverDeviceWrapper shaver = mSession.getShaver();
        final ShavingState recordingState = mSession.getShavingState();
        Log.i(DTAG, "Time sent to " + shaver + " with current recording state " + recordingState);

        // Only UNKNOWN and STARTING start a recording, so a time confirmation arriving after stop
        // set STOPPING does not restart it.
        switch (recordingState) {
            case SHAVING_STATE_UNKNOWN:
            case SHAVING_STATE_STARTING:
                mController.startSessionRecording(mAddress);
                break;
            default:
                break;
        }
    }

    /**
     * Only logs, and the session state is left unchanged, so a failed time send leaves the start
     * chain without a retry here.
     */
    private void onShaverTimeFailed(BleDevice device) {
        mSession.updateShaver(device);
        final ShaverDeviceWrapper shaver = mSession.getShaver();
        final ShavingState recordingState = mSession.getShavingState();
        Log.w(DTAG, "Time failed for " + shaver + " with current recording state " + recordingState);
    }

    private void onShaverDisconnected(BleDevice device) {
        mSession.updateShaver(device);
        Log.w(DTAG, "Disconnected from " + mSession.getShaver());
    }

    private void onShaverConnectionFailed(BleDevice device) {
        mSession.updateShaver(device);
        Log.w(DTAG, "Connection failed " + mSession.getShaver());
    }

    public ShaverControllerCB getControllerCB() {
        return mControllerCB;
    }
}
