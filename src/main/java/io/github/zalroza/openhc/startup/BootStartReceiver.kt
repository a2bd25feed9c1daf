/*
 * Reacts only to the boot-completed broadcast, first telling the app's scan pause and car hotspot
 * helpers to recover. It then keeps the broadcast alive with goAsync and hands the pending result
 * to either the silent watch or the launch watch.
 */
package io.github.zalroza.openhc.startup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.github.zalroza.openhc.OpenHcApp

/**
 * 开机广播接收器。
 *
 * 由 [BootStart] 在运行时启用/禁用。
 */
class BootStartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (!BootStartPolicy.isBootBroadcast(intent.action)) return
        val appContext = context.applicationContext
        // If the application is not an OpenHcApp, both recover calls are skipped and only the
        // launch watch runs.
        val app = appContext as? OpenHcApp
        // 开机后让扫描暂停和车机热点自动恢复。
        app?.scanPause?.recover("开机或点火")
        app?.carHotspotAuto?.recover("开机或点火")
        if (app != null && BootStart.isSilent(appContext)) {
            // 静默连接（目前未启用，见 BootStart.SILENT_AVAILABLE）。
            val pending = goAsync()
            SilentBootWatch(app, pending).start()
            // Returning here keeps goAsync from being called a second time for the same broadcast.
            return
        }
        val pending = goAsync()
        BootLaunchWatch(appContext, pending).start()
    }
}
