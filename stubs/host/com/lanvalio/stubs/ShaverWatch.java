/*
 * The run's caller of the background scan (ble.core leaves the controller to its caller): when the
 * job starts, it listens to the controller that BleManager.startBackground built and keeps the
 * address of each shaver that the passive scan found and connected.
 */
package com.lanvalio.stubs;

import android.content.Context;

import com.lanvalio.ble.core.BleBackgroundController;
import com.lanvalio.ble.core.BleDevice;
import com.lanvalio.ble.core.BleDeviceControllerCB;

import java.util.ArrayList;
import java.util.List;

public class ShaverWatch extends BleBackgroundController {

    /** Static, as a controller restored by the job in a new process reports here too. */
    public static final List<String> found = new ArrayList<>();

    @Override
    public boolean onStarting(Context context) {
        getController().setListener(new BleDeviceControllerCB() {
            @Override
            public void onConnected(BleDevice device) {
                found.add(device.getAddress());
                finished(true);
            }
        }).onResume();
        return true;
    }

    @Override
    public boolean onStopping(Context context) {
        return true;
    }

    @Override
    public void onStartedAdapterOff(Context context) {
    }

    @Override
    public void onCancelled(Context context) {
    }
}
