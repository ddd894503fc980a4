package com.lanvalio.appkit.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.AttributeSet

import com.lanvalio.appkit.core.Log
import com.lanvalio.appkit.R
import com.lanvalio.appkit.permissions.PermissionUtils

/**
 * Dedicated to ask for Bluetooth Permission
 *
 */
open class BluetoothPermission : CriticalPermissions{

    private val permissionUtils: PermissionUtils
    /**
     * Chooses which screen the settings action opens: Bluetooth system settings when true, this
     * app's details screen when false.
     */
    private var hasBluetoothOff : Boolean

    private var usePreRationale = false

    companion object {
        private const val DTAG = "BluetoothPermission"
    }

    /**
     * Constructor when create view from code or from a layout
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    /**
     * Declared above the init block so it is already assigned when init passes it to
     * super.setListener. Moving it below init would pass null.
     */
    private val mCriticalPermissionsListener : CriticalPermissionsListener = object: CriticalPermissionsListener() {
        override fun onPermissionsSettingsShow() {
            if (hasBluetoothOff) {
                showMainSettings()
            }
            else {
                showAppSettings()
            }
        }

        override fun onPermissionsRequest() {
            onPermissionRequest()
        }
    }

    /**
     * Starts non-dismissible and holds its own listener. The setListener override below stops
     * callers from replacing that listener.
     */
    init {
        permissionUtils = PermissionUtils.getInstance(context);

        hasBluetoothOff = false

        // Our permission is not dismissible
        super.setDismissAvailable(false)

        // Use our own listener that get all events dedicated to us
        super.setListener(mCriticalPermissionsListener)
    }

    //--------------------------------------------------------------------------
    //
    // Public functions
    //
    //--------------------------------------------------------------------------

    open fun setBluetoothDenied() : BluetoothPermission {
        hasBluetoothOff = false

        // Update icon
        setIcon1(R.drawable.ic_bluetooth_white_24dp)

        // Render
        showRationale()
        return this
    }

    open fun setBluetoothOff() : BluetoothPermission {
        hasBluetoothOff = true

        // Update icon
        setIcon1(R.drawable.ic_bluetooth_disabled_white_24dp)

        // Render
        showRationale()
        return this
    }

    override fun request(): Boolean {
        val fragment = this.fragment

        // The adapter check comes first. While Bluetooth is off, nothing is requested or granted,
        // and the call always returns false.
        if (!permissionUtils.bluetoothScanConnect.adapterEnabled()) {
            Log.i(DTAG, "Bluetooth disabled")
            // The pre-rationale replaces the Bluetooth-off view only while it is enabled and has
            // not yet been shown.
            if (!usePreRationale || permissionUtils.bluetoothScanConnect.rationaleShown()) {
                setBluetoothOff().expand()
            }
            else {
                showPreRationale().expand()
            }
            return false
        }

        // if permission is granted, return true immediately
        if (permissionUtils.bluetoothScanConnect.granted()) {
            Log.i(DTAG, "Bluetooth permission granted")
            hide()
            return true
        }

        // if user denied, we should redirect him to this permission app settings
        if (fragment == null) {
            Log.w(DTAG, "Fragment not set, unable request permission")
            return false
        }
        if (permissionUtils.bluetoothScanConnect.denied(fragment)) {
            Log.i(DTAG, "User asked to never request bluetooth permission")
            setBluetoothDenied().expand()
            return false
        }

        // probably we should show pre-rationale once
        if (usePreRationale && !permissionUtils.bluetoothScanConnect.rationaleShown()) {
            Log.i(DTAG, "Showing Pre-Rationale")
            showPreRationale().expand()
            return false
        }
        // if we should explain why we need this permission
        if (permissionUtils.bluetoothScanConnect.shouldShowRationale(fragment)) {
            Log.i(DTAG, "Bluetooth permission rationale should be shown")
            setBluetoothDenied().expand()
            return false
        }

        // Request the bluetooth permissions to the user
        Log.i(DTAG, "Requesting bluetooth permission")
        // The system answer comes back asynchronously through the fragment, so this still returns
        // false. True is returned only when the permission is already granted.
        permissionUtils.bluetoothScanConnect.request(fragment)

        return false
    }

    //--------------------------------------------------------------------------
    //
    // Private functions
    //
    //--------------------------------------------------------------------------
    private fun onPermissionRequest() {
        Log.i(DTAG, "PreRationale shown, requesting permission...")
        // Marked before requesting, so later request() calls skip the pre-rationale even if no
        // fragment is set below.
        permissionUtils.bluetoothScanConnect.setRationaleShown()
        val fragment = this.fragment
        if (fragment != null) {
            permissionUtils.bluetoothScanConnect.request(fragment)
        }
        else {
            Log.w(DTAG, "Fragment not set, unable request permission")
        }
    }

    private fun showAppSettings() {
        // After the user refused to enable this permission by pressing manual denied we can redirect him to the app settings
        val intent : Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The "package" scheme with this app's package name opens this app's details screen, where
        // the permission can be enabled by hand.
        intent.data = Uri.fromParts("package", context.packageName, null )
        if (this.fragment != null) {
            try {
                this.fragment!!.startActivityForResult(intent, 0)
            }
            catch(e : Throwable) {
                Log.e(DTAG, "Unable to open App bluetooth settings: $e")
            }
        }
        else if (this.activity != null) {
            try {
                this.activity!!.startActivityForResult(intent, 0)
            }
            catch(e : Throwable) {
                Log.e(DTAG, "Unable to open App bluetooth settings: $e")
            }
        }
        else {
            Log.e(DTAG, "Request to get App camera settings while fragment or activity not set!")
        }
    }

    private fun showMainSettings() {
        // When Bluetooth is off we can redirect the user to the Bluetooth settings
        val intent : Intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)

        if (this?.fragment != null) {
            try {
                this.fragment!!.startActivityForResult(intent, 0)
            }
            catch(e : Throwable) {
                // Failed to open Bluetooth settings
            }
        }
        else if (this?.activity != null) {
            try {
                this?.activity!!.startActivityForResult(intent, 0)
            }
            catch(e : Throwable) {
                // Failed to open Bluetooth settings
            }
        }
        else {
            Log.e(DTAG, "Request to get App Bluetooth settings while fragment or activity not set!")
        }
    }

    /**
     * Ignores l and keeps the internal listener, so settings and request events always reach this
     * view.
     */
    override fun setListener(l: CriticalPermissionsListener): BluetoothPermission {
        // We are our own critical permissions listener...
        return this
    }

    /**
     * Must be called before request() to take effect. With the default false, the pre-rationale is
     * never shown.
     */
    fun setUsePreRationale(v: Boolean) : BluetoothPermission {
        usePreRationale = v
        return this
    }
}
