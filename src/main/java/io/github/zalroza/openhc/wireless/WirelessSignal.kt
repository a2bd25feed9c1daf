/*
 * Defines the closed set of signals the wireless side sends to the screen. Because the class is
 * sealed, a `when` over a WirelessSignal can cover every case without an else branch.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.core.session.WirelessEvent

/** 无线投屏给 screen 的信号。 */
sealed class WirelessSignal {
    /**
     * 一次投屏尝试起步。autoReconnect = 这一次准备走重连路径，
     * 告诉 screen "这一次准备走哪条"。
     */
    data class AttemptStarted(
        val attempt: Int,
        val addressMismatch: Boolean = false,
        val autoReconnect: Boolean = false,
        val direct: Boolean = false,
    ) : WirelessSignal()

    data class AutoHoldChanged(val hold: AutoHold?) : WirelessSignal()

    /**
     * Session and Wireless are plain classes, not data classes, so two instances compare by
     * identity rather than by the wrapped event.
     */
    class Session(val event: SessionEvent) : WirelessSignal()

    class Wireless(val event: WirelessEvent) : WirelessSignal()

    /** 视频实际宽高。 */
    data class VideoSize(val width: Int, val height: Int) : WirelessSignal()

    data class Beacon(val status: BeaconStatus) : WirelessSignal()

    /** 解码出了问题，detail 是说明。 */
    data class DecoderProblem(val detail: String) : WirelessSignal()

    data class AttemptFinished(val cause: WirelessEndCause) : WirelessSignal()

    /** 用户点了停止。 */
    object StopRequested : WirelessSignal()

    data class Blocked(val notice: WirelessNotice) : WirelessSignal()
}
