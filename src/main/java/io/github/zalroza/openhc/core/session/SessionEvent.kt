/*
 * Defines the events the session core reports to the platform shell: state changes, connection
 * lifecycle and diagnostics. Because `SessionEvent` implements `SessionOutput`, these events can
 * be returned in the same output lists as the actions produced by the `SessionLogic` callbacks.
 * Every subclass overrides `toString` so that logging an event gives a short readable line.
 * Payloads that should not appear in logs are left out of that text.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.auth.AuthMode
import io.github.zalroza.openhc.core.dmsdp.KeepAliveMode

/** 会话对壳层发出的事件：状态变化、连接生命周期、需要排障时的原因。 */
sealed class SessionEvent : SessionOutput {
    /** 某一层开始执行认证。 */
    class AuthStarted(val mode: AuthMode) : SessionEvent() {
        override fun toString(): String = "AuthStarted($mode)"
    }
    /** 某一层认证通过；不包含密钥材料。 */
    class Authenticated(val mode: AuthMode) : SessionEvent() {
        override fun toString(): String = "Authenticated($mode)"
    }

    /** 需要展示给用户的配对码；toString 不显示内容。 */
    class ShowPinCode(val pinCode: String) : SessionEvent() {
        /**
         * The text never includes `pinCode`, so logging this event does not reveal the code. The
         * shell must read the field directly to show it to the user.
         */
        override fun toString(): String = "ShowPinCode(内容不显示)"
    }

    /** 设备会话已就绪，附带保活方式。 */
    class DeviceSessionReady(val keepAlive: KeepAliveMode) : SessionEvent() {
        override fun toString(): String = "DeviceSessionReady($keepAlive)"
    }

    /** 手机已连接，附带手机地址。 */
    class PhoneConnected(val phoneIp: String) : SessionEvent() {
        override fun toString(): String = "PhoneConnected($phoneIp)"
    }

    /** 控制面握手完成；[encrypted] 表示后续正文是否加密。 */
    class ControlHandshakeCompleted(val encrypted: Boolean) : SessionEvent() {
        /**
         * Only the flag is printed. The key material that encryption would use is not part of this
         * event.
         */
        override fun toString(): String = "ControlHandshakeCompleted(加密=$encrypted)"
    }

    /** 已协商出实际视频参数。 */
    class VideoNegotiated(val video: VideoParameters) : SessionEvent() {
        override fun toString(): String = "VideoNegotiated($video)"
    }

    /** 请求投屏，附带端口。 */
    class ProjectionRequested(val port: Int) : SessionEvent() {
        override fun toString(): String = "ProjectionRequested($port)"
    }

    /** 播放请求已被接受。 */
    object PlayAccepted : SessionEvent() {
        override fun toString(): String = "PlayAccepted"
    }

    /** 投屏已暂停。 */
    object ProjectionPaused : SessionEvent() {
        override fun toString(): String = "ProjectionPaused"
    }

    /** 视频已开始。 */
    class VideoStarted(val video: VideoParameters?) : SessionEvent() {
        /**
         * `video` may be null, in which case this prints `VideoStarted(null)`.
         */
        override fun toString(): String = "VideoStarted($video)"
    }

    /** 会话因明确原因结束。 */
    class Ended(val reason: EndReason) : SessionEvent() {
        override fun toString(): String = "Ended($reason)"
    }

    /** 按层级归类的排障诊断消息。 */
    class Diagnostic(val layer: SessionLayer, val message: String) : SessionEvent() {
        override fun toString(): String = "Diagnostic($layer: $message)"
    }

    /** 控制面监听已就绪，附带本机端口。 */
    class ControlListening(val port: Int) : SessionEvent() {
        override fun toString(): String = "ControlListening($port)"
    }
}
