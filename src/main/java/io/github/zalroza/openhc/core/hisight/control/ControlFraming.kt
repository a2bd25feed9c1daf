/*
 * Builds the wire form that ControlFrameDecoder reads back: a 4-byte big-endian length followed by
 * the payload.
 */
package io.github.zalroza.openhc.core.hisight.control

/** 控制帧成帧：4 字节大端无符号长度前缀 + 载荷；载荷 1..[MAX_PAYLOAD]。 */
object ControlFraming {
    const val MAX_PAYLOAD = 65_000

    fun encode(payload: ByteArray): ByteArray {
        require(payload.isNotEmpty() && payload.size <= MAX_PAYLOAD) { "控制帧载荷必须是 1..$MAX_PAYLOAD 字节" }
        val out = ByteArray(4 + payload.size)
        val length = payload.size
        // The most significant byte comes first; for example, 300 is written as 00 00 01 2C.
        out[0] = (length ushr 24).toByte()
        out[1] = (length ushr 16).toByte()
        out[2] = (length ushr 8).toByte()
        out[3] = length.toByte()
        System.arraycopy(payload, 0, out, 4, payload.size)
        return out
    }
}
