package io.github.zalroza.openhc.core.common.codec

/**
 * EA 可变长整数编码。
 *
 * ## 编码规则
 *
 * ```
 * 每字节: bit7=结束标志，bit0-6=数据（低位组先存）
 *   1 字节: [0x00, 0x7F]
 *   2 字节: [0x80, 0x3FFF]
 *   3 字节: [0x4000, 0x1FFFFF]
 *   4 字节: [0x200000, 0x0FFFFFFF]
 * 最后一字节的 bit7 = 1（结束标志），其余字节 bit7 = 0
 * ```
 */
object Ea {

    /** 单值编码后最大 4 字节。 */
    const val MAX_BYTES = 4

    /** 单值最大值（含 4 字节边界）。 */
    const val MAX_VALUE = 0x0FFFFFFF

    /** 缓冲内字节不足以读完一个值。 */
    const val NEED_MORE: Long = -1L

    /** 连续 4 字节仍未出现结束标志（线数据内容错误）。 */
    const val UNTERMINATED: Long = -2L

    /**
     * 返回 [value] 编码后的字节数（1..4）。
     *
     * @throws IllegalArgumentException value 为负或超过 [MAX_VALUE]
     */
    fun encodedSize(value: Int): Int {
        require(value in 0..MAX_VALUE) { "EA 取值越界: $value" }
        // Zero and any value below 0x80 take one byte, so counting starts at 1 and each further
        // non-zero 7-bit group adds a byte.
        var v = value ushr 7
        var size = 1
        while (v != 0) {
            size++
            v = v ushr 7
        }
        return size
    }

    /**
     * 把 [value] 编码为字节数组。
     *
     * @throws IllegalArgumentException value 为负或超过 [MAX_VALUE]
     */
    fun encode(value: Int): ByteArray {
        val total = encodedSize(value)
        val out = ByteArray(total)
        var v = value
        for (i in 0 until total) {
            var b = v and 0x7F
            v = v ushr 7
            // Only the last byte carries the end flag; for example 0x80 encodes as 0x00, 0x81.
            if (i == total - 1) {
                b = b or 0x80
            }
            out[i] = b.toByte()
        }
        return out
    }

    /**
     * 从 [data] 的 `[offset, limit)` 开始解码一个值。
     *
     * 返回打包 Long：第 8 位起是解出的 value，低 8 位是消费的字节数。
     * 特殊返回 [NEED_MORE]（缓冲内字节不足以结束该值）和
     * [UNTERMINATED]（连续 4 字节仍无结束标志，线数据内容不合法）。
     */
    fun decode(data: ByteArray, offset: Int, limit: Int): Long {
        require(offset >= 0 && limit <= data.size) {
            "范围非法: offset=$offset limit=$limit size=${data.size}"
        }
        var result = 0
        for (i in 0 until MAX_BYTES) {
            val pos = offset + i
            // Hitting the limit before the end flag means the value may go on in bytes not yet
            // received, so this is not an error.
            if (pos >= limit) return NEED_MORE
            val b = data[pos].toInt() and 0xFF
            result = result or ((b and 0x7F) shl (i * 7))
            if ((b and 0x80) != 0) {
                // At most 28 value bits, so the shift by 8 fits in a Long, and the count 1..4 fits
                // in the low byte.
                return (result.toLong() shl 8) or (i + 1).toLong()
            }
        }
        // Reached only when four bytes in a row all have bit7 clear.
        return UNTERMINATED
    }

    /** 从 [decode] 打包值中提取消费的字节数（低 8 位）。 */
    fun sizeOf(packed: Long): Int = (packed and 0xFF).toInt()

    /** 从 [decode] 打包值中提取解出的值（第 8 位起）。 */
    fun valueOf(packed: Long): Int = (packed ushr 8).toInt()
}
