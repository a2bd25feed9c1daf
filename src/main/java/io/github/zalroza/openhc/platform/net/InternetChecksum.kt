/*
 * Computes the one's-complement Internet checksum over 16-bit big-endian words. sum accumulates
 * into a Long that may exceed 16 bits, and fold wraps the carries back in. compute, isValid and
 * transport are built from those two. transport adds the IPv4 pseudo-header and steps over the TCP
 * or UDP checksum field, so the field's current value does not matter.
 */
package io.github.zalroza.openhc.platform.net

/**
 * RFC 1071：把字按大端折进和、加进进位、最后取反。
 *
 * 这个公式同时管 IPv4 头、TCP、UDP，差别只在"算哪些字节"——所以只写一遍。
 *
 * 全程只有 `>>> 16`、`and 0xFFFF`、一次 `inv()`：不依赖平台是大端还是小端。
 */
internal object InternetChecksum {

    /** 按大端累加 [offset, offset+[length]) 的字节，落单的末字节按高位算。 */
    fun sum(data: ByteArray, offset: Int, length: Int, initial: Long = 0L): Long {
        // initial lets callers chain sums over separate ranges, as transport does.
        var total = initial
        var i = offset
        val end = offset + length
        while (i + 1 < end) {
            total += data.u16be(i).toLong()
            i += 2
        }
        // An odd final byte is padded with a zero low byte: bytes 12 34 56 add 0x1234 + 0x5600.
        if (i < end) total += data.u8(i) shl 8
        return total
    }

    /** [data] 的 Internet 校验和，字节序与写入 wire 时的字段一致。 */
    fun compute(data: ByteArray, offset: Int, length: Int): Int = fold(sum(data, offset, length)).inv() and 0xFFFF

    /** 含校验和字段本身取遍后全 1 是合法包。 */
    fun isValid(data: ByteArray, offset: Int, length: Int): Boolean = fold(sum(data, offset, length)) == 0xFFFF

    /**
     * [packet] 里 IPv4 载荷（TCP 或 UDP）的校验和，含伪首部，跳过校验和字段本身。
     *
     * UDP 的"全 0 传为全 1"不在这里做。
     */
    fun transport(packet: ByteArray, ipOffset: Int): Int {
        val headerLength = Ipv4.headerLength(packet, ipOffset)
        val transportOffset = ipOffset + headerLength
        // The transport length comes from the IPv4 total length, not the array size, so bytes past
        // the packet are ignored.
        val transportLength = Ipv4.totalLength(packet, ipOffset) - headerLength
        val protocol = Ipv4.protocol(packet, ipOffset)

        val checksumOffset = when (protocol) {
            Ipv4.PROTOCOL_TCP -> transportOffset + 16
            Ipv4.PROTOCOL_UDP -> transportOffset + 6
            else -> throw IllegalArgumentException("只有 TCP/UDP 有伪首部校验和: $protocol")
        }
        require(checksumOffset + 2 <= transportOffset + transportLength) { "传输层头太短" }

        // 伪首部：源地址、目的地址、协议号、传输层长度。
        var total = sum(packet, ipOffset + 12, Ipv4.ADDRESS_LENGTH * 2)
        total += protocol + transportLength

        total = sum(packet, transportOffset, checksumOffset - transportOffset, total)
        // Summing around the 2-byte field skips it without having to zero it first.
        total = sum(
            packet,
            checksumOffset + 2,
            transportOffset + transportLength - checksumOffset - 2,
            total,
        )
        return fold(total).inv() and 0xFFFF
    }

    /** 折叠进位直到落进 16 位。 */
    fun fold(sum: Long): Int {
        var total = sum
        // Example: 0x2FFFF folds to 0xFFFF + 2 = 0x10001, then to 0x0001 + 1 = 2.
        while (total ushr 16 != 0L) total = (total and 0xFFFF) + (total ushr 16)
        return total.toInt()
    }
}
