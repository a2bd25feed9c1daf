/*
 * Holds one Nearby frame and turns it into wire bytes. The constructor checks ranges and copies
 * both arrays, so a frame cannot change after it is built. encode() writes the head byte, the
 * outer type, a TLV of flag and flag bytes, the payload length, the payload, and then a CRC
 * computed over everything before it. The encrypted bit (flag & 0x01) decides whether `seed` looks
 * for a seed TLV in the flag bytes. Use the plain and encrypted factories to build frames, so the
 * flag and the flag bytes stay consistent with each other.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.ByteWriter
import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.Crc16Arc

/**
 * 一帧 Nearby 数据的结构化表示：解码时由字节升上来，编码时由此降到字节。
 *
 * [flagValue] 与 [payload] 都是原始字节；加密帧的种子放在标志段里（见 [seed]）。
 */
class NearbyFrame(
    val outerType: Int,
    val flag: Int,
    flagValue: ByteArray,
    payload: ByteArray,
) {

    /**
     * These private copies are what the getters copy from and what payloadView exposes without
     * copying.
     */
    private val flagBytes: ByteArray = flagValue.copyOf()
    private val payloadBytes: ByteArray = payload.copyOf()

    /**
     * Each value must fit in 0..0x0FFF_FFFF, so negative numbers are rejected; a violation throws
     * IllegalArgumentException.
     */
    init {
        require(outerType in 0..0x0FFF_FFFF) { "外层类型越界: $outerType" }
        require(flag in 0..0x0FFF_FFFF) { "标志越界: $flag" }
        require(payloadBytes.size <= 0x0FFF_FFFF) { "载荷过长: ${payloadBytes.size}" }
    }

    /** 标志里是否置了加密位。 */
    val isEncrypted: Boolean get() = flag and FLAG_ENCRYPTED == FLAG_ENCRYPTED

    /** 标志段原始字节，返回防御性副本。 */
    val flagValue: ByteArray get() = flagBytes.copyOf()

    /** 载荷原始字节（加密帧下即密文），返回防御性副本。 */
    val payload: ByteArray get() = payloadBytes.copyOf()

    /** 内部用的零拷贝视图，**调用方别改**。 */
    internal fun payloadView(): ByteArray = payloadBytes

    /** 加密种子，仅加密帧有；非加密帧为 null。标志段里缺种子或长度不对时抛错。 */
    @get:Throws(MalformedMessageException::class)
    val seed: ByteArray?
        get() = if (!isEncrypted) null else {
            // The flag bytes are parsed again on every read; the first TLV carrying SEED_TAG wins,
            // and any later duplicates are ignored.
            val tlv = Tlv.parseAll(flagBytes).firstOrNull { it.tag == SEED_TAG }
                ?: throw MalformedMessageException("加密帧的标志段里没有种子")
            // The seed must be exactly SEED_LENGTH (8) bytes long; a 7- or 9-byte seed throws
            // here.
            if (tlv.length != SEED_LENGTH) {
                throw MalformedMessageException("种子应为 $SEED_LENGTH 字节，实际 ${tlv.length} 字节")
            }
            tlv.value
        }

    /** 编码成线上字节：头 + 外层类型 + 标志 TLV + 载荷长度 + 载荷 + CRC。 */
    fun encode(): ByteArray {
        // The +16 only sets the writer's starting size, as headroom for the head, the encoded
        // numbers and the flag tag.
        val body = ByteWriter(payloadBytes.size + flagBytes.size + 16)
            .u8(HEAD)
            .ea(outerType)
            .tlv(flag, flagBytes)
            .ea(payloadBytes.size)
            .bytes(payloadBytes)
        // Taking this snapshot before the CRC is appended means the checksum covers the head byte
        // through the last payload byte.
        val frameBytes = body.toByteArray()
        // The 16-bit CRC is appended little-endian to the same writer, giving a frame two bytes
        // longer than the snapshot.
        return body.u16Le(Crc16Arc.compute(frameBytes)).toByteArray()
    }

    /**
     * Prints the payload size only; the flag bytes and the payload contents are left out.
     */
    override fun toString(): String =
        "NearbyFrame(外层类型=$outerType, 标志=$flag, 载荷 ${payloadBytes.size} 字节)"

    companion object {
        /** 帧头。 */
        const val HEAD: Int = 0x7F

        /** 加密标志位。 */
        const val FLAG_ENCRYPTED: Int = 0x01

        /** 标志段里种子字段的 TLV 标签。 */
        const val SEED_TAG: Int = 1

        /** 种子长度（字节）。 */
        const val SEED_LENGTH: Int = 8

        /** 构造不加密的普通帧；加密帧走 [encrypted]。 */
        fun plain(outerType: Int, payload: ByteArray): NearbyFrame =
            NearbyFrame(outerType, 0, EMPTY_BYTES, payload)

        /**
         * 构造加密帧：种子写进标志段，并置上加密标志位。
         */
        fun encrypted(outerType: Int, ciphertext: ByteArray, seed: ByteArray): NearbyFrame {
            // The length is checked before the TLV is built, so a bad seed throws
            // IllegalArgumentException rather than producing a frame whose seed getter would later
            // fail.
            require(seed.size == SEED_LENGTH) { "种子应为 $SEED_LENGTH 字节" }
            // The flag is exactly FLAG_ENCRYPTED, so isEncrypted is true and `seed` finds this TLV
            // under SEED_TAG.
            return NearbyFrame(outerType, FLAG_ENCRYPTED, encodeTlv(SEED_TAG, seed), ciphertext)
        }
    }
}
