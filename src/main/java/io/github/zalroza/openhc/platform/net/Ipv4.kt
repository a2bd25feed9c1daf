/*
 * Reads and writes IPv4 header fields at fixed positions from a byte array and offset.
 * checkedTotalLength is the gate: it throws MalformedMessageException for short, non-version-4,
 * bad-IHL or inconsistent-length headers, and optionally for a bad checksum. It returns the total
 * length callers use to slice the packet. The plain accessors validate nothing themselves.
 */
package io.github.zalroza.openhc.platform.net

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * IPv4 头读写：读字段、校验并给出包长、填头校验和。
 */
internal object Ipv4 {

    const val ADDRESS_LENGTH = 4
    const val MIN_HEADER_LENGTH = 20
    /**
     * Protocol numbers are matched against the byte returned by protocol().
     */
    const val PROTOCOL_ICMP = 1
    const val PROTOCOL_TCP = 6
    const val PROTOCOL_UDP = 17

    /**
     * The version is the high nibble of the first byte.
     */
    fun version(packet: ByteArray, offset: Int): Int = packet.u8(offset) ushr 4

    /** IHL 以 4 字节为单位。 */
    fun headerLength(packet: ByteArray, offset: Int): Int = (packet.u8(offset) and 0xF) * 4

    /**
     * The big-endian total length at bytes 2 and 3 covers the header plus the payload.
     */
    fun totalLength(packet: ByteArray, offset: Int): Int = packet.u16be(offset + 2)

    fun protocol(packet: ByteArray, offset: Int): Int = packet.u8(offset + 9)

    /**
     * 校验 [offset] 处的 IPv4 头并返回总长；[available] 是从 [offset] 起可用的字节数。
     */
    @Throws(MalformedMessageException::class)
    fun checkedTotalLength(packet: ByteArray, offset: Int, available: Int, verifyChecksum: Boolean = true): Int {
        // A 20-byte minimal header must be available before any field is read.
        if (available < MIN_HEADER_LENGTH) {
            throw MalformedMessageException("IPv4 包太短: $available 字节")
        }
        if (version(packet, offset) != 4) {
            throw MalformedMessageException("不是 IPv4: 版本 ${version(packet, offset)}")
        }
        val headerLength = headerLength(packet, offset)
        // An IHL below 5 is rejected; IHL 4, for example, gives 16 bytes.
        if (headerLength < MIN_HEADER_LENGTH) {
            throw MalformedMessageException("IPv4 头长非法: $headerLength")
        }
        val totalLength = totalLength(packet, offset)
        // Requiring headerLength ≤ totalLength ≤ available also guarantees the whole header,
        // options included, is present. With 46 available, a total of 28 passes and a total of 50
        // throws.
        if (totalLength < headerLength || totalLength > available) {
            throw MalformedMessageException("IPv4 总长非法: $totalLength（头长 $headerLength，可用 $available）")
        }
        if (verifyChecksum && !InternetChecksum.isValid(packet, offset, headerLength)) {
            throw MalformedMessageException("IPv4 头校验和不对")
        }
        return totalLength
    }

    /** 先把校验和字段清零，再算出头校验和填回去。 */
    fun writeHeaderChecksum(packet: ByteArray, offset: Int) {
        val headerLength = headerLength(packet, offset)
        val checksumOffset = offset + 10
        // Zeroing first keeps the stale checksum out of the sum.
        packet.putU16be(checksumOffset, 0)
        packet.putU16be(checksumOffset, InternetChecksum.compute(packet, offset, headerLength))
    }

    /** 点分十进制。 */
    fun format(address: ByteArray, offset: Int = 0): String =
        "${address.u8(offset)}.${address.u8(offset + 1)}.${address.u8(offset + 2)}.${address.u8(offset + 3)}"

    /** 目的地址在头里的位置。 */
    fun destinationAt(offset: Int): Int = offset + 16

    /** 源地址在头里的位置。 */
    fun sourceAt(offset: Int): Int = offset + 12
}
