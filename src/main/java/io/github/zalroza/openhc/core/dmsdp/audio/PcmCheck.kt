/*
 * Tracks one session and returns verdicts; when declaredPcm is false, every method returns null.
 * UNPLAYABLE comes on the first unplayable PCM framing and WORKS on the 50th playable PCM packet,
 * each guarded by a sent flag. onClose checks whether a long-term focus request came without any
 * trigger for at least 10 s. It keeps no flag, so each call reports again.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 声明为 PCM 的会话的诊断：根据焦点请求、触发次数和收到的包给出 [PcmVerdict]，每种裁定只报一次。
 */
class PcmCheck(private val declaredPcm: Boolean) {
    private var firstRequestAt = -1L       // 首次焦点请求的时刻，-1 表示还没有
    private var triggers = 0
    private var playablePcm = 0L
    private var worksSent = false
    private var unplayableSent = false

    fun onFocusRequest(focusType: Int?, nowMillis: Long) {
        // Only the first type-1 focus request sets the time, so the 10 s window is measured from
        // that request.
        if (declaredPcm && focusType == LONG_TERM_FOCUS && firstRequestAt < 0) firstRequestAt = nowMillis
    }

    fun onTrigger() { triggers++ }

    /** PCM 载荷不可播放时报一次 [PcmVerdict.UNPLAYABLE]。 */
    fun onFraming(payloadCodec: AudioCodec, playable: Boolean): PcmVerdict? {
        if (!declaredPcm || unplayableSent || payloadCodec != AudioCodec.PCM || playable) return null
        unplayableSent = true
        return PcmVerdict.UNPLAYABLE
    }

    /** 可播放的 PCM 包累计到 [WORKS_PACKETS] 时报一次 [PcmVerdict.WORKS]。 */
    fun onPacket(codec: AudioCodec, playable: Boolean): PcmVerdict? {
        if (!declaredPcm || worksSent || codec != AudioCodec.PCM || !playable) return null
        // This is a pre-increment, so the 50th playable packet returns WORKS. After that,
        // worksSent stops any further counting.
        if (++playablePcm < WORKS_PACKETS) return null
        worksSent = true
        return PcmVerdict.WORKS
    }

    /** 有过焦点请求、此后至少 [WINDOW_MILLIS] 仍无触发时报 [PcmVerdict.NO_DATA_SESSION]。 */
    fun onClose(nowMillis: Long): PcmVerdict? = if (
        declaredPcm && firstRequestAt >= 0 && triggers == 0 && nowMillis - firstRequestAt >= WINDOW_MILLIS
    ) PcmVerdict.NO_DATA_SESSION else null

    companion object {
        const val WINDOW_MILLIS = 10_000L
        const val WORKS_PACKETS = 50L
        private const val LONG_TERM_FOCUS = 1
    }
}
