/*
 * Holds one immutable snapshot of the wireless session for the UI: its phase and step, the pairing
 * codes, the nested projection state, a notice and the reconnect flags. Two derived getters read
 * from these fields, and toString gives a log summary.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.connection.ConnectionUiState

data class WirelessUiState(
    val phase: WirelessPhase = WirelessPhase.IDLE,
    val step: WirelessStep? = null,
    val qrCode: String? = null,
    val pinCode: String? = null,
    val projection: ConnectionUiState = ConnectionUiState(),
    val notice: WirelessNotice? = null,
    val attempt: Int = 0,
    val active: Boolean = false,
    val addressMismatch: Boolean = false,
    val autoReconnect: Boolean = false,
    /** 当前广播状态;可为 null。 */
    val beacon: BeaconStatus? = null,
    /** 不等待自动回连的原因;可为 null。 */
    val autoHold: AutoHold? = null,
    /** 手机是否已连接 */
    val phoneConnected: Boolean = false,
    /** 是否为直连。 */
    val direct: Boolean = false,
) {
    /**
     * Delegates to the nested projection state, so it changes only when a new projection is copied
     * in.
     */
    val inputReady get() = projection.inputReady

    /**
     * 等待回连：会话处于活动状态、开启了自动回连，且手机尚未连上。
     */
    val waitingForReconnect get() = active && autoReconnect && !phoneConnected

    /**
     * 诊断摘要：二维码 / 连接码只标出有无，不输出内容。
     */
    override fun toString(): String = buildString {
        append("WirelessUiState(")
        append("phase=$phase, ")
        append("step=$step, ")
        append("attempt=$attempt, ")
        append("active=$active, ")
        append("notice=$notice, ")
        append("二维码=${if (qrCode != null) "有" else "无"}, ")
        append("连接码=${if (pinCode != null) "有" else "无"}, ")
        // Prints only the projection's phase, not the whole nested state.
        append("投屏=${projection.phase}, ")
        append("自动回连=$autoReconnect, ")
        append("直连=$direct, ")
        append("广播=$beacon, ")
        // The last entry has no trailing separator; addressMismatch and phoneConnected are not
        // printed.
        append("不等的原因=$autoHold")
        append(")")
    }
}
