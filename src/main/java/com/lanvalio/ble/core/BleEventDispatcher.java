/*
 * Turns Bluetooth adapter state broadcasts and scanner callbacks into messages, then handles them
 * on the dispatcher's looper by fanning them out to the registered BleEventListener instances
 * through each listener's GATT callback wrapper. The shared mDevices store keeps each discovered
 * device's RSSI, advertised UUID, MTU and command queue, and a new BleDevice is built from it for
 * every listener that gets notified. The RSSI sampling controller holds discovery notifications
 * back until enough samples exist or its window ends. setContext must run before any scan, because
 * it sets the manager, adapter and scanner that the scan and connection methods use. A scan runs
 * postStartScan, then MSG_SCAN_START, then onScanStart, which replays known devices and then asks
 * BleScanner to scan; the scanner reports back through postDeviceDiscovered and postScanFailed.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableListMultimap;
import com.lanvalio.appkit.core.GenericEventDispatcher;
import com.lanvalio.appkit.core.GenericEventListener;
import com.lanvalio.appkit.core.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

/**package*/ final class BleEventDispatcher extends GenericEventDispatcher<GenericEventListener>
    implements BleScanResultDispatcher {

    private static final String                         DTAG = "BleEventDispatcher";

    /**
     * Values of msg.what that handleMessage switches on; each poster must attach the obj type its
     * handler casts to.
     */
    private static final int                            MSG_DEVICE_DISCOVERED = 0;
    private static final int                            MSG_SCAN_START = 50;
    private static final int                            MSG_SCAN_FAILED = 51;
    private static final int                            MSG_ADAPTER_ENABLED = 100;
    private static final int                            MSG_ADAPTER_DISABLED = 101;

    private static final String                         SAMSUNG_BRAND = "samsung";

    /**
     * True only for a non-null device whose address text begins with the fixed prefix;
     * filterConnected uses it to keep only matching system-connected GATT devices.
     */
    private static final Predicate<BluetoothDevice>     RAW_BLE_LANVALIO = device ->
        device != null && device.getAddress().startsWith("18:B7:9E");

    /**
     * Brand to model pairs for which hasWorkingBleFiltering reports false; get on an unknown brand
     * returns an empty list, so the lookup needs no containsKey check.
     */
    private static final ImmutableListMultimap<String, String> BUGGY_SCAN_FILTER_MODELS =
        ImmutableListMultimap.<String, String>builder()
                .put(SAMSUNG_BRAND, "SM-G920F")
                .put(SAMSUNG_BRAND, "SM-A600FN")
                .build()
        ;

    private Context                                     mContext = null;
    private BluetoothAdapter                            mAdapter = null;
    private BluetoothManager                            mBTManager = null;
    private BleScanner                                  mBleScanner = null;

    /**
     * Computed once per instance, when the field initializer runs, and handed to BleScanner in
     * setContext.
     */
    private final boolean                               hasWorkingBleFiltering = hasWorkingBleFiltering();

    /**
     * Single device store; the sampling controller is built on this same instance, so its sample
     * checks see every update made by onDeviceDiscovered.
     */
    private final BleDevicesDiscovered                  mDevices = new BleDevicesDiscovered();
    private final RssiSamplingController                mRssiSamplingController =
        new RssiSamplingController(mDevices);

    BleEventDispatcher(Looper looper) {
        super(looper);
    }

    /**
     * Keeps the application context and takes the adapter only when the Bluetooth system service
     * exists, otherwise mAdapter stays null. The scanner and its HandlerThread are created on the
     * first call only and reused afterwards. The adapter-state receiver is registered on every
     * call.
     */
    BleEventDispatcher setContext(Context context) {
        mContext = context.getApplicationContext();
        mBTManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBTManager != null) {
            mAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Scanner runs on its own thread
        if (mBleScanner == null) {
            HandlerThread    thread = new HandlerThread("BleEventDispatcherBleScanner");
            thread.start();
            // The thread is started first, so getLooper can return its looper; scanner work then
            // runs off the dispatcher's looper.
            mBleScanner = new BleScanner(context, thread.getLooper(), mAdapter, this,
                hasWorkingBleFiltering);
        }
        IntentFilter    adapterFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBTAdapterReceiver, adapterFilter);
        return this;
    }

    /**
     * Each known code goes to its handler and unknown codes are dropped; the casts on msg.obj
     * depend on the matching poster below.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DEVICE_DISCOVERED:
                onDeviceDiscovered((BleScanEventData)msg.obj);
                break;
            case MSG_SCAN_START:
                onScanStart((BleEventListener)msg.obj);
                break;
            case MSG_SCAN_FAILED:
                onScanFailed();
                break;
            case MSG_ADAPTER_ENABLED:
                onBTAdapterStateChanged(true);
                break;
            case MSG_ADAPTER_DISABLED:
                onBTAdapterStateChanged(false);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh BleDevice bound to this listener's GATT callback from the stored wrapper,
     * passing along the wrapper's mtu and command-queue objects; absent when the device is not in
     * the store.
     */
    synchronized Optional<BleDevice> getBleDevice(BleEventListener listener, BluetoothDevice device) {
        Optional<BleDeviceWrapper>  wrapper = mDevices.get(device);
        if (wrapper.isPresent()) {
            int                 rssi = wrapper.get().getRssi();
            String              serviceUuid = wrapper.get().getAdvertisedUUID();
            BleCmdQueue         queue = wrapper.get().getQueue();
            AtomicInteger       mtu = wrapper.get().getMtu();

            return Optional.of(new BleDevice(mContext, listener.getGattCB(), device, serviceUuid,
                rssi, mtu, queue));
        } else return Optional.absent();
    }

    synchronized boolean isSystemConnected(BleDevice device) {
        return isSystemConnected(device.getAddress());
    }

    /**
     * Asks the BluetoothManager for GATT-connected devices and matches by exact address string;
     * this is the system's view, separate from the connected flag in mDevices.
     */
    private synchronized boolean isSystemConnected(String address) {
        return getSystemConnected().firstMatch(
            dev -> dev!= null && dev.getAddress().equals(address)
        ).isPresent();
    }

    /**
     * The && short-circuits, so the store's negotiation flag is only touched when the system
     * reports the device connected.
     */
    synchronized boolean acquireDeviceMtuNegotiation(BleDevice device) {
        return isSystemConnected(device) && mDevices.setMtuNegotiating(device);
    }

    synchronized Optional<String> getDeviceAdvertisingUUID(BleDevice device) {
        return  mDevices.getAdvertisingUUID(device);
    }

    /**
     * Connection state is read before the MTU is stored, and the connected flag is refreshed only
     * when the store has a wrapper for the device.
     */
    synchronized void setDeviceMtu(BleDevice device, int mtu) {
        boolean            deviceConnected = isSystemConnected(device);
        Optional<BleDeviceWrapper>   wrapper = mDevices.setMtu(device, mtu);
        if (wrapper.isPresent()) wrapper.get().setConnected(deviceConnected);
    }

    /**
     * Three cases: a connected device with a valid value updates the store; a disconnected device
     * stores any value, including the invalid marker; a connected device given the invalid marker
     * only logs, so it keeps its last known RSSI.
     */
    synchronized void setDeviceRssi(BleDevice device, int rssi) {
        boolean         deviceConnected = isSystemConnected(device);
        // -999 marks an invalid rssi
        if (deviceConnected && rssi != BleDeviceWrapper.invalidRssi)
            mDevices.setRssi(device, rssi);
        else if (!deviceConnected) mDevices.setRssi(device, rssi);
        else Log.w(DTAG, "Trying to invalidate rssi of connected device " + device);
    }

    /**
     * Removing a listener also stops its scan; onStopScan returns early if the listener never
     * started one.
     */
    synchronized void unregister(BleEventListener listener) {
        super.unregister(listener);
        postStopScan(listener);
    }

    synchronized void forgetDevice(BleDevice device) {
        mDevices.remove(device);
    }

    /**
     * Forwarded to the scanner thread; this does nothing until setContext has created the scanner.
     */
    void postPassiveScanResults(List<ScanResult> scanResults) {
        if (mBleScanner != null) mBleScanner.postPassiveScanResults(scanResults);
    }

    void postPassiveScanFailed(int errorCode) {
        if (mBleScanner != null) mBleScanner.postPassiveScanFailed(errorCode);
    }

    // ************************************************************************
    // Bluetooth state notification's methods
    // ************************************************************************
    private final BroadcastReceiver                 mBTAdapterReceiver = new BroadcastReceiver() {
        // STATE_TURNING_ON is ignored, STATE_TURNING_OFF and STATE_OFF both post a disable, and
        // STATE_ON posts an enable. So one shutdown can deliver two disable messages, and
        // onBTAdapterStateChanged clears state each time. Any other value, including the -1
        // default, falls through with no action.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;

            final int   state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_ON:
                    postBTAdapterStateChanged(state == BluetoothAdapter.STATE_ON);
                    break;
            }
        }
    };

    private void postBTAdapterStateChanged(boolean enabled) {
        int                 msgEvent = enabled ? MSG_ADAPTER_ENABLED : MSG_ADAPTER_DISABLED;

        postEvent(msgEvent);
    }

    /**
     * On disable, listeners hear onBTDisabled first. Then the store and the sampling window are
     * cleared, so the next scan samples afresh, and every listener's scan request is stopped, so
     * their callbacks get discover-stopped.
     */
    private void onBTAdapterStateChanged(boolean enabled) {
        Log.i(DTAG, "BTAdapter enabled: " + enabled);
        if (enabled) notifyBTAdapterEnabled();
        else {
            notifyBTAdapterDisabled();

            // Clear previously discovered device's data
            Log.i(DTAG, "Clearing previously discovered BleDevice");
            mDevices.clear();
            mRssiSamplingController.clear();
            FluentIterable<BleEventListener> listeners;
            synchronized (mListeners) {
                listeners = FluentIterable.from(mListeners).filter(BleEventListener.class);
            }
            for (BleEventListener listener : listeners) {
                onStopScan(listener);
            }
        }
    }

    private void notifyBTAdapterDisabled() {
        FluentIterable<BleEventListener> listeners;
        synchronized (mListeners) {
            listeners = FluentIterable.from(mListeners).filter(BleEventListener.class);
        }
        for (BleEventListener listener : listeners) {
            listener.onBTDisabled();
        }
    }

    private void notifyBTAdapterEnabled() {
        FluentIterable<BleEventListener> listeners;
        synchronized (mListeners) {
            listeners = FluentIterable.from(mListeners).filter(BleEventListener.class);
        }
        for (BleEventListener listener : listeners) {
            listener.onBTEnabled();
        }
    }


    // ************************************************************************
    // BLE Device Scanning
    // ************************************************************************
    @SuppressWarnings("WeakerAccess")
    private static class BleScanEventData {
        private final int                   mRssi;
        private final BluetoothDevice       mDevice;
        private final String                mServiceUuid;

        BleScanEventData(BluetoothDevice device, String serviceUuid, int rssi) {
            mRssi = rssi;
            mDevice = device;
            mServiceUuid = serviceUuid;
        }

        BluetoothDevice getDevice() {
            return mDevice;
        }

        int getRssi() {
            return mRssi;
        }

        String getServiceUuid() {
            return mServiceUuid;
        }
    }

    @SuppressWarnings("WeakerAccess")
    private static class BleEventData {
        private final BleEventListener      mListener;
        private final BleDevice             mDevice;
        private final Object                mObject;

        BleEventData(BleEventListener listener, BleDevice device, Object object) {
            mListener = listener;
            mDevice = device;
            mObject = object;
        }

        BleDevice getDevice() {
            return mDevice;
        }

        BleEventListener getListener() {
            return mListener;
        }

        Object getObject() {
            return mObject;
        }
    }

    /**
     * Decides whether discovery notifications are held back while RSSI samples build up.
     */
    private static class RssiSamplingController {

        private static final long                   SAMPLING_TIMEOUT_MS = 20 * 1000;

        private final BleDevicesDiscovered          mDevices;
        /**
         * True until the one-time "Start sampling" log has been written; clear sets it back.
         */
        private boolean                             mNotifySampling = true;
        private long                                mLastCheckTime = 0;
        RssiSamplingController(BleDevicesDiscovered devices) {
            mDevices = devices;
        }

        /**
         * The window starts at the first call after construction or clear, not at scan start.
         * Example: first call at t=0; at t=19 s with no device yet at its minimum sample count it
         * returns true; at t=20 s it returns false, and it also returns false earlier as soon as
         * any device reaches the minimum.
         */
        boolean isSampling() {
            long    now = System.currentTimeMillis();
            if (mLastCheckTime == 0) mLastCheckTime = now;

            return now - mLastCheckTime < SAMPLING_TIMEOUT_MS && mDevices.noneHasMinRssiSamples();
        }

        void clear() {
            mLastCheckTime = 0;
            mNotifySampling = true;
        }

        void setNotifySampling(boolean notifySampling) {
            mNotifySampling = notifySampling;
        }

        boolean shouldNotifySampling() {
            return mNotifySampling;
        }
    }

    /**
     * Active scan entry point; the overload below differs only in passing passive=true into
     * BleScanRequest.
     */
    synchronized boolean postStartScan(BleEventListener listener, List<String> serviceUUIDs,
                                       int rssi, List<String> addresses) {
        return postStartScan(listener, serviceUUIDs, rssi, addresses, false);
    }

    synchronized boolean postStartScanPassively(BleEventListener listener, List<String>serviceUUIDs,
                                                int rssi, List<String> addresses) {
        return postStartScan(listener, serviceUUIDs, rssi, addresses, true);
    }

    /**
     * Returns false only when the adapter is disabled. It returns true both when a scan is already
     * pending or running for this listener (nothing new is queued) and when a new start is posted.
     * The request is marked pending and stored on the listener before MSG_SCAN_START is posted, so
     * isScanning is already true and a second call returns early.
     */
    private boolean postStartScan(BleEventListener listener, List<String> serviceUUIDs,
                                  int rssi, List<String> addresses,
                                  boolean passive) {
        // check BT adapter ok
        if (!mAdapter.isEnabled()) {
            Log.i(DTAG, "Request to start BLE scan while BT disabled");
            return false;
        }

        // check if already in progress
        if (listener.isScanning()) {
            Log.i(DTAG, "Scanning already pending for " + listener);
            return true;
        }

        // Prepare scanning info
        listener.getGattCB().postDiscoverStarted();
        String          caller = listener.getOwner();
        BleScanRequest  scanRequest =
            new BleScanRequest(serviceUUIDs, rssi, addresses, caller, passive).setPending();
        listener.setScanRequest(scanRequest);

        // Post scan start
        postEvent(MSG_SCAN_START, listener);
        return true;
    }

    /**
     * Reposts itself 5 s later while the sampling window is open and the scanner is active. The
     * connected-device refresh runs before the idle check, so the store is updated even for a
     * cancelled request. Known devices that match the request are then replayed, and a false from
     * postDiscovered marks the request idle and skips starting the scanner.
     */
    private void onScanStart(BleEventListener listener) {
        BleScanRequest  scanRequest = listener.getScanRequest();
        BleGattCallbackWrapper gattCB = listener.getGattCB();

        // ensure sampling is over to start scanning
        if (mRssiSamplingController.isSampling() && mBleScanner.isScanning()) {
            Log.i(DTAG, "Delay scan start because of sampling - " + gattCB);
            // wait for a while
            postEvent(MSG_SCAN_START, listener, 5 * 1000L);
            return;
        }

        // Check currently connected BleDevice
        FluentIterable<BluetoothDevice>     systemConnected = getSystemConnected();
        List<BluetoothDevice>               connected = filterConnected(systemConnected);
        mDevices.addConnected(connected);

        Log.i(DTAG, "RAW Connected      : " + systemConnected);
        Log.i(DTAG, "Currently Connected: " + connected);
        if (scanRequest.isIdle()) {
            Log.i(DTAG, "Ble scanning cancelled - " + gattCB);
            return;
        }

        // start by notifying the already discovered devices and already connected
        boolean         ok = true;
        for (BleDeviceWrapper wrapper : mDevices.filter(scanRequest)) {
            int             rssi = wrapper.getRssi();
            String          serviceUuid = wrapper.getAdvertisedUUID();
            AtomicInteger   mtu = wrapper.getMtu();
            BleCmdQueue     queue = wrapper.getQueue();
            BleDevice device = new BleDevice(mContext, gattCB, wrapper.getDevice(),
                serviceUuid, rssi, mtu, queue);
            Log.i(DTAG, "Notifying already discovered " + wrapper + " - " + gattCB);
            ok = gattCB.postDiscovered(device);
            if (!ok) {
                Log.i(DTAG, "Ble scanning stopped earlier - " + gattCB);
                scanRequest.setIdle();
                break;
            }
        }

        // search for other device (only if above ok)
        if (ok) mBleScanner.postStartScan(scanRequest);
    }

    /**
     * Runs on the caller's thread right away; it is not posted to the looper.
     */
    synchronized void postStopScan(BleEventListener listener) {
        onStopScan(listener);
    }

    /**
     * A no-op for a listener that never had a request; otherwise the scanner is told to stop the
     * request and the callback gets discover-stopped.
     */
    private void onStopScan(BleEventListener listener) {
        BleScanRequest  scanRequest = listener.getScanRequest();
        if (scanRequest == null) return;
        mBleScanner.postStopScan(scanRequest);
        listener.getGattCB().postDiscoverStopped();
    }

    @Override
    public void postDeviceDiscovered(BluetoothDevice device, String serviceUuid, int rssi) {
        postEvent(MSG_DEVICE_DISCOVERED, new BleScanEventData(device, serviceUuid, rssi));
    }

    /**
     * wasSampling is read before addOrUpdate because the update can end sampling. While sampling,
     * nothing is notified and the start is logged once. When sampling has just ended, every stored
     * device is notified in sorted order, this one included. After that, a new device gets a
     * discovered notification and a known one an RSSI change. Example: the last missing sample
     * arrives, so wasSampling is true and isSampling is false, and all devices are reported at
     * once.
     */
    private void onDeviceDiscovered(BleScanEventData data) {
        final BluetoothDevice    device = data.getDevice();
        final boolean            deviceConnected = isSystemConnected(device.getAddress());
        final String             serviceUuid = data.getServiceUuid();
        final int                rssi = data.getRssi();

        // ignore if BT adapter disabled
        if (!mAdapter.isEnabled()) {
            Log.i(DTAG, "BTAdapter disabled - skip " + device);
            return;
        }

        boolean         wasSampling = mRssiSamplingController.isSampling();

        // update information of this device
        Pair<Boolean, BleDeviceWrapper>    p =
            mDevices.addOrUpdate(device, serviceUuid, rssi, deviceConnected);
        boolean                 isNewDevice = p.getFirst();
        BleDeviceWrapper        wrapper = p.getSecond();

        // notify device has been discovered
        if (mRssiSamplingController.isSampling()) {
            if (mRssiSamplingController.shouldNotifySampling()) {
                // Only log the start of sampling once, nothing is notified while sampling
                Log.i(DTAG, "Start sampling...");
                mRssiSamplingController.setNotifySampling(false);
            }
        } else if (wasSampling) {
            // sampling just finished -> notify all devices, in sorted order
            Log.i(DTAG, "Sampling over...");
            for (BleDeviceWrapper sorted : mDevices.toSortedList()) {
                notifyDeviceDiscovered(sorted);
            }
        } else if (isNewDevice) notifyDeviceDiscovered(wrapper);
            else notifyRssiChanged(wrapper);
    }

    /**
     * Only listeners that are currently scanning are notified, each with its own BleDevice bound
     * to its own callback. A false from one callback stops only that listener's request and sends
     * it discover-stopped; the loop goes on for the others.
     */
    private void notifyDeviceDiscovered(BleDeviceWrapper wrapper) {
        BluetoothDevice                 device = wrapper.getDevice();
        int                             rssi = wrapper.getRssi();
        String                          serviceUuid = wrapper.getAdvertisedUUID();
        AtomicInteger                   mtu = wrapper.getMtu();
        BleCmdQueue                     queue = wrapper.getQueue();

        FluentIterable<BleEventListener>    listeners;
        synchronized (mListeners) {
            listeners = FluentIterable.from(mListeners)
                .filter(BleEventListener.class)
                .filter(BleEventListener.SCANNING_FILTER);
        }
        for (BleEventListener listener : listeners) {
            BleGattCallbackWrapper  gattCB = listener.getGattCB();
            BleDevice               bleDevice = new BleDevice(
                mContext, gattCB, device, serviceUuid, rssi, mtu, queue
            );
            Log.i(DTAG, "Discovered " + wrapper + " - " + gattCB);
            if (!gattCB.postDiscovered(bleDevice)) {
                // stop discovering this device
                Log.i(DTAG, "Stop device discover for " + gattCB);
                BleScanRequest  scanRequest = listener.getScanRequest();
                mBleScanner.postStopScan(scanRequest);
                gattCB.postDiscoverStopped();
            }
        }
    }

    @Override
    public void postScanFailed() {
        postEvent(MSG_SCAN_FAILED);
    }

    /**
     * Any scanning listener with a request gets that request set idle and a discover-failed
     * callback; the null check skips listeners without one.
     */
    private void onScanFailed() {
        FluentIterable<BleEventListener>    listeners;
        synchronized (mListeners) {
            listeners = FluentIterable.from(mListeners)
                .filter(BleEventListener.class)
                .filter(BleEventListener.SCANNING_FILTER);
        }
        for (BleEventListener listener : listeners) {
            BleScanRequest scanRequest = listener.getScanRequest();
            if (scanRequest == null) continue;
            scanRequest.setIdle();
            listener.getGattCB().postDiscoverFailed();
        }
    }

    // ************************************************************************
    // Private utility methods
    // ************************************************************************
    private void notifyRssiChanged(BleDeviceWrapper wrapper) {
        BluetoothDevice                 device = wrapper.getDevice();
        int                             rssi = wrapper.getRssi();
        String                          serviceUuid = wrapper.getAdvertisedUUID();
        AtomicInteger                   mtu = wrapper.getMtu();
        BleCmdQueue                     queue = wrapper.getQueue();

        FluentIterable<BleEventListener>   listeners;
        synchronized (mListeners) {
            listeners = FluentIterable.from(mListeners)
                .filter(BleEventListener.class);
        }
        for (BleEventListener listener : listeners) {
            if (!listener.isScanning()) continue;

            BleGattCallbackWrapper  gattCB = listener.getGattCB();
            BleDevice               bleDevice = new BleDevice(
                mContext, gattCB, device, serviceUuid, rssi, mtu, queue
            );
            gattCB.postRssiChanged(bleDevice);
        }
    }

    /**
     * Depends on mBTManager, which setContext sets.
     */
    private FluentIterable<BluetoothDevice> getSystemConnected() {
        return FluentIterable.from(
            mBTManager.getConnectedDevices(BluetoothProfile.GATT)
        );
    }

    /**
     * Returns an immutable list of the connected devices that match the address prefix.
     */
    private List<BluetoothDevice> filterConnected(
        FluentIterable<BluetoothDevice> devices) {

        return devices.filter(RAW_BLE_LANVALIO).toList();
    }

    /**
     * Logs the build identity and returns false only for an exact, case-sensitive brand and model
     * match in BUGGY_SCAN_FILTER_MODELS. A null or empty brand, or any unlisted pair, returns
     * true.
     */
    private static boolean hasWorkingBleFiltering() {
        Log.i(DTAG, "MODEL       : " + Build.MODEL);
        Log.i(DTAG, "BRAND       : " + Build.BRAND);
        Log.i(DTAG, "MANUFACTURER: " + Build.MANUFACTURER);
        String      brand = Build.BRAND;
        String      model = Build.MODEL;
        boolean     buggyFilter = brand != null &&
            !brand.isEmpty() &&
            BUGGY_SCAN_FILTER_MODELS.get(brand).contains(model);
        Log.i(DTAG, "Has working BLE filtering: " + !buggyFilter);
        return !buggyFilter;
    }
}
