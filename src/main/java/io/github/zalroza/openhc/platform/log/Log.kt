/*
 * Each level method passes to the private emit, which writes the line to logcat and then hands the
 * same priority, tag, message and error to the sink if one is set. The volatile sink field lets a
 * hook set on one thread be seen by later calls on any thread. A RuntimeException from the sink is
 * swallowed, so callers only ever get logcat's return value.
 */
package io.github.zalroza.openhc.platform.log

/**
 * Android 的 [android.util.Log] 包装：每条日志先写进 logcat，再转发给可选的 [sink]。
 *
 * [sink] 是弱耦合的接口钩子（默认无人订阅 = 与直接调用 [android.util.Log] 行为一致），
 * 由嵌入方按需接上，例如把日志落盘；其余调用点只写 `Log.d(...)` 即可。
 */
object Log {
    /** 每条日志转发到的钩子；为 null 时只写 logcat。 */
    @Volatile
    var sink: Sink? = null

    /** 钩子的契约：与 logcat 同步收到同一条行。 */
    fun interface Sink {
        /**
         * The sink gets the bare message; the stack trace text is only added for logcat, so the
         * Throwable arrives here as its own argument.
         */
        fun record(priority: Int, tag: String, message: String, error: Throwable?)
    }

    fun v(tag: String, message: String): Int = emit(android.util.Log.VERBOSE, tag, message, null)

    fun d(tag: String, message: String): Int = emit(android.util.Log.DEBUG, tag, message, null)

    fun i(tag: String, message: String): Int = emit(android.util.Log.INFO, tag, message, null)

    fun w(tag: String, message: String): Int = emit(android.util.Log.WARN, tag, message, null)

    fun w(tag: String, message: String, error: Throwable): Int =
        emit(android.util.Log.WARN, tag, message, error)

    fun e(tag: String, message: String): Int = emit(android.util.Log.ERROR, tag, message, null)

    fun e(tag: String, message: String, error: Throwable): Int =
        emit(android.util.Log.ERROR, tag, message, error)

    /**
     * 先给 logcat 发一份，再把**同一条行**交给 [sink]：返回值是 logcat 的返回值。
     * 转发是**尽力而为**的副路，钩子抛的 [RuntimeException] 只丢这一条。
     */
    private fun emit(priority: Int, tag: String, message: String, error: Throwable?): Int {
        val result = if (error == null) {
            android.util.Log.println(priority, tag, message)
        } else {
            // With an error, logcat gets one println: the message, a newline, then the stack trace
            // text.
            android.util.Log.println(priority, tag, message + "\n" +
                    android.util.Log.getStackTraceString(error))
        }
        try {
            // If sink is null the safe call skips forwarding, which matches plain logcat logging.
            sink?.record(priority, tag, message, error)
        } catch (e: RuntimeException) {
            // 尽力而为：钩子出错不影响日志本身。
        }
        return result
    }
}
