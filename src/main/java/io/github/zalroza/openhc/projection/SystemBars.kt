package io.github.zalroza.openhc.projection

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Shows / hides the status and navigation bars via [WindowInsetsControllerCompat].
 *
 * Bars are hidden with **transient-swipe** behavior: a swipe temporarily reveals them over content.
 * In full-screen mode content draws edge-to-edge under the hidden bars; otherwise the window keeps
 * fitting the bar insets, hides only the status bar and keeps the navigation bar visible.
 */
object SystemBars {

    /**
     * Both bar types in one mask, so a single hide/show call covers status and navigation bars
     * together.
     */
    private val BARS =
        WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars()

    /** Hide the bars: both of them in full-screen mode, otherwise only the status bar. */
    fun hide(
        window: Window,
        view: View,
        fullScreen: Boolean = true,
    ) {
        // Windowed mode keeps content inside the bar insets and leaves the cutout mode untouched.
        if (!fullScreen) {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            val controller = WindowCompat.getInsetsController(window, view)
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.statusBars())
            // Shown explicitly so leaving full-screen mode brings back a navigation bar that an
            // earlier full-screen hide removed.
            controller.show(WindowInsetsCompat.Type.navigationBars())
            return
        }
        // Draw under the system bars. SHORT_EDGES makes the fullscreen request include
        // cutout insets on Android 9+ as well.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // layoutInDisplayCutoutMode exists only from Android 9 (API 28).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            val wanted = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // The window attributes are reassigned only when the mode differs, so repeated calls
            // write nothing.
            if (attrs.layoutInDisplayCutoutMode != wanted) {
                attrs.layoutInDisplayCutoutMode = wanted
                window.attributes = attrs
            }
        }
        val controller = WindowCompat.getInsetsController(window, view)
        // Transient-swipe: a swipe temporarily reveals the bars over content.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Hide happens only after the swipe behavior is set.
        controller.hide(BARS)
    }

    /** Reveal both bars and restore the default cutout mode. */
    fun show(window: Window, view: View) {
        // Undoes full-screen hide() in reverse: bars, insets fitting, then cutout mode.
        WindowCompat.getInsetsController(window, view).show(BARS)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Resets to DEFAULT, undoing the SHORT_EDGES set by a full-screen hide().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            val wanted = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            if (attrs.layoutInDisplayCutoutMode != wanted) {
                attrs.layoutInDisplayCutoutMode = wanted
                window.attributes = attrs
            }
        }
    }
}
