/*
 * Splits a received byte stream into control-frame payloads. append adds bytes, and next is called
 * repeatedly to take out complete payloads in order. It returns null while the length prefix or
 * the payload is still incomplete. A declared length outside 1..MAX_PAYLOAD throws as soon as the
 * prefix arrives, without waiting for the payload.
 */
package io.github.zalroza.openhc.core.hisight.control

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.ReceiveBuffer

/** 控制帧（4 字节大端长度前缀 + 载荷）拆帧器：校验长度范围并在越界时立即失败。
 *  1..[ControlFraming.MAX_PAYLOAD] 指“载荷”范围；帧头的 4 是下方的 `4 + payloadLength`。 */
internal class ControlFrameDecoder {
    private val buffer = ReceiveBuffer(4096)

    val hasPartial: Boolean get() = buffer.size > 0

    fun append(data: ByteArray, offset: Int, length: Int) {
        buffer.append(data, offset, length)
    }

    /** 取出下一帧的载荷；半帧返回 null；越界异常。 */
    @Throws(MalformedMessageException::class)
    fun next(): ByteArray? {
        if (buffer.size < 4) return null
        val declared = buffer.u32Be(0)
        // The range is checked as Long before toInt, so a large unsigned prefix cannot wrap to a
        // negative size.
        if (declared !in 1L..ControlFraming.MAX_PAYLOAD.toLong()) {
            throw MalformedMessageException("控制帧长度 $declared 不在 1..${ControlFraming.MAX_PAYLOAD}")
        }
        val payloadLength = declared.toInt()
        if (buffer.size < 4 + payloadLength) return null
        val payload = buffer.copy(4, payloadLength)
        // For example, a declared length of 10 needs 14 buffered bytes, and consuming all 14
        // leaves the next prefix at offset 0.
        buffer.consume(4 + payloadLength)
        return payload
    }
}
