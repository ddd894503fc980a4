/*
 * Tracks BLE peripherals by MAC address and takes each one through scanning, connecting, service
 * discovery and MTU negotiation, then forwards reads, writes, notifications and state changes to
 * one BleDeviceControllerCB. Public calls look up the matching IBleDevice entry and act on its
 * bound BleDevice. BleManager reports progress back through mBleEventListener, and
 * BleControllerHandler reports timeouts through mTimeoutListener. A disconnect or a failed service
 * discovery sends an entry back to discovering, for a limited number of retries. Callers and
 * callbacks share the device list and the task map, and each is iterated under its own lock.
 * onResume must register the listener before any events can arrive.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.core.utils.AudioUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every operation is keyed on a MAC address. The deprecated overloads without an address act on
 * the first entry in mDevices, which is the only entry when setMacAddress or a single-address
 * constructor was used.
 */
public class BleDeviceController implements BleControllerImplementer {

    /**
     * These are null-tolerant predicates and a transform over the device entries. They are applied
     * through mFluentDevices, so callers hold the mDevices lock while they run.
     */
    private static final Predicate<IBleDevice> ConnectingFilter;
    private static final Predicate<IBleDevice> ConnectedFilter;
    private static final Predicate<IBleDevice> HasBleDeviceFilter;
    private static final Predicate<IBleDevice> DisconnectedFilter;
    private static final Function<IBleDevice, String> MacAddressTransform;

    static {
        ConnectingFilter = new Predicate<IBleDevice>() {
            @Override
            public boolean apply(IBleDevice device) {
                return device != null && device.isConnecting();
            }
        };
        ConnectedFilter = new Predicate<IBleDevice>() {
            @Override
            public boolean apply(IBleDevice device) {
                return device != null && device.isConnected();
            }
        };
        // An entry passes this filter once discovery has bound a BleDevice to it. Scanning
        // continues while any entry still fails it.
        HasBleDeviceFilter = new Predicate<IBleDevice>() {
            @Override
            public boolean apply(IBleDevice device) {
                return device != null && device.getDevice() != null;
            }
        };
        DisconnectedFilter = new Predicate<IBleDevice>() {
            @Override
            public boolean apply(IBleDevice device) {
                return device != null && device.isDisconnected();
            }
        };
        // Feeds getDiscoverAddresses, which turns the entries into the address filter passed to
        // every scan start.
        MacAddressTransform = new Function<IBleDevice, String>() {
            @Override
            public String apply(IBleDevice device) {
                return device != null ? device.getAddress() : null;
            }
        };
    }

    private static final String DTAG = "BleDeviceController";
    /**
     * Default retry limit. withMaxConnectAttempts also falls back to it when given zero or a
     * negative value.
     */
    private static final int MAX_CONNECT_ATTEMPTS = 5;

    /**
     * Post-connect tasks per MAC address, guarded by their own monitor. clearMacAddresses and
     * setMacAddress change only mDevices, so stored tasks outlive those calls.
     */
    private final Multimap<String, BleDevicePostConnectTask> mPostConnectTasks = ArrayListMultimap.create();
    /**
     * A synchronized list makes only single calls atomic, so every iteration, including each use
     * of mFluentDevices, is wrapped in synchronized (mDevices).
     */
    private final List<IBleDevice> mDevices = Collections.synchronizedList(new ArrayList<IBleDevice>());
    /**
     * A live view over mDevices rather than a copy: entries added or removed later are seen by
     * every filter and lookup built on it.
     */
    private final FluentIterable<IBleDevice> mFluentDevices = FluentIterable.from(mDevices);
    private final PersistableBundle mBundle = new PersistableBundle();
    private final BleManager mBleManager;
    private final AudioUtils mPhoneAudioManager;
    /**
     * Holds the connect, service-discovery and write timeouts plus delayed runnables posted under
     * a MAC address. onCloseConnections and stopScanIfNotConnecting call
     * removeCallbacksAndMessages(null) on it.
     */
    private final BleControllerHandler mHandler = new BleControllerHandler();

    private String mOwner = null;
    private BleDeviceControllerCB mListener = null;
    /**
     * Maps each advertised service UUID to whether a device advertising it should be connected to.
     * A false value makes discovery report the device as advertise-only instead of connecting.
     * Every key is used as a scan filter, whatever its flag.
     */
    private final Map<String, Boolean> mAdvertisedUUID = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * RSSI threshold handed to each scan start; withDiscoverRssi changes it.
     */
    private int mDiscoverRssi = -95;
    private int mMaxConnectAttempts = MAX_CONNECT_ATTEMPTS;
    /**
     * When true, a disconnected device whose last advertised UUID is connectable is reconnected at
     * once, without a new scan.
     */
    private boolean mAutoReconnect = true;
    private boolean mVibrate = false;
    /**
     * Gates both the forwarding of RSSI events and the periodic RSSI polling started at discovery.
     * withRssiNotifyInterval floors the interval at 50 ms.
     */
    private boolean mRssiNotify = false;
    private long mRssiNotifyInterval = 1000;

    /**
     * Matches tasks still pending. resetPostConnectTasks returns every task of a device to this
     * state when the device is disconnected, so the tasks run again on the next connection.
     */
    private static final Predicate<BleDevicePostConnectTask> PendingPostConnectTaskFilter = new Predicate<BleDevicePostConnectTask>() {
        @Override
        public boolean apply(BleDevicePostConnectTask task) {
            return task != null && task.isPending();
        }
    };

    private static final Predicate<BleDevicePostConnectTask> PendingTaskFilter = new Predicate<BleDevicePostConnectTask>() {
        @Override
        public boolean apply(BleDevicePostConnectTask task) {
            return task != null && task.isPending();
        }
    };

    /**
     * Receives BleManager events for this controller. Each handler first maps the reported
     * BleDevice back to its IBleDevice entry and drops events for devices that are not tracked or
     * are in the wrong state.
     */
    private final BleEventListener mBleEventListener = new BleEventListener() {
        @Override
        Optional<BleDevice> getBleDevice(BluetoothDevice device) {
            Optional<IBleDevice> optional = firstMatch(device.getAddress());
            return optional.isPresent() ? Optional.fromNullable(optional.get().getDevice()) : Optional.<BleDevice>absent();
        }

        @Override
        public void onBTDisabled() {
            Log.i(DTAG, "BT adapter disabled - " + BleDeviceController.this);
            // When the adapter goes off, every entry is marked disconnected and unbound before the
            // listener hears about it.
            onCloseConnections();

            if (mListener != null) {
                mListener.onBTDisabled();
            }
        }

        @Override
        public void onBTEnabled() {
            Log.i(DTAG, "BT adapter enabled - " + BleDeviceController.this);

            // Unbinding every entry makes HasBleDeviceFilter fail for all of them, so the next
            // scan keeps running until each device is discovered again.
            synchronized (mDevices) {
                for (IBleDevice device : mDevices) {
                    device.setDevice(null);
                }
            }

            if (mListener != null) {
                mListener.onBTEnabled();
            }
        }

        @Override
        public void onDeviceDiscoverStarted(final BluetoothGattCallback callback) {
            BleDeviceController.this.onDeviceDiscoverStarted(callback);
        }

        @Override
        public boolean onDeviceDiscovered(final BleDevice device) {
            // Only devices waiting for discovery are processed
            Optional<IBleDevice> optional = firstMatchDiscovering(device);
            // The entry is bound and connected only when the system already holds a connection to
            // the device or its advertised UUID is flagged connectable. Otherwise the sighting
            // goes to onDiscoverAdvertiseOnly and the entry stays in the discovering state.
            if (optional.isPresent()) {
                String advertisedUuid = device.getAdvertisedUuid();
                if (!mBleManager.isSystemConnected(device) && !isConnectableAdvertisingUuid(advertisedUuid)) {
                    onDeviceAdvertiseOnlyDiscovered(device);
                } else {
                    IBleDevice ibleDevice = optional.get();
                    ibleDevice.setDevice(device);
                    Log.i(DTAG, "Discovered " + device + " - " + BleDeviceController.this);
                    BleDeviceController.this.onDeviceDiscovered(ibleDevice);
                }
            }

            // The return value tells BleManager whether to keep scanning: true while any entry is
            // still unbound. With two entries and only one bound, it returns true. With an empty
            // list allMatch is true, so scanning stops.
            synchronized (mDevices) {
                boolean hasPendingDevices = !mFluentDevices.allMatch(HasBleDeviceFilter);
                Log.i(DTAG, "Continue Discover: " + hasPendingDevices + " - " + BleDeviceController.this);
                return hasPendingDevices;
            }
        }

        @Override
        public void onDeviceDiscoverFailed() {
            BleDeviceController.this.onDeviceDiscoverFailed();
        }

        @Override
        public void onDeviceConnected(BleDevice device, boolean discoverServices) {
            // Only an entry that already has a BleDevice bound can take a connect event. A connect
            // for an unbound address is only logged.
            Optional<IBleDevice> optional = firstMatchWithBleDevice(device);
            if (optional.isPresent()) {
                IBleDevice ibleDevice = optional.get();
                Log.i(DTAG, "Connected " + device + " - " + BleDeviceController.this);
                BleDeviceController.this.onDeviceConnected(ibleDevice, discoverServices);
            } else {
                Log.w(DTAG, "Connected while not associated to " + device + " - " + BleDeviceController.this);
            }
        }

        @Override
        public void onDeviceDisconnected(BleDevice device) {
            Log.i(DTAG, "Disconnected " + device + " - " + BleDeviceController.this);

            // Only entries not yet disconnected match. A disconnect that follows closeConnection
            // or a timeout, both of which already set the entry disconnected, therefore does not
            // rerun the retry logic.
            Optional<IBleDevice> optional = firstMatchNotDisconnected(device);
            if (optional.isPresent() && optional.get().getDevice() != null) {
                BleDeviceController.this.onDeviceDisconnected(optional.get());
            }
        }

        @Override
        public void onMtuChanged(BleDevice device, int mtu) {
            Optional<IBleDevice> optional = firstMatchWithBleDevice(device);
            if (optional.isPresent()) {
                IBleDevice ibleDevice = optional.get();
                // MTU callbacks are acted on only while a request from startMtuProbing is
                // outstanding and the value differs from the stored one. Duplicates and
                // unsolicited changes are only logged.
                if (!ibleDevice.shouldNegotiateMtu() || ibleDevice.getMtuRequested() <= 0) {
                    Log.w(DTAG, "Junk MTU changed: " + mtu + " while not requested for " + device + " - " + BleDeviceController.this);
                } else if (ibleDevice.getMtu() == mtu) {
                    Log.w(DTAG, "Junk MTU changed: " + mtu + " received - " + device + " - " + BleDeviceController.this);
                } else {
                    Log.i(DTAG, "MTU changed: " + mtu + " for " + device + " - " + BleDeviceController.this);
                    onDeviceMtuChanged(ibleDevice, mtu);
                }
            } else {
                Log.w(DTAG, "Mtu changed while not associated to " + device + " - " + BleDeviceController.this);
            }
        }

        @Override
        public void onMtuChangeFailed(BleDevice device, int mtu) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (optional.isPresent()) {
                IBleDevice ibleDevice = optional.get();
                Log.i(DTAG, "Failed to Change MTU -> " + mtu + " for " + device + " - " + BleDeviceController.this);
                // Steps the request down by 8 and asks again. A failed 247 request is retried at
                // 239, and a request at 23 stays at 23.
                int mtuRequest = computeNextMtuRequest(ibleDevice.getMtuRequested());
                ibleDevice.setMtuRequested(mtuRequest);
                device.requestMtu(mtuRequest);
            }
        }

        @Override
        public void onRssiChanged(BleDevice device) {
            // With RSSI notification off, RSSI updates are dropped before any lookup.
            if (!mRssiNotify) {
                return;
            }

            Optional<IBleDevice> optional = firstMatchWithBleDevice(device);
            if (optional.isPresent()) {
                int rssi = device.getRssi();
                // setRssi returns the entry itself, so the stored value and the forwarded device
                // come from the same entry.
                IBleDevice ibleDevice = optional.get().setRssi(rssi);
                if (mListener != null) {
                    mListener.onRssiChanged(ibleDevice.getDevice());
                }
            }
        }

        @Override
        public void onDeviceServicesDiscovered(BleDevice device) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (optional.isPresent()) {
                Log.i(DTAG, "Service discovered for " + device + " - " + BleDeviceController.this);
                BleDeviceController.this.onDeviceServicesDiscovered(optional.get());
            }
        }

        @Override
        public void onDeviceServicesDiscoverFailed(BleDevice device) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (optional.isPresent()) {
                BleDeviceController.this.onDeviceServicesDiscoverFailed(optional.get());
            }
        }

        @Override
        public void onCharacteristicRead(BleDevice device, BluetoothGattCharacteristic characteristic) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (!optional.isPresent()) {
                return;
            }

            IBleDevice ibleDevice = optional.get();
            // While the entry is set to negotiate MTU, every read result is treated as part of
            // probing and never reaches the listener.
            if (ibleDevice.shouldNegotiateMtu()) {
                onMtuProbingReadResponse(ibleDevice, characteristic);
                return;
            }

            // The connected state is set only by endMtuProbing. Results that arrive during
            // connection setup or after a disconnect are therefore dropped here.
            if (!ibleDevice.isConnected()) {
                Log.w(DTAG, "Characteristic read while disconnected - " + device + " - " + BleDeviceController.this);
                return;
            }

            if (mListener != null) {
                mListener.onReadResponse(device, characteristic);
            }
        }

        @Override
        public void onCharacteristicReadFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int errorCode) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (!optional.isPresent()) {
                return;
            }

            // Cancel the timeout as we receive a failed response
            mHandler.cancelWriteTimeout(device);

            IBleDevice ibleDevice = optional.get();
            if (ibleDevice.shouldNegotiateMtu()) {
                onMtuProbingReadFailed(ibleDevice, characteristic, errorCode);
                return;
            }

            if (!ibleDevice.isConnected()) {
                Log.w(DTAG, "Characteristic read failed while disconnected - " + device + " - " + BleDeviceController.this);
                return;
            }

            if (mListener != null) {
                mListener.onReadFailed(device, characteristic, errorCode);
            }
        }

        @Override
        public void onCharacteristicWrite(BleDevice device, BluetoothGattCharacteristic characteristic) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (!optional.isPresent()) {
                return;
            }

            // Cancel the timeout as we receive a success response
            mHandler.cancelWriteTimeout(device);

            // Probing writes are recognised by their command bytes in onMtuProbingWriteResponse
            // and are not forwarded.
            IBleDevice ibleDevice = optional.get();
            if (ibleDevice.shouldNegotiateMtu()) {
                onMtuProbingWriteResponse(ibleDevice, characteristic);
                return;
            }

            if (!ibleDevice.isConnected()) {
                Log.w(DTAG, "Characteristic write while disconnected - " + device + " - " + BleDeviceController.this);
                return;
            }

            if (mListener != null) {
                mListener.onWriteResponse(device, characteristic);
            }
        }

        @Override
        public void onCharacteristicWriteFailed(BleDevice device, BluetoothGattCharacteristic characteristic, int errorCode) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (!optional.isPresent()) {
                return;
            }

            // Cancel the timeout as we receive a failed response
            mHandler.cancelWriteTimeout(device);

            IBleDevice ibleDevice = optional.get();
            if (ibleDevice.shouldNegotiateMtu()) {
                onMtuProbingWriteFailed(ibleDevice, characteristic, errorCode);
                return;
            }

            if (!ibleDevice.isConnected()) {
                Log.w(DTAG, "Characteristic write failed while disconnected - " + device + " - " + BleDeviceController.this);
                return;
            }

            Log.i(DTAG, "Characteristic write failed " + device + " - status: " + errorCode + " - " + BleDeviceController.this);

            // Notify the listener about the failed write
            if (mListener != null) {
                mListener.onWriteFailed(device, characteristic, errorCode);
            }
        }

        @Override
        public void onCharacteristicChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (!optional.isPresent()) {
                return;
            }

            // Notifications that arrive before endMtuProbing marks the entry connected, or after a
            // disconnect, are dropped.
            if (!optional.get().isConnected()) {
                Log.w(DTAG, "Characteristic changed while disconnected - " + device + " - " + BleDeviceController.this);
                return;
            }

            if (mListener != null) {
                mListener.onCharacteristicChanged(device, characteristic);
            }
        }
    };

    /**
     * Receives timeouts from BleControllerHandler and routes each one through the same entry
     * lookup used for events.
     */
    private final BleTimeoutOpListener mTimeoutListener = new BleTimeoutOpListener() {
        @Override
        public void onBleDiscoverServicesTimeout(BleDevice device) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (optional.isPresent()) {
                onDeviceDiscoverServicesTimeout(optional.get());
            }
        }

        @Override
        public void onBleWriteTimeout(BleDevice device, UUID serviceUuid, UUID characteristicUuid) {
            Optional<IBleDevice> optional = firstMatch(device);
            // A write timeout is dropped unless a listener is set and the device's GATT still has
            // the service and characteristic. The probing retry below depends on both of these as
            // well.
            if (!optional.isPresent() || mListener == null) {
                return;
            }

            BluetoothGatt gatt = optional.get().getDevice().getGatt();
            if (gatt == null) {
                return;
            }

            BluetoothGattService gattService = gatt.getService(serviceUuid);
            if (gattService == null) {
                return;
            }

            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristicUuid);
            if (gattCharacteristic == null) {
                return;
            }

            // A timed-out probing write restarts the connection through sendNextMtuProbing instead
            // of reaching the listener.
            if (optional.get().shouldNegotiateMtu()) {
                onMtuProbingWriteTimeout(optional.get());
            } else {
                mListener.onWriteTimeout(device, gattCharacteristic);
            }
        }

        @Override
        public void onBleConnectTimeout(BleDevice device) {
            Optional<IBleDevice> optional = firstMatch(device);
            if (optional.isPresent()) {
                onDeviceConnectTimeout(optional.get());
            }
        }
    };

    /**
     * Every initial UUID is registered as connectable; updateAdvertisedUUID can later mark one
     * advertise-only. Only the application context is passed on to the event listener and the
     * singletons.
     */
    public BleDeviceController(Context context, List<String> advertisedUUIDs, List<String> initialMacAddresses) {
        Context applicationContext = context.getApplicationContext();

        if (initialMacAddresses != null) {
            ImmutableList.Builder<IBleDevice> builder = ImmutableList.builder();
            for (String address : initialMacAddresses) {
                builder.add(new IBleDevice(address));
            }
            // Duplicate addresses produce duplicate entries. Lookups by address then always find
            // the first of them.
            mDevices.addAll(builder.build());
        }

        if (advertisedUUIDs != null) {
            for (String advertisedUUID : advertisedUUIDs) {
                mAdvertisedUUID.put(advertisedUUID, true);
            }
        }

        // The timeout listener is wired here, before any operation can post a timeout.
        mHandler.setBleTimeoutOpsListener(mTimeoutListener);
        mBleEventListener.setContext(applicationContext);
        mBleManager = BleManager.getInstance(applicationContext);
        mPhoneAudioManager = AudioUtils.getInstance(applicationContext);
    }

    public BleDeviceController(Context context, List<String> advertiseUuids, String initialMacAddress) {
        // A null or empty address yields no entries, so the controller needs setMacAddress before
        // it can connect anything.
        this(context, advertiseUuids, initialMacAddress != null && !initialMacAddress.isEmpty() ? ImmutableList.of(initialMacAddress) : null);
    }

    public BleDeviceController(Context context, String advertiseUuid, String initialMacAddress) {
        // ImmutableList.of rejects null, so advertiseUuid must not be null here.
        this(context, ImmutableList.of(advertiseUuid), initialMacAddress);
    }

    public BleDeviceController(Context context, String initialMacAddress) {
        // The cast picks the List overload, so no advertised UUIDs are registered. Until
        // updateAdvertisedUUID adds one, a discovered device is connected only if the system
        // already holds a connection to it.
        this(context, (List<String>) null, initialMacAddress);
    }

    /**
     * Seeds the requested MTU for a known address. When probing is supported and nothing is
     * verified yet, startMtuProbing starts one step below it, so 255 leads to a first request of
     * 247. Unknown addresses are ignored, so call this after the address is set.
     */
    public BleDeviceController withInitialMtu(String macAddress, int mtuRequested) {
        Optional<IBleDevice> optional = firstMatch(macAddress);
        if (optional.isPresent()) {
            optional.get().setMtuRequested(mtuRequested);
        }
        return this;
    }

    @SuppressWarnings("WeakerAccess")
    public final BleDeviceController withMtuProbing(String macAddress, BleDeviceMtuProbeParams probeParams) {
        Optional<IBleDevice> optional = firstMatch(macAddress);
        if (optional.isPresent()) {
            optional.get().setMtuProbing(probeParams);
        }
        return this;
    }

    public final Optional<BleDeviceMtuProbeParams> getMtuProbing(String macAddress) {
        Optional<IBleDevice> optional = firstMatch(macAddress);
        return optional.isPresent() ? Optional.of(optional.get().getMtuProbing()) : Optional.<BleDeviceMtuProbeParams>absent();
    }

    public BleDeviceController withRssiNotifyInterval(long intervalMs) {
        // Floors the interval at 50 ms: a request of 20 becomes 50, while 1000 is kept. It takes
        // effect at the next discovery, where startRssiNotifying is called.
        mRssiNotifyInterval = Math.max(intervalMs, 50);
        return this;
    }

    /**
     * Tasks for an address not yet in mDevices are dropped without notice. Several tasks can be
     * stored for one address, kept in insertion order by the list multimap.
     */
    public final BleDeviceController addTask(String macAddress, BleDevicePostConnectTask task) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (optional.isPresent()) {
            synchronized (mPostConnectTasks) {
                mPostConnectTasks.put(macAddress, task);
            }
        }
        return this;
    }

    public final boolean hasPendingTasks(String macAddress) {
        synchronized (mPostConnectTasks) {
            // Multimap.get returns an empty collection for an unknown address, so this gives false
            // rather than failing.
            return FluentIterable.from(mPostConnectTasks.get(macAddress)).anyMatch(PendingTaskFilter);
        }
    }

    /**
     * Holds the controller monitor as well as the task lock, so it also waits for any synchronized
     * controller call in progress.
     */
    public final synchronized boolean hasPendingTasks() {
        synchronized (mPostConnectTasks) {
            return FluentIterable.from(mPostConnectTasks.values()).anyMatch(PendingTaskFilter);
        }
    }

    /**
     * filter(type) keeps only tasks that are instances of the given class. The first of those
     * bound to the characteristic is returned, or absent when none match.
     */
    public final <T extends BleDevicePostConnectTask> Optional<T> getTask(String macAddress, final UUID characteristicUuid, Class<T> type) {
        synchronized (mPostConnectTasks) {
            return FluentIterable.from(mPostConnectTasks.get(macAddress))
                    .filter(type)
                    .firstMatch(new Predicate<T>() {
                        @Override
                        public boolean apply(T task) {
                            return task.isOnCharacteristic(characteristicUuid);
                        }
                    });
        }
    }

    public BleDeviceController setOwner(String owner) {
        mOwner = owner;
        // The owner is also passed to the event listener. toString includes it, so log lines from
        // several controllers can be told apart.
        mBleEventListener.setOwner(owner);
        return this;
    }

    /**
     * Copies every advertised UUID, including ones marked not connectable, so advertise-only
     * devices are still scanned for and reported.
     */
    public List<String> getDiscoverServices() {
        synchronized (mAdvertisedUUID) {
            return FluentIterable.from(mAdvertisedUUID.keySet()).toList();
        }
    }

    /**
     * Copies the addresses under the list lock, so the scan receives a snapshot rather than the
     * live view.
     */
    public List<String> getDiscoverAddresses() {
        synchronized (mDevices) {
            return mFluentDevices.transform(MacAddressTransform).toList();
        }
    }

    /**
     * Null or empty UUIDs are ignored. An existing UUID has its connectable flag overwritten,
     * which switches its devices between connecting and advertise-only reporting.
     */
    public final synchronized void updateAdvertisedUUID(String advertisedUUID, boolean isConnectable) {
        if (advertisedUUID != null && !advertisedUUID.isEmpty()) {
            mAdvertisedUUID.put(advertisedUUID, isConnectable);
        }
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        if (mOwner != null && !mOwner.isEmpty()) {
            helper.add("owner", mOwner);
        }
        // hashCode is not overridden here, so this is the identity hash; it tells apart
        // controllers that share an owner in the logs.
        helper.add("this", Integer.toHexString(hashCode()));
        return helper.toString();
    }

    public synchronized BleDeviceController onResume() {
        Log.i(DTAG, "onResume() - " + this);
        // BleManager delivers no events to this controller until this registration, so discovery
        // and connection make no progress without it.
        BleManager.register(mBleEventListener);
        return this;
    }

    public synchronized BleDeviceController onDestroy() {
        Log.i(DTAG, "onDestroy() - " + this);
        // Unregistering comes first, so the disconnects triggered by onCloseConnections are not
        // delivered back to this controller.
        BleManager.unregister(mBleEventListener);
        onCloseConnections();
        return this;
    }

    public synchronized BleDeviceController clearMacAddresses() {
        // Entries are removed without going through setDisconnectedState, so a BleDevice bound to
        // one is not disconnected by this call.
        mDevices.clear();
        return this;
    }

    public synchronized BleDeviceController setMacAddress(String macAddress) {
        // Replaces every entry with one new, unbound entry for this address. The old entries,
        // together with their state and bound BleDevice, are dropped from the list.
        IBleDevice ibleDevice = new IBleDevice(macAddress);
        mDevices.clear();
        mDevices.add(ibleDevice);
        return this;
    }

    @SuppressWarnings("unused")
    public boolean hasMacAddress() {
        return !mFluentDevices.isEmpty();
    }

    /**
     * Compares only against the first entry, as do all the deprecated overloads without an
     * address.
     */
    @Deprecated
    public boolean isCurrent(String macAddress) {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        return optional.isPresent() && optional.get().isCurrent(macAddress);
    }

    @Deprecated
    public boolean isCurrent(BleDevice device) {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        return optional.isPresent() && optional.get().isCurrent(device);
    }

    @SuppressWarnings("unused")
    public synchronized BleDeviceController setAutoReconnect(boolean isAutoReconnect) {
        mAutoReconnect = isAutoReconnect;
        return this;
    }

    public synchronized BleDeviceController setVibrate(boolean isVibrate) {
        mVibrate = isVibrate;
        return this;
    }

    /**
     * The priority is stored on the entry even while disconnected, and onDeviceConnected applies
     * it on the next connection.
     */
    public synchronized BleDeviceController setHighPriorityConnection(String macAddress) {
        Optional<IBleDevice> optional = firstMatch(macAddress);
        if (optional.isPresent()) {
            setConnectionPriority(optional.get(), BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        return this;
    }

    @Deprecated
    public synchronized BleDeviceController setHighPriorityConnection() {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        if (optional.isPresent()) {
            setConnectionPriority(optional.get(), BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        return this;
    }

    public synchronized BleDeviceController setBalancedPriorityConnection(String macAddress) {
        Optional<IBleDevice> optional = firstMatch(macAddress);
        if (optional.isPresent()) {
            setConnectionPriority(optional.get(), BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        return this;
    }

    @Deprecated
    public synchronized BleDeviceController setBalancedPriorityConnection() {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        if (optional.isPresent()) {
            setConnectionPriority(optional.get(), BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        return this;
    }

    public synchronized BleDeviceController setLowPowerPriorityConnection(String macAddress) {
        Optional<IBleDevice> optional = firstMatch(macAddress);
        if (optional.isPresent()) {
            setConnectionPriority(optional.get(), BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        }
        return this;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public synchronized BleDeviceController setLowPowerPriorityConnection() {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        if (optional.isPresent()) {
            setConnectionPriority(optional.get(), BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        }
        return this;
    }

    // Priority: 0 balanced, 1 high, 2 low power
    private void setConnectionPriority(IBleDevice device, int priority) {
        // The choice is stored first, so it survives disconnects. A request goes to the device
        // only when it is connected now.
        device.setConnectionPriority(priority);

        BleDevice bleDevice = device.getDevice();
        if (bleDevice != null && bleDevice.isConnected()) {
            // Any value other than the three platform constants is stored but sends no request.
            switch (priority) {
                case BluetoothGatt.CONNECTION_PRIORITY_HIGH:
                    bleDevice.requestHighPriorityConnection();
                    break;
                case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER:
                    bleDevice.requestLowPowerPriorityConnection();
                    break;
                case BluetoothGatt.CONNECTION_PRIORITY_BALANCED:
                    bleDevice.requestDefaultPriorityConnection();
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressWarnings("unused")
    public int getConnectionPriority(String macAddress) {
        Optional<IBleDevice> optional = firstMatch(macAddress);
        // Unknown addresses report 0, the same value as the balanced priority.
        return optional.isPresent() ? optional.get().getConnectionPriority() : 0;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public int getConnectionPriority() {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        return optional.isPresent() ? optional.get().getConnectionPriority() : 0;
    }

    public synchronized BleDeviceController setListener(BleDeviceControllerCB listener) {
        mListener = listener;
        return this;
    }

    @Deprecated
    public int getMtu() {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        return optional.isPresent() ? optional.get().getMtu() : -1;
    }

    @Override
    public int getMtu(String macAddress) {
        Optional<IBleDevice> optional = firstMatch(macAddress);
        // -1 means an unknown address or a disconnected entry, and 0 means negotiation is under
        // way. A positive value comes only from endMtuProbing, once the connection is complete.
        return optional.isPresent() ? optional.get().getMtu() : -1;
    }

    @Deprecated
    public BleDevice getBleDevice() {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        return optional.isPresent() ? optional.get().getDevice() : null;
    }

    BleDeviceControllerCB getListener() {
        return mListener;
    }

    @Override
    public BleDevice getBleDevice(String macAddress) {
        Optional<IBleDevice> optional = firstMatch(macAddress);
        return optional.isPresent() ? optional.get().getDevice() : null;
    }

    @Deprecated
    public String getAddress() {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        return optional.isPresent() ? optional.get().getAddress() : null;
    }

    @SuppressWarnings("unused")
    @Override
    public synchronized boolean openConnectionsPassively() {
        Log.i(DTAG, "Request to open connections passively - " + this);

        List<IBleDevice> candidates;
        synchronized (mDevices) {
            final Predicate<IBleDevice> predicate = Predicates.or(DisconnectedFilter, ConnectingFilter);
            candidates = mFluentDevices.filter(predicate).toList();
        }
        if (candidates.isEmpty()) {
            Log.i(DTAG, "All devices are already connected/connecting - " + this);
            return false;
        }

        // Stop any scanning before connecting
        mBleManager.stopScan(mBleEventListener);

        // The scan filter still lists every tracked address. Only entries set to discovering here
        // can be bound when a match is seen.
        for (IBleDevice device : candidates) {
            setDisconnectedState(device);
            device.setDiscovering();
        }
        return mBleManager.startScanPassively(mBleEventListener, getDiscoverServices(), getDiscoverAddresses(), mDiscoverRssi);
    }

    @Override
    public synchronized void openConnections() {
        Log.i(DTAG, "Request to open connections - " + this);

        // Entries already past disconnected are skipped. For the rest, the first call starts the
        // scan and later ones find it running, which is enough because the scan filter lists every
        // address.
        synchronized (mDevices) {
            for (IBleDevice device : mFluentDevices) {
                if (device.isNotDisconnected()) {
                    Log.i(DTAG, "Already connected/connecting " + device + " - " + BleDeviceController.this);
                    continue;
                }
                onOpenConnection(device);
            }
        }
    }

    @Deprecated
    public synchronized void openConnection() {
        openConnections();
    }

    @Override
    public synchronized void closeConnections() {
        Log.i(DTAG, "Request to close connection - " + this);
        onCloseConnections();
    }

    @Override
    public synchronized void closeConnection(String macAddress) {
        // Closing one device keeps the scan running while another entry is still connecting.
        Optional<IBleDevice> optional = firstMatch(macAddress);
        if (optional.isPresent()) {
            onCloseConnection(optional.get());
        }
    }

    @Deprecated
    public synchronized void closeConnection() {
        closeConnections();
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public boolean isConnecting(String macAddress) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (optional.isPresent()) {
            IBleDevice device = optional.get();
            // Counts an entry that is waiting for discovery as connecting too. The deprecated
            // isConnecting() checks only the connecting state.
            return (device.isConnecting() || device.isDiscovering());
        }
        return false;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public boolean isConnecting() {
        synchronized (mDevices) {
            return mFluentDevices.anyMatch(ConnectingFilter);
        }
    }

    @Override
    public boolean isConnected(String macAddress) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (!optional.isPresent()) {
            Log.i(DTAG, "Request to check connected on unknown device: " + macAddress + " - " + this);
            return false;
        }
        return optional.get().isConnected();
    }

    @SuppressWarnings("unused")
    @Override
    public boolean hasAllDisconnected() {
        // True for an empty list, since allMatch holds when there are no entries.
        synchronized (mDevices) {
            return mFluentDevices.allMatch(DisconnectedFilter);
        }
    }

    @Deprecated
    public boolean isConnected() {
        synchronized (mDevices) {
            // The explicit empty check makes this false when there are no entries, where allMatch
            // alone would give true.
            return !mFluentDevices.isEmpty() && mFluentDevices.allMatch(ConnectedFilter);
        }
    }

    @Override
    public boolean hasSupportFor(String macAddress, UUID serviceUuid, UUID characteristicUuid) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (!optional.isPresent()) {
            Log.i(DTAG, "Request to check service/characteristic on unknown device: " + macAddress);
            return false;
        }
        return hasSupportFor(optional.get().getDevice(), serviceUuid, characteristicUuid);
    }

    @SuppressWarnings("unused")
    @Deprecated
    public boolean hasSupportFor(UUID serviceUuid, UUID characteristicUuid) {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        if (!optional.isPresent()) {
            return false;
        }

        return hasSupportFor(optional.get().getDevice(), serviceUuid, characteristicUuid);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean hasSupportFor(String macAddress, UUID serviceUuid) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (!optional.isPresent()) {
            Log.i(DTAG, "Request to check service on unknown device: " + macAddress);
            return false;
        }
        return hasSupportFor(optional.get().getDevice(), serviceUuid, null);
    }

    @Deprecated
    public boolean hasSupportFor(UUID serviceUuid) {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        if (!optional.isPresent()) {
            return false;
        }

        return hasSupportFor(optional.get().getDevice(), serviceUuid, null);
    }

    @Override
    public synchronized boolean enableNotification(String macAddress, UUID serviceUuid, UUID characteristicUuid, boolean enable) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (!optional.isPresent()) {
            Log.i(DTAG, "Request to enable/disable notification of unknown device: " + macAddress);
            return false;
        }
        // Only a bound, connected device accepts the request; otherwise false is returned.
        return enableNotification(serviceUuid, characteristicUuid, enable, optional.get().getDevice(), 0);
    }

    @Deprecated
    public synchronized boolean enableNotification(UUID serviceUuid, UUID characteristicUuid, boolean enable) {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        if (!optional.isPresent()) {
            return false;
        }
        return enableNotification(serviceUuid, characteristicUuid, enable, optional.get().getDevice(), 0);
    }

    @Override
    public boolean readCharacteristic(String macAddress, UUID serviceUuid, UUID characteristic) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (!optional.isPresent()) {
            Log.i(DTAG, "Request to read on unknown device: " + macAddress);
            return false;
        }
        return readCharacteristic(optional.get().getDevice(), serviceUuid, characteristic, 0);
    }

    @SuppressWarnings("unused")
    @Deprecated
    public boolean readCharacteristic(UUID serviceUuid, UUID characteristic) {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        if (!optional.isPresent()) {
            return false;
        }
        return readCharacteristic(optional.get().getDevice(), serviceUuid, characteristic, 0);
    }

    @SuppressWarnings("unused")
    public boolean writeCharacteristic(String macAddress, UUID serviceUuid, UUID characteristic, byte[] payload, int writeType) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (!optional.isPresent()) {
            Log.i(DTAG, "Request to write on unknown device: " + macAddress);
            return false;
        }
        return writeCharacteristic(optional.get().getDevice(), serviceUuid, characteristic, payload, writeType, 0);
    }

    @Override
    public boolean writeCharacteristic(String macAddress, UUID serviceUuid, UUID characteristic, byte[] payload) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (!optional.isPresent()) {
            Log.i(DTAG, "Request to write on unknown device: " + macAddress);
            return false;
        }
        return writeCharacteristic(optional.get().getDevice(), serviceUuid, characteristic, payload, -1, 0);
    }

    @Deprecated
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristic, byte[] payload) {
        Optional<IBleDevice> optional;
        synchronized (mDevices) {
            optional = mFluentDevices.first();
        }
        if (!optional.isPresent()) {
            return false;
        }
        return writeCharacteristic(optional.get().getDevice(), serviceUuid, characteristic, payload, -1, 0);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean writeCharacteristic(String macAddress, UUID serviceUuid, UUID characteristic, ByteBuffer data) {
        final Optional<IBleDevice> optional = firstMatch(macAddress);
        if (!optional.isPresent()) {
            Log.i(DTAG, "Request to write on unknown device: " + macAddress);
            return false;
        }
        // array() sends the whole backing array, ignoring the buffer's position and limit. It
        // throws for buffers without an accessible array.
        return writeCharacteristic(optional.get().getDevice(), serviceUuid, characteristic, data.array(), -1, 0);
    }

    @Deprecated
    @SuppressWarnings("unused")
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristic, ByteBuffer data) {
        return writeCharacteristic(serviceUuid, characteristic, data.array());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    private boolean hasSupportFor(BleDevice bleDevice, UUID serviceUuid, UUID characteristic) {
        // A service-only check passes a null characteristic, which skips the characteristic
        // lookup.
        if (bleDevice == null) {
            return false;
        }

        BluetoothGatt gatt = bleDevice.getGatt();
        if (gatt == null) {
            return false;
        }

        BluetoothGattService gattService = gatt.getService(serviceUuid);
        return (gattService != null && (characteristic == null || gattService.getCharacteristic(characteristic) != null));
    }

    private boolean readCharacteristic(BleDevice bleDevice, UUID serviceUuid, UUID characteristic, int mode) {
        if (bleDevice != null && bleDevice.isConnected()) {
            return bleDevice.readCharacteristic(serviceUuid, characteristic, mode);
        }
        Log.e(DTAG, "Request to read characteristic while not connected");
        return false;
    }

    private boolean writeCharacteristic(BleDevice bleDevice, UUID serviceUuid, UUID characteristic, byte[] payload, int writeType, int mode) {
        if (bleDevice != null && bleDevice.isConnected()) {
            // The timeout is posted before the write is issued, so even an immediate response
            // finds it there to cancel. The write callbacks and the read-failed callback cancel it
            // through cancelWriteTimeout.
            mHandler.postWriteTimeout(bleDevice, serviceUuid, characteristic);
            return bleDevice.writeCharacteristic(serviceUuid, characteristic, payload, writeType, mode);
        }
        Log.e(DTAG, "Request to write characteristic while not connected - " + bleDevice);
        return false;
    }

    private boolean enableNotification(UUID serviceUuid, UUID characteristic, boolean enable, BleDevice bleDevice, int mode) {
        if (bleDevice != null && bleDevice.isConnected()) {
            return bleDevice.enableNotification(serviceUuid, characteristic, enable, mode);
        }
        Log.e(DTAG, "Request to enable/disable notification while not connected");
        return false;
    }

    /**
     * Marks the entry discovering, so a matching scan result will bind it. A scan is started only
     * when this listener is not already scanning.
     */
    private void onOpenConnection(IBleDevice device) {
        Log.i(DTAG, "Opening connection to " + device);
        device.setVibrated();
        device.setDiscovering();
        if (!mBleEventListener.isScanning()) {
            mBleManager.startScan(mBleEventListener, getDiscoverServices(), getDiscoverAddresses(), mDiscoverRssi);
        } else {
            Log.i(DTAG, "Already scanning and waiting to discover " + device + " - " + this);
        }
    }

    /**
     * Stops scanning, drops pending handler work, and disconnects and unbinds every entry, so each
     * device must be discovered again on the next open.
     */
    private void onCloseConnections() {
        mBleManager.stopScan(mBleEventListener);
        // As with any Android Handler, a null token removes every pending callback and message,
        // whatever device it belongs to.
        mHandler.removeCallbacksAndMessages(null);
        synchronized (mDevices) {
            for (IBleDevice device : mFluentDevices) {
                setDisconnectedState(device);
                device.setDevice(null);
            }
        }
    }

    private void onCloseConnection(IBleDevice device) {
        Log.i(DTAG, "Closing connection - " + device + " - " + this);
        setDisconnectedState(device);
        boolean noPendingConnections;
        synchronized (mDevices) {
            // Only entries in the connecting state keep the scan and handler work alive; entries
            // that are only discovering do not.
            noPendingConnections = !mFluentDevices.anyMatch(ConnectingFilter);
        }
        if (noPendingConnections) {
            Log.i(DTAG, "No pending connections - " + BleDeviceController.this);
            mHandler.removeCallbacksAndMessages(null);
            mBleManager.stopScan(mBleEventListener);
        }
    }

    private void onDeviceDiscoverStarted(final BluetoothGattCallback callback) {
        Log.i(DTAG, "Device discover started - " + this);

        if (mListener != null) {
            mListener.onDiscoverStarted();
        }
    }

    private void onDeviceDiscoverFailed() {
        Log.i(DTAG, "Device discover failed - " + this);

        if (mListener != null) {
            mListener.onDiscoverFailed();
        }
    }

    /**
     * Runs once discovery has bound a BleDevice. The entry moves to connecting, the attempt
     * counter goes up and a connect timeout is armed before connect is called, so a connection
     * that never completes reaches onDeviceConnectTimeout.
     */
    private void onDeviceDiscovered(IBleDevice device) {
        BleDevice bleDevice = device.getDevice();
        Log.i(DTAG, "Starting connection process - " + bleDevice + " - " + this);

        device.setConnecting();
        // Attempts add up across retries. They are cleared on a successful connect, when Bluetooth
        // is off, or when onDeviceDisconnected reaches the limit.
        device.addConnectionAttempt();
        mHandler.postConnectTimeout(bleDevice);

        bleDevice.connect(false);

        if (mVibrate && device.shouldVibrate()) {
            mPhoneAudioManager.vibrateOnce();
            device.setVibrated();
        }

        if (mRssiNotify) {
            Log.i(DTAG, "Schedule and notify rssi - " + bleDevice + " - " + this);
            // RSSI polling starts here, at discovery. The first reading is forwarded at once when
            // the scan already gave a valid one.
            mHandler.startRssiNotifying(bleDevice, mRssiNotifyInterval);

            if (mListener != null && bleDevice.hasValidRssi()) {
                mListener.onRssiChanged(bleDevice);
            }
        }
    }

    /**
     * The entry is left in the discovering state, so a later advertisement from the same device is
     * checked again.
     */
    private void onDeviceAdvertiseOnlyDiscovered(BleDevice device) {
        Log.i(DTAG, "Discover Advertise-Only " + device + " - " + this);

        if (mListener != null) {
            mListener.onDiscoverAdvertiseOnly(device);
        }
    }

    /**
     * Tears down an entry whose connect never completed. Unlike onDeviceDisconnected it makes no
     * retry and leaves the entry disconnected, and the later disconnect event finds no matching
     * entry.
     */
    private void onDeviceConnectTimeout(IBleDevice device) {
        BleDevice bleDevice = device.getDevice();
        Log.e(DTAG, "Connect Timeout " + bleDevice + " - " + this);

        // MTU -1 marks the entry as having no negotiated MTU until endMtuProbing sets one.
        device.setDisconnected().setMtu(-1);

        // stopScanIfNotConnecting returns true while another entry is still connecting. Only then
        // is cancelOp needed for this device; otherwise the handler has already been cleared.
        boolean noPendingConnections = stopScanIfNotConnecting();
        if (noPendingConnections) {
            Log.i(DTAG, "Cancelling pending op - " + bleDevice + " - " + this);
            mHandler.cancelOp(bleDevice);
        }

        if (bleDevice != null) {
            // BleManager's MTU record for the device is reset along with the entry's own.
            mBleManager.setDeviceMtu(bleDevice, -1);
            bleDevice.disconnect();
        }

        if (mListener != null) {
            mListener.onConnectTimeout(bleDevice);
        }
    }

    private void onDeviceConnected(final IBleDevice device, boolean discoverService) {
        final String macAddress = device.getAddress();
        // Cancelling first keeps onDeviceConnectTimeout from tearing down a connection that has
        // just succeeded.
        mHandler.cancelConnectTimeout(macAddress);

        // Only high and low-power priorities are requested here; balanced and any other value send
        // no request.
        switch (device.getConnectionPriority()) {
            case BluetoothGatt.CONNECTION_PRIORITY_HIGH:
                Log.i(DTAG, "Requesting high priority connection - " + device + " - " + this);
                device.getDevice().requestHighPriorityConnection();
                break;
            case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER:
                Log.i(DTAG, "Requesting low power connection - " + device + " - " + this);
                device.getDevice().requestLowPowerPriorityConnection();
                break;
            default:
                break;
        }

        if (mVibrate && device.shouldVibrate()) {
            mPhoneAudioManager.vibrateOnce();
            device.setVibrated();
        }

        // Connected, reset the connection attempts
        device.clearConnectionAttempts();

        if (discoverService) {
            // Reset the MTU
            device.setMtu(0);
        }

        // Start service discovery after a short delay
        Runnable negotiateAction = new Runnable() {
            @Override
            public void run() {
                final BleDevice bleDevice = device.getDevice();

                // The services timeout is armed whether or not discoverServices was accepted, so a
                // refused start still ends in onDeviceDiscoverServicesTimeout.
                final boolean hasServiceDiscoverySucceed = bleDevice.discoverServices();
                Log.i(DTAG, "Start service discover " + (hasServiceDiscoverySucceed ? "succeeded" : "failed") + " - " + bleDevice + " - " + BleDeviceController.this);
                mHandler.postDiscoverServicesTimeout(bleDevice);
            }
        };
        // Service discovery starts 500 ms after the connect callback rather than inside it, and
        // the runnable is posted under the device's address.
        mHandler.postRunnableDelayed(negotiateAction, macAddress, 500);
    }

    /**
     * Handled like a connect timeout: the entry is disconnected with MTU -1, no retry is made, and
     * the listener gets onDiscoverServicesTimeout.
     */
    private void onDeviceDiscoverServicesTimeout(IBleDevice device) {
        BleDevice bleDevice = device.getDevice();
        Log.w(DTAG, "Device services discover timeout - " + bleDevice + " - " + this);

        device.setDisconnected().setMtu(-1);

        boolean noPendingConnections = stopScanIfNotConnecting();
        if (noPendingConnections) {
            Log.i(DTAG, "Cancelling pending op - " + bleDevice + " - " + this);
            mHandler.cancelOp(bleDevice);
        }

        if (bleDevice != null) {
            mBleManager.setDeviceMtu(bleDevice, -1);
            bleDevice.disconnect();
        }

        if (mListener != null) {
            mListener.onDiscoverServicesTimeout(bleDevice);
        }
    }

    /**
     * Unlike a services timeout, a failed discovery goes through the disconnect path, so the
     * device can be retried.
     */
    private void onDeviceServicesDiscoverFailed(IBleDevice device) {
        BleDevice bleDevice = device.getDevice();
        Log.w(DTAG, "Device services discover failed, using disconnected logic - " + bleDevice + " - " + this);

        mBleManager.setDeviceMtu(bleDevice, -1);
        onDeviceDisconnected(device);
    }

    /**
     * Central retry logic, reached from a disconnect event or a failed service discovery. The
     * entry is reset and the listener told before the device is disconnected. The entry is then
     * retried unless Bluetooth is off or the attempt limit is reached.
     */
    private void onDeviceDisconnected(IBleDevice device) {
        BleDevice bleDevice = device.getDevice();
        Log.i(DTAG, "Device disconnected - " + bleDevice + " - " + this);

        device.setDisconnected().setMtu(-1);

        boolean noPendingConnections = stopScanIfNotConnecting();
        if (noPendingConnections) {
            Log.i(DTAG, "Cancelling pending op - " + bleDevice + " - " + this);
            mHandler.cancelOp(bleDevice);
        }

        if (mListener != null) {
            mListener.onDisconnected(bleDevice);
        }

        if (bleDevice != null) {
            bleDevice.disconnect();
        }

        if (!BleManager.isBTEnabled()) {
            Log.i(DTAG, "BT disabled - No reconnection attempts");
            device.clearConnectionAttempts();
            return;
        }

        // With the default limit of 5, once five connect attempts in a row have failed before
        // reaching onDeviceConnected, the entry is left disconnected and unbound. Only a new
        // openConnections brings it back.
        if (device.getConnectAttempts() >= mMaxConnectAttempts) {
            Log.i(DTAG, "Max connect attempts reached : " + mMaxConnectAttempts + " - " + bleDevice + " - " + this);

            device.clearConnectionAttempts();
            device.setDevice(null); // Limit reached, unbind the BleDevice

            if (bleDevice != null) {
                mBleManager.setDeviceRssi(bleDevice, BleDeviceWrapper.invalidRssi);
                mBleManager.forgetDevice(bleDevice);

                if (mListener != null) {
                    mListener.onConnectionFailed(bleDevice);
                }
            }
        } else {
            // Below the limit the device goes back to waiting for discovery. It is reconnected
            // directly only when its last advertised UUID is marked connectable and auto-reconnect
            // is on. Otherwise a new scan is started, unless one is already running.
            device.setDiscovering();
            Optional<String> optionalUUID = Optional.absent();
            if (bleDevice != null) {
                optionalUUID = mBleManager.getDeviceAdvertisingUUID(bleDevice);
            }

            if (optionalUUID.isPresent() && isConnectableAdvertisingUuid(optionalUUID.get()) && mAutoReconnect) {
                Log.i(DTAG, "Auto reconnect, Retry connection - " + bleDevice + " - " + this);
                onDeviceDiscovered(device);
            } else if (!mBleEventListener.isScanning()) {
                List<String> deviceUuids = getDiscoverServices();
                List<String> deviceMacAddresses = getDiscoverAddresses();

                if (bleDevice != null) {
                    mBleManager.forgetDevice(bleDevice);
                }
                mBleManager.startScan(mBleEventListener, deviceUuids, deviceMacAddresses, mDiscoverRssi);
            }
        }
    }

    private void onDeviceServicesDiscovered(final IBleDevice ibleDevice) {
        final String macAddress = ibleDevice.getAddress();
        mHandler.cancelDiscoverServicesTimeout(macAddress);

        Runnable negotiateAction = new Runnable() {
            @Override
            public void run() {
                BleDevice bleDevice = ibleDevice.getDevice();
                if (bleDevice != null && bleDevice.hasGatt()) {
                    // Branches in order. An MTU already set for this session only logs. Configured
                    // probing, or a device still at the default MTU, starts startMtuProbing. A
                    // negotiation still running is checked again a second later. Otherwise the
                    // device's current MTU is accepted and the connection completes.
                    if (ibleDevice.getMtu() > 0) {
                        // Already negotiated MTU for this connection session
                        Log.i(DTAG, "Already set MTU -> " + bleDevice + " - " + BleDeviceController.this);
                    } else if (ibleDevice.shouldNegotiateMtu()) {
                        Log.i(DTAG, "Should Negotiate MTU - " + bleDevice + " - " + BleDeviceController.this);
                        startMtuProbing(ibleDevice);
                    } else if (bleDevice.isNegotiatingMtu()) {
                        Log.i(DTAG, "Negotiate MTU ongoing - " + bleDevice + " - " + BleDeviceController.this);
                        // Check again in one second
                        mHandler.postRunnableDelayed(this, macAddress, 1000);
                    } else if (bleDevice.hasDefaultMtu()) {
                        Log.i(DTAG, "Negotiate MTU - " + bleDevice + " - " + BleDeviceController.this);
                        startMtuProbing(ibleDevice);
                    } else {
                        Log.i(DTAG, "MTU already negotiated - " + bleDevice + " - " + BleDeviceController.this);
                        endMtuProbing(ibleDevice, bleDevice.getMtu());
                    }
                } else {
                    Log.i(DTAG, "Skip MTU check, invalid BleDevice - " + bleDevice + " - " + BleDeviceController.this);
                }
            }
        };
        mHandler.postRunnableDelayed(negotiateAction, macAddress, 500);
    }

    /**
     * Handles an accepted MTU change. The usable value is derived first. It is then either
     * accepted directly, or checked with an echo payload when probing is supported and nothing was
     * verified before.
     */
    private void onDeviceMtuChanged(IBleDevice ibleDevice, int mtu) {
        int mtuNegotiated;
        BleDevice bleDevice = ibleDevice.getDevice();

        int mtuPrevious = ibleDevice.getMtuRequested();
        // On Android 14 and later the reported value is reduced by 2, so 517 becomes 515. Earlier
        // versions take the smallest of the reported value, the requested value and MTU_MAX, so a
        // reported 247 with 185 requested gives 185.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mtuNegotiated = mtu - 2;
        } else {
            mtuNegotiated = Math.min(Math.min(mtu, mtuPrevious), BleDevice.MTU_MAX);
        }

        // A previously verified MTU is accepted without another echo round.
        if (!ibleDevice.hasMtuProbingSupported() || ibleDevice.getMtuVerified() > 0) {
            endMtuProbing(ibleDevice, mtuNegotiated);
            return;
        }

        // Otherwise an echo payload sized to this MTU is written, and the result of that write
        // decides whether the MTU is verified.
        sendMtuProbingPayload(ibleDevice, mtuNegotiated);
    }

    private void onMtuProbingWriteResponse(IBleDevice ibleDevice, BluetoothGattCharacteristic characteristic) {
        byte[] bytes = characteristic.getValue();
        // The leading bytes show which command the write carried. The echo payload and the MTU
        // read command both lead to reading the status characteristic; anything else is only
        // logged.
        if (BleDeviceMtuProbeData.isCmd(ibleDevice.getMtuProbingEchoCmd(), bytes)) {
            BleDeviceMtuProbeData data = new BleDeviceMtuProbeData(ibleDevice.getMtuProbingEchoCmd(), ibleDevice.getMtuProbingEchoTlvType(), bytes);
            // An echo write whose own bytes do not parse as valid probe data ends the connection
            // through onMtuProbingOpFailed rather than retrying.
            if (data.isValid()) {
                Log.i(DTAG, "Successfully sent mtu probing data to " + ibleDevice + " - " + this);
                sendReadMtuProbingStatus(ibleDevice);
            } else {
                Log.w(DTAG, "Invalid data for mtu probing for " + ibleDevice + " - " + this);
                onMtuProbingOpFailed(ibleDevice);
            }
        } else if (BleDeviceMtuProbeData.isCmd(ibleDevice.getMtuReadCmd(), bytes)) {
            Log.i(DTAG, "Successfully sent MTU read cmd to " + ibleDevice + " - " + this);
            sendReadMtuProbingStatus(ibleDevice);
        } else {
            Log.w(DTAG, "Unknown Cmd " + BleDeviceMtuProbeData.getCmd(bytes));
        }
    }

    private void onMtuProbingWriteFailed(IBleDevice ibleDevice, BluetoothGattCharacteristic characteristic, int errorCode) {
        Log.w(DTAG, "Mtu probing data write failed - status : " + errorCode + " for " + ibleDevice + " - " + this);
        // A failed probing write does not give up. The device is reconnected, and the next probe
        // asks for a lower MTU.
        sendNextMtuProbing(ibleDevice);
    }

    private void onMtuProbingWriteTimeout(IBleDevice ibleDevice) {
        Log.w(DTAG, "Mtu probing data write timeout for " + ibleDevice + " - " + this);
        sendNextMtuProbing(ibleDevice);
    }

    /**
     * A valid echo read means the device handled a payload of the requested size. That value is
     * stored as verified and the connection completes; an invalid echo reconnects to try a smaller
     * MTU.
     */
    private void onMtuProbingReadResponse(IBleDevice ibleDevice, BluetoothGattCharacteristic characteristic) {
        byte[] bytes = characteristic.getValue();
        if (BleDeviceMtuProbeData.isCmd(ibleDevice.getMtuProbingEchoCmd(), bytes)) {
            BleDeviceMtuProbeData data = new BleDeviceMtuProbeData(ibleDevice.getMtuProbingEchoCmd(), ibleDevice.getMtuProbingEchoTlvType(), characteristic.getValue());
            if (data.isValid()) {
                // The verified MTU is the requested value, not the platform-reported one. It is
                // kept, so startMtuProbing reuses exactly what was echoed successfully.
                int mtuVerified = ibleDevice.getMtuRequested();
                Log.i(DTAG, "Successfully verified mtu -> " + mtuVerified + " for " + ibleDevice + " - " + this);
                ibleDevice.setMtuProbing(ibleDevice.getMtuProbing().withMtuVerified(mtuVerified));
                endMtuProbing(ibleDevice, mtuVerified);
            } else {
                Log.w(DTAG, "Invalid negotiated mtu -> " + ibleDevice.getMtuRequested() + " for " + ibleDevice + " - " + this);
                sendNextMtuProbing(ibleDevice);
            }
        } else if (BleDeviceMtuProbeData.isCmd(ibleDevice.getMtuReadCmd(), bytes)) {
            // Logs the raw bytes as hex pairs: {0x01, 0xF7} prints [01 F7], and an empty array
            // prints [].
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            if (bytes.length > 0) {
                for(byte b : bytes)
                    sb.append(String.format("%02X ", b));
                sb.deleteCharAt(sb.length() - 1); // remove trailing whitespace
            }
            sb.append("]");
            Log.i(DTAG, "MTU READ DATA " + sb.toString());
        } else {
            Log.w(DTAG, "Unknown Cmd " + BleDeviceMtuProbeData.getCmd(bytes));
        }
    }

    private void onMtuProbingReadFailed(IBleDevice ibleDevice, BluetoothGattCharacteristic characteristic, int errorCode) {
        String macAddress = ibleDevice.getAddress();
        Log.w(DTAG, "Mtu probing data read failed for " + macAddress + " - status: " + errorCode + " - " + this);
        onMtuProbingOpFailed(ibleDevice);
    }

    /**
     * Closes the connection without reopening it, so after an invalid echo write or a failed
     * status read the device stays down until opened again.
     */
    private void onMtuProbingOpFailed(IBleDevice ibleDevice) {
        BleDevice bleDevice = ibleDevice.getDevice();
        onCloseConnection(ibleDevice);
        if (mListener != null && bleDevice != null) {
            mListener.onConnectionFailed(bleDevice);
        }
    }

    /**
     * Chooses the MTU to request. A previously verified value comes first, and the default is used
     * when probing is unsupported. Otherwise the first probe asks for MTU_MAX and each later one
     * asks for 8 less than the last request.
     */
    private void startMtuProbing(IBleDevice ibleDevice) {
        BleDevice device = ibleDevice.getDevice();
        int mtuRequest;

        // MTU 0 marks negotiation in progress, so onDeviceServicesDiscovered will not treat this
        // session as already set.
        ibleDevice.setMtu(0);

        if (ibleDevice.getMtuVerified() > 0) {
            mtuRequest = ibleDevice.getMtuVerified();
            Log.i(DTAG, "Requesting Mtu " + mtuRequest + " previously verified for " + device + " - " + this);
        } else if (!ibleDevice.hasMtuProbingSupported()) {
            mtuRequest = BleDevice.MTU_DEFAULT;
            Log.i(DTAG, "Requesting default Mtu " + mtuRequest + " as probing not supported by " + device + " - " + this);
        } else {
            mtuRequest = (ibleDevice.getMtuRequested() > 0) ? computeNextMtuRequest(ibleDevice.getMtuRequested()) : BleDevice.MTU_MAX;
            Log.i(DTAG, "Starting Mtu " + mtuRequest + " probing for " + device + " - " + this);
        }
        // The request is stored before requestMtu is called. onMtuChanged ignores changes when
        // nothing was requested, and onDeviceMtuChanged caps the result by this value.
        ibleDevice.setMtuRequested(mtuRequest);

        device.requestMtu(mtuRequest);
    }

    /**
     * Restarts the device from scratch: the connection is closed, the MTU reset to 0 and the entry
     * marked discovering again. The next connection's startMtuProbing then steps below the stored
     * request.
     */
    private void sendNextMtuProbing(IBleDevice ibleDevice) {
        computeNextMtuRequest(ibleDevice.getMtuRequested());

        onCloseConnection(ibleDevice);
        ibleDevice.setMtu(0);
        onOpenConnection(ibleDevice);
    }

    /**
     * Reads the probing status characteristic 350 ms after the write response. The read result
     * comes back through onCharacteristicRead into onMtuProbingReadResponse.
     */
    private void sendReadMtuProbingStatus(final IBleDevice device) {
        final String macAddress = device.getAddress();
        Runnable readMtuProbingStatus = new Runnable() {
            @Override
            public void run() {
                final UUID mMtuDeviceServiceUUID = device.getMtuProbingService();
                final UUID mMtuStatusCharacteristicsUUID = device.getMtuProbingStatusCharacteristic();
                // Goes through the public read path, so it returns false if the device
                // disconnected during the delay.
                readCharacteristic(macAddress, mMtuDeviceServiceUUID, mMtuStatusCharacteristicsUUID);
            }
        };
        mHandler.postRunnableDelayed(readMtuProbingStatus, macAddress, 350);
    }

    /**
     * The only place an entry becomes connected. The MTU is stored on the entry and in BleManager,
     * scanning stops once every entry is connected, and the listener gets onConnected.
     */
    private void endMtuProbing(IBleDevice ibleDevice, int mtuVerified) {
        BleDevice bleDevice = ibleDevice.getDevice();

        ibleDevice.setConnected().setMtu(mtuVerified);

        mBleManager.setDeviceMtu(bleDevice, mtuVerified);

        boolean isAllConnected;
        synchronized (mDevices) {
            // With one connected entry and another still discovering, the scan keeps running for
            // the second one.
            isAllConnected = mFluentDevices.allMatch(ConnectedFilter);
        }
        if (isAllConnected) {
            mBleManager.stopScan(mBleEventListener);
        }

        Log.i(DTAG, "Fully connected now to " + bleDevice + " - " + this);
        if (mListener != null) {
            mListener.onConnected(ibleDevice.getDevice());
        }
    }

    /**
     * Each step lowers the request by 8 but never below 23: 247 gives 239, and 28 gives 23.
     */
    private int computeNextMtuRequest(int mtuRequested) {
        int mtuRequest = mtuRequested - 8;
        return Math.max(23, mtuRequest);
    }

    private void sendMtuProbingPayload(IBleDevice ibleDevice, int mtuNegotiated) {
        String macAddress = ibleDevice.getAddress();
        // The payload size is the negotiated MTU minus 3, which leaves room for the ATT write
        // header; for 185 that is 182 bytes.
        BleDeviceMtuProbeData data = BleDeviceMtuProbeData.generate(ibleDevice.getMtuProbingEchoCmd(), ibleDevice.getMtuProbingEchoTlvType(), mtuNegotiated - 3);
        final UUID mMtuServiceUUID = ibleDevice.getMtuProbingService();
        final UUID mMtuCmdCharacteristicsUUID = ibleDevice.getMtuProbingCmdCharacteristic();
        // If no probe payload can be built, the negotiated value is accepted unverified, so the
        // connection still completes.
        if (data != null) {
            Log.i(DTAG, "Sending " + data.getSize() + " of probing data to " + ibleDevice + " - " + BleDeviceController.this);
            writeCharacteristic(macAddress, mMtuServiceUUID, mMtuCmdCharacteristicsUUID, data.getPayload());
            return;
        }
        Log.w(DTAG, "Failed to generate mtu probe data for " + macAddress + " - " + this);
        endMtuProbing(ibleDevice, mtuNegotiated);
    }

    /**
     * Writes a single byte to the probing command characteristic: the read command with its two
     * top bits forced on, sent through the ByteBuffer overload.
     */
    private void sendMtuNegotiatedRead(IBleDevice ibleDevice) {
        String macAddress = ibleDevice.getAddress();
        int cmd = ibleDevice.getMtuReadCmd();
        final UUID mMtuServiceUUID = ibleDevice.getMtuProbingService();
        final UUID mMtuCmdCharacteristicsUUID = ibleDevice.getMtuProbingCmdCharacteristic();
        cmd |= (byte) 0xC0;
        ByteBuffer in = ByteBuffer.allocate(1).put((byte) cmd);
        Log.i(DTAG, "Sending read configured mtu to " + macAddress + " - " + BleDeviceController.this);
        writeCharacteristic(macAddress, mMtuServiceUUID, mMtuCmdCharacteristicsUUID, in);
    }

    /**
     * Resets one entry without unbinding it. Its queued ops are cancelled, its post-connect tasks
     * become pending again, its MTU goes to -1, and the bound device, if any, is disconnected.
     */
    private void setDisconnectedState(IBleDevice device) {
        String macAddress = device.getAddress();
        mHandler.cancelOp(macAddress);
        resetPostConnectTasks(macAddress);
        device.setDisconnected().setMtu(-1);
        BleDevice bleDevice = device.getDevice();
        if (bleDevice != null) {
            mBleManager.setDeviceMtu(bleDevice, -1);
            bleDevice.disconnect();
        }
    }

    /**
     * Multimap.get yields an empty collection for an address with no tasks, so the loop then does
     * nothing.
     */
    private void resetPostConnectTasks(String macAddress) {
        synchronized (mPostConnectTasks) {
            for (BleDevicePostConnectTask task : mPostConnectTasks.get(macAddress)) {
                task.setPending();
            }
        }
    }

    /**
     * Returns true when some entry is still connecting and leaves the scan and handler alone. When
     * none is, it stops the scan, clears all handler messages and returns false.
     */
    private boolean stopScanIfNotConnecting() {
        boolean isNoMoreConnection;
        synchronized (mDevices) {
            isNoMoreConnection = !mFluentDevices.anyMatch(ConnectingFilter);
        }
        if (isNoMoreConnection) {
            Log.i(DTAG, "No pending connection stopping discover - " + this);
            mHandler.removeCallbacksAndMessages(null);
            mBleManager.stopScan(mBleEventListener);
        }
        return !isNoMoreConnection;
    }

    private boolean isConnectableAdvertisingUuid(String advertisedUUID) {
        // Unknown UUIDs, null and UUIDs marked false all count as not connectable.
        Boolean isConnectable = mAdvertisedUUID.get(advertisedUUID);
        return isConnectable != null && isConnectable;

    }

    /**
     * Every lookup returns the first matching entry, so with duplicate addresses the later entries
     * are never reached.
     */
    private Optional<IBleDevice> firstMatch(final String macAddress) {
        synchronized (mDevices) {
            return mFluentDevices.firstMatch(new Predicate<IBleDevice>() {
                @Override
                public boolean apply(IBleDevice device) {
                    return device != null && device.isCurrent(macAddress);
                }
            });
        }
    }

    private Optional<IBleDevice> firstMatch(final BleDevice bleDevice) {
        synchronized (mDevices) {
            return mFluentDevices.firstMatch(new Predicate<IBleDevice>() {
                @Override
                public boolean apply(IBleDevice device) {
                    return device != null && device.isCurrent(bleDevice);
                }
            });
        }
    }

    /**
     * Used for scan results, so only entries marked discovering are bound. A device seen while
     * already connecting or connected is ignored.
     */
    private Optional<IBleDevice> firstMatchDiscovering(final BleDevice device) {
        synchronized (mDevices) {
            return mFluentDevices.firstMatch(new Predicate<IBleDevice>() {
                @Override
                public boolean apply(IBleDevice ibleDevice) {
                    return ibleDevice != null && ibleDevice.isCurrent(device) && ibleDevice.isDiscovering();
                }
            });
        }
    }

    /**
     * Matches only entries with a bound BleDevice, so connect, MTU and RSSI events for unbound
     * entries are dropped.
     */
    private Optional<IBleDevice> firstMatchWithBleDevice(final BleDevice device) {
        synchronized (mDevices) {
            return mFluentDevices.firstMatch(new Predicate<IBleDevice>() {
                @Override
                public boolean apply(IBleDevice ibleDevice) {
                    return ibleDevice != null && ibleDevice.isCurrent(device) && ibleDevice.getDevice() != null;
                }
            });
        }
    }

    private Optional<IBleDevice> firstMatchNotDisconnected(final BleDevice device) {
        synchronized (mDevices) {
            return mFluentDevices.firstMatch(new Predicate<IBleDevice>() {
                @Override
                public boolean apply(IBleDevice ibleDevice) {
                    return ibleDevice != null && ibleDevice.isCurrent(device) && ibleDevice.isNotDisconnected();
                }
            });
        }
    }

    /**
     * Returns the first task of this address that is still waiting to run, in insertion order.
     */
    private Optional<BleDevicePostConnectTask> firstPendingPostConnect(String macAddress) {
        synchronized (mPostConnectTasks) {
            return FluentIterable.from(mPostConnectTasks.get(macAddress)).firstMatch(PendingPostConnectTaskFilter);
        }
    }

    /**
     * Returns the first task of this address that has started and targets the given
     * characteristic.
     */
    private Optional<BleDevicePostConnectTask> firstStartedTask(String macAddress, final BluetoothGattCharacteristic characteristic) {
        synchronized (mPostConnectTasks) {
            return FluentIterable.from(mPostConnectTasks.get(macAddress)).firstMatch(new Predicate<BleDevicePostConnectTask>() {
                @Override
                public boolean apply(BleDevicePostConnectTask task) {
                    return task != null && task.isStarted() && task.isOnCharacteristic(characteristic);
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public int getDiscoverRssi() {
        return mDiscoverRssi;
    }

    public String getOwner() {
        return mOwner;
    }

    /**
     * No range is checked; the value is used from the next scan start.
     */
    public BleDeviceController withDiscoverRssi(int rssi) {
        mDiscoverRssi = rssi;
        return this;
    }

    public BleDeviceController withMaxConnectAttempts(int maxConnectionAttempts) {
        // Zero or a negative value restores the default of 5. With 3, the third failed attempt in
        // a row gives up.
        mMaxConnectAttempts = maxConnectionAttempts > 0 ? maxConnectionAttempts : MAX_CONNECT_ATTEMPTS;
        return this;
    }

    /**
     * Read at discovery and on every RSSI event. Turning it on does not start polling for a device
     * that is already past discovery.
     */
    public BleDeviceController withRssiNotify(boolean rssiNotify) {
        mRssiNotify = rssiNotify;
        return this;
    }
}
