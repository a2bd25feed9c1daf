/*
 * Defines the closed set of ways an attempt can end, as recorded by EndCauseTracker. UserStop is a
 * single object, Session compares by identity, and Wired and Failure compare by value.
 */
package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.session.EndReason
import io.github.zalroza.openhc.platform.usb.WiredEndReason

// 一次尝试结束的原因。
sealed class EndCause {
    /** 用户主动停止。 */
    object UserStop : EndCause() {
        override fun toString() = "已停止"
    }
    /** 有线链路结束。 */
    data class Wired(val reason: WiredEndReason, val detail: String?) : EndCause()
    /** 串流会话自行结束。 */
    class Session(val reason: EndReason) : EndCause() {
        /**
         * Session is not a data class, so two instances with equal reasons are not equal.
         */
        override fun toString() = "Session($reason)"
    }
    /** 本地错误。 */
    data class Failure(val message: String) : EndCause()
}
