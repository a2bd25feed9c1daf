/*
 * Describes one audio stream's format, codec and transport, fixed at construction, and renders it
 * as a one-line summary.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 一条音频流的编解码与传输信息。
 */
class AudioStreamInfo internal constructor(
    /** 逻辑数据会话名。 */
    val dataSessionId: String,
    /** 每秒采样数。 */
    val sampleRate: Int,
    val channels: Int,
    /** 每个采样几位。 */
    val bitsPerSample: Int,
    /** 请求的编解码器原值，可能没有。 */
    val requestedCodec: Int?,
    /** 数据面实际承载的编解码器。 */
    val codec: AudioCodec,
    /** 数据面传输通道 */
    val transport: AudioTransport,
    /** 参数原文。 */
    val parameters: String,
) {
    /**
     * Sample rate, channels and bits print as raw numbers; only codec and transport contribute
     * labels.
     */
    override fun toString(): String =
        "数据会话 $dataSessionId（${sampleRate}Hz / $channels 声道 / $bitsPerSample 位，" +
            "编码 ${codec.label}，${transport.label}）"

    companion object {
        /** 控制通道的会话名。 */
        const val CONTROL_SESSION_ID = "control"
    }
}
