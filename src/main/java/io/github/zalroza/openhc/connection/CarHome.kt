/*
 * When the phone pauses projection, sends the attached activity's task away so the car's home
 * screen shows. Both entry points read the clock on the calling thread, then post their state
 * changes to the main looper, so those changes run in call order on one thread.
 * onDeviceSessionReady stamps the ready time and rearms the startup check. onProjectionPaused then
 * ignores only the first pause that falls within the window after that stamp. Activities are
 * expected to call attach and detach, and an activity that is finishing is never used.
 */
package io.github.zalroza.openhc.connection

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.lang.ref.WeakReference

/**
 * 手机「暂停投屏」（点了「车机」图标）时，把 OpenHC 退到后台、露出车机桌面，连接保持。
 *
 * 设备会话就绪后 [STARTUP_WINDOW_MS] 内收到的首次暂停视作启动过渡，忽略。
 */
object CarHome {
    private const val TAG = "OpenHC-CarHome"
    /** 就绪后这段时间内收到的首次 Paused 忽略，视作启动过渡。 */
    private const val STARTUP_WINDOW_MS = 5_000L

    private val main = Handler(Looper.getMainLooper())
    /**
     * Held weakly, so a destroyed activity can still be garbage-collected even if detach is never
     * called.
     */
    private var activity: WeakReference<Activity>? = null
    /** 设备会话已建立的时刻（elapsedRealtime）。0 = 未就绪。 */
    private var sessionReadyAt = 0L
    private var startupPauseSeen = false

    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    fun detach(activity: Activity) {
        // Clears only if the same instance is still held, so a late detach from an old activity
        // cannot drop a newer one.
        if (this.activity?.get() === activity) this.activity = null
    }

    /** 设备会话就绪时调用：以此为基准判断暂停是否落在启动过渡里。 */
    fun onDeviceSessionReady() {
        // The time is taken here rather than inside the posted block, so queue delay on the main
        // thread does not shift the window.
        val now = SystemClock.elapsedRealtime()
        main.post {
            sessionReadyAt = now
            // 每次就绪后重新认定首次暂停。
            startupPauseSeen = false
        }
    }

    /**
     * 手机暂停投屏。非启动过渡时，把 OpenHC 退到后台、露出车机桌面。[label] 只用于日志。
     */
    fun onProjectionPaused(label: String) {
        val now = SystemClock.elapsedRealtime()
        main.post {
            val readyAt = sessionReadyAt
            val sinceReady = now - readyAt
            // 首次暂停落在「就绪后 STARTUP_WINDOW_MS 内」→ 启动过渡，忽略；之后的暂停不再忽略。
            if (!startupPauseSeen && readyAt != 0L && sinceReady in 0..STARTUP_WINDOW_MS) {
                startupPauseSeen = true
                Log.i(TAG, "（$label）设备会话就绪后 ${sinceReady}ms 手机暂停投屏，按启动竞态忽略，不回车机桌面")
                return@post
            }
            // A pause outside the window also uses up the exemption, so a later pause inside the
            // window is not ignored.
            startupPauseSeen = true
            val live = activity?.get()?.takeIf { !it.isFinishing }
            if (live == null) {
                Log.i(TAG, "（$label）手机暂停投屏（点了「车机」图标）：OpenHC 不在前台，不用处理")
                return@post
            }
            try {
                live.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                Log.i(TAG, "（$label）手机暂停投屏（点了「车机」图标）：回车机桌面，连接保持")
            } catch (e: ActivityNotFoundException) {
                // 找不到桌面时，至少让 OpenHC 退到后台。
                Log.w(TAG, "（$label）回车机桌面失败：找不到桌面（${e.message}），改为把 OpenHC 退到后台")
                // The true argument lets the task go to the back even when this activity is not
                // its root.
                live.moveTaskToBack(true)
            }
        }
    }
}
