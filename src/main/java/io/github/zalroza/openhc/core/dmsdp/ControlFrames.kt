/*
 * Writes the outer frame header; encode produces the layout that ControlFrameDecoder.next reads
 * back.
 */
package io.github.zalroza.openhc.core.dmsdp

/**
 * 控制帧外层：`标志(1) || 长度(2 大端) || 载荷`。标志 `0xAB` = 载荷已加密、`0x00` = 明文，
 * 是显式声明而非解密后校验。长度字段定义了帧边界。
 */
object ControlFrames {
    const val FLAG_PLAIN: Int = 0x00
    const val FLAG_ENCRYPTED: Int = 0xAB
    const val MAX_PAYLOAD: Int = 65535

    fun encode(flag: Int, payload: ByteArray): ByteArray {
        // An empty payload is refused because the decoder treats length 0 as malformed. 65535 is
        // the largest value the two-byte field can hold.
        require(payload.isNotEmpty() && payload.size <= MAX_PAYLOAD) { "控制帧载荷长度非法: ${payload.size}" }
        val frame = ByteArray(3 + payload.size)
        frame[0] = flag.toByte()
        // For example, a 300-byte payload gives the length bytes 0x01 0x2C.
        frame[1] = (payload.size ushr 8).toByte()
        frame[2] = payload.size.toByte()
        payload.copyInto(frame, 3)
        return frame
    }
}
