/*
 * Controller that requests scan and connect together in one dialog under one request code. Because
 * both strings are stored, rationaleShown keys on the joined pair rather than on either permission
 * alone.
 */
package com.lanvalio.appkit.permissions

import android.Manifest
import com.lanvalio.appkit.GenericSettings
import com.lanvalio.appkit.core.permissions.XPermissionChecker

/**
 * Bluetooth Scan-Connect permissions.
 */
class BluetoothScanConnect(
    private val checker: XPermissionChecker,
    settings: GenericSettings,
    code: Int
) : Bluetooth(
    checker,
    settings,
    PERMISSIONS,
    code
) {

    /**
     * Both queries must be true; scan granted with connect refused reports not granted.
     */
    override fun granted(): Boolean {
        return checker.hasBluetoothScanGranted()
            && checker.hasBluetoothConnectGranted()
    }

    // ========================================================================
    // Companion
    // ========================================================================
    companion object {
        /**
         * Permissions.
         */
        private val PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    }
}
