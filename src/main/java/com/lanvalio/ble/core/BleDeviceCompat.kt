package com.lanvalio.ble.core

import android.os.Build
import kotlin.jvm.JvmStatic

/**
 * Known quirks in BLE devices.
 *
 * It contains a list of devices that requires some additional care in the BLE stack.
 */
class BleDeviceCompat {
    private data class HighMtuModel(val brand: String, val manufacturer: String, val model: String)

    companion object {
        private val highMtuModels = listOf(
                HighMtuModel("Xiaomi", "Xiaomi", "M2002J9G"),
        )

        /**
         * True if the current device's brand, manufacturer and model match one of the known
         * high MTU models.
         */
        @JvmStatic
        val isOnHighMtuModel: Boolean by lazy {
            // Computed once per process by lazy; Build values do not change while running.
            val currentDevice = HighMtuModel(Build.BRAND ?: "", Build.MANUFACTURER ?: "", Build.MODEL ?: "")
            // Data class equality needs exact, case-sensitive matches of brand, manufacturer and
            // model.
            highMtuModels.any { it == currentDevice }
        }
    }
}
