/*
 * Wraps the shared EA varint codec. Encoding adds a range check. Decoding turns the codec's
 * sentinel results into either null or an exception. decodeComplete covers callers that need the
 * whole field to be present.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * DMSDP 会话帧使用的 EA 变长整数，最多 [MAX_BYTES] 字节。编解码委托给共享 codec，
 * 编码上限 [MAX_VALUE] 由本 object 检查。
 */
object Ea {
    /** 编码上限（含）。 */
    const val MAX_VALUE = 268_435_455

    /** 变长整数的最大长度。 */
    const val MAX_BYTES = 4

    fun encode(value: Int): ByteArray {
        // Rejects negatives and values above MAX_VALUE before the shared codec sees them.
        require(value in 0..MAX_VALUE) { "" + value }
        return io.github.zalroza.openhc.core.common.codec.Ea.encode(value)
    }

    /**
     * A raw result of -1 gives null, meaning the field is not yet complete before limit;
     * decodeComplete turns that case into an exception. Otherwise the value and the consumed size
     * both come from the same raw Long, and next is offset plus that size.
     */
    fun decode(data: ByteArray, offset: Int, limit: Int): Decoded? {
        return when (val raw = io.github.zalroza.openhc.core.common.codec.Ea.decode(data, offset, limit)) {
            -1L -> null
            -2L -> throw MalformedMessageException(
                "EA 连续 4 字节都没有结束位"
            )
            else -> Decoded(
                io.github.zalroza.openhc.core.common.codec.Ea.valueOf(raw),
                offset + io.github.zalroza.openhc.core.common.codec.Ea.sizeOf(raw)
            )
        }
    }

    /**
     * 从 [offset] 开始解码一个变长整数，数据不足时抛 [MalformedMessageException]，
     * [what] 作为前缀描述消息语义。
     */
    fun decodeComplete(data: ByteArray, offset: Int, what: String): Decoded =
        decode(data, offset, data.size) ?: throw MalformedMessageException(what + "")

    /**
     * 解码结果。[next] 是越过本字段之后的新游标而非长度。
     */
    class Decoded(val value: Int, val next: Int)
}
