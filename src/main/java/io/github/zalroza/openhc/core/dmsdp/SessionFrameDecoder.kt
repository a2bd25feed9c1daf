/*
 * Accumulates stream bytes and cuts complete session frames off the front, one per next call.
 * append only adds bytes. next parses the head byte, module field and length field directly in the
 * buffer's backing array. It returns null until the payload and its two CRC bytes have all
 * arrived, then checks the CRC and consumes the frame.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.Crc16Arc
import io.github.zalroza.openhc.core.common.codec.ReceiveBuffer

/**
 * 从字节流里拆出 [SessionFrames] 格式的会话帧。产物只有 [SessionFrame.module] 和载荷原文。
 */
class SessionFrameDecoder {

    private val buffer = ReceiveBuffer()

    /** 缓冲区里是否有尚未组成一整帧的前缀。传输层据此决定 EOF 是干净的还是断在半帧上。 */
    val hasPartial: Boolean get() = buffer.size > 0

    fun append(data: ByteArray, offset: Int, length: Int) {
        buffer.append(data, offset, length)
    }

    /**
     * 取出一整帧；缓冲区里只有前缀时给 `null`。帧不完整时不校验 CRC。
     */
    fun next(): SessionFrame? {
        if (buffer.size == 0) return null
        // 帧头不对就无法组帧，直接报错。
        if (buffer.byteAt(0) != SessionFrames.HEAD)
            throw MalformedMessageException("")
        // Indices into the backing array are absolute, bounded by buffer.start and buffer.end
        // rather than 0 and size.
        val data = buffer.array
        // The module field begins just after the head byte. A null here consumes nothing, so a
        // later call reparses the frame from the head.
        val module = Ea.decode(data, buffer.start + 1, buffer.end) ?: return null
        val length = Ea.decode(data, module.next, buffer.end) ?: return null
        // 在等待载荷到达之前先拦下超过上限的声明长度。
        if (length.value > SessionFrames.MAX_PAYLOAD) throw MalformedMessageException(
            "" + length.value + " 字节，超过上限 10240"
        )
        val payload = length.next
        val frameEnd = payload + length.value

        val end = buffer.end
        // Example: start 0, one-byte module and length fields, length 5: payload begins at 3,
        // frameEnd is 8, and end must reach 10.
        if (end < frameEnd + 2) return null

        val received = (data[frameEnd].toInt() and 0xFF) or ((data[frameEnd + 1].toInt() and 0xFF) shl 8)
        // The CRC covers the head byte through the end of the payload, the same span
        // SessionFrames.encode hashes.
        if (Crc16Arc.compute(data, buffer.start, frameEnd - buffer.start) != received)
            throw MalformedMessageException("会话帧 CRC16 校验失败")

        val frame = SessionFrame(module.value, data.copyOfRange(payload, frameEnd))
        // Consumes the whole frame including the two CRC bytes, measured from buffer.start.
        buffer.consume(frameEnd + 2 - buffer.start)
        return frame
    }
}
