/*
 * Reads bits most-significant first from data[start, end) and decodes fixed-width and Exp-Golomb
 * fields, removing emulation-prevention bytes along the way. loadByte fetches one payload byte at
 * a time and counts consecutive zero bytes to spot a 0x03 that must be skipped. bit, bits, u, ue
 * and se all draw from that byte stream, and reading past end throws MalformedMessageException
 * instead of supplying padding.
 */
package io.github.zalroza.openhc.platform.media

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * H.264 码流的比特级读取器：按最高位优先读，会把码流里的仿真防护字节剔掉。
 *
 * 码流里 0x00 0x00 后跟 0x03 的，那个 0x03 是编码器插进去的防护字节（例如
 * 0x00 0x00 0x03 0x01 表示数据里原本就是 0x00 0x00 0x01），抽出比特前必须剔除，
 * 否则读出的比特会错位。
 *
 * 可用 [reset] 复用，不是线程安全的。
 */
class RbspReader(
    data: ByteArray = EMPTY,
    start: Int = 0,
    end: Int = 0,
) {
    private var data: ByteArray = data
    private var pos: Int = start
    private var end: Int = end
    private var zeros = 0
    private var current = 0
    private var bitsLeft = 0

    init {
        // init runs the same range check as reset, so a bad constructor range fails immediately.
        reset(data, start, end)
    }

    fun reset(data: ByteArray, start: Int, end: Int): RbspReader {
        require(start >= 0 && end >= start && end <= data.size) { "范围非法" }
        this.data = data
        pos = start
        this.end = end
        zeros = 0
        current = 0
        bitsLeft = 0
        return this
    }

    private fun loadByte() {
        if (pos >= end) throw MalformedMessageException("码流数据不完整")
        var byte = data[pos++].toInt() and 0xFF
        if (zeros >= 2 && byte == 0x03) {
            // 防护字节：仿真前缀是 0x00 0x00 0x03 中的 0x03，丢掉它，下一字节才是真数据。
            zeros = 0
            if (pos >= end) throw MalformedMessageException("码流数据不完整")
            byte = data[pos++].toInt() and 0xFF
        }
        // Counting restarts after a skipped 0x03, so in 00 00 03 00 00 03 both 03 bytes are
        // dropped.
        zeros = if (byte == 0) zeros + 1 else 0
        current = byte
        bitsLeft = 8
    }

    fun bit(): Int {
        if (bitsLeft == 0) loadByte()
        bitsLeft--
        return (current ushr bitsLeft) and 1
    }

    fun flag(): Boolean = bit() == 1

    /** 读 n 个比特，最高位在前合成。最多 32 位。 */
    fun bits(n: Int): Long {
        require(n >= 0 && n < 33) { "一次最多读 32 位" }
        var value = 0L
        repeat(n) { value = (value shl 1) or bit().toLong() }
        return value
    }

    /** u(n)：读 n 个比特的定宽无符号整数，最多 31 位。 */
    fun u(n: Int): Int {
        require(n >= 0 && n < 32) { "u(n) 按 Int 读最多 31 位" }
        return bits(n).toInt()
    }

    /** 无符号指数哥伦布编码的值，前导零超过 31 个就报错。 */
    fun ueLong(): Long {
        var leadingZeros = 0
        while (bit() == 0) {
            leadingZeros++
            if (leadingZeros > 31) throw MalformedMessageException("指数哥伦布码过长")
        }
        if (leadingZeros == 0) return 0
        // Example: the bits 00101 give two leading zeros, the terminating 1 is consumed by the
        // loop, and the suffix 01 adds 1, giving (1 shl 2) − 1 + 1 = 4.
        return (1L shl leadingZeros) - 1 + bits(leadingZeros)
    }

    /** 无符号指数哥伦布编码的值，超过 max 报错。 */
    fun ue(max: Int = Int.MAX_VALUE): Int {
        val v = ueLong()
        if (v > max) throw MalformedMessageException("字段取值超出范围")
        return v.toInt()
    }

    /** 有符号指数哥伦布编码：无符号值的奇数映成正、偶数映成负。 */
    fun se(): Int {
        val v = ueLong()
        // Example: v = 1, 2, 3, 4 map to 1, −1, 2, −2, and v = 0 maps to 0.
        val magnitude = (v + 1) / 2
        if (magnitude > Int.MAX_VALUE) throw MalformedMessageException("字段取值超出范围")
        return if ((v and 1L) == 1L) magnitude.toInt() else -magnitude.toInt()
    }

    private companion object {
        private val EMPTY = ByteArray(0)
    }
}
