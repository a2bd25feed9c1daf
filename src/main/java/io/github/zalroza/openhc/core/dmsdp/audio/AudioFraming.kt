/*
 * Holds the outcome of one successful framing probe: how each frame and its RTP payload are
 * wrapped, the codec, PT, SSRC and first payload lengths, and copies of the raw and payload head
 * bytes. toString folds all of this into one description, deriving the bus label from the SSRC
 * through AudioBus.of.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

import io.github.zalroza.openhc.core.common.toHex

/**
 * 一次成功的分帧探测交代了什么。只读、只解释。
 */
class AudioFraming(
    val frame: String,
    val frameEncrypted: Boolean,
    val payloadEncrypted: Boolean,
    val payloadCodec: AudioCodec,
    val leadingFrames: Int,
    val payloadType: Int,
    val ssrc: Long,
    val rtpHeader: String,
    val payloadLengths: List<Int>,
    val playable: Boolean,
    head: ByteArray,
    payloadHead: ByteArray,
) {
    /**
     * Both byte arrays are copied on the way in and on every read, so callers cannot change the
     * stored bytes.
     */
    private val headBytes = head.copyOf()
    val head: ByteArray get() = headBytes.copyOf()
    private val payloadHeadBytes = payloadHead.copyOf()
    val payloadHead: ByteArray get() = payloadHeadBytes.copyOf()
    override fun toString(): String {
        // Joins three parts. For example, frameEncrypted true, payloadEncrypted false and
        // leadingFrames 2 give the IV16 ciphertext-frame text, then the plain-payload text, then a
        // note about skipping 2 non-RTP frames. With leadingFrames 0, the third part adds nothing.
        val wrap = (if (frameEncrypted) "整帧 IV16+密文，解开是 RTP" else "帧内直接是 RTP") +
                (if (payloadEncrypted) "，RTP 载荷又是 IV16+密文" else "，RTP 载荷不再加密") +
                (if (leadingFrames > 0) "，开头跳过 $leadingFrames 帧非 RTP" else "")
        return "分帧=$frame（$wrap），载荷 ${payloadCodec.label}，PT=$payloadType，SSRC=$ssrc" +
                "（${AudioBus.label(AudioBus.of(ssrc))}），RTP 头 $rtpHeader，前几包载荷 " +
                "${payloadLengths.joinToString("/")} 字节，可播放=${if (playable) "是" else "否（像噪声，静音）"}，" +
                "原始前 ${headBytes.size} 字节=${headBytes.toHex()}，" +
                "载荷前 ${payloadHeadBytes.size} 字节=${payloadHeadBytes.toHex()}"
    }
}
