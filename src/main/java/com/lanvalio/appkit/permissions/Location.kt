/*
 * Abstract base for location controllers, adding a check through the shared checker of whether
 * location is enabled, on top of the PermissionCtl request and rationale tracking.
 */
package com.lanvalio.appkit.permissions

import com.lanvalio.appkit.GenericSettings
import com.lanvalio.appkit.core.permissions.XPermissionChecker

/**
 * Base class for location permissions.
 */
abstract class Location(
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

    fun isEnabled(): Boolean {
        return checker.isLocationEnabled()
    }
}
