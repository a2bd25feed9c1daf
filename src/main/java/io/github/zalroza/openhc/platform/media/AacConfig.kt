/*
 * Builds a decoder AudioSpecificConfig by packing fields MSB-first through a per-call BitWriter,
 * using the short sample-rate index or the 15-plus-24-bit escape form. parseAdts pulls the same
 * fields out of an ADTS header into an Adts, and Adts.audioSpecificConfig feeds them back into the
 * encoder, so a stream header becomes a config. Example: 44100 Hz, stereo, LC packs bits 00010
 * 0100 0010 000, giving bytes 0x12 0x10. The long form is 5+4+24+4+3 = 40 bits, so 5 bytes.
 */
package io.github.zalroza.openhc.platform.media

/**
 * AAC 的 ADTS 帧头解析与 AudioSpecificConfig 的编码。
 *
 * AudioSpecificConfig（2~5 字节的比特打包）：
 * `objectType(5) | sampleRateIndex(4)[+ 采样率(24)] | channels(4) | 0(3 个标志位)`。
 * ADTS 头为 7 字节（有 CRC 时 9 字节），把这些域按位拆开即可，帧长也记在头里。
 */
object AacConfig {

    /** AAC-LC（low complexity）。 */
    const val OBJECT_TYPE_LC = 2

    /** 每个 AAC 帧的采样数。 */
    const val SAMPLES_PER_FRAME = 1024

    private const val ESCAPE_INDEX = 15
    private const val ADTS_HEADER = 7
    private const val ADTS_HEADER_CRC = 9

    /** 采样率取号表（索引 0~12）；索引 15 表示采样率以 24 位原值写出。 */
    private val SAMPLE_RATES = intArrayOf(
        96000, 88200, 64000, 48000, 44100, 32000, 24000,
        22050, 16000, 12000, 11025, 8000, 7350
    )

    /** 给定采样率在表里的取号，表里没有这档就返回 -1（得用显式 24 位采样率的长格式）。 */
    fun sampleRateIndex(sampleRate: Int): Int = SAMPLE_RATES.indexOf(sampleRate)

    /**
     * 编出 AudioSpecificConfig（2~5 字节，按需补零到字节边界）。
     * @param channels 声道配置号：1 单声道、2 立体声……（1~7）。
     */
    fun audioSpecificConfig(sampleRate: Int, channels: Int, objectType: Int = OBJECT_TYPE_LC): ByteArray {
        require(objectType in 1..30) { "对象类型超出范围: $objectType" }
        require(channels in 1..7) { "声道配置超出范围: $channels" }
        require(sampleRate in 1..0xFFFFFF) { "采样率超出范围: $sampleRate" }

        val out = BitWriter()
        out.write(objectType, 5)
        val index = sampleRateIndex(sampleRate)
        if (index >= 0) {
            out.write(index, 4)
        } else {
            // 不在表里的采样率用长格式：escape + 24 位原值。
            out.write(ESCAPE_INDEX, 4)
            out.write(sampleRate, 24)
        }
        out.write(channels, 4)
        // GASpecificConfig 起始处的 3 个标志，全 0。
        out.write(0, 3)
        return out.toByteArray()
    }

    /**
     * 解析 [data] 里从 [offset] 起的 ADTS 帧头；[length] 为可用字节数。
     *
     * 除 12 位同步字外还校验采样率取号在表内、帧长（含头）容得下头本身且不超出 [length]；
     * 任一不满足返回 null。
     */
    fun parseAdts(data: ByteArray, offset: Int, length: Int): Adts? {
        // A bad range throws IllegalArgumentException, while a malformed header only returns null.
        require(offset >= 0 && length >= 0 && offset <= data.size - length) { "范围非法" }
        if (length < ADTS_HEADER) return null
        // Mask 0xF6 checks the low four sync bits and the two zero layer bits, and ignores the ID
        // bit, so both ID values pass.
        if ((u(data, offset, 0) == 0xFF) && (u(data, offset, 1) and 0xF6) == 0xF0) {
            // protection_absent = 0 means a CRC follows, so the header is 9 bytes, not 7.
            val hasCrc = (u(data, offset, 1) and 0x01) == 0
            val header = if (hasCrc) ADTS_HEADER_CRC else ADTS_HEADER
            // Profile is 2 bits plus 1, so parsed object types are only 1 to 4.
            val objectType = (u(data, offset, 2) ushr 6) + 1
            val sampleRateIndex = (u(data, offset, 2) ushr 2) and 0x0F
            if (sampleRateIndex >= SAMPLE_RATES.size) return null
            // Channel config is 3 bits: the low bit of byte 2 and the top two bits of byte 3.
            val channelConfig = ((u(data, offset, 2) and 0x01) shl 2) or (u(data, offset, 3) ushr 6)
            // The 13-bit frame length is 2 bits from byte 3, 8 from byte 4 and 3 from byte 5.
            val frameLength = ((u(data, offset, 3) and 0x03) shl 11) or
                    (u(data, offset, 4) shl 3) or
                    (u(data, offset, 5) ushr 5)
            // 帧长容得下头本身，且整帧落在可用范围内。
            if (frameLength >= header && frameLength <= length) {
                return Adts(objectType, sampleRateIndex, channelConfig, frameLength, header)
            }
        }
        return null
    }

    /** 解析出的 ADTS 帧头：配置信息 + 帧长与头长。 */
    class Adts(
        val objectType: Int,
        val sampleRateIndex: Int,
        val channelConfig: Int,
        val frameLength: Int,
        val headerLength: Int,
    ) {
        val sampleRate: Int get() = SAMPLE_RATES[sampleRateIndex]
        /**
         * Channel config 0 becomes 2, because the encoder only accepts 1 to 7.
         */
        fun audioSpecificConfig(): ByteArray =
            AacConfig.audioSpecificConfig(sampleRate, channelConfig.let { if (it == 0) 2 else it }, objectType)
    }

    private class BitWriter {
        private var current = 0
        private var used = 0
        private val bytes = ArrayList<Byte>()

        fun write(value: Int, bits: Int) {
            for (b in bits - 1 downTo 0) {
                // Takes value's low `bits` bits, highest first, and flushes a byte every 8 bits.
                current = (current shl 1) or ((value ushr b) and 1)
                used++
                if (used == 8) {
                    bytes.add(current.toByte())
                    current = 0
                    used = 0
                }
            }
        }

        /** 不足字节的尾部补零。 */
        fun toByteArray(): ByteArray {
            if (used > 0) {
                // Left-aligns leftover bits and pads with zeros; for example, 3 used bits shift by
                // 5.
                bytes.add((current shl (8 - used)).toByte())
                current = 0
                used = 0
            }
            return bytes.toByteArray()
        }
    }

    private fun u(data: ByteArray, base: Int, i: Int): Int = data[base + i].toInt() and 0xFF
}
