/*
 * An abstract screen base that ties one ShaverController and the shared BleManager to the screen
 * lifecycle and the permission and discovering views. onCreate picks the device address and builds
 * the controller, onViewCreated binds the two views the subclass names, and onResume checks
 * permission and then shows the Bluetooth-off panel, replays an existing connection, opens the
 * configured address or starts a scan. Controller events enter through mShaverControllerCB, which
 * hands them to an optional forwarding callback or else to the overridable onShaver* hooks.
 * mConnectionHandler holds the delayed open and scan runnables, and the methods that change
 * connections clear it first. onResume reads both views and the controller, so it relies on
 * onCreate and onViewCreated having run before it.
 */
package com.lanvalio.bic.panelist;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.bic.panelist.bluetooth.BothShaverBaseSettings;
import com.lanvalio.bic.panelist.bluetooth.ShaverDeviceWrapper;
import com.lanvalio.bic.panelist.bluetooth.ShaverFactory;
import com.lanvalio.bic.panelist.view.BleDiscovering;
import com.lanvalio.bic.panelist.view.BlePermission;
import com.lanvalio.ble.bic.ShaverBleSettings;
import com.lanvalio.ble.bic.ShaverBlinkParams;
import com.lanvalio.ble.bic.ShaverController;
import com.lanvalio.ble.bic.ShaverControllerCB;
import com.lanvalio.ble.bic.ShaverState;
import com.lanvalio.ble.bic.ShaverTlvBaseDataInfo;
import com.lanvalio.ble.bic.ShaverTlvSessionInfo;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleEventListener;
import com.lanvalio.ble.core.BleManager;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Subclasses supply resource ids, view ids and ShaverBleSettings through the abstract getters.
 * Everything else here reads those getters in onCreate, onViewCreated and at every scan start.
 */
public abstract class UIShaverBle extends UIBase {
    private static final String DTAG = "UIShaverBle";
    /**
     * Address of the target device. Null or empty means no configured device, so onResume and
     * onBTEnabled scan instead of connecting. It comes from saved state, from the app settings or
     * from setMacAddress, and it stays null for BothShaverBaseSettings unless state was restored.
     */
    private String mMacAddress = null;
    /**
     * Built once in onCreate; the null check there keeps an existing controller instead of
     * building a second one.
     */
    private ShaverController mShaverController = null;
    private BleManager mBleManager = null;
    /**
     * Display mode for the discovering panel, changed by setDisplayConnecting and applied in
     * onResume before a configured address is opened.
     */
    private boolean isForDiscovering = true;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that built
     * the instance. It holds the 1000 ms delayed open and scan runnables, and
     * removeCallbacksAndMessages(null) drops all of them at once.
     */
    private final Handler mConnectionHandler = new Handler();
    /**
     * Result of the last permission request in onResume: true means nothing was registered on that
     * resume. Read back through hasLocationNotGranted.
     */
    private boolean mLocationNotGranted = false;
    /**
     * When non-null, it receives nearly every controller event in place of the local hooks, and
     * onResume then skips its own connect-or-scan choice.
     */
    private ShaverControllerCB mForwardingControllerCB = null;
    /* UI */
    private BlePermission mPermissionController = null;
    /**
     * Stays null until onViewCreated. setDisplayConnecting checks for null; the other users of
     * this field expect the view to be bound.
     */
    private BleDiscovering mShaverDiscovering = null;
    // BLE Event Listener
    private final BleEventListener mBleEventListener = new BleEventListener() {
        @Override
        public boolean onDeviceDiscovered(@Nonnull BleDevice device) {
            // The hook's boolean goes straight back to BleManager; the base hook always returns
            // true.
            return onShaverDiscovered(device);
        }
    };
    // Shaver Controller Callback
    private final ShaverControllerCB mShaverControllerCB = new ShaverControllerCB() {
        @Override
        public void onBTDisabled() {
            // Handled here even when a forwarder is set, so the panel switches to Bluetooth-off
            // and pending connects are cancelled in every case. The forwarder never receives this
            // event.
            UIShaverBle.this.onBTDisabled();
        }

        @Override
        public void onBTEnabled() {
            // With a forwarder set, reconnecting is left to it; otherwise the private onBTEnabled
            // reconnects or scans.
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onBTEnabled();
            } else {
                UIShaverBle.this.onBTEnabled();
            }
        }

        @Override
        public void onDiscoverStarted() {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onDiscoverStarted();
            } else {
                // Mapped to onShaverConnecting, the same hook onResume calls when a connection is
                // already in progress.
                onShaverConnecting();
            }
        }

        @Override
        public void onConnected(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onConnected(device);
            } else {
                // The default hook collapses the discovering panel once a device connects.
                onShaverConnected(device);
            }
        }

        @Override
        public void onDisconnected(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onDisconnected(device);
            } else {
                onShaverDisconnected(device);
            }
        }

        @Override
        public void onConnectionFailed(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onConnectionFailed(device);
            } else {
                onShaverConnectionFailed(device);
            }
        }

        @Override
        public void onTimeSent(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onTimeSent(device);
            } else {
                onShaverTimeSent(device);
            }
        }

        @Override
        public void onTimeFailed(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onTimeFailed(device);
            } else {
                onShaverTimeFailed(device);
            }
        }

        @Override
        public void onBlinkStarted(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onBlinkStarted(device);
            } else {
                onShaverBlinkStarted(device);
            }
        }

        @Override
        public void onBlinkEnded(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onBlinkEnded(device);
            } else {
                onShaverBlinkEnded(device);
            }
        }

        @Override
        public void onCalibrationStarted(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onCalibrationStarted(device);
            } else {
                onShaverCalibrationStarted(device);
            }
        }

        @Override
        public void onCalibrationStopped(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onCalibrationStopped(device);
            } else {
                onShaverCalibrationStopped(device);
            }
        }

        @Override
        public void onSessionRecordingStarted(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onSessionRecordingStarted(device);
            } else {
                onShaverSessionRecordingStarted(device);
            }
        }

        @Override
        public void onSessionRecordingStopped(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onSessionRecordingStopped(device);
            } else {
                onShaverSessionRecordingStopped(device);
            }
        }

        @Override
        public void onResetSessionsDataSent(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onResetSessionsDataSent(device);
            } else {
                onShaverResetSessionsDataSent(device);
            }
        }

        @Override
        public void onResetSessionsDataFailed(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onResetSessionsDataFailed(device);
            } else {
                onShaverResetSessionsDataFailed(device);
            }
        }

        @Override
        public void onSessionsRecordingCount(@Nonnull BleDevice device, int count) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onSessionsRecordingCount(device, count);
            } else {
                onShaverSessionsRecordingCount(device, count);
            }
        }

        @Override
        public void onSessionsRecordingCountFailed(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onSessionsRecordingCountFailed(device);
            } else {
                onShaverSessionsRecordingCountFailed(device);
            }
        }

        @Override
        public void onSessionRecordingInfo(@Nonnull BleDevice device, @Nonnull ShaverTlvSessionInfo sessionInfo) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onSessionRecordingInfo(device, sessionInfo);
            } else {
                onShaverSessionRecordingInfo(device, sessionInfo);
            }
        }

        @Override
        public void onSessionRecordingInfoFailed(@Nonnull BleDevice device, int sessionId) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onSessionRecordingInfoFailed(device, sessionId);
            } else {
                onShaverSessionRecordingInfoFailed(device, sessionId);
            }
        }

        @Override
        public void onReadSessionAccelerometerDataSent(@Nonnull BleDevice device, int sessionId) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onReadSessionAccelerometerDataSent(device, sessionId);
            } else {
                onShaverReadSessionAccelerometerDataSent(device, sessionId);
            }
        }

        @Override
        public void onReadSessionAccelerometerDataFailed(@Nonnull BleDevice device, int sessionId) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onReadSessionAccelerometerDataFailed(device, sessionId);
            } else {
                onShaverReadSessionAccelerometerDataFailed(device, sessionId);
            }
        }

        @Override
        public void onReadSessionMagnetometerDataSent(@Nonnull BleDevice device, int sessionId) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onReadSessionMagnetometerDataSent(device, sessionId);
            } else {
                onShaverReadSessionMagnetometerDataSent(device, sessionId);
            }
        }

        @Override
        public void onReadSessionMagnetometerDataFailed(@Nonnull BleDevice device, int sessionId) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onReadSessionMagnetometerDataFailed(device, sessionId);
            } else {
                onShaverReadSessionMagnetometerDataFailed(device, sessionId);
            }
        }

        @Override
        public void onSessionAccelerometerData(@Nonnull BleDevice device, @Nonnull byte[] data, int sessionId) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onSessionAccelerometerData(device, data, sessionId);
            } else {
                onShaverSessionAccelerometerData(device, data, sessionId);
            }
        }

        @Override
        public void onSessionMagnetometerData(@Nonnull BleDevice device, @Nonnull byte[] data, int sessionId) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onSessionMagnetometerData(device, data, sessionId);
            } else {
                onShaverSessionMagnetometerData(device, data, sessionId);
            }
        }

        @Override
        public void onBaseDataInfo(@Nonnull BleDevice device, @Nonnull ShaverTlvBaseDataInfo baseDataInfo) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onBaseDataInfo(device, baseDataInfo);
            } else {
                onShaverBaseDataInfo(device, baseDataInfo);

            }
        }

        @Override
        public void onBaseDataInfoFailed(@Nonnull BleDevice device) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onBaseDataInfoFailed(device);
            } else {
                onShaverBaseDataInfoFailed(device);
            }
        }

        @Override
        public void onBaseDataReceived(@Nonnull BleDevice device, @Nonnull byte[] data) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onBaseDataReceived(device, data);
            } else {
                onShaverBaseDataReceived(device, data);
            }
        }

        @Override
        public void onStateChanged(@Nonnull BleDevice device, @Nonnull ShaverState state) {
            if (mForwardingControllerCB != null) {
                mForwardingControllerCB.onStateChanged(device, state);
            } else {
                onShaverStateChanged(device, state);
            }
        }

        @Override
        public void onConnectTimeout(@Nonnull BleDevice device) {
            // No local hook exists for this event, so without a forwarder it is ignored.
            if (mForwardingControllerCB != null) mForwardingControllerCB.onConnectTimeout(device);
        }

        @Override
        public void onWriteFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int status) {
            if (mForwardingControllerCB != null) mForwardingControllerCB.onWriteFailed(device, characteristic, status);
        }

        @Override
        public void onWriteTimeout(BleDevice device, BluetoothGattCharacteristic characteristic) {
            if (mForwardingControllerCB != null) mForwardingControllerCB.onWriteTimeout(device, characteristic);
        }

        @Override
        public void onTLVStatusCmdUnknown(BleDevice device, int command) {
            if (mForwardingControllerCB != null) mForwardingControllerCB.onTLVStatusCmdUnknown(device, command);
        }

        @Override
        public void onDiscoverFailed() {
            // Also forward-only; a failed discovery has no default handling here.
            if (mForwardingControllerCB != null) mForwardingControllerCB.onDiscoverFailed();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Step order matters: the address has to be settled before the controller is built,
        // because the builder takes it through setAddress.
        Log.i(DTAG, "onCreate()");
        // Get context
        Context context = requireContext();
        // Ble manager
        mBleManager = BleManager.getInstance(context);
        // Settings
        ShaverBleSettings shaverSettings = getSettings();
        // Restore data
        if (mMacAddress == null && savedInstanceState != null) {
            // Runs only when no address is held yet and the system passed saved state. It reads
            // back, through getString, the key written in onSaveInstanceState.
            restoreSavedKeys();
        }
        // Mac address
        if (mMacAddress == null && !(shaverSettings instanceof BothShaverBaseSettings)) {
            // Fallback to the persisted app settings: the shaver address when isShaver() is true,
            // otherwise the base address. BothShaverBaseSettings skips this branch and passes its
            // settings object to the builder whole.
            APPSettingsManager manager = APPSettingsManager.getInstance(context);
            APPSettings settings = manager.getSettings();
            mMacAddress = shaverSettings.isShaver() ? settings.getShaverAddress() : settings.getShaverBaseAddress();
        }
        // Shaver controller
        if (mShaverController == null) {
            // There are two builder overloads: BothShaverBaseSettings hands over the full
            // settings, and any other settings hand over only the isShaver flag. The owner tag is
            // the concrete subclass's simple name.
            mShaverController = (shaverSettings instanceof BothShaverBaseSettings ?
                    ShaverFactory.builder(context, shaverSettings) : ShaverFactory.builder(context, shaverSettings.isShaver()))
                    .setOwner(getClass().getSimpleName()).setAddress(mMacAddress).build();
            // Registered as a lifecycle observer so the controller gets lifecycle events;
            // onDestroy below also calls the controller's onDestroy explicitly.
            this.getLifecycle().addObserver(mShaverController);
        }
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {
        // Has to run before onResume, which calls mPermissionController.request() and drives
        // mShaverDiscovering without null checks.
        Log.i(DTAG, "onViewCreated()");
        // Translated device name
        Context context = view.getContext();
        // The device name is resolved once from the subclass's string resource and shared by both
        // views.
        String deviceName = context.getString(getDeviceNameRes());
        // Permission
        mPermissionController = view.findViewById(getPermissionControllerId());
        mPermissionController.setDeviceName(deviceName);
        mPermissionController.setFragment(this);
        // Discover view
        mShaverDiscovering = view.findViewById(getDiscoveringId());
        // The discovering view's setters return the view itself, so title, name, fragment and
        // status-bar offset are set in one chain.
        mShaverDiscovering.setTitle(getDiscoveringTitleRes()).setDeviceName(deviceName).setFragment(this).offsetStatusBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The assignment below stores the negation of request(), so the block runs only when
        // request() returns true. Otherwise the flag is set and neither the scan listener nor the
        // controller callback is registered on this resume.
        Log.i(DTAG, "onResume()");
        // Request permission
        if (!(mLocationNotGranted = !mPermissionController.request())) {
            // Register Ble Manager
            BleManager.register(mBleEventListener);
            // Register controller callback
            mShaverController.setListener(mShaverControllerCB);
            // Is BT OFF
            if (!BleManager.isBTEnabled()) {
                // With Bluetooth off, the panel opens in its adapter-off mode and no connect is
                // attempted; onBTEnabled resumes the work once the adapter comes on.
                mShaverDiscovering.setBtAdapterEnabled(false).expand();
            } else {
                // Checks run in a fixed order: forwarder set, connected to mMacAddress, connecting
                // to it, non-empty address, then scan. For example, a configured address with no
                // live or pending link reaches the fourth branch, and the controller opens
                // connections 1000 ms later.
                if (mForwardingControllerCB != null) {
                    Log.i(DTAG, "Connection ops handled by forwarding controller...");
                } else if (isConnected()) {
                    Log.i(DTAG, "Already connected...");
                    // Replays the connected hook with the controller's device for the stored
                    // address, so a returning screen updates and hides the panel.
                    onShaverConnected(mShaverController.getBleDevice(mMacAddress));
                } else if (isConnecting()) {
                    Log.i(DTAG, "Already connecting...");
                    onShaverConnecting();
                } else if (mMacAddress != null && !mMacAddress.isEmpty()) {
                    Log.i(DTAG, "Mac address is configured - opening connection...");
                    // The panel mode comes from isForDiscovering, which setDisplayConnecting may
                    // have changed before this resume.
                    mShaverDiscovering.setBtAdapterEnabled(true).setForDeviceDiscovering(isForDiscovering).expand();
                    // openConnections delays the real open by one second and cancels any earlier
                    // pending open.
                    openConnections();
                } else {
                    startDiscover();
                }
            }
        } else {
            Log.i(DTAG, "Location permission not yet granted");
        }
    }

    @Override
    public void onSaveInstanceState(@Nonnull Bundle outState) {
        Log.i(DTAG, "onSaveInstanceState()");
        if (mMacAddress != null) {
            // Saved only when an address is known, through putString before super runs;
            // restoreSavedKeys reads the same key.
            putString("com.lanvalio.bic.shaver.address", mMacAddress);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "onDestroy()");
        // Cancels pending delayed work and closes links before unregistering. The controller
        // listener is then cleared before the controller's onDestroy, so events raised after that
        // point have no receiver here.
        closeConnections();
        /* Unregister event */
        BleManager.unregister(mBleEventListener);
        // setListener returns the controller, which lets onDestroy be chained.
        mShaverController.setListener(null).onDestroy();
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    final void hideDiscovering() {
        mShaverDiscovering.hide();
    }

    final void showDiscovering() {
        mShaverDiscovering.expand();
    }

    /**
     * connecting=true switches the panel out of discovering mode. The null check lets this run
     * before onViewCreated; onResume applies the stored value later.
     */
    final void setDisplayConnecting(boolean connecting) {
        isForDiscovering = !connecting;
        if (mShaverDiscovering != null) {
            mShaverDiscovering.setForDeviceDiscovering(isForDiscovering);
        }
    }

    final boolean hasDiscoveringExpanded() {
        return mShaverDiscovering.isExpanded();
    }

    @SuppressWarnings("unused")
    final boolean hasBtDisabled() {
        return !BleManager.isBTEnabled();
    }

    /**
     * This and the other connection methods lock on this instance, so calls made from different
     * threads run one at a time.
     */
    final synchronized void setAutoReconnect(boolean autoReconnect) {
        mShaverController.setAutoReconnect(autoReconnect);
    }

    final synchronized void setMacAddress(String address) {
        // Order matters: pending delayed opens are cancelled and the old address's connections are
        // closed before the new address reaches the controller. Nothing is reopened here; the
        // caller has to call openConnections.
        mConnectionHandler.removeCallbacksAndMessages(null);
        mShaverController.closeConnections();
        mMacAddress = address;
        mShaverController.setMacAddress(mMacAddress);
    }

    final boolean isConnected(String address) {
        return mShaverController.isConnected(address);
    }

    /**
     * Debounces opening. Each call cancels the previous pending runnable, so calls at t=0 s and
     * t=0.5 s give a single open at t=1.5 s.
     */
    final synchronized void openConnections() {
        mConnectionHandler.removeCallbacksAndMessages(null);
        mConnectionHandler.postDelayed(() -> mShaverController.openConnections(), 1000L);
    }

    final synchronized void closeConnections() {
        // Clearing the handler first keeps a queued open or scan from running after the close.
        mConnectionHandler.removeCallbacksAndMessages(null);
        mShaverController.closeConnections();
    }

    final synchronized void resetController() {
        // Also cancels any queued open or scan before the controller resets.
        mConnectionHandler.removeCallbacksAndMessages(null);
        mShaverController.resetController();
    }

    @SuppressWarnings("unused")
    final synchronized void closeConnection(@Nonnull ShaverDeviceWrapper device) {
        // Each overload reduces its argument to an address and uses the address-based close.
        closeConnection(device.getAddress());
    }

    @SuppressWarnings("unused")
    final synchronized void closeConnection(@Nonnull BleDevice device) {
        closeConnection(device.getAddress());
    }

    final synchronized void closeConnection(String address) {
        mShaverController.closeConnection(address);
    }

    @SuppressWarnings("unused")
    final boolean isConnected(@Nonnull ShaverDeviceWrapper device) {
        return mShaverController.isConnected(device.getAddress());
    }

    final void stopDiscover() {
        // Only stops an active scan through BleManager. A scan start still queued by startDiscover
        // is cleared only by the methods that empty mConnectionHandler.
        mBleManager.stopScan(mBleEventListener);
    }

    @SuppressWarnings("unused")
    final synchronized boolean sendBlink(@Nonnull ShaverDeviceWrapper device, @Nonnull ShaverBlinkParams params) {
        // Returns the controller's result for the command directly; this class does no checking of
        // its own.
        return mShaverController.sendBlink(device.getAddress(), params);
    }

    @SuppressWarnings("unused")
    final synchronized boolean sendTime(@Nonnull ShaverDeviceWrapper device) {
        return mShaverController.sendTime(device.getAddress());
    }

    @SuppressWarnings("unused")
    final synchronized boolean sendTime(@Nonnull BleDevice device) {
        return mShaverController.sendTime(device.getAddress());
    }

    @SuppressWarnings("unused")
    final synchronized boolean resetSessionsData(@Nonnull ShaverDeviceWrapper device) {
        return resetSessionsData(device.getAddress());
    }

    @SuppressWarnings("unused")
    final synchronized boolean resetSessionsData(String address) {
        return mShaverController.resetSessionsData(address);
    }

    void onShaverConnecting() {
        // The default hooks from here down only log, and subclasses override whichever they need.
        // This one runs both on a discover-start event and when onResume finds a connection in
        // progress.
        Log.i(DTAG, "Discover started...");
    }

    boolean onShaverDiscovered(@Nonnull BleDevice device) {
        // The value returned here is what mBleEventListener hands back to BleManager for each
        // discovered device.
        Log.i(DTAG, "Discovered " + device);
        return true;
    }

    void onShaverConnected(@Nonnull BleDevice device) {
        Log.i(DTAG, "Connected " + device);
        // An override that skips super leaves the discovering panel expanded after connecting.
        if (mShaverDiscovering.isExpanded()) {
            mShaverDiscovering.hide();
        }
    }

    void onShaverDisconnected(@Nonnull BleDevice device) {
        Log.i(DTAG, "Disconnected " + device);
    }

    void onShaverConnectionFailed(@Nonnull BleDevice device) {
        Log.i(DTAG, "Connection failed " + device);
    }

    void onShaverTimeSent(@Nonnull BleDevice device) {
        Log.i(DTAG, "Time sent to " + device);
    }

    void onShaverTimeFailed(@Nonnull BleDevice device) {
        Log.i(DTAG, "Failed to send time to " + device);
    }

    void onShaverBlinkStarted(@Nonnull BleDevice device) {
        Log.i(DTAG, "Blinking " + device);
    }

    void onShaverBlinkEnded(@Nonnull BleDevice device) {
        Log.i(DTAG, "Blinking end " + device);
    }

    void onShaverCalibrationStarted(@Nonnull BleDevice device) {
        Log.i(DTAG, "Calibration started for " + device);
    }

    void onShaverCalibrationStopped(@Nonnull BleDevice device) {
        Log.i(DTAG, "Calibration stopped for " + device);
    }

    void onShaverSessionRecordingStarted(@Nonnull BleDevice device) {
        Log.i(DTAG, "Recording started for " + device);
    }

    void onShaverSessionRecordingStopped(@Nonnull BleDevice device) {
        Log.i(DTAG, "Recording stopped for " + device);
    }

    void onShaverResetSessionsDataSent(@Nonnull BleDevice device) {
        Log.i(DTAG, "Sessions data reset sent for " + device);
    }

    void onShaverResetSessionsDataFailed(@Nonnull BleDevice device) {
        Log.i(DTAG, "Sessions data reset failed for " + device);
    }

    void onShaverSessionsRecordingCount(@Nonnull BleDevice device, int sessionsCount) {
        Log.i(DTAG, "Sessions recording  count for " + device + " - count: " + sessionsCount);
    }

    void onShaverSessionsRecordingCountFailed(@Nonnull BleDevice device) {
        Log.i(DTAG, "Sessions recording count failed for " + device);
    }

    void onShaverSessionRecordingInfo(@Nonnull BleDevice device, @Nonnull ShaverTlvSessionInfo sessionInfo) {
        Log.i(DTAG, "Session recording info for " + device + " - " + sessionInfo);
    }

    void onShaverSessionRecordingInfoFailed(@Nonnull BleDevice device, int sessionId) {
        Log.i(DTAG, "Session recording info for " + device + " - sessionId: " + sessionId);
    }

    @SuppressWarnings("unused")
    void onShaverReadSessionAccelerometerDataSent(@Nonnull BleDevice device, int sessionId) {
        Log.i(DTAG, "Read accelerometer data sent to " + device + " - sessionId: " + sessionId);
    }

    void onShaverReadSessionAccelerometerDataFailed(@Nonnull BleDevice device, int sessionId) {
        Log.i(DTAG, "Failed to read accelerometer data from " + device + " - sessionId: " + sessionId);
    }

    @SuppressWarnings("unused")
    void onShaverReadSessionMagnetometerDataSent(@Nonnull BleDevice device, int sessionId) {
        Log.i(DTAG, "Read magnetometer data sent to " + device + " - sessionId: " + sessionId);
    }

    void onShaverReadSessionMagnetometerDataFailed(@Nonnull BleDevice device, int sessionId) {
        Log.i(DTAG, "Failed to read magnetometer data from " + device + " - sessionId: " + sessionId);
    }

    /**
     * Raw accelerometer bytes are dropped unless a subclass overrides this.
     */
    void onShaverSessionAccelerometerData(@Nonnull BleDevice device, @Nonnull byte[] data, int sessionId) {
    }

    /**
     * Raw magnetometer bytes are dropped unless a subclass overrides this.
     */
    void onShaverSessionMagnetometerData(@Nonnull BleDevice device, @Nonnull byte[] data, int sessionId) {
    }

    void onShaverBaseDataInfo(@Nonnull BleDevice device, @Nonnull ShaverTlvBaseDataInfo baseDataInfo) {
        Log.i(DTAG, "Read Base data sent from " + device + " - " + baseDataInfo);
    }

    void onShaverBaseDataInfoFailed(@Nonnull BleDevice device) {
        Log.i(DTAG, "Failed to send read base data info from " + device);
    }

    /**
     * Raw base data bytes are dropped unless a subclass overrides this.
     */
    void onShaverBaseDataReceived(@Nonnull BleDevice device, @Nonnull byte[] data) {
    }

    void onShaverStateChanged(@Nonnull BleDevice device, @Nonnull ShaverState state) {
        Log.i(DTAG, "State changed for " + device + " - " + state);
    }

    final synchronized void setForwardingControllerCB(ShaverControllerCB forwardingControllerCB) {
        // A non-null value reroutes controller events from the next one on and makes onResume skip
        // its connection choice; null restores the local hooks.
        mForwardingControllerCB = forwardingControllerCB;
    }

    private void onBTDisabled() {
        Log.i(DTAG, "BT adapter off...");
        // Shows the adapter-off panel, drops queued opens and scans, and closes all controller
        // connections.
        mShaverDiscovering.setBtAdapterEnabled(false).expand();
        mConnectionHandler.removeCallbacksAndMessages(null);
        mShaverController.closeConnections();
    }

    private void onBTEnabled() {
        Log.i(DTAG, "BT adapter on...");
        // Pushes the stored address into the controller and opens at once, without the one-second
        // delay used by openConnections. With no address, it scans instead.
        if (mMacAddress != null && !mMacAddress.isEmpty()) {
            mShaverController.setMacAddress(mMacAddress).openConnections();
        } else {
            startDiscover();
        }
    }

    private void startDiscover() {
        Log.i(DTAG, "Starting discover...");
        // The panel is shown straight away, but the scan itself starts one second later.
        mShaverDiscovering.setBtAdapterEnabled(true).expand();
        // Post discover after a short delay
        mConnectionHandler.postDelayed(() -> {
            // Setting
            ShaverBleSettings settings = getSettings();
            // Settings are read inside the runnable, so the RSSI value and service UUID list
            // current at scan time are used. Any removeCallbacksAndMessages call before then
            // cancels the scan.
            int rssi = settings.getDiscoverRssi();
            List<String> uuids = settings.getDiscoverServices();
            // Discover
            mBleManager.startScan(mBleEventListener, uuids, rssi);
        }, 1000L);
    }

    private boolean isConnected() {
        // A null or empty address counts as not connected without asking the controller.
        return mMacAddress != null && !mMacAddress.isEmpty() && mShaverController.isConnected(mMacAddress);
    }

    private boolean isConnecting() {
        // Same guard as isConnected: with no address, nothing counts as connecting.
        return mMacAddress != null && !mMacAddress.isEmpty() && mShaverController.isConnecting(mMacAddress);
    }

    private void restoreSavedKeys() {
        // May set null if no address was saved, and onCreate then falls back to the app settings.
        mMacAddress = getString("com.lanvalio.bic.shaver.address");
        Log.i(DTAG, "Restoring saved " + mMacAddress);
    }

    @SuppressWarnings("unused")
    final ShaverController getController() {
        // Exposes the controller for calls that these wrappers do not cover.
        return mShaverController;
    }

    /**
     * String resource for the device name shown by both views.
     */
    abstract int getDeviceNameRes();

    /**
     * View id of the BleDiscovering panel looked up in onViewCreated.
     */
    abstract int getDiscoveringId();

    abstract int getDiscoveringTitleRes();

    /**
     * View id of the BlePermission view whose request() gates onResume.
     */
    abstract int getPermissionControllerId();

    /**
     * Called in onCreate to build the controller and again at each scan for RSSI and service
     * UUIDs.
     */
    abstract ShaverBleSettings getSettings();

    final boolean hasLocationNotGranted() {
        // Reflects only the most recent onResume; it stays false until the first resume.
        return mLocationNotGranted;
    }
}
