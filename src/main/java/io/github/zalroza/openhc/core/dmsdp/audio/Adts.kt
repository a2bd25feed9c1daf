/*
 * Tests whether bytes begin with one complete ADTS frame. frameLength checks the sync byte, the
 * layer bits and a non-reserved sample-rate index, then reads the 13-bit frame length, which must
 * cover the header and fit within length.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 判断一段数据是否为 ADTS AAC 帧（FF Fx 同步字、长度自洽）。
 */
internal object Adts {
    private const val HEADER = 7
    private const val HEADER_WITH_CRC = 9
    private const val MAX_SAMPLE_RATE_INDEX = 12

    fun looksLike(data: ByteArray, offset: Int, length: Int) = frameLength(data, offset, length) >= 0

    /**
     * 返回这段数据开头的第一帧长度；不是合法 ADTS 头、或数据不全返回 -1。
     */
    fun frameLength(data: ByteArray, offset: Int, length: Int): Int {
        if (length < HEADER) return -1
        if (data[offset].toInt() and 0xFF != 0xFF) return -1
        if (data[offset + 1].toInt() and 0xF6 != 0xF0) return -1 // 0xFFF + layer=00
        // A clear protection-absent bit means a CRC follows, so the frame must be at least 9
        // bytes.
        val hasCrc = data[offset + 1].toInt() and 0x01 == 0
        if (data[offset + 2].toInt() ushr 2 and 0xF > MAX_SAMPLE_RATE_INDEX) return -1 // 索引 13-15 是保留值，不是真采样率
        val frame = (data[offset + 3].toInt() and 0x03 shl 11) or
                (data[offset + 4].toInt() and 0xFF shl 3) or
                (data[offset + 5].toInt() and 0xFF ushr 5)
        val min = if (hasCrc) HEADER_WITH_CRC else HEADER
        if (frame < min || frame > length) return -1
        return frame
    }
}
