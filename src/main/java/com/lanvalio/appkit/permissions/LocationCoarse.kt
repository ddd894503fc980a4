/*
 * Controller for coarse location alone, requested as a one-element array under its own code.
 * granted() uses the checker's coarse query, isEnabled comes from the Location base, and no
 * platform version gate applies, unlike background location.
 */
package com.lanvalio.appkit.permissions

import android.Manifest
import com.lanvalio.appkit.GenericSettings
import com.lanvalio.appkit.core.permissions.XPermissionChecker

/**
 * Coarse location permissions.
 */
class LocationCoarse(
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
        return checker.hasCoarseLocationGranted()
    }

    // ========================================================================
    // Companion
    // ========================================================================
    companion object {
        /**
         * Permission.
         */
        private const val PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION
    }
}
