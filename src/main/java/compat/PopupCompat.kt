/*
 * Sets a popup's elevation and does nothing below API 21, where PopupWindow lacks it.
 */
package compat

import android.os.Build
import android.widget.PopupWindow

object PopupCompat {
    fun setElevation(popup: PopupWindow, elevation: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popup.elevation = elevation
    }
}
