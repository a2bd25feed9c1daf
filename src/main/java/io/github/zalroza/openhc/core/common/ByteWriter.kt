/*
 * Appends fixed-width unsigned integers, variable-length integers and byte runs to a growable
 * buffer, with size marking the end of written data. Each write range-checks its value, grows the
 * buffer through ensure, then stores bytes at size. toByteArray copies out only the first size
 * bytes.
 */
package io.github.zalroza.openhc.core.common

import io.github.zalroza.openhc.core.common.codec.Ea

/**
 * 顺序写入器，内部 [ByteArray] 自动扩容。
 *
 * 所有写入方法返回 `this` 以支持链式调用。
 */
class ByteWriter(initialCapacity: Int = 64) {
    /**
     * The floor of 16 keeps capacity above zero, so the doubling loop in ensure always ends.
     */
    private var buf = ByteArray(maxOf(initialCapacity, 16))

    /** 已写字节数 */
    var size: Int = 0
        private set

    /** 写 1 字节（0..255） */
    fun u8(v: Int): ByteWriter {
        // Out-of-range values throw instead of being silently truncated by toByte.
        require(v in 0..255) { "u8 越界: $v" }
        ensure(1)
        buf[size++] = v.toByte()
        return this
    }

    /** 写 2 字节大端（0..65535） */
    fun u16Be(v: Int): ByteWriter {
        require(v in 0..0xFFFF) { "u16 越界: $v" }
        ensure(2)
        buf[size++] = (v ushr 8).toByte()
        buf[size++] = v.toByte()
        return this
    }

    /** 写 2 字节小端（0..65535） */
    fun u16Le(v: Int): ByteWriter {
        require(v in 0..0xFFFF) { "u16 越界: $v" }
        ensure(2)
        buf[size++] = v.toByte()
        buf[size++] = (v ushr 8).toByte()
        return this
    }

    /** 写 4 字节大端（0..0xFFFFFFFF） */
    fun u32Be(v: Long): ByteWriter {
        // Takes a Long so the full unsigned range up to 0xFFFFFFFF fits.
        require(v in 0..0xFFFFFFFFL) { "u32 越界: $v" }
        ensure(4)
        for (shift in intArrayOf(24, 16, 8, 0)) buf[size++] = (v ushr shift).toByte()
        return this
    }

    /** 写 4 字节小端（0..0xFFFFFFFF） */
    fun u32Le(v: Long): ByteWriter {
        require(v in 0..0xFFFFFFFFL) { "u32 越界: $v" }
        ensure(4)
        for (shift in intArrayOf(0, 8, 16, 24)) buf[size++] = (v ushr shift).toByte()
        return this
    }

    /** 写 EA 变长整数（委托 [Ea.encode]） */
    fun ea(value: Int): ByteWriter = bytes(Ea.encode(value))

    /** 写字节段 */
    fun bytes(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): ByteWriter {
        require(offset >= 0 && length >= 0 && offset + length <= data.size) { "范围非法" }
        ensure(length)
        data.copyInto(buf, size, offset, offset + length)
        size += length
        return this
    }

    /** 获取内部字节数组的有效副本 */
    fun toByteArray(): ByteArray = buf.copyOf(size)

    /** 确保容量至少够额外写入 [extra] 字节 */
    private fun ensure(extra: Int) {
        if (size + extra <= buf.size) return
        var cap = buf.size
        // Doubles until the request fits: capacity 16 with size 15 and 4 extra bytes grows to 32.
        while (cap < size + extra) cap *= 2
        buf = buf.copyOf(cap)
    }
}
