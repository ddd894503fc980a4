/*
 * Keeps one BleDeviceWrapper per BluetoothDevice, whether it was found by a scan or reported as
 * already connected. Scan results go through addOrUpdate, which merges RSSI and UUID and tells the
 * caller whether the change is worth reporting. MTU, RSSI, removal and UUID lookups find the
 * wrapper by comparing wrapped devices. toSortedList and filter give lists with the strongest RSSI
 * first. Lookups run over a live view of this set while holding a lock on mSet, and most methods
 * also hold this object's monitor.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.lanvalio.appkit.core.collect.ManagedHashSet;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

/* Set of discovered devices, with locking (synchronized) on set operations for thread safety */
final class BleDevicesDiscovered extends ManagedHashSet<BleDeviceWrapper> {
    private static final String DTAG = BleDevicesDiscovered.class.getSimpleName();

    /**
     * Compares o2 before o1, so the order is descending: -50 comes before -80, and invalidRssi
     * (-999) comes last.
     */
    private static final Comparator<BleDeviceWrapper> RssiComparator = (o1, o2) ->
            ComparisonChain.start().compare(o2.getRssi(), o1.getRssi()).result();

    /**
     * Matches wrappers that have fewer than five RSSI samples.
     */
    private static final Predicate<BleDeviceWrapper> NoMinRssiSamplesFilter = input ->
            input != null && !input.hasMinRssiSamples();

    /**
     * A view over this set, not a snapshot: each query iterates the current members.
     */
    private final FluentIterable<BleDeviceWrapper> mFluentData = FluentIterable.from(this);

    synchronized Pair<Boolean, BleDeviceWrapper> addOrUpdate(final BluetoothDevice device,
                                               final String advUuid,
                                               final int rssi,
                                               final boolean connected) {

        final Optional<BleDeviceWrapper> devWrap = get(device);

        final boolean valueChanged;

        final BleDeviceWrapper returnedDevice;
        if (devWrap.isPresent()) {
            returnedDevice      = devWrap.get();
            returnedDevice.setConnected(connected);
            // Read before setRssi so that wasInvalidRssi describes the state before this reading.
            final int lastRssi  = returnedDevice.getRssi();
            String lastUuid     = returnedDevice.getAdvertisedUUID();

            // If the last RSSI was invalid, the new value has to be notified
            final boolean wasInvalidRssi = lastRssi == BleDeviceWrapper.invalidRssi;
            returnedDevice.setRssi(rssi);

            // Apply the advertised UUID if we are not connected and it changed to a new UUID
            if (!returnedDevice.isConnected() && !advUuid.equals(lastUuid))  {
                returnedDevice.setAdvertisedUUID(advUuid);
                valueChanged = true;
            } else {
                // Example: an earlier invalid reading emptied the window, so getRssi returned -999
                // and this update is reported.
                valueChanged = wasInvalidRssi;
            }
        }
        else {
            // A new device is always reported as changed, even when its first RSSI is invalid.
            returnedDevice = new BleDeviceWrapper(device, advUuid, rssi);
            returnedDevice.setConnected(connected);
            valueChanged = true;
            add(returnedDevice);
        }


        // The first value says whether the caller should treat this as a change; the second is the
        // wrapper held in the set.
        return new Pair<>(valueChanged, returnedDevice);
    }

    @Override
    protected synchronized void clear() {
        super.clear();
    }

    @Override
    protected synchronized boolean remove(BleDeviceWrapper wrapper) {
        return super.remove(wrapper);
    }

    /**
     * Matches on the wrapped BluetoothDevice; an unknown device is a no-op.
     */
    synchronized void remove(final BleDevice device) {
        Optional<BleDeviceWrapper> remove;
        synchronized (mSet) {
            remove = mFluentData.firstMatch(new Predicate<BleDeviceWrapper>() {
                @Override
                public boolean apply(BleDeviceWrapper input) {
                    return input != null && input.getDevice().equals(device.getDevice());
                }
            });
        }
        if (remove.isPresent()) {
            remove (remove.get());
        }
    }

    /**
     * Known devices are only marked connected, keeping their RSSI and UUID. Unknown ones are added
     * with a guessed RSSI. Devices missing from the list are not marked disconnected here, and a
     * null list does nothing.
     */
    synchronized void addConnected(final List<BluetoothDevice> connected) {

        // If these are current devices, then add them to the list (as synthetic devices)
        if (connected != null) {
            // Ensure these are in the current list, have their state stored
            for (BluetoothDevice dev : connected) {
                Optional<BleDeviceWrapper> wrap = get(dev);
                final BleDeviceWrapper wrapper;

                if (wrap.isPresent()) {
                    wrap.get().setConnected(true);
                } else {
                    // With no advertised UUID, the filter falls back to the device's own UUID
                    // list.
                    wrapper = new BleDeviceWrapper(dev, null, BleDeviceWrapper.connectedGuessedRssi);
                    wrapper.setConnected(true);
                    add(wrapper);
                }
            }
        }
    }

    /**
     * The BleDevice id is the observer key for the MTU; returns absent if the device is unknown.
     */
    synchronized Optional<BleDeviceWrapper> setMtu(final BleDevice device,
                                                   final int mtu) {
        Optional<BleDeviceWrapper> dev;
        synchronized (mSet) {
            dev = mFluentData.firstMatch(new Predicate<BleDeviceWrapper>() {
                @Override
                public boolean apply(BleDeviceWrapper input) {

                    return input.getDevice().equals(device.getDevice());
                }
            });
        }

        if (dev.isPresent()) {
            dev.get().setMtu(device.getId(), mtu);
        }
        return dev;
    }

    /**
     * Matches only while the MTU is below zero and sets it to 0 under the same lock, so the first
     * call returns true and later calls return false until every observer has left and the MTU is
     * back at -1.
     */
    synchronized boolean setMtuNegotiating(final BleDevice device) {
        Optional<BleDeviceWrapper> dev;
        synchronized (mSet) {
            dev = mFluentData.firstMatch(new Predicate<BleDeviceWrapper>() {
                @Override
                public boolean apply(BleDeviceWrapper input) {
                    return input.getDevice().equals(device.getDevice()) &&
                            input.getMtu().get() < 0;
                }
            });
            if (dev.isPresent()) {
                dev.get().setMtu(device.getId(), 0);
            }
        }

        return dev.isPresent();
    }

    /**
     * Returns null for an unknown device; an invalid rssi clears its samples.
     */
    synchronized BleDeviceWrapper setRssi(final BleDevice device,
                                        final int rssi) {
        Optional<BleDeviceWrapper> dev;
        synchronized (mSet) {
            dev = mFluentData.firstMatch(new Predicate<BleDeviceWrapper>() {
                @Override
                public boolean apply(BleDeviceWrapper input) {

                    return input.getDevice().equals(device.getDevice());
                }
            });
        }
        if (dev.isPresent()) {
            dev.get().setRssi(rssi);
        }

        return dev.orNull();
    }

    synchronized Optional<BleDeviceWrapper> get(final BluetoothDevice dev) {
        synchronized (mSet) {
            return mFluentData.firstMatch(new Predicate<BleDeviceWrapper>() {
                @Override
                public boolean apply(BleDeviceWrapper input) {
                    return input.getDevice().equals(dev);
                }
            });
        }
    }

    /**
     * False for an empty set; true only when every wrapper has fewer than five samples.
     */
    boolean noneHasMinRssiSamples () {
        synchronized (mSet) {
            return !isEmpty() && mFluentData.allMatch(NoMinRssiSamplesFilter);
        }
    }

    /**
     * Absent both for an unknown device and for a known device with no UUID; locks only mSet.
     */
    Optional<String> getAdvertisingUUID (final BleDevice device) {
        Optional<BleDeviceWrapper> dev;
        synchronized (mSet) {
            dev = mFluentData.firstMatch(new Predicate<BleDeviceWrapper>() {
                @Override
                public boolean apply(BleDeviceWrapper input) {
                    return input != null && input.getDevice().equals(device.getDevice());
                }
            });
        }
        return dev.isPresent() ? Optional.fromNullable(dev.get().getAdvertisedUUID()) : Optional.<String> absent();
    }

    synchronized List<BleDeviceWrapper> toSortedList() {
        synchronized (mSet) {
            // Returns an immutable, RSSI-descending copy, so later changes to the set do not
            // affect it.
            return mFluentData.toSortedList(RssiComparator);
        }
    }

    synchronized List<BleDeviceWrapper> filter(BleScanRequest scanRequest) {
        synchronized (mSet) {
            BleDeviceWrapperFilter filter = new BleDeviceWrapperFilter(scanRequest);
            return mFluentData.filter(filter).toSortedList(RssiComparator);
        }
    }

    /**
     * Decides whether a wrapper matches a scan request by address whitelist, RSSI threshold and
     * UUID overlap.
     */
    private static class BleDeviceWrapperFilter implements Predicate<BleDeviceWrapper> {
        private final Range<Integer> mScanRssi;
        private final ImmutableSet<String> mScanUuids;
        private final List<String> mMacAddresses;

        BleDeviceWrapperFilter(BleScanRequest scanRequest) {
            // Inclusive lower bound: with a request RSSI of -80, a reading of -80 passes and -81
            // fails.
            this.mScanRssi = Range.atLeast(scanRequest.getRssi());
            this.mScanUuids = scanRequest.getUuids();
            if (scanRequest.getAddresses() != null) {
                this.mMacAddresses = ImmutableList.copyOf(scanRequest.getAddresses());
            } else {
                this.mMacAddresses = ImmutableList.of();
            }
        }

        @Override
        public boolean apply(BleDeviceWrapper input) {
            // Short cut for any mal-formed data
            if (input == null) {
                return false;
            }

            // Check whitelist before anything else
            final String address = input.getAddress();
            // A listed address passes regardless of RSSI, connection state or UUIDs.
            if (!mMacAddresses.isEmpty() && mMacAddresses.contains(address)) {
                return true;
            }

            boolean filterPass = false;
            final int rssi = input.getRssi();
            final String scanRecUUID = input.getAdvertisedUUID();

            // Bluetooth device records may have been cached
            Set<String> deviceUuids = scanRecUUID == null || scanRecUUID.isEmpty() ? ImmutableSet.<String> of() : ImmutableSet.of(scanRecUUID);

            BluetoothDevice btDev = input.getDevice();
            // Falls back to the UUIDs the platform has cached for the device, which may be null.
            if (deviceUuids.isEmpty() && btDev.getUuids() != null) {
                Iterable<String> ownUuids = FluentIterable.from(btDev.getUuids()).transform(new Function<ParcelUuid, String>() {
                    @Override
                    public String apply(ParcelUuid input) {
                        return input == null ? null : input.getUuid().toString();
                    }
                });
                deviceUuids = FluentIterable.from(ownUuids).toSet();
            }

            // 1) Make sure the device is connected or its rssi passes in range
            // 2) There exists at least one device UUID
            // 3) There is at least one UUID of interest in all of the available filter uuid's
            if ((input.isConnected() || mScanRssi.contains(rssi)) && !deviceUuids.isEmpty() &&
                    !Sets.intersection(mScanUuids, deviceUuids).isEmpty()) {
                filterPass = true;
            }
            return filterPass;
        }
    }
}
