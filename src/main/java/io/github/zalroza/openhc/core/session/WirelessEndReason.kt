/*
 * Describes why a wireless session ended. Each `toString` gives a readable reason, and `Failed`
 * includes its step's label and detail.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.AuthFailure

sealed class WirelessEndReason {
    object LocalStop : WirelessEndReason() {
        override fun toString(): String = "本机停止"
    }

    class Failed(val step: WirelessStep, val detail: String) : WirelessEndReason() {
        override fun toString(): String = "${step.label}失败（$detail）"
    }

    class AuthFailed(val failure: AuthFailure) : WirelessEndReason() {
        override fun toString(): String = "认证失败（$failure）"
    }

    /**
     * `needsPairing` defaults to false and does not appear in the printed text.
     */
    class ReconnectFailed(val detail: String, val needsPairing: Boolean = false) : WirelessEndReason() {
        override fun toString(): String = "主动回连没成（$detail）"
    }

    /** 有线会话的结束原因。 */
    class Wired(val reason: EndReason) : WirelessEndReason() {
        /**
         * Prints the wrapped wired `EndReason` unchanged, with no extra prefix.
         */
        override fun toString(): String = reason.toString()
    }

    class InternalError(val message: String) : WirelessEndReason() {
        override fun toString(): String = "内部错误（$message）"
    }
}
