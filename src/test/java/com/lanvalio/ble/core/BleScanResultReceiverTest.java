/*
 * Tests BleManager's passive scan, which Robolectric's shadow BluetoothLeScanner records as an
 * active scan that reports through a PendingIntent. startPassiveScan turns Bluetooth on, grants
 * the scan and connect permissions, registers the listener, and starts a scan filtered by the
 * shaver's service UUID and address. The listener is unregistered after each test. One test makes
 * the shaver appear and expects it found, and the other sends an error code through the scan's
 * PendingIntent and expects a failure with no scan left.
 */
package com.lanvalio.ble.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;

import com.lanvalio.stubs.ble.ShaverStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleScanResultReceiverTest {

    private static final String SHAVER = "18:B7:9E:00:00:03";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BleEventListener listener = new BleEventListener() {
        @Override
        public boolean onDeviceDiscovered(BleDevice device) {
            events.add("found " + device.getAddress());
            return false;
        }

        @Override
        public void onDeviceDiscoverFailed() {
            events.add("failed");
        }
    };

    /** A passive scan for the shaver's service, as BleDeviceController.openConnectionsPassively starts it. */
    private void startPassiveScan() {
        ShaverStandIn.bluetoothOn(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BleManager.register(listener);
        BleManager.getInstance(app).startScanPassively(listener, List.of(ShaverStandIn.SHAVER_UUID.toString()), List.of(SHAVER), -85);
        ShaverStandIn.run(500);
    }

    @After
    public void unregister() {
        // register is static, so without this the listener would stay registered into later tests.
        BleManager.unregister(listener);
    }

    @Test
    public void resultsReachTheScanningListener() {
        startPassiveScan();
        // The shaver appears only after the scan has started, so its result has to arrive through
        // the running scan.
        ShaverStandIn.shaver(SHAVER, -60);
        ShaverStandIn.run(3000);
        assertEquals(List.of("found " + SHAVER), events);
    }

    @Test
    public void errorFailsTheScan() throws Exception {
        startPassiveScan();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Sending the scan's own PendingIntent with EXTRA_ERROR_CODE delivers an error the way a
        // PendingIntent-based scan reports one.
        shadowOf(scanner).getActiveScans().get(0).pendingIntent().send(app, 0,
                new Intent().putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
        ShaverStandIn.run(500);
        assertEquals(List.of("failed"), events);
        // After the failure no scan may remain active.
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }
}
