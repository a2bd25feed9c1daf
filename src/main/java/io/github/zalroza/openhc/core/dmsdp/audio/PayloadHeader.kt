package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 音频 payload 的 12 字节外壳头。
 *
 * 格式（big-endian）：
 * ```
 *  [0]      0           固定
 *  [1]      payloadId   1～3
 *  [10,11]  声明的载荷长度，uint16
 * ```
 * 声明长度之后可跟最多 [MAX_TRAILER] 字节的尾部。
 */
object PayloadHeader {
    /** 头长度。 */
    const val SIZE = 12

    /** 声明长度之后允许的最大尾部字节数。 */
    const val MAX_TRAILER = 16

    /** 包尾 bus 值的字节数。 */
    const val TRAILER_BUS_BYTES = 4

    /**
     * 声明长度与其后 ADTS 帧的长度一致时返回该长度。
     *
     * @return ADTS 帧长，不是就 -1。
     */
    fun adtsLength(data: ByteArray, offset: Int, length: Int): Int {
        val declared = declaredLength(data, offset, length)
        if (declared <= 0) return -1
        // The ADTS frame starting right after the header must be exactly the declared length; a
        // shorter or longer frame gives -1.
        return if (Adts.frameLength(data, offset + SIZE, declared) == declared) declared else -1
    }

    /**
     * 声明长度为正且为偶数时视为 16-bit PCM。
     *
     * @return 偶长度，不是就 -1。
     */
    fun pcmLength(data: ByteArray, offset: Int, length: Int): Int {
        val d = declaredLength(data, offset, length)
        // Zero and odd lengths are rejected: 640 passes, 641 gives -1.
        return if (d > 0 && (d and 1) == 0) d else -1
    }

    /**
     * 头形合规时，把包末 [TRAILER_BUS_BYTES] 字节按小端读成 bus 值；否则 -1。
     */
    fun trailerBus(data: ByteArray, offset: Int, length: Int): Long {
        // Checks its own header shape instead of declaredLength and never reads the length field.
        if (length < MAX_TRAILER) return -1L
        if (data[offset].toInt() != 0) return -1L
        val end = data[offset + 1].toInt() and 0xFF
        if (end !in 1..3) return -1L
        if (data[offset + 2].toInt() != 0x01) return -1L
        if (data[offset + 3].toInt() == 0) return -1L
        var v = 0L
        // Reads from the last byte down, so the final byte is most significant: trailing 01 00 00
        // 00 gives 1.
        for (i in TRAILER_BUS_BYTES - 1 downTo 0) v = (v shl 8) or (data[offset + length - TRAILER_BUS_BYTES + i].toLong() and 0xFFL)
        return v
    }

    /** 不作校验地读声明长度字段 [10,11]。 */
    fun declaredField(data: ByteArray, offset: Int): Int = be16(data, offset + 10)

    /**
     * 取声明的载荷长度。没有完整头、首字节非 0、payloadId 不在 1～3、声明长度超过实际载荷，
     * 或尾部多于 [MAX_TRAILER] 字节 → -1。
     */
    private fun declaredLength(data: ByteArray, offset: Int, length: Int): Int {
        // A header with no payload after it is rejected.
        if (length <= SIZE) return -1
        if (data[offset].toInt() != 0) return -1
        val payloadId = data[offset + 1].toInt() and 0xFF
        if (payloadId !in 1..3) return -1
        val d = be16(data, offset + 10)
        if (d > length - SIZE) return -1                   // 声明长度超过实际载荷
        // With 640 declared, total lengths 652 to 668 pass; 669 leaves a 17-byte trailer.
        if ((length - SIZE) - d > MAX_TRAILER) return -1   // 尾部多于 MAX_TRAILER
        return d
    }
}
