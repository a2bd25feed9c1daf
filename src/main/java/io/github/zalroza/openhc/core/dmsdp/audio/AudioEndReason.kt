package io.github.zalroza.openhc.core.dmsdp.audio

/** 音频通道结束的原因 */
enum class AudioEndReason(val label: String) {
    /** 手机发来 TEARDOWN 拆除会话 */
    PEER_TEARDOWN("手机拆除（TEARDOWN）"),

    /** 手机开了新的数据会话，上一场的音频停止 */
    REPLACED("手机开了新的数据会话"),

    /** 车机端口监听失败 */
    LISTEN_FAILED("车机开不了端口"),

    /** 整个连接结束，音频通道跟着一起结束 */
    SESSION_CLOSED("整个连接结束"),
}
