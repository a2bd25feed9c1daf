/*
 * Builds the JSON mic profile that is sent to the phone. The constructor rejects sample rates
 * outside 8000–48000 and channel counts other than 1 or 2, so json only has to map the channel
 * count to a channel code.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 麦克风 Profile：发给手机的参数 JSON。
 *
 * channel 16=单声道，12=双声道；format 1=PCM 16bit。
 */
class MicProfile(
    val sampleRate: Int,
    val channels: Int,
    /** 为真时 codecs 只列 PCM，否则给空数组。 */
    val pcmOnly: Boolean = true,
) {
    init {
        require(sampleRate in 8000..48000) { "麦克风采样率超出范围: $sampleRate" }
        require(channels in 1..2) { "麦克风只支持单声道或双声道: $channels" }
    }

    /** 发给手机的 JSON。 */
    val json: String get() {
        val codecs = if (pcmOnly) "[${MicCodec.PCM.paraValue}]" else "[]"
        // Only 1 and 2 can reach this point, so every value other than 1 is stereo.
        val channel = if (channels == 1) CHANNEL_MONO else CHANNEL_STEREO
        // PCM_16K_MONO yields a profile entry of sampleRate 16000, channel 16, format 1.
        return """{"codecs":$codecs,"currentVolume":{"a":false},"extendInfo":{},"profiles":[{"sampleRate":$sampleRate,"channel":$channel,"format":$FORMAT_16_BIT}],"soundEffect":0}"""
    }

    override fun toString() =
        "MicProfile(${sampleRate}Hz/${channels}声道${if (pcmOnly) "，只给 PCM" else ""})"

    companion object {
        /** 16kHz 单声道、只给 PCM。 */
        @JvmField
        val PCM_16K_MONO = MicProfile(16000, 1)

        private const val CHANNEL_MONO = 0x10   // 16：单声道
        private const val CHANNEL_STEREO = 0x0C // 12：双声道
        private const val FORMAT_16_BIT = 1     // PCM 16bit
    }
}
