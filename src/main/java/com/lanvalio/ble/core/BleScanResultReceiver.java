/*
 * Receives the broadcast for passive scans and forwards to the singleton manager either the scan
 * failure code or the delivered list of scan results.
 */
package com.lanvalio.ble.core;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class BleScanResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final BleManager manager = BleManager.getInstance(context);
        // A missing error extra reads as 0 and is treated as success.
        int error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        if (error != 0) {
            manager.postPassiveScanFailed(error);
        } else {
            final List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            manager.postPassiveScanResults(results);
        }
    }
}
