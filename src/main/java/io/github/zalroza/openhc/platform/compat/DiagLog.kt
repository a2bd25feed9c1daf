/*
 * Sends diagnostic lines to logcat with the version prefix in front, and for i, w and e also hands
 * the unprefixed text to an optional sink callback. Every call returns at once while enabled is
 * false. setVersion must run before logging for lines to carry a prefix.
 */
package io.github.zalroza.openhc.platform.compat

import android.util.Log

/**
 * 报错日志：输出到 Android 系统日志（logcat），可以另挂一个 [sink] 同时收一份。
 */
object DiagLog {

    /**
     * 写进系统日志之外再多送一份的去处（或 null）。只收 i / w / e，不带版本前缀。
     */
    @Volatile
    var sink: ((tag: String, line: String) -> Unit)? = null

    /** 关掉就全不记了。 */
    @Volatile
    var enabled: Boolean = true

    /** 版本号前缀，由 [setVersion] 钉进来（如 "v0.3.0(5) "）。 */
    @Volatile
    var versionPrefix: String = ""
        private set

    /** 以版本名和版本号组成每行日志前面的前缀。 */
    fun setVersion(name: String, code: Int) {
        versionPrefix = "v$name($code) "
    }

    // --- 走系统 Log，同时送一份给 sink。 ---

    fun i(tag: String, message: String) {
        if (!enabled) return
        Log.i(tag, versionPrefix + message)
        // The sink gets the bare message and never sees versionPrefix. The ?. call reads the
        // volatile field once, so it invokes whichever lambda was set at that moment.
        sink?.invoke(tag, message)
    }

    fun w(tag: String, message: String, t: Throwable? = null) {
        if (!enabled) return
        Log.w(tag, versionPrefix + message, t)
        // logcat gets the full stack trace through t, while the sink gets only the one-line
        // summary from describe. For example, "disk full" with an IOException carrying no message
        // becomes "disk full（IOException）".
        sink?.invoke(tag, message + describe(t))
    }

    fun e(tag: String, message: String, t: Throwable? = null) {
        if (!enabled) return
        Log.e(tag, versionPrefix + message, t)
        sink?.invoke(tag, message + describe(t))
    }

    // --- 只进系统 Log，不送 sink。 ---

    fun d(tag: String, message: String) {
        if (!enabled) return
        Log.d(tag, versionPrefix + message)
    }

    // 给 sink 的异常摘要：有 message 就带上，拿不到 message 就只给类名。
    private fun describe(t: Throwable?): String {
        if (t == null) return ""
        val msg = t.message
        if (!msg.isNullOrBlank()) {
            return "（${t.javaClass.simpleName}: $msg）"
        }
        return "（${t.javaClass.simpleName}）"
    }
}
