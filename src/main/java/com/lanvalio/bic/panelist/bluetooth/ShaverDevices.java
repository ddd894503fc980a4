/*
 * Keeps a list of device wrappers, each created with the flag given at construction, without
 * duplicating a device. Each lookup builds a throwaway wrapper for the BleDevice and searches with
 * equals, so matching depends only on device equality and that flag. The searches run while
 * holding mList.
 */
package com.lanvalio.bic.panelist.bluetooth;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.lanvalio.appkit.core.collect.ManagedList;
import com.lanvalio.ble.core.BleDevice;

public class ShaverDevices extends ManagedList<ShaverDeviceWrapper> {
    private final FluentIterable<ShaverDeviceWrapper> mFluent;
    private final boolean mForShaver;

    public ShaverDevices(boolean forShaver) {
        // Live view over this list: every firstMatch walks the current contents, so it sees later
        // adds without being rebuilt.
        mFluent = FluentIterable.from(this);
        mForShaver = forShaver;
    }

    synchronized public boolean add(BleDevice device) {
        final ShaverDeviceWrapper wrapper = new ShaverDeviceWrapper(device, mForShaver);
        synchronized (mList) {
            final Optional<ShaverDeviceWrapper> found = mFluent.firstMatch(Predicates.equalTo(wrapper));
            // Adds only when no equal wrapper exists and returns true in that case. A duplicate
            // returns false and leaves the stored wrapper and its states untouched.
            if (!found.isPresent()) super.add(wrapper);
            return !found.isPresent();
        }
    }

    @Override
    public int indexOf(ShaverDeviceWrapper item) {
        synchronized (mList) {
            return super.indexOf(item);
        }
    }

    /*
     * Finds the current index for BleDevice, or -1 if there is no match
     */
    public int indexOf(BleDevice device) {
        final ShaverDeviceWrapper wrapper = new ShaverDeviceWrapper(device, mForShaver);

        synchronized (mList) {
            final Optional<ShaverDeviceWrapper> found = mFluent.firstMatch(Predicates.equalTo(wrapper));
            // Calls the indexOf override, which takes mList again; Java monitors are reentrant, so
            // this nested lock does not block.
            return found.isPresent() ? indexOf(found.get()) : -1;
        }
    }

    /*
     * Gets an optional wrapper from the given BleDevice.
     */
    public Optional<ShaverDeviceWrapper> get(BleDevice device) {
        final ShaverDeviceWrapper wrapper = new ShaverDeviceWrapper(device, mForShaver);

        synchronized (mList) {
            return mFluent.firstMatch(Predicates.equalTo(wrapper));
        }
    }
}
