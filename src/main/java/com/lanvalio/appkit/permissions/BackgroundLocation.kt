/*
 * Controller for background location that keeps the PermissionCtl flow on API 29 (Q) and above and
 * switches it off on older platforms. There, request does nothing, setRationaleShown stores
 * nothing, and denied, shouldShowRationale and rationaleShown all return false. granted() is not
 * gated and comes straight from the checker's background query.
 */
package com.lanvalio.appkit.permissions

import android.Manifest
import android.os.Build
import androidx.fragment.app.Fragment
import com.lanvalio.appkit.GenericSettings
import com.lanvalio.appkit.core.permissions.XPermissionChecker

/**
 * Background location permissions.
 */
class BackgroundLocation(
    private val checker: XPermissionChecker,
    settings: GenericSettings,
    code: Int
) : Location(
    checker,
    settings,
    arrayOf(PERMISSION),
    code
) {

    override fun granted(): Boolean {
        return checker.hasBackgroundLocationGranted()
    }

    override fun denied(ui: Fragment): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && super.denied(ui))
    }

    override fun shouldShowRationale(ui: Fragment): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && super.shouldShowRationale(ui))
    }

    override fun rationaleShown(): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && super.rationaleShown())
    }

    override fun setRationaleShown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.setRationaleShown()
        }
    }

    /**
     * On API 28 this records nothing in settings and shows no dialog, so a later denied() still
     * returns false and only granted() reflects the real state.
     */
    override fun request(ui: Fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.request(ui)
        }
    }

    // ========================================================================
    // Companion
    // ========================================================================
    companion object {
        /**
         * Permission.
         */
        private const val PERMISSION = Manifest.permission.ACCESS_BACKGROUND_LOCATION
    }
}
