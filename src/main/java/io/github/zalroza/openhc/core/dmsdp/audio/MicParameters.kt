/*
 * Holds a mic data session's audio format and derives byte sizes from it. sameFormat compares only
 * the format fields and ignores the session ID and the raw parameter string.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 麦克风数据会话的参数。
 */
class MicParameters(
    /** 数据会话 ID。 */
    val dataSessionId: String,
    val sampleRate: Int,       // Hz
    val channels: Int,         // 声道数
    val bitsPerSample: Int,    // 每个样本的位数
    val codec: MicCodec,
    /** 参数原串。 */
    val parameters: String
) {
    companion object {
        const val CHUNKS_PER_SECOND = 50
    }

    /** 每块多少字节（每秒 [CHUNKS_PER_SECOND] 块，即 20ms 一块）。 */
    val chunkBytes: Int get() = sampleRate / CHUNKS_PER_SECOND * frameBytes

    /** 一帧几字节（声道 × 样本字节）。 */
    val frameBytes: Int get() = channels * bitsPerSample / 8

    /** 采样率、声道、位深和编码都相同。 */
    fun sameFormat(other: MicParameters): Boolean =
        sampleRate == other.sampleRate && channels == other.channels
            && bitsPerSample == other.bitsPerSample && codec == other.codec

    override fun toString() =
        "麦克风会话 $dataSessionId（${sampleRate}Hz / $channels 声道 / $bitsPerSample 位，${codec.label}）"
}
