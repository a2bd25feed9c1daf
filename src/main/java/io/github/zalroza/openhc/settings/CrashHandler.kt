/*
 * Installs a process-wide uncaught-exception handler that writes a crash report to the diagnostic
 * file and logcat, then passes the same thread and error on to the handler that was set before it.
 * The report holds the exception, version, thread, device, time and stack trace.
 */
package io.github.zalroza.openhc.settings

import android.os.Build
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 未捕获异常先落进诊断日志，再交还给原先的处理器。
 * 这里只**记录**，不替系统把进程续命。
 */
object CrashHandler {
    private const val TAG = "OpenHC-Crash"

    @Volatile private var installed = false
    private var previous: Thread.UncaughtExceptionHandler? = null

    /** 重复调用安全，不会把自己套成死循环。 */
    fun install(version: String) {
        // This fast check runs without the lock. The volatile flag, checked again inside the lock,
        // stops concurrent callers from wrapping the handler twice and chaining it to itself.
        if (installed) return
        synchronized(this) {
            if (installed) return
            installed = true
            previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                try {
                    record(thread, error, version)
                } catch (t: Throwable) {
                    // 记录这步自己炸了：报一声就够了，绝不再抛——否则原先的处理器根本轮不到
                    Log.w(TAG, "记录崩溃日志失败：${t.javaClass.simpleName}")
                }
                // The earlier handler runs after recording, so it still receives the crash. If
                // there was none, nothing further happens here.
                previous?.uncaughtException(thread, error)
            }
        }
    }

    internal fun record(thread: Thread, error: Throwable, version: String) {
        val message = describe(thread, error, version)
        // 无条件落盘，不受诊断日志开关影响
        DiagnosticLog.appendAlways(TAG, message)
        Log.e(TAG, message)
    }

    /** 崩溃记录的正文。 */
    internal fun describe(thread: Thread, error: Throwable, version: String): String {
        val head = buildString {
            append("闪退：").append(error.javaClass.name)
            error.message?.takeIf { it.isNotBlank() }?.let { append(": ").append(it) }
            append("\n  版本 ").append(version)
            append("\n  线程 ").append(thread.name)
            append("\n  机型 ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            append("（安卓 ").append(Build.VERSION.RELEASE)
            append(" / API ").append(Build.VERSION.SDK_INT).append('）')
            append("\n  时间 ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        }
        // The stack trace is printed into a StringWriter, so the whole trace, causes included,
        // ends up in one log entry.
        val trace = StringWriter().also { writer ->
            PrintWriter(writer).use { error.printStackTrace(it) }
        }.toString()
        return "$head\n${trace.trimEnd()}"
    }
}
