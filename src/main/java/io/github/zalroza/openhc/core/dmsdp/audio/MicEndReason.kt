/*
 * Reasons a microphone session ends, each with a display label.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/** 麦克风会话结束原因。 */
enum class MicEndReason(val label: String) {
    PEER_TEARDOWN("手机拆除"),
    REPLACED("手机开了新的麦克风会话"),
    PEER_CLOSED("手机关掉了麦克风连接"),
    LISTEN_FAILED("车机开不了端口"),
    SESSION_CLOSED("整个连接结束"),
}
