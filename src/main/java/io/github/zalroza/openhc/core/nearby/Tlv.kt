/*
 * Splits a byte range into tag/length/value records and wraps each value in a Tlv that keeps its
 * own copy. parseAll checks the range first, then reads tag and length pairs until the range is
 * used up, rejecting any length that runs past what is left.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.ByteReader
import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * 一条 TLV：`[type][len][value]`。
 *
 * [parseAll] 把一段 buffer 按 `[type][len][value]` 切成一串 [Tlv]。
 */
class Tlv(val tag: Int, value: ByteArray) {
    // 防御性拷：调用方之后改动传入的数组不会影响这里。
    private val bytes: ByteArray = value.copyOf()

    /**
     * Each read returns a fresh copy, so callers cannot change the stored bytes; valueView skips
     * this copy.
     */
    val value: ByteArray get() = bytes.copyOf()
    val length: Int get() = bytes.size

    /** 内部用：返回底层数组（不拷），调用方不能改。 */
    internal fun valueView(): ByteArray = bytes

    override fun toString(): String = "Tlv(tag=$tag, ${bytes.size} 字节)"

    companion object {
        /**
         * 从 [data] 的 [offset] 起 [length] 字节里把 TLV 全部解析出来。
         *
         * [length] 默认是 `data.size - offset`（解析到 buffer 尽头）。
         */
        fun parseAll(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): List<Tlv> {
            // For example, offset=4 and length=10 on a 12-byte array fails, because 14 > 12.
            if (!(offset >= 0 && length >= 0 && offset + length <= data.size)) {
                throw MalformedMessageException("TLV 范围越界: offset=$offset length=$length size=${data.size}")
            }
            val r = ByteReader(data, offset, offset + length)
            val result = mutableListOf<Tlv>()
            // An empty range gives an empty list.
            while (r.remaining > 0) {
                val t = r.ea()
                val len = r.ea()
                // A declared length of 0 passes and yields a Tlv with an empty value.
                if (len > r.remaining) {
                    throw MalformedMessageException("TLV $t 声明长度 $len，只剩 ${r.remaining} 字节")
                }
                result.add(Tlv(t, r.bytes(len)))
            }
            return result
        }
    }
}
