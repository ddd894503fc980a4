/*
 * Wraps one permission view chosen by Android version: API 31 (S) and later inflate the Bluetooth
 * layout, and earlier versions inflate the location layout. The wrapper adds that view as a child
 * and forwards its behavior, request and setup calls to it.
 */
package com.lanvalio.bic.panelist.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.lanvalio.appkit.view.CriticalPermissions
import com.lanvalio.bic.panelist.R

internal class BlePermission @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CoordinatorLayout.AttachedBehavior {

    private val permission: CriticalPermissions

    init {
        val layoutResId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            R.layout.ble_bluetooth_permission
        } else {
            R.layout.ble_location_permission
        }

        // The layout's root must be a CriticalPermissions or the cast throws. attachToRoot is
        // false, so addView is what attaches it.
        permission = LayoutInflater.from(context).inflate(layoutResId, this, false)
                as CriticalPermissions

        addView(permission)
    }

    /**
     * Lets a parent CoordinatorLayout use the inner view's behavior.
     */
    override fun getBehavior(): CoordinatorLayout.Behavior<View> = permission.getBehavior()

    fun request() = permission.request()

    fun setFragment(ui: Fragment) {
        permission.setFragment(ui)
    }

    fun setStatusBarDefaultColor(color: Int) {
        permission.setStatusBarDefaultColor(color)
    }

    fun setDeviceName(name: String) {
        permission.let {
            // Any other CriticalPermissions type ignores the name.
            if (it is BleLocationPermission) {
                it.setDeviceName(name)
            } else if (it is BleBluetoothPermission) {
                it.setDeviceName(name)
            }
        }
    }

    fun offsetStatusBar() {
        permission.offsetStatusBar()
    }
}
