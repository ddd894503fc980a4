/*
 * Configures a camera permission view to show a pre-rationale with an empty title and the app's
 * help style. Its denied handling only defers to the superclass.
 */
package com.lanvalio.bic.panelist.view

import android.content.Context
import android.util.AttributeSet
import com.lanvalio.appkit.R
import com.lanvalio.appkit.view.CameraPermission

internal class ShaverCameraPermission @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CameraPermission(context, attrs, defStyleAttr) {

    override fun setCameraDenied() = this.also {
        super.setCameraDenied()
    }

    init {
        offsetStatusBar()

        // Pre-Rationale
        setUsePreRationale(true)
        setPreRationaleTitle(R.string.APPKIT_EMPTY)
        // Only the help style is set here; no help text is supplied.
        setPreRationaleHelpAppearance(com.lanvalio.bic.panelist.R.style.AppPermissions_PreRationale_Help)

        // Rationale
        setRationaleTitle(R.string.APPKIT_EMPTY)
    }
}
