/*
 * Lists the ways a session can end, as a sealed hierarchy so a when over EndReason can be
 * exhaustive. Cases with no data are objects. The classes carry the channel, layer, failure, mode
 * or message involved, and each toString gives display text.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.AuthFailure
import io.github.zalroza.openhc.core.dmsdp.KeepAliveMode
import io.github.zalroza.openhc.core.hisight.HiSightEndReason

/**
 * 会话结束的*原因*。
 */
sealed class EndReason {

    /**
     * A singleton for a stop requested on this side.
     */
    object LocalStop : EndReason() {
        override fun toString(): String = "本机停止"
    }

    class ProjectionEnded(val reason: HiSightEndReason) : EndReason() {
        override fun toString(): String = "投屏结束（$reason）"
    }

    class AuthFailed(val failure: AuthFailure) : EndReason() {
        override fun toString(): String = "认证失败（$failure）"
    }

    /**
     * The text uses channel.label, so this string depends on how SessionChannel labels each
     * channel.
     */
    class PeerClosed(val channel: SessionChannel, val detail: String) : EndReason() {
        override fun toString(): String = "手机关闭了${channel.label}（$detail）"
    }

    class NetworkError(val channel: SessionChannel, val message: String) : EndReason() {
        override fun toString(): String = "${channel.label}网络错误（$message）"
    }

    /**
     * A singleton, as the timeout carries no detail beyond its kind.
     */
    object ControlHandshakeTimeout : EndReason() {
        override fun toString(): String = "控制通道握手超时"
    }

    class KeepAliveTimeout(val mode: KeepAliveMode) : EndReason() {
        override fun toString(): String = "设备会话保活超时（$mode）"
    }

    /**
     * Records which SessionLayer found the bad data, along with the message.
     */
    class ProtocolError(val layer: SessionLayer, val message: String) : EndReason() {
        override fun toString(): String = "协议错误（$layer：$message）"
    }

    class VideoSinkFailed(val message: String) : EndReason() {
        override fun toString(): String = "视频输出失败（$message）"
    }

    class InternalError(val message: String) : EndReason() {
        override fun toString(): String = "内部错误（$message）"
    }
}
