/*
 * Launches the main UI after a boot broadcast and watches, through activity lifecycle callbacks,
 * whether MainActivity reaches the front. start records PENDING, registers the callbacks,
 * launches, then schedules check after CHECK_DELAY_MS; check may relaunch and reschedule, or hands
 * inFront and everShown to BootStartPolicy for the final outcome. finish runs once, guarded by
 * done: it cancels queued checks, unregisters, saves the outcome and finishes the broadcast's
 * PendingResult. That result is also released early when MainActivity first resumes.
 */
package io.github.zalroza.openhc.startup

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.github.zalroza.openhc.MainActivity
import io.github.zalroza.openhc.platform.log.Log

/**
 * Watch a boot-launched hand-off until the Activity reaches the front, retrying once, and record
 * the outcome.
 */
internal class BootLaunchWatch(
    private val app: Context,
    private val pending: BroadcastReceiver.PendingResult?,
) : Application.ActivityLifecycleCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when app is not an Application; then no callbacks are registered and inFront stays
     * false.
     */
    private val application = app as? android.app.Application
    /**
     * Both times are taken once at construction, so the PENDING record and the final record share
     * them.
     */
    private val atMillis = System.currentTimeMillis()
    private val sinceBootMillis = SystemClock.elapsedRealtime()
    /** Install time of this APK, stamped onto every record. */
    private val installStamp = BootStart.installedAtMillis(app)
    private var inFront = false
    private var everShown = false
    private var retried = false
    /**
     * Kept apart from done because the broadcast can be released on the first resume while checks
     * go on.
     */
    private var released = false
    private var done = false

    fun start() {
        val boot = if (BootStartPolicy.isFreshBoot(sinceBootMillis)) {
            "系统刚启动"
        } else {
            "系统已运行 ${sinceBootMillis / 60_000} 分钟"
        }
        val overlay = if (BootStart.canDrawOverlays(app)) "有" else "没有"
        Log.i(TAG, "收到开机广播（$boot），打开界面；悬浮窗权限：$overlay，安卓 API ${Build.VERSION.SDK_INT}")
        // Recording a pending outcome up front means a process killed mid-check still leaves a record.
        record(BootOutcome.PENDING)
        application?.registerActivityLifecycleCallbacks(this)
        if (!open()) {
            finish(BootOutcome.FAILED)
            return
        }
        // If open fails, finish has already run and no check is scheduled.
        handler.postDelayed({ check() }, CHECK_DELAY_MS)
    }

    private fun open(): Boolean = try {
        app.startActivity(BootStart.launchIntent(app))
        true
    } catch (error: RuntimeException) {
        Log.e(TAG, "打开界面失败", error)
        false
    }

    private fun check() {
        if (done) return
        if (BootStartPolicy.shouldRetry(inFront, retried)) {
            retried = true
            Log.w(TAG, "界面不在前台（${if (everShown) "打开过、被盖住了" else "没出来"}），再开一次")
            // The relaunch result is ignored; the next check judges the outcome either way.
            open()
            handler.postDelayed({ check() }, CHECK_DELAY_MS)
            return
        }
        finish(BootStartPolicy.outcome(inFront, everShown, Build.VERSION.SDK_INT, BootStart.canDrawOverlays(app)))
    }

    private fun finish(outcome: BootOutcome) {
        if (done) return
        done = true
        // Drops any queued check from this handler, since only finish ends the watch.
        handler.removeCallbacksAndMessages(null)
        application?.unregisterActivityLifecycleCallbacks(this)
        record(outcome)
        Log.i(TAG, "开机打开界面的结果：$outcome")
        releaseBroadcast()
    }

    private fun releaseBroadcast() {
        if (!released) {
            released = true
            // pending is null when no broadcast result was held; the released flag keeps
            // PendingResult.finish from being called twice.
            pending?.finish()
        }
    }

    private fun record(outcome: BootOutcome) {
        try {
            BootStart.saveRecord(app, BootRecord(atMillis, sinceBootMillis, outcome, installStamp))
        } catch (error: RuntimeException) {
            // A failed save must not escape the hand-off.
            Log.w(TAG, "记录开机结果失败：${error.message}")
        }
    }

    // Only MainActivity counts as the UI being in front.

    override fun onActivityResumed(activity: Activity) {
        if (activity !is MainActivity) return
        inFront = true
        everShown = true
        releaseBroadcast()
    }

    override fun onActivityPaused(activity: Activity) {
        // Pausing clears inFront but leaves everShown set, so a later check can tell a window that
        // was covered from one that never appeared.
        if (activity is MainActivity) inFront = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private companion object {
        const val TAG = "OpenHC-Boot"
        const val CHECK_DELAY_MS = 4_000L
    }
}
