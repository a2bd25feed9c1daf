/*
 * Reads big- and little-endian unsigned integers, variable-length integers and byte runs from a
 * window of a byte array, advancing one shared cursor. Every fixed-size read first checks the
 * bytes left before limit and throws the checked MalformedMessageException on shortage. Callers
 * therefore decode a message as a sequence of calls in wire order.
 */
package io.github.zalroza.openhc.core.common

import io.github.zalroza.openhc.core.common.codec.Ea

/**
 * 顺序读取器。越界抛 [MalformedMessageException]（受检），不抛裸 `ArrayIndexOutOfBoundsException`。
 *
 * [data] 是底层字节数组，[offset] 是读取起点，[limit] 是逻辑终点（默认数组长度）。
 * [position] 是底层数组中的绝对位置：刚构造时 [position] == offset、[remaining] == limit - offset。
 * [bytes]/[rest] 返回的都是底层数组的拷贝。
 */
class ByteReader(
    private val data: ByteArray,
    offset: Int = 0,
    private val limit: Int = data.size,
) {
    init {
        require(offset >= 0 && offset <= limit && limit <= data.size) {
            "范围非法: offset=$offset limit=$limit size=${data.size}"
        }
    }

    /**
     * Absolute index into data, not relative to offset, so a reader built with offset 10 starts at
     * 10.
     */
    var position: Int = offset
        private set

    /** 还剩多少字节 */
    val remaining: Int
        get() = limit - position

    /** 读 1 字节无符号 → 0..255 */
    @Throws(MalformedMessageException::class)
    fun u8(): Int {
        need(1)
        return data[position++].toInt() and 0xFF
    }

    /** 读 2 字节大端无符号 */
    @Throws(MalformedMessageException::class)
    fun u16Be(): Int {
        need(2)
        val hi = data[position].toInt() and 0xFF
        val lo = data[position + 1].toInt() and 0xFF
        position += 2
        // Bytes 0x12 0x34 read as 0x1234 = 4660, while u16Le reads the same bytes as 0x3412.
        return (hi shl 8) or lo
    }

    /** 读 2 字节小端无符号 */
    @Throws(MalformedMessageException::class)
    fun u16Le(): Int {
        need(2)
        val lo = data[position].toInt() and 0xFF
        val hi = data[position + 1].toInt() and 0xFF
        position += 2
        return (hi shl 8) or lo
    }

    /** 读 4 字节大端无符号 → Long（避免 Int 符号问题） */
    @Throws(MalformedMessageException::class)
    fun u32Be(): Long {
        need(4)
        var v = 0L
        // Returned as a Long because four bytes reach 0xFFFFFFFF, which an Int would show as -1.
        repeat(4) { v = (v shl 8) or (data[position + it].toLong() and 0xFF) }
        position += 4
        return v
    }

    /** 读 4 字节小端无符号 → Long */
    @Throws(MalformedMessageException::class)
    fun u32Le(): Long {
        need(4)
        var v = 0L
        var shift = 0
        repeat(4) {
            // Each later byte is shifted 8 bits higher, so 01 00 00 80 gives 0x80000001 =
            // 2147483649.
            v = v or ((data[position + it].toLong() and 0xFF) shl shift)
            shift += 8
        }
        position += 4
        return v
    }

    /**
     * 读 EA 变长整数，推进相应字节数。
     * 底层委托 [Ea.decode]；截断/畸形转 [MalformedMessageException]。
     */
    @Throws(MalformedMessageException::class)
    fun ea(): Int {
        val r = Ea.decode(data, position, limit)
        // -1L and -2L from Ea.decode are treated as failure codes. Any other result is passed to
        // Ea.sizeOf to advance position and to Ea.valueOf for the returned value.
        when (r) {
            -1L -> throw MalformedMessageException("EA 变长整数被截断（位置 $limit）")
            -2L -> throw MalformedMessageException("EA 变长整数连续 4 字节都没有终止位（位置 ${position + 4}）")
        }
        position += Ea.sizeOf(r)
        return Ea.valueOf(r)
    }

    /** 读 n 字节，返回拷贝 */
    @Throws(MalformedMessageException::class)
    fun bytes(n: Int): ByteArray {
        // This check is needed because need() lets a negative n through, since n > remaining is
        // false. A negative length is a caller error and throws IllegalArgumentException, not the
        // checked exception.
        require(n >= 0) { "长度不能为负: $n" }
        need(n)
        val out = data.copyOfRange(position, position + n)
        position += n
        return out
    }

    /** 跳过 n 字节 */
    @Throws(MalformedMessageException::class)
    fun skip(n: Int) {
        require(n >= 0) { "长度不能为负: $n" }
        need(n)
        position += n
    }

    /** 读到末尾 */
    @Throws(MalformedMessageException::class)
    fun rest(): ByteArray = bytes(remaining)

    /** 确保还有 n 字节可读，否则抛 [MalformedMessageException] */
    @Throws(MalformedMessageException::class)
    private fun need(n: Int) {
        if (n > remaining) {
            throw MalformedMessageException(
                "数据不够: 需要 $n 字节，只剩 $remaining 字节（位置 $position）",
            )
        }
    }
}
