/*
 * Holds the per-step timeouts for wireless connection and reconnection as one immutable value; any
 * argument left out takes its default.
 */
package io.github.zalroza.openhc.core.session

/**
 * 无线连接各步骤的超时（毫秒）。每项都必须为正，否则构造时直接报错。
 */
class WirelessTimeouts(
    val authChannelAcceptMillis: Long = 5_000L,
    val authMillis: Long = 120_000L,
    val networkStartMillis: Long = 10_000L,
    val phoneJoinMillis: Long = 20_000L,

    val reconnectAuthConnectMillis: Long = 9_000L,
    val reconnectAnswerMillis: Long = 20_000L,
    val reconnectConfirmMillis: Long = 120_000L,
) {
    init {
        // A single check covers all seven fields, so the message does not say which value was zero
        // or negative.
        require(
            authChannelAcceptMillis > 0 && authMillis > 0 && networkStartMillis > 0 &&
                phoneJoinMillis > 0 && reconnectAuthConnectMillis > 0 &&
                reconnectAnswerMillis > 0 && reconnectConfirmMillis > 0,
        ) { "超时必须为正" }
    }
}
