/*
 * Tracks one group of runtime permissions. request() marks each string as requested in the shared
 * settings before asking the fragment, and denied() later combines that record with the live grant
 * state and the rationale answer. Rationale-shown flags are stored under one key built from the
 * whole group. denied() dispatches to any overridden granted() and shouldShowRationale(), so a
 * subclass's rules feed into it.
 */
package com.lanvalio.appkit.permissions

import androidx.fragment.app.Fragment
import com.lanvalio.appkit.GenericSettings
import com.lanvalio.appkit.core.permissions.XPermissionChecker

/**
 * Permission controller.
 *
 * It stores and maintains the executed requests linked to the permission,
 * and provides utility methods to query and change its state.
 */
open class PermissionCtl(
    private val permissionChecker: XPermissionChecker,
    private val settings: GenericSettings,
    private val permissions: Array<String>,
    private val code: Int
) {

    constructor(
        permissionChecker: XPermissionChecker,
        settings: GenericSettings,
        permission: String,
        code: Int
    ) : this(
        permissionChecker,
        settings,
        arrayOf(permission),
        code
    )

    /**
     * Example: CAMERA then RECORD_AUDIO give
     * android.permission.CAMERA-android.permission.RECORD_AUDIO, so the order and membership of
     * the array decide which flag is read.
     */
    private val computedPermissions: String = permissions.joinToString(separator = "-")

    open fun granted(): Boolean {
        permissions.forEach { permission ->
            if (!permissionChecker.hasGranted(permission)) {
                return false
            }
        }
        return true
    }

    /**
     * True only after request() has run for every string, the group is not fully granted, and the
     * platform offers no rationale; before the first request it stays false.
     */
    open fun denied(ui: Fragment): Boolean {
        return !granted()
            && allRequested()
            && !shouldShowRationale(ui)
    }

    open fun request(ui: Fragment) {
        permissions.forEach { permission ->
            settings.addRequestedPermission(permission)
        }
        ui.requestPermissions(permissions, code)
    }

    open fun shouldShowRationale(ui: Fragment): Boolean {
        permissions.forEach {  permission ->
            if (ui.shouldShowRequestPermissionRationale(permission)) {
                return true
            }
        }
        return false
    }

    open fun rationaleShown(): Boolean {
        return settings.permissionRationaleShown(computedPermissions)
    }

    open fun setRationaleShown() {
        settings.addPermissionRationaleShown(computedPermissions)
    }

    private fun allRequested(): Boolean {
        permissions.forEach { permission ->
            if (!settings.isRequestedPermission(permission)) {
                return false
            }
        }
        return true
    }

    // ========================================================================
    // Companion
    // ========================================================================
    companion object {
        /** Default log tag.  */
        private const val DTAG = "PermissionCtl"
    }
}
