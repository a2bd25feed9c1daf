/*
 * Lists the ways a wireless session can end: a user stop, a WirelessEndReason reported by the
 * session, or a failure with a message.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.session.WirelessEndReason

/** 无线投屏结束的原因 */
sealed class WirelessEndCause {
    /** 用户自己停止的 */
    object UserStop : WirelessEndCause() {
        /**
         * Returns display text rather than the object's name.
         */
        override fun toString(): String = "已停止"
    }

    /** 会话自己结束的（见 [reason]） */
    class Session(val reason: WirelessEndReason) : WirelessEndCause() {
        override fun toString(): String = "Session($reason)"
    }

    /** 出错结束，[message] 是错误说明 */
    data class Failure(val message: String) : WirelessEndCause()
}
