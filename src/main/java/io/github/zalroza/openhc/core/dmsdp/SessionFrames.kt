/*
 * Builds session frames in this order: head byte, EA module field, EA length field, payload, then
 * a little-endian CRC16 over all preceding bytes. negotiationReply wraps a fixed 16-byte payload
 * carrying a port. SessionFrameDecoder reads the same layout back and checks the CRC over the same
 * span.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.codec.Crc16Arc

/**
 * 会话帧。
 *
 * 头字节是 0x7F。负载前有两个变长整数字段：模块号、负载长度。帧尾是按小端序写出的
 * CRC16，由共享 codec 计算。
 */
object SessionFrames {
    const val HEAD: Int = 0x7F

    /** 会话模块。 */
    const val MODULE_SESSION = 0x01

    /** 会话帧负载长度上限。 */
    const val MAX_PAYLOAD: Int = 10240

    /**
     * 协商回执：负载 16 字节，字节 1–2 以大端序写入控制端口，其余为 0。
     */
    fun negotiationReply(controlPort: Int): ByteArray {
        require(controlPort in 1..0xFFFF) { "端口超出范围: $controlPort" }
        return encode(
            MODULE_SESSION,
            ByteArray(NEGOTIATION_BYTES).also {
                // Example: port 8080 (0x1F90) puts 0x1F at index 1 and 0x90 at index 2; toByte
                // keeps only the low eight bits.
                it[1] = (controlPort ushr 8).toByte()
                it[2] = controlPort.toByte()
            }
        )
    }

    fun encode(module: Int, payload: ByteArray): ByteArray {
        val moduleField = Ea.encode(module)
        val lengthField = Ea.encode(payload.size)
        // Total size is the head byte, both varint fields, the payload and the two CRC bytes.
        val out = ByteArray(1 + moduleField.size + lengthField.size + payload.size + 2)
        out[0] = HEAD.toByte()
        moduleField.copyInto(out, 1)
        lengthField.copyInto(out, 1 + moduleField.size)
        val bodyStart = 1 + moduleField.size + lengthField.size
        payload.copyInto(out, bodyStart)

        val crc = Crc16Arc.compute(out, 0, bodyStart + payload.size)
        // Low CRC byte first, then high byte.
        out[bodyStart + payload.size] = crc.toByte()
        out[bodyStart + payload.size + 1] = (crc ushr 8).toByte()
        return out
    }

    const val NEGOTIATION_BYTES = 16
}
