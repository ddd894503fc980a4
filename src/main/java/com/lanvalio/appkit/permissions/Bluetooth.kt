/*
 * Abstract base for Bluetooth controllers that gates the request and rationale flow on the running
 * platform. On API 31 and above, or on a build reporting the preview codename S, it defers to
 * PermissionCtl. On earlier builds request is a no-op, and denied, shouldShowRationale and
 * rationaleShown return false. granted() is not gated here; each subclass shown overrides it with
 * its own checker query.
 */
package com.lanvalio.appkit.permissions

import android.bluetooth.BluetoothAdapter
import android.os.Build
import androidx.fragment.app.Fragment
import com.lanvalio.appkit.GenericSettings
import com.lanvalio.appkit.core.permissions.XPermissionChecker

/**
 * Base class for Bluetooth permissions.
 */
abstract class Bluetooth(
    private val checker: XPermissionChecker,
    settings: GenericSettings,
    permissions: Array<String>,
    code: Int
) : PermissionCtl(
    checker,
    settings,
    permissions,
    code
) {

    constructor(
        checker: XPermissionChecker,
        settings: GenericSettings,
        permission: String,
        code: Int
    ) : this(
        checker,
        settings,
        arrayOf(permission),
        code
    )

    /**
     * Asks the platform default adapter directly, not the checker; returns false both when the
     * device has no adapter (null) and when it is switched off.
     */
    fun adapterEnabled(): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        return (adapter != null && adapter.isEnabled)
    }

    /**
     * Delegates to the shared checker, unlike adapterEnabled, which queries the adapter itself.
     */
    fun isEnabled(): Boolean {
        return checker.isBluetoothEnabled()
    }

    override fun denied(ui: Fragment): Boolean {
        // Example: SDK_INT 30 with codename REL fails both tests, so this returns false without
        // reading settings or the fragment; SDK_INT 31 passes and the PermissionCtl rule applies.
        return if (Build.VERSION.CODENAME == "S" || Build.VERSION.SDK_INT > 30) {
            super.denied(ui)
        } else {
            return false
        }
    }

    override fun shouldShowRationale(ui: Fragment): Boolean {
        return if (Build.VERSION.CODENAME == "S" || Build.VERSION.SDK_INT > 30) {
            super.shouldShowRationale(ui)
        } else {
            false
        }
    }

    override fun rationaleShown(): Boolean {
        return if (Build.VERSION.CODENAME == "S" || Build.VERSION.SDK_INT > 30) {
            super.rationaleShown()
        } else {
            false
        }
    }

    override fun setRationaleShown() {
        if (Build.VERSION.CODENAME == "S" || Build.VERSION.SDK_INT > 30) {
            super.setRationaleShown()
        }
    }

    /**
     * Below the gate nothing is marked as requested, which is what keeps denied() false on those
     * builds.
     */
    override fun request(ui: Fragment) {
        if (Build.VERSION.CODENAME == "S" || Build.VERSION.SDK_INT > 30) {
            super.request(ui)
        }
    }

    // ========================================================================
    // Companion
    // ========================================================================
    companion object {
        /** Default log tag.  */
        private const val DTAG = "Bluetooth"
    }
}
