/*
 * Controller for the single Bluetooth scan permission under its own request code. granted() uses
 * the checker's dedicated scan query rather than the generic per-permission loop, while request,
 * denial and rationale follow the gated Bluetooth base.
 */
package com.lanvalio.appkit.permissions

import android.Manifest
import com.lanvalio.appkit.GenericSettings
import com.lanvalio.appkit.core.permissions.XPermissionChecker

/**
 * Bluetooth Scan permission.
 */
class BluetoothScan(
    private val checker: XPermissionChecker,
    settings: GenericSettings,
    code: Int
) : Bluetooth(
    checker,
    settings,
    PERMISSION,
    code
) {

    override fun granted(): Boolean {
        return checker.hasBluetoothScanGranted()
    }

    // ========================================================================
    // Companion
    // ========================================================================
    companion object {
        /**
         * Permission.
         */
        private const val PERMISSION = Manifest.permission.BLUETOOTH_SCAN
    }
}
