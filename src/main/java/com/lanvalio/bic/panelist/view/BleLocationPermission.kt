/*
 * Configures a location permission view whose help and rationale strings are formatted with a
 * device name. The rationale is updated with that name when location is off or denied.
 */
package com.lanvalio.bic.panelist.view

import android.content.Context
import android.util.AttributeSet
import com.lanvalio.appkit.R
import com.lanvalio.appkit.view.LocationPermission

internal class BleLocationPermission @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LocationPermission(context, attrs, defStyleAttr) {

    /**
     * Must stay above init, which reads it to format the pre-rationale help.
     */
    private var mDevName = "Shaver"

    init {
        offsetStatusBar()

        // Pre-Rationale
        setUsePreRationale(true)
        setPreRationaleTitle(R.string.APPKIT_EMPTY)
        setPreRationaleHelpAppearance(com.lanvalio.bic.panelist.R.style.AppPermissions_PreRationale_Help)
        setPreRationaleHelp(
            com.lanvalio.bic.panelist.R.string.BLE_LOCATION_EXPLANATION_FMT,
            mDevName
        )
        setPreRationaleIcon(com.lanvalio.bic.panelist.R.drawable.ic_location_bluetooth_permission_orange)

        // Rationale
        setRationaleTitle(R.string.APPKIT_EMPTY)
    }

    override fun setLocationOff() = this.also {
        // The superclass update runs first, then the rationale is set, the reverse of the
        // Bluetooth view's order.
        super.setLocationOff()
        setRationale(com.lanvalio.bic.panelist.R.string.BLE_LOCATION_ENABLE_RATIONALE_FMT, mDevName)
    }

    override fun setLocationDenied() = this.also {
        super.setLocationDenied()
        setRationale(com.lanvalio.bic.panelist.R.string.BLE_LOCATION_RATIONALE_FMT, mDevName)
    }

    /**
     * Returns this for chaining. The help text built in init keeps the name it had then.
     */
    fun setDeviceName(name: String) = this.also {
        mDevName = name
    }

}
