/*
 * Checks, after a wireless connection ends, whether the car's WiFi needs turning back on, and
 * shows a prompt when the app cannot do it. onConnectionOver posts one delayed check for each
 * entry in WifiRestorePolicy.CHECK_DELAYS_MILLIS. Each check passes the current hotspot, WiFi and
 * SDK state to WifiRestorePolicy.decide and then carries out the returned action. Showing the
 * prompt registers a WiFi-state receiver, which hides the prompt again once WiFi is enabling or
 * enabled. onHotspotRequested and dismiss post their work to handler, while onConnectionOver
 * changes checks on the caller's thread.
 */
package io.github.zalroza.openhc.wireless

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import androidx.core.content.ContextCompat
import io.github.zalroza.openhc.platform.wifi.LocalHotspotOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 恢复车机 WiFi：开热点前车机 WiFi 是开着的，连接结束后按 [WifiRestorePolicy] 分几次复查；
 * WiFi 还关着就尝试打开，打不开时通过 [needsUser] 提示车主去系统里打开。
 */
class WifiRestorer(
    context: Context,
    private val handler: Handler,
    private val settingEnabled: () -> Boolean,
    private val log: (String) -> Unit,
) {
    /**
     * Uses the application context so the receiver is registered there, and falls back to the
     * given context when that is null.
     */
    private val app = context.applicationContext ?: context

    private val _needsUser = MutableStateFlow(false)
    /** 为 true 时 UI 显示提示卡片，请车主自己去系统里打开 WiFi。 */
    val needsUser: StateFlow<Boolean> = _needsUser.asStateFlow()

    /**
     * Holds the runnables posted by onConnectionOver so that cancelChecks can remove exactly those
     * from handler.
     */
    private val checks = ArrayList<Runnable>()
    /**
     * Makes sure showCard registers the receiver only once and hideCard unregisters only what was
     * registered.
     */
    private var receiverRegistered = false

    // WiFi 打开或正在打开时收起提示
    private val wifiState = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val state = intent?.getIntExtra(
                WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN
            )
            // A null intent gives a null state, which matches neither constant, so the method
            // returns here.
            if (state != WifiManager.WIFI_STATE_ENABLED && state != WifiManager.WIFI_STATE_ENABLING) return
            // Hides the card on handler, the same thread the checks use to change _needsUser and
            // receiverRegistered.
            handler.post {
                if (_needsUser.value) log("恢复车机 WiFi：WiFi 已经打开，收起提示")
                hideCard()
            }
        }
    }

    /** 一次连接结束后调用：开热点前 WiFi 开着的话，安排几次延时复查。 */
    fun onConnectionOver(userStopped: Boolean) {
        // Drops checks left over from an earlier connection so that only one schedule is ever
        // pending.
        cancelChecks()
        val hotspot = LocalHotspotOwner.existing() ?: return
        // If WiFi was off before the hotspot opened, there is nothing to restore.
        if (!hotspot.stationWasOnBeforeHotspot) return
        if (!settingEnabled()) {
            // With the setting off, the station note is cleared instead of scheduling any checks.
            hotspot.clearStationNote()
            return
        }
        val delays = WifiRestorePolicy.CHECK_DELAYS_MILLIS
        delays.forEachIndexed { i, delay ->
            val last = i == delays.lastIndex
            val check = Runnable { check(userStopped, last) }
            checks.add(check)
            handler.postDelayed(check, delay)
        }
        log("恢复车机 WiFi：连接结束（${if (userStopped) "用户停止" else "连接自己结束"}），" +
            "${delays.joinToString("/") { (it / 1000).toString() }} 秒后复查车机 WiFi")
    }

    /** 又要开热点了——排队的复查作废，收起提示 */
    fun onHotspotRequested() {
        handler.post {
            if (checks.isNotEmpty()) log("恢复车机 WiFi：又要开热点了，取消复查")
            cancelChecks()
            hideCard()
        }
    }

    /** 收起提示卡片 */
    fun dismiss() {
        handler.post {
            hideCard()
        }
    }

    private fun check(userStopped: Boolean, last: Boolean) {
        // If the hotspot owner is gone, this check does nothing and any later checks still run.
        val hotspot = LocalHotspotOwner.existing() ?: return
        val wifiIsOn = wifiEnabled()

        val decision = WifiRestorePolicy.decide(
            WifiRestorePolicy.Input(
                settingEnabled(),
                hotspot.stationWasOnBeforeHotspot,
                hotspot.busy,
                wifiIsOn,
                Build.VERSION.SDK_INT,
                userStopped,
                last
            )
        )

        // A decision marked done clears the station note, whatever the action turns out to be.
        if (decision.done) hotspot.clearStationNote()

        when (decision.action) {
            WifiRestoreAction.NONE -> {
                log("恢复车机 WiFi：不用处理（WiFi ${if (wifiIsOn) "开着" else "关着"}，热点${if (hotspot.busy) "又在用" else "没在用"}）")
                // Nothing needs doing, so any checks still queued are cancelled.
                cancelChecks()
            }

            // 打不开且已是最后一次复查时才提示车主
            WifiRestoreAction.ENABLE_WIFI -> {
                val enabled = enableWifi()
                log("恢复车机 WiFi：车机 WiFi 还关着，请求打开 = $enabled")
                // A failed attempt before the last check just waits for the next one, so the
                // prompt only appears once every retry is used up.
                if (!enabled && last) showCard()
            }

            WifiRestoreAction.ASK_USER -> {
                log("恢复车机 WiFi：车机 WiFi 没有自己回来，这个系统版本应用打不开 WiFi，提示车主去系统里打开")
                showCard()
            }

            // Keeps the later checks queued and does nothing now.
            WifiRestoreAction.CHECK_LATER -> {
            }
        }
    }

    private fun showCard() {
        _needsUser.value = true
        // When the receiver is already registered, setting the flag is enough and no second
        // registration happens.
        if (receiverRegistered) return
        try {
            // RECEIVER_NOT_EXPORTED limits delivery to system broadcasts and those from this app.
            ContextCompat.registerReceiver(
                app, wifiState, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        } catch (e: RuntimeException) {
            // When registration fails, the card stays shown until dismiss, onHotspotRequested or a
            // NONE result hides it.
            log("恢复车机 WiFi：注册不了 WiFi 开关的广播（${e.message}），提示要车主自己收起")
        }
    }

    private fun hideCard() {
        _needsUser.value = false
        if (!receiverRegistered) return
        // The flag is cleared before unregistering, so a failed unregister cannot leave it set.
        receiverRegistered = false
        try {
            // The IllegalArgumentException thrown for a receiver that is not registered is
            // ignored.
            app.unregisterReceiver(wifiState)
        } catch (ignored: IllegalArgumentException) {
        }
    }

    private fun cancelChecks() {
        // Removes each posted runnable by identity, then forgets them all.
        for (check in checks) handler.removeCallbacks(check)
        checks.clear()
    }

    private fun wifiManager(): WifiManager? =
        app.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    // 系统调用出错时当作 WiFi 关着
    private fun wifiEnabled(): Boolean = try {
        wifiManager()?.isWifiEnabled ?: false
    } catch (ignored: RuntimeException) {
        false
    }

    // 系统调用出错时当作打不开
    private fun enableWifi(): Boolean = try {
        wifiManager()?.setWifiEnabled(true) ?: false
    } catch (ignored: RuntimeException) {
        false
    }
}
