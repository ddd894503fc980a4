/*
 * Holds one process-wide entry point that checks BLE support once and forwards scan, device and
 * background-work requests to a shared dispatcher or to BleBackgroundService. The Bluetooth
 * adapter and the dispatcher are static, created when the class loads and bound to the main
 * looper, so the static register and Bluetooth methods work without an instance. The first
 * getInstance call is the only place the dispatcher is given a context. Passive scans come back
 * through BleScanResultReceiver, which calls the package-private post methods here.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.google.common.base.Optional;
import com.lanvalio.appkit.core.Log;

import java.util.List;

public final class BleManager {

    /**
     * Log tag used by every message in this class.
     */
    private static final String DTAG = "BleManager";
    /**
     * Created lazily in getInstance under the class lock and never reset, so one instance serves
     * the whole process.
     */
    private static BleManager instance;

    /**
     * Read at class load and shared by isBTEnabled and enableBT, which do not need an instance or
     * the hasBleSupport check.
     */
    private static final BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * One dispatcher for all callers, built with the main thread's looper before any instance
     * exists; it only receives a context when the constructor runs.
     */
    private static final BleEventDispatcher mBleEventDispatcher = new BleEventDispatcher(Looper.getMainLooper());

    /**
     * Application context rather than the caller's, so the long-lived singleton does not keep an
     * Activity or Service alive.
     */
    private final Context mContext;
    /**
     * Computed once at construction; the scan and device methods test it and log, return false or
     * return absent instead of reaching the dispatcher.
     */
    private final boolean hasBleSupport;

    //------------------------------------------------------------------------------------------------------------------
    //
    // LIFE CYCLE
    //
    //------------------------------------------------------------------------------------------------------------------
    private BleManager(Context context, String caller) {
        // The caller string comes from Log.getCaller in getInstance and only appears in the log.
        Log.i(DTAG, "Init from " + caller + " ...");
        mContext = context.getApplicationContext();
        hasBleSupport = BleUtils.hasBleSupport(context);
        // The static dispatcher gets its context here, so listeners registered before the first
        // getInstance call reach a dispatcher that has none yet.
        mBleEventDispatcher.setContext(mContext);
        Log.i(DTAG, "End init from " + caller + " ...");
    }

    /**
     * Synchronized on the class so concurrent first calls build a single instance; after that the
     * context argument is ignored.
     */
    public synchronized static BleManager getInstance(Context context) {
        if (BleManager.instance == null) {
            BleManager.instance = new BleManager(context, Log.getCaller());
        }
        return BleManager.instance;
    }


    //------------------------------------------------------------------------------------------------------------------
    //
    // BT
    //
    //------------------------------------------------------------------------------------------------------------------
    public static boolean isBTEnabled() {
        return mBTAdapter.isEnabled();
    }

    public static boolean enableBT() {
        return mBTAdapter.enable();
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    // SCAN
    //
    //------------------------------------------------------------------------------------------------------------------
    public static void register(BleEventListener listener) {
        // Static, so listeners can be registered without holding the singleton.
        Log.i(DTAG, "Request to register " + listener);
        mBleEventDispatcher.register(listener);
    }

    public static void unregister(BleEventListener listener) {
        Log.i(DTAG, "Request to unregister " + listener);
        mBleEventDispatcher.unregister(listener);
    }

    /**
     * Package-private; BleScanResultReceiver calls this with the result list taken from the
     * broadcast intent.
     */
    void postPassiveScanResults(List<ScanResult> results) {
        mBleEventDispatcher.postPassiveScanResults(results);
    }

    /**
     * errorCode is the nonzero error extra read by BleScanResultReceiver.
     */
    void postPassiveScanFailed(int errorCode) {
        mBleEventDispatcher.postPassiveScanFailed(errorCode);
    }

    /**
     * Convenience overload with no address filter; the boolean result of the full overload is
     * dropped.
     */
    public void startScan(final BleEventListener listener, final List<String> pUUID, final int pRSSI) {
        startScan(listener, pUUID, null, pRSSI);
    }

    /**
     * Starts a scan asynchronously.
     *
     * @param listener     listener
     * @param pUUID        list of a Bluetooth GATT Services UUIDs as accepted filter
     * @param pADDRS       list of a Bluetooth Devices ADDRS as accepted filter
     * @param pRSSI        RSSI Signal as accepted filter
     * @return {@code true} if the scan request has been dispatched, {@code false} otherwise (check logcat for more infos)
     */
    public boolean startScan(final BleEventListener listener, final List<String> pUUID, final List<String> pADDRS, final int pRSSI) {
        // On devices without BLE the listener is left untouched and nothing is posted.
        if (this.hasBleSupport) {
            // The listener receives the application context before the dispatcher sees it.
            listener.setContext(mContext);
            // The dispatcher takes RSSI before addresses, the reverse of this method's parameter
            // order.
            return mBleEventDispatcher.postStartScan(listener, pUUID, pRSSI, pADDRS);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
            return false;
        }
    }

    /**
     * Starts a scan passively; results are delivered by the system through {@link BleScanResultReceiver}.
     * @param listener The event listener
     * @param pUUID The GATT service UUIDs accepted as filter
     * @param pADDRS The MAC addresses accepted as filter
     * @param pRSSI The RSSI accepted as filter
     * @return {@code true} if request was started successfully, {@code false} otherwise
     */
    public boolean startScanPassively(final BleEventListener listener, final List<String> pUUID, final List<String> pADDRS, final int pRSSI) {
        // Same support gate as startScan; the dispatcher call decides the return value only when
        // BLE is supported.
        if (this.hasBleSupport) {
            listener.setContext(mContext);
            return mBleEventDispatcher.postStartScanPassively(listener, pUUID, pRSSI, pADDRS);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
            return false;
        }
    }

    /**
     * Stops the scan requested by {@code listener}
     * @param listener the listener that requested the scan
     */
    public void stopScan(final BleEventListener listener) {
        // When BLE is unsupported the stop request is only logged, matching startScan, which never
        // posted a scan in that case.
        if (this.hasBleSupport) {
            mBleEventDispatcher.postStopScan(listener);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //
    // BACKGROUND SCAN
    //
    //------------------------------------------------------------------------------------------------------------------
    public void startBackground(final BleBackgroundController pWorker,
                                final List<String> pServiceUUIDS,
                                final List<String> pADDRS, final int pRSSI) {
        // Unlike the scan methods, the background path does not check hasBleSupport.
        Log.i(DTAG, "Request to start background processing - " + pWorker);
        // A new controller carrying the service, address and minimum-RSSI filters is attached to
        // the worker before the worker is handed to the service for scheduling.
        pWorker.setController(new BleDeviceController(mContext, pServiceUUIDS, pADDRS)
                .withDiscoverRssi(pRSSI));
        BleBackgroundService.schedule(mContext, pWorker);
    }

    public void startBackgroundScan(final BleBackgroundController pWorker,
                                    final List<String> pServiceUUIDS,
                                    final List<String> pADDRS, final int pRSSI) {
        // Alias that behaves exactly like startBackground.
        this.startBackground(pWorker, pServiceUUIDS, pADDRS, pRSSI);
    }

    public void stopBackground() {
        Log.i(DTAG, "Request stop background scan...");
        // Cancellation needs only the context; no worker is passed, so the service decides what is
        // stopped.
        BleBackgroundService.cancel(mContext);
    }

    public void stopBackgroundScan() {
        // Alias that behaves exactly like stopBackground.
        this.stopBackground();
    }

    public boolean isBackgroundRunning() {
        // Reads the service's static state; no BLE support check is made.
        return BleBackgroundService.isRunning();
    }

    public boolean isBackgroundConnected(final String pMAC) {
        // Asks the background service whether the device with this MAC address is connected.
        return BleBackgroundService.isConnected(pMAC);
    }


    //------------------------------------------------------------------------------------------------------------------
    //
    // PUBLIC API
    //
    //------------------------------------------------------------------------------------------------------------------
    synchronized void setDeviceMtu(final BleDevice pDevice, final int pMTU) {
        // These package-private device methods are synchronized on the singleton, so they run one
        // at a time among themselves; the scan methods above are not synchronized.
        if (this.hasBleSupport) {
            mBleEventDispatcher.setDeviceMtu(pDevice, pMTU);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
        }
    }

    synchronized void forgetDevice(final BleDevice pDevice) {
        if (this.hasBleSupport) {
            mBleEventDispatcher.forgetDevice(pDevice);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
        }
    }

    synchronized Optional<String> getDeviceAdvertisingUUID(final BleDevice pDevice) {
        if (this.hasBleSupport) {
            // The supported branch returns directly, so the trailing absent is reached only when
            // BLE is unsupported.
            return mBleEventDispatcher.getDeviceAdvertisingUUID(pDevice);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
        }
        return Optional.absent();
    }

    synchronized boolean acquireDeviceMtuNegotiation(final BleDevice pDevice) {
        if (this.hasBleSupport) {
            // Result comes from the dispatcher; unsupported devices fall through to false.
            return mBleEventDispatcher.acquireDeviceMtuNegotiation(pDevice);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
        }
        return false;
    }

    synchronized boolean isSystemConnected(final BleDevice pDevice) {
        if (this.hasBleSupport) {
            // Unsupported devices always report false here.
            return mBleEventDispatcher.isSystemConnected(pDevice);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
        }
        return false;
    }

    synchronized void setDeviceRssi(final BleDevice pDevice, final int pRssi) {
        if (this.hasBleSupport) {
            mBleEventDispatcher.setDeviceRssi(pDevice, pRssi);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
        }
    }

    synchronized Optional<BleDevice> getDevice(final BleEventListener pListener, final BluetoothDevice pDevice) {
        if (this.hasBleSupport) {
            // Looks up the library's device object for this listener and system device; absent
            // when BLE is unsupported.
            return mBleEventDispatcher.getBleDevice(pListener, pDevice);
        }
        else {
            Log.e(DTAG, "BLE not supported by this device...");
        }
        return Optional.absent();
    }
}
