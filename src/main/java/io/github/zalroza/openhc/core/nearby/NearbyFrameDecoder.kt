/*
 * Turns a byte stream into checked NearbyFrame objects: feed appends bytes to a ReceiveBuffer, and
 * each next call parses at most one frame from the buffer head. parse only reads the buffer
 * through a running offset and consumes bytes once, after the whole frame and its CRC check out.
 * An incomplete frame therefore returns null and is parsed again from the same start once more
 * bytes arrive, while any malformed field clears the buffer and rethrows.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.Crc16Arc
import io.github.zalroza.openhc.core.common.codec.ReceiveBuffer

/**
 * 从 nearby 字节流中增量解析并校验 [NearbyFrame]。
 *
 * [feed] 只把字节追加到缓存；[next] 返回一个已校验 CRC、长度没有越界的完整帧，数据不足时返回 `null` 并保留缓存，等待下一次 feed。
 * 首字节不是 `0x7F`、字段越界、EA 连续 4 字节无终止位或 CRC 不符时抛 [MalformedMessageException]，并清空缓存。
 *
 * 帧结构：`0x7F`、外层类型（EA）、标志（EA）、标志段长度（EA）、标志段、载荷长度（EA）、载荷、CRC（2 字节，小端）。
 *
 * ## CRC 校验范围
 * 从首字节 `0x7F` 到 CRC 前一字节（含所有字段与载荷）。
 */
class NearbyFrameDecoder(private val maxPayload: Int = DEFAULT_MAX_PAYLOAD) {

    private val buffer = ReceiveBuffer(1024)

    init {
        // The upper bound is exclusive: 0x0FFFFFFF is accepted, 0x10000000 throws at construction.
        require(maxPayload in 0 until 0x10000000) {
            "maxPayload 越界: $maxPayload"
        }
    }

    /** 缓存中等待解析的字节数。 */
    val buffered: Int get() = buffer.size

    /** 把新收到的字节追加到缓存尾部。长度为 0 时直接返回，不影响缓存。 */
    fun feed(data: ByteArray, offset: Int = 0, length: Int = data.size - offset) {
        require(offset >= 0 && length >= 0 && offset + length <= data.size) { "范围非法" }
        if (length == 0) return
        buffer.append(data, offset, length)
    }

    /**
     * 取下一个完整帧。缓存中还没一个完整帧时返回 `null`；数据非法（见类注）会抛 [MalformedMessageException] 并**清空缓存**。
     */
    fun next(): NearbyFrame? {
        // parse reads buf[start] without a size check, so an empty buffer must be ruled out here.
        if (buffer.size == 0) return null
        return try {
            parse()
        } catch (e: MalformedMessageException) {
            // Without clearing, the same bad bytes would stay at the head and every later next
            // call would throw again on them.
            buffer.clear()
            throw e
        }
    }

    /** 丢弃缓存中的全部字节。 */
    fun clear() = buffer.clear()

    /** 从缓存首部解一个完整帧；不足返回 `null`。*/
    private fun parse(): NearbyFrame? {
        val buf = buffer.array
        val start = buffer.start
        val end = buffer.end
        if ((buf[start].toInt() and 0xff) != NearbyFrame.HEAD) {
            throw MalformedMessageException("首字节不是 0x7F")
        }

        var offset = start + 1
        // A null from any field means too few bytes; nothing has been consumed yet, so returning
        // null leaves the buffer for a full reparse next time.
        val outer = decodeEa(buf, offset, end, "外层类型", start) ?: return null
        offset += outer.size

        val flag = decodeEa(buf, offset, end, "标志", start) ?: return null
        offset += flag.size

        val metaLen = decodeEa(buf, offset, end, "标志段长度", start) ?: return null
        offset += metaLen.size
        // Checked before waiting for the meta bytes, so an oversized declared length fails at once
        // instead of leaving the decoder waiting for data.
        if (metaLen.value > MAX_FLAG_VALUE) {
            throw MalformedMessageException("标志段的值 ${metaLen.value} 字节，超过上限 $MAX_FLAG_VALUE")
        }
        // 若 meta 段不完整则返回 null（不是错误——meta 收完后才能读出整帧长度）。
        if (end - offset < metaLen.value) return null
        val meta = buf.copyOfRange(offset, offset + metaLen.value)
        offset += metaLen.value

        val payloadLen = decodeEa(buf, offset, end, "载荷长度", start) ?: return null
        offset += payloadLen.size
        if (payloadLen.value > maxPayload) {
            throw MalformedMessageException("载荷 ${payloadLen.value} 字节，超过上限 $maxPayload")
        }
        // Payload and both CRC bytes must already be buffered; with payloadLen 10, at least 12
        // bytes are needed past offset.
        if (end - offset < payloadLen.value + CRC_SIZE) return null

        val payload = buf.copyOfRange(offset, offset + payloadLen.value)
        offset += payloadLen.value

        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        val receivedCrc = (buf[offset].toInt() and 0xff) or
                ((buf[offset + 1].toInt() and 0xff) shl 8)
        // Covers offset - start bytes, from the 0x7F head through the last payload byte, excluding
        // the two CRC bytes.
        val computedCrc = Crc16Arc.compute(buf, start, offset - start)
        if (receivedCrc != computedCrc) {
            throw MalformedMessageException(
                "CRC 不符：帧内 %04x，算得 %04x".format(receivedCrc, computedCrc)
            )
        }

        val frame = NearbyFrame(outer.value, flag.value, meta, payload)
        frame.seed
        // Consumes exactly this frame, head through CRC; bytes of a following frame stay buffered
        // for the next call.
        buffer.consume(offset + CRC_SIZE - start)
        return frame
    }

    /**
     * 在 `[offset, end)` 上用 [Ea.tryDecode] 解一个 EA 值。返回 [EaValue]，字节不足时返回 `null`；连续 4 字节无终止位时抛 [MalformedMessageException]。
     */
    private fun decodeEa(buf: ByteArray, offset: Int, end: Int, field: String, frameStart: Int): EaValue? {
        val packed = try {
            Ea.tryDecode(buf, offset, end)
        } catch (e: MalformedMessageException) {
            throw MalformedMessageException(
                "拆帧：$field 从帧内第 ${offset - frameStart} 字节起连续 4 字节都没有终止位",
                e
            )
        }
        // A negative packed result means the EA value runs past end.
        if (packed < 0) return null
        // The value sits above the low 8 bits and the byte count in them: packed 0x0302 gives
        // value 3, read from 2 bytes.
        return EaValue((packed ushr 8).toInt(), (packed and 0xffL).toInt())
    }

    /** EA 解出的 `(值, 字节数)` 对。 */
    private class EaValue(val value: Int, val size: Int)

    companion object {
        /** 单帧载荷缺省上限（64 KiB），可通过构造参数 [maxPayload] 覆盖。 */
        const val DEFAULT_MAX_PAYLOAD = 65536

        /** 标志段长度上限。 */
        const val MAX_FLAG_VALUE = 256

        private const val CRC_SIZE = 2
    }
}
