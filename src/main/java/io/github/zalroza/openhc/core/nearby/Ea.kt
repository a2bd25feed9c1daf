/*
 * Thin wrapper over the common EA codec that fixes a four-byte limit and turns its -2 decode
 * result into MalformedMessageException.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.Ea as CodecEa

/**
 * EA 变长整数，编解码委托给 common 里的实现。一个值最多 4 字节。
 */
object Ea {
    const val MAX_BYTES = 4
    /**
     * Four bytes of seven value bits each: 2^28 − 1 = 268435455.
     */
    const val MAX_VALUE = (1 shl (7 * MAX_BYTES)) - 1

    fun encodedSize(value: Int): Int = CodecEa.encodedSize(value)

    /** 编成最短字节数。 */
    fun encode(value: Int): ByteArray = CodecEa.encode(value)

    /**
     * 解码；4 字节内没有终止位 → [MalformedMessageException]，其余结果原样返回。
     */
    fun tryDecode(data: ByteArray, offset: Int, limit: Int): Long {
        val result = CodecEa.decode(data, offset, limit)
        if (result == -2L) {
            throw MalformedMessageException("EA 变长整数连续 $MAX_BYTES 字节都没有终止位（位置 $offset）")
        }
        return result
    }
}
