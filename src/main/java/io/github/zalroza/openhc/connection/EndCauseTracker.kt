/*
 * Records the first ending event of one attempt and reports it through result(). Every method
 * locks the same instance, so result() sees whichever event won.
 */
package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.session.EndReason
import io.github.zalroza.openhc.platform.usb.WiredEndReason

/**
 * 第一个结束事件冻结结果, 之后的事件被忽略。回调可能来自不同线程, 因此用 synchronized
 * 保持单赢者语义。
 */
class EndCauseTracker {
    private var first: EndCause? = null

    @Synchronized
    fun onUserStop() { first = first ?: EndCause.UserStop }

    /** 本地停止 (LocalStop) 不作为结束原因记录。 */
    @Synchronized
    fun onSessionEnded(reason: EndReason) {
        if (first == null && reason !is EndReason.LocalStop) first = EndCause.Session(reason)
    }

    @Synchronized
    fun onWiredEnded(reason: WiredEndReason, detail: String?) {
        // A STOPPED wired end, like a LocalStop session end, leaves the slot empty for a later
        // cause.
        if (first == null && reason != WiredEndReason.STOPPED) first = EndCause.Wired(reason, detail)
    }

    @Synchronized
    fun onFailure(message: String) { first = first ?: EndCause.Failure(message) }

    /**
     * If nothing was recorded, including the case where only ignored stops arrived, the result is
     * UserStop.
     */
    @Synchronized
    fun result(): EndCause = first ?: EndCause.UserStop
}
