/*
 * Configures a Bluetooth permission view whose help and rationale text include a device name. When
 * Bluetooth is off or denied, the rationale is rebuilt with the current name.
 */
package com.lanvalio.bic.panelist.view

import android.content.Context
import android.util.AttributeSet
import com.lanvalio.appkit.R
import com.lanvalio.appkit.view.BluetoothPermission

internal class BleBluetoothPermission @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BluetoothPermission(context, attrs, defStyleAttr) {

    /**
     * Declared above init so it is already set when init formats the help text; below init it
     * would be read before being assigned.
     */
    @Suppress("PrivatePropertyName")
    private var devName = "Shaver"

    init {
        offsetStatusBar()

        // Pre-Rationale
        setUsePreRationale(true)
        setPreRationaleTitle(R.string.APPKIT_EMPTY)
        setPreRationaleHelpAppearance(com.lanvalio.bic.panelist.R.style.AppPermissions_PreRationale_Help)
        // Formatted once here with the default name, so later setDeviceName calls do not change
        // this help.
        setPreRationaleHelp(
            com.lanvalio.bic.panelist.R.string.BLE_NEARBY_EXPLANATION_FMT,
            devName
        )
        setPreRationaleIcon(com.lanvalio.bic.panelist.R.drawable.ic_nearby_accent_24dp)

        // Rationale
        setRationaleTitle(R.string.APPKIT_EMPTY)
    }

    override fun setBluetoothOff() = this.also {
        setRationale(com.lanvalio.bic.panelist.R.string.BLE_NEARBY_BLUETOOTH_ENABLE_RATIONALE_FMT, devName)
        super.setBluetoothOff()
    }

    override fun setBluetoothDenied() = this.also {
        setRationale(com.lanvalio.bic.panelist.R.string.BLE_NEARBY_RATIONALE_FMT, devName)
        super.setBluetoothDenied()
        setRationaleIcon1(com.lanvalio.bic.panelist.R.drawable.ic_nearby_error_white_24dp)
    }

    fun setDeviceName(name: String) {
        // Only affects rationale text set after this call.
        devName = name
    }
}
