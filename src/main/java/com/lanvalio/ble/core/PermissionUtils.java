/*
 * Answers whether the app may scan for and connect to BLE devices and whether Bluetooth is usable,
 * choosing the checks by platform level. On Android 12 (codename S or SDK above R) the dedicated
 * scan and connect permissions are checked. On older versions either location permission stands in
 * for both, and Bluetooth counts as enabled only when location services are also on. A single
 * shared instance holds the application context.
 */
package com.lanvalio.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.annotation.NonNull;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;

class PermissionUtils {

    private static PermissionUtils instance = null;

    private final Context mContext;

    private PermissionUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Created lazily under the class lock; the context passed on later calls is ignored. Only the
     * application context is kept, so no Activity is held by the singleton.
     */
    static synchronized PermissionUtils getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionUtils(context);
        }
        return instance;
    }

    private boolean hasGranted(@NonNull String permission) {
        // Checks against this process's own pid and uid, so the result reflects what the running
        // app holds.
        return mContext.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCoarseLocationGranted() {
        return hasGranted(ACCESS_COARSE_LOCATION);
    }

    private boolean hasFineLocationGranted() {
        return hasGranted(ACCESS_FINE_LOCATION);
    }

    private boolean isLocationEnabled() {
        ContentResolver contentResolver = mContext.getContentResolver();

        boolean enabled;
        try {
            int mode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
            enabled = mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Throwable ignore) {
            enabled = false;
        }
        return enabled;
    }

    private boolean hasBluetoothConnectGranted() {
        if ("S".equals(Build.VERSION.CODENAME) || android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return hasGranted(BLUETOOTH_CONNECT);
        }
        // Before Android 12, either coarse or fine location is enough.
        return hasCoarseLocationGranted() || hasFineLocationGranted();
    }

    private boolean hasBluetoothScanGranted() {
        if ("S".equals(Build.VERSION.CODENAME) || android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return hasGranted(BLUETOOTH_SCAN);
        }
        return hasCoarseLocationGranted() || hasFineLocationGranted();
    }

    boolean hasBluetoothScanConnectGranted() {
        return hasBluetoothScanGranted() && hasBluetoothConnectGranted();
    }

    @SuppressWarnings("deprecation")
    boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean enabled;

        if ("S".equals(Build.VERSION.CODENAME) || android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            enabled = adapter != null && adapter.isEnabled();
        } else {
            // Before Android 12, BLE scanning also requires location to be enabled
            enabled = adapter != null && adapter.isEnabled() && isLocationEnabled();
        }
        return enabled;
    }
}
