/*
 * Runs the silent-start decision when a boot broadcast arrives. start() asks SilentConnectPolicy
 * for a route, then either hands off to BootLaunchWatch at once or starts the wired or wireless
 * controller and begins polling on the main looper. Each check() builds a SilentSnapshot from both
 * controllers and lets SilentConnectPolicy.check turn it into a verdict: keep polling, switch to
 * the wired route, settle in the background, or open the UI. route, startedAt and done are shared
 * between start() and the posted checks. A PENDING record is saved when waiting starts, and the
 * settled outcome is saved later with the same stamps.
 */
package io.github.zalroza.openhc.startup

import android.content.BroadcastReceiver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import io.github.zalroza.openhc.IdentityLoader
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.net.VpnConsent
import io.github.zalroza.openhc.wireless.WirelessNetworkPlan

/**
 * 开机静默连接的值班员。
 *
 * 开机时先把路线定下：缺前提就直接打开界面；否则在后台开始有线或无线的等待，
 * 每隔 [SilentConnectPolicy.POLL_MS] 看一次两个控制器的状态，直到它们在后台等起来
 * （不打开界面），或者等不起来、超过 [SilentConnectPolicy.SETTLE_LIMIT_MS]（改为打开界面）。
 * 用不了无线时改走有线路线，重新计时。
 */
class SilentBootWatch(
    private val app: OpenHcApp,
    private val pending: BroadcastReceiver.PendingResult?,
) {
    /**
     * Posted checks run on the main looper, one after another, so they read and update route,
     * startedAt and done in sequence.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The wall-clock and since-boot times are captured once, at construction, and go into every
     * record saved by record(), so PENDING and the final outcome carry the same stamps.
     */
    private val atMillis = System.currentTimeMillis()
    private val sinceBootMillis = SystemClock.elapsedRealtime()
    /** 安装时间，随开机记录一起保存（见 [BootStart.installedAtMillis]）。 */
    private val installStamp = BootStart.installedAtMillis(app)
    /** 时限从开始等待时起算。 */
    private var startedAt = 0L
    /** 开机这一回的路线。改等插线时会覆盖它，落盘按这个来。 */
    private var route = BootRoute.OPEN_UI
    /**
     * Set by openUi() or by a background settle; a check() that is already posted tests it first
     * and returns, so nothing runs after the watch has ended.
     */
    private var done = false

    fun start() {
        // Integer division gives whole minutes, e.g. 185_000 ms logs as 3 minutes; this is only
        // used when isFreshBoot is false.
        val uptime = if (BootStartPolicy.isFreshBoot(sinceBootMillis)) "系统刚启动"
        else "系统已运行 ${sinceBootMillis / 60_000} 分钟"
        // The route is computed inside the log message and stored through also, so the route that
        // is logged and the route that is acted on are the same value.
        Log.i(
            TAG,
            "收到开机广播（$uptime），开机静默连接开着：" +
                "${route().also { route = it }}，安卓 API ${Build.VERSION.SDK_INT}",
        )
        if (route.opensUi) {
            openUi("后台等缺前提（$route）")
            return
        }
        // PENDING is saved before either controller starts, so a boot that never reaches a verdict
        // still leaves a record.
        record(BootOutcome.PENDING)
        // 有线路线在这里开始等插线；无线路线交给无线控制器。
        if (route == BootRoute.SILENT_WIRED) startWired() else app.wireless.onSilentBoot()
        // The deadline clock starts only after the controller has been started, not at
        // construction.
        startedAt = SystemClock.elapsedRealtime()
        handler.postDelayed(::check, SilentConnectPolicy.POLL_MS)
    }

    private fun route(): BootRoute = SilentConnectPolicy.route(
        silent = true,
        waitForCable = BootStart.waitForCable(app),
        identityLoaded = IdentityLoader.load(app) is IdentityLoader.Result.Loaded,
        vpnGranted = VpnConsent.isGranted(app),
        wirelessPermissionsGranted = BootStart.wirelessPermissionsGranted(app),
        hotspotSupported = WirelessNetworkPlan.hotspotSupported(Build.VERSION.SDK_INT),
    )

    private fun startWired() {
        // 先让无线让出，再开始有线连接。
        app.wireless.yieldToWired()
        app.connection.start()
    }

    private fun check() {
        if (done) return
        // deadlineReached turns true once SETTLE_LIMIT_MS has passed since startedAt; with 250 ms
        // polls and a 5_000 ms limit, that is roughly the 20th poll.
        val settled = SilentConnectPolicy.check(
            route = route,
            s = snapshot(),
            deadlineReached = SystemClock.elapsedRealtime() - startedAt >= SilentConnectPolicy.SETTLE_LIMIT_MS,
        )
        when (settled) {
            SilentCheck.PENDING -> handler.postDelayed(::check, SilentConnectPolicy.POLL_MS)
            SilentCheck.OPEN_UI -> openUi("后台等没建立起来（${snapshotText()}）")
            // 这台车机用不了无线：改走有线路线，在后台等插线，并重新计时。
            SilentCheck.WIRED_INSTEAD -> {
                // Only VPN consent decides the fallback route, because route() already required a
                // loaded identity before it chose SILENT_WIRELESS.
                route = SilentConnectPolicy.wiredRoute(VpnConsent.isGranted(app))
                // If the fallback route needs the UI, the watch ends here and the wired controller
                // is never started.
                if (route.opensUi) {
                    openUi("用不了无线，改等插线也缺前提（$route）")
                    return
                }
                Log.i(TAG, "开机静默连接：这台车机用不了无线，改在后台等插线")
                startWired()
                // Restarting the clock gives the wired wait its own full SETTLE_LIMIT_MS instead
                // of whatever time the wireless wait left.
                startedAt = SystemClock.elapsedRealtime()
                handler.postDelayed(::check, SilentConnectPolicy.POLL_MS)
            }
            SilentCheck.WAITING, SilentCheck.STANDBY -> {
                done = true
                // After a WIRED_INSTEAD switch, route is the wired one, so the saved outcome
                // follows the route that was actually waited on.
                SilentConnectPolicy.outcome(route, settled)?.let(::record)
                Log.i(TAG, "开机静默连接：$settled（${snapshotText()}），不打开界面")
                // 后台已经接住了：交还开机广播。
                pending?.finish()
            }
        }
    }

    /**
     * Each side counts as waiting only when wantsForeground and serviceInForeground are both true,
     * so a service that was requested but is not yet in the foreground still reads as not waiting.
     */
    private fun snapshot(): SilentSnapshot {
        val connection = app.connection
        val conn = connection.state.value
        val wireless = app.wireless
        val wir = wireless.state.value
        return SilentSnapshot(
            wiredWaiting = connection.wantsForeground && connection.serviceInForeground,
            wiredBlocked = !conn.active && conn.notice != null && !connection.wantsForeground,
            wirelessWaiting = wireless.wantsForeground && wireless.serviceInForeground,
            wirelessHold = wir.autoHold,
        )
    }

    /**
     * Takes a fresh snapshot for the log text, so the text can differ from the snapshot the
     * verdict used if state changed between the two reads.
     */
    private fun snapshotText(): String {
        val s = snapshot()
        val wired = if (s.wiredWaiting) "在等" else if (s.wiredBlocked) "开始不了" else "没在等"
        val wireless = if (s.wirelessWaiting) "在等"
        else "没在等（${s.wirelessHold ?: "还没判断"}）"
        return "有线 $wired，无线 $wireless"
    }

    private fun openUi(why: String) {
        done = true
        // Drops any queued check, so no poll runs after control passes to BootLaunchWatch, which
        // receives the pending broadcast result instead of it being finished here.
        handler.removeCallbacksAndMessages(null)
        Log.i(TAG, "开机静默连接：$why，改为打开界面")
        BootLaunchWatch(app, pending).start()
    }

    private fun record(outcome: BootOutcome) {
        // Only RuntimeException is caught.
        try {
            BootStart.saveRecord(
                app,
                BootRecord(
                    atMillis,
                    sinceBootMillis,
                    outcome,
                    installStamp,
                ),
            )
        } catch (e: RuntimeException) {
            // 记录失败不能拖垮开机这一下。
            Log.w(TAG, "记录开机结果失败：${e.message}")
        }
    }

    private companion object {
        const val TAG = "OpenHC-Boot"
    }
}
