package io.github.zalroza.openhc.platform.media

/**
 * 给一帧 raw AAC 负载包上 7 字节 ADTS 头。
 *
 * ADTS 头逐域（7 字节、无 CRC）：syncword(12)=0xFFF、id=0(MPEG-4)、layer=0、
 * protection_absent=1、profile(object_type-1)、sampling_frequency_index、private=0、
 * channel_configuration(3 bit，跨字节)、frame_length(13)、fullness=0x7FF、
 * number_of_raw_data_blocks=0。
 */
object AdtsWriter {

    const val HEADER_BYTES = 7

    /** frame_length 是 13 位（含 7 字节头），能写的整帧上限。 */
    const val MAX_FRAME_BYTES = 8191

    /**
     * 把 7 字节头写进 [header] 的 [at,at+7)；[payloadLength] 为头后负载的字节数。
     */
    fun write(header: ByteArray, at: Int, sampleRate: Int, channels: Int, payloadLength: Int, objectType: Int = AacConfig.OBJECT_TYPE_LC) {
        val index = AacConfig.sampleRateIndex(sampleRate)
        require(index >= 0) { "采样率不在 ADTS 的表里: $sampleRate" }
        require(channels in 1..7) { "声道配置超出范围: $channels" }
        // The ADTS profile field is 2 bits holding objectType-1, so only types 1..4 fit.
        require(objectType in 1..4) { "ADTS 只能写对象类型 1～4: $objectType" }
        val frameLength = payloadLength + HEADER_BYTES
        // frameLength includes the 7-byte header, so the payload can be at most 8184 bytes.
        require(payloadLength >= 0 && frameLength <= MAX_FRAME_BYTES) { "帧太长: $payloadLength" }
        require(at >= 0 && at <= header.size - HEADER_BYTES) { "位置超出范围" }

        header[at] = 0xFF.toByte()                                                   // syncword 高 8 位
        // protection_absent=1 means no CRC, which matches the fixed 7-byte header.
        header[at + 1] = 0xF1.toByte()                                               // 低 4 位 + id(MPEG-4) + layer + 无 CRC
        // channels shr 2 places the third channel bit in the lowest bit. The private bit stays 0.
        header[at + 2] = (((objectType - 1) shl 6) or (index shl 2) or (channels shr 2)).toByte()
        header[at + 3] = (((channels and 0x3) shl 6) or (frameLength shr 11)).toByte()
        // For example, a 100-byte payload gives frameLength 107: byte 4 = 0x0D, byte 5 = (3 shl 5)
        // or 0x1F = 0x7F.
        header[at + 4] = ((frameLength shr 3) and 0xFF).toByte()
        header[at + 5] = (((frameLength and 0x7) shl 5) or 0x1F).toByte()            // fullness 高 5 位=0x1F
        header[at + 6] = 0xFC.toByte()                                               // fullness 低 6 位(=0x3F) + rdb_in_frame=0
    }

    /** 给一段裸帧负载包出完整 ADTS 帧。 */
    fun wrap(payload: ByteArray, offset: Int, length: Int, sampleRate: Int, channels: Int): ByteArray {
        require(offset >= 0 && length >= 0 && offset <= payload.size - length) { "范围非法" }
        val out = ByteArray(HEADER_BYTES + length)
        write(out, 0, sampleRate, channels, length)
        System.arraycopy(payload, offset, out, HEADER_BYTES, length)
        return out
    }
}
