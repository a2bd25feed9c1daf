/*
 * Collects stream bytes in a ReceiveBuffer and takes frames off its front. next reads the 3-byte
 * header, validates it, waits for the whole payload, and then copies and consumes the frame. After
 * each append, call next repeatedly until it returns null, because one append may complete several
 * frames.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.ReceiveBuffer

/**
 * DMSDP 控制流解码器：经 [ControlFrameDecoder.append] 送入字节，用 [next] 逐个取出完整控制帧。
 */
class ControlFrameDecoder {
    private val buffer = ReceiveBuffer()

    /** 是否停在半个控制帧上。 */
    val hasPartial: Boolean get() = buffer.size > 0

    fun append(data: ByteArray, offset: Int, length: Int) = buffer.append(data, offset, length)

    /**
     * 取出下一个完整控制帧；半帧返回 null。
     * 标志非 [ControlFrames.FLAG_PLAIN]/[ControlFrames.FLAG_ENCRYPTED]、或长度字段为 0 都是
     * 线上畸形，抛错。
     */
    fun next(): ControlFrame? {
        // A flag byte and a two-byte length must be present before anything can be checked.
        if (buffer.size < 3) return null
        val flag = buffer.byteAt(0)
        // The length is assembled big-endian: the high byte comes first.
        val length = (buffer.byteAt(1) shl 8) or buffer.byteAt(2)
        // The header is validated as soon as it arrives, before the payload does, so a bad frame
        // fails without waiting for more bytes.
        if (flag != ControlFrames.FLAG_PLAIN && flag != ControlFrames.FLAG_ENCRYPTED) {
            throw MalformedMessageException("控制帧标志 0x${flag.toString(16)} 不认识")
        }
        if (length == 0) throw MalformedMessageException("控制帧长度为 0")
        if (buffer.size < 3 + length) return null
        val frame = ControlFrame(
            encrypted = flag == ControlFrames.FLAG_ENCRYPTED,
            payload = buffer.copy(3, length),
        )
        // The bytes are consumed only after the copy. When next throws, nothing is consumed, so
        // the bad header stays in the buffer.
        buffer.consume(3 + length)
        return frame
    }
}
