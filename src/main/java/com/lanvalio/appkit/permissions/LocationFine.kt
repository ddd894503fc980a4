/*
 * Controller for fine location whose requested set is fixed at construction from the running
 * platform and the target API read from settings. granted() checks only fine location through the
 * checker, whatever the set contains.
 */
package com.lanvalio.appkit.permissions

import android.Manifest
import android.os.Build
import com.lanvalio.appkit.GenericSettings
import com.lanvalio.appkit.core.permissions.XPermissionChecker

/**
 * Fine location permissions.
 */
class LocationFine(
    private val checker: XPermissionChecker,
    settings: GenericSettings,
    code: Int
) : Location(
    checker,
    settings,
    computePermissions(settings),
    code
) {

    override fun granted(): Boolean {
        return checker.hasFineLocationGranted()
    }

    // ========================================================================
    // Companion
    // ========================================================================
    companion object {
        /**
         * Returns the location permissions.
         */
        private fun computePermissions(settings: GenericSettings): Array<String> {
            // Both tests must pass: device API 31 with target 31 yields fine plus coarse, while
            // device API 31 with target 30, or device API 30 with any target, yields fine alone.
            // The rationale key changes with the set, so a flag saved under one set is not found
            // under the other.
            return if (Build.VERSION.SDK_INT > 30 && settings.getTargetApi() > 30) {
                // Fine and Coarse need to be requested for Android 12 apps
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            } else {
                // Otherwise, only Fine location is requested.
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }
}
