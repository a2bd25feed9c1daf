/*
 * On each call, feeds the current wired and wireless connection state to a SilentSurfaceTracker.
 * When the tracker returns an alert, it logs it and starts MainActivity with the show-projection
 * intent from the application context. The tracker is created once per instance, so anything it
 * remembers carries over between onStateChanged calls.
 */
package io.github.zalroza.openhc.startup

import android.os.Build
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.wireless.WirelessUiState

/**
 * 开机静默连接时，连接有了进展而界面不在前台，就把界面带到前台。
 */
class ProjectionSurfacer(private val app: OpenHcApp) {

    private val tracker = SilentSurfaceTracker()

    fun onStateChanged() {
        val wired = app.connection.state.value
        // Until the wireless component has been created, a default WirelessUiState is observed.
        val wireless = app.wirelessIfCreated?.state?.value ?: WirelessUiState()
        // A null result returns at once, so nothing is logged or started. The silentEffective
        // check is handed over as a lambda for the tracker to call.
        val alert = tracker.observe(
            uiVisible = app.uiVisibility.visible,
            wiredPhase = wired.phase,
            wiredAttempt = wired.attempt,
            wirelessPhase = wireless.phase,
            wirelessStep = wireless.step,
            wirelessAttempt = wireless.attempt,
        ) { BootStart.silentEffective(app) } ?: return

        // Below API 29 no overlay permission is needed. The start is attempted either way;
        // overlayGranted only changes the log text.
        val overlayGranted = !BootStartPolicy.overlayRequired(Build.VERSION.SDK_INT) || BootStart.canDrawOverlays(app)
        val leg = if (alert.wireless) "无线" else "有线"
        Log.i(
            BootStart.TAG,
            "开机静默连接：${leg}第 ${alert.attempt} 次连接 ${alert.what}，界面不在前台，带到前台" +
                if (overlayGranted) "" else "（没有悬浮窗权限，多半被系统拦下）",
        )
        try {
            // surfaceIntent carries FLAG_ACTIVITY_NEW_TASK, which a start from a non-Activity
            // context needs. Any runtime exception is only logged as a warning.
            app.startActivity(BootStart.surfaceIntent(app))
        } catch (e: RuntimeException) {
            Log.w(BootStart.TAG, "带不到前台：${e.javaClass.simpleName}：${e.message}")
        }
    }
}
