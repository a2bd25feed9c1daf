/*
 * Reads and builds TCP headers inside raw packet byte arrays. parse checks the data offset and
 * walks the option list, then returns an immutable TcpHeader, or null when the header is malformed
 * or truncated. write lays out a base header, adding an MSS and window-scale option block when
 * both are given, and leaves the checksum zero. writeChecksum later fills that field from the
 * surrounding IPv4 packet. The flag accessors and flagsText decode the single flags byte, and
 * readU32 and putU32 handle the 32-bit big-endian sequence and acknowledgment fields.
 */
package io.github.zalroza.openhc.platform.net.tcp

import io.github.zalroza.openhc.platform.net.InternetChecksum
import io.github.zalroza.openhc.platform.net.putU16be
import io.github.zalroza.openhc.platform.net.u16be
import io.github.zalroza.openhc.platform.net.u8

/**
 * TCP header parsing and segment construction: a 20-byte base header,
 * and options for MSS / window scale / SACK.
 */
class TcpHeader private constructor(
        val sourcePort: Int,
        val destinationPort: Int,
        val seq: Int,
        val ack: Int,
        val flags: Int,
        val window: Int,
        val urgentPointer: Int,
        val headerLength: Int,
        val mss: Int?,
        val windowScale: Int?,
        val sackPermitted: Boolean
) {
    /**
     * Each accessor masks one bit of the flags byte; for example, flags 0x12 makes syn and ackFlag
     * true and all the others false.
     */
    val fin: Boolean get() = flags and FLAG_FIN != 0
    val syn: Boolean get() = flags and FLAG_SYN != 0
    val rst: Boolean get() = flags and FLAG_RST != 0
    val psh: Boolean get() = flags and FLAG_PSH != 0
    val ackFlag: Boolean get() = flags and FLAG_ACK != 0
    val urg: Boolean get() = flags and FLAG_URG != 0

    /**
     * Sequence-space length taken by the SYN and FIN flags of this segment.
     */
    val sequenceLength: Int get() = (if (syn) 1 else 0) + (if (fin) 1 else 0)

    /**
     * Lists set flags in a fixed order (SYN, ACK, FIN, RST, PSH, URG) rather than by bit position,
     * so 0x12 prints "SYN+ACK". Bits above 0x20 are not shown, and a byte with none of these six
     * set yields "-".
     */
    fun flagsText(): String {
        val parts = ArrayList<String>(6)
        if (syn) parts.add("SYN")
        if (ackFlag) parts.add("ACK")
        if (fin) parts.add("FIN")
        if (rst) parts.add("RST")
        if (psh) parts.add("PSH")
        if (urg) parts.add("URG")
        return if (parts.isEmpty()) "-" else parts.joinToString("+")
    }

    override fun toString(): String =
            "Tcp($sourcePort→$destinationPort ${flagsText()} seq=${Seq.format(seq)} ack=${Seq.format(ack)} win=$window len=$headerLength)"

    companion object {
        /**
         * The smallest legal TCP header, with no options, and also the offset at which options
         * begin.
         */
        const val MIN_HEADER_LENGTH = 20
        const val FLAG_FIN = 0x01
        const val FLAG_SYN = 0x02
        const val FLAG_RST = 0x04
        const val FLAG_PSH = 0x08
        const val FLAG_ACK = 0x10
        const val FLAG_URG = 0x20

        /**
         * END and NOP are single bytes; every other option kind carries a length byte that counts
         * its own kind and length bytes.
         */
        const val OPTION_END = 0
        const val OPTION_NOP = 1
        const val OPTION_MSS = 2
        const val OPTION_WINDOW_SCALE = 3
        const val OPTION_SACK_PERMITTED = 4

        /**
         * Parse and validate a TCP header. Only minimal option well-formedness
         * is checked; content is surfaced for observation and SYN negotiation.
         */
        fun parse(packet: ByteArray, offset: Int, available: Int): TcpHeader? {
            if (available < MIN_HEADER_LENGTH) return null
            // The data offset is the upper nibble of byte 12, counted in 32-bit words: 0x50 gives
            // 20, and 0xF0 gives the maximum of 60.
            val headerLength = (packet.u8(offset + 12) ushr 4) * 4
            // A length below 20 is malformed, and one larger than available would put options past
            // the captured bytes.
            if (headerLength < MIN_HEADER_LENGTH || headerLength > available) return null

            var mss: Int? = null
            var windowScale: Int? = null
            var sackPermitted = false
            var pos = offset + MIN_HEADER_LENGTH
            val end = offset + headerLength
            while (pos < end) {
                val kind = packet.u8(pos)
                // END stops parsing even when padding bytes remain before end.
                if (kind == OPTION_END) break
                if (kind == OPTION_NOP) {
                    pos++
                    continue
                }
                // A multi-byte option needs its length byte inside the header; otherwise the whole
                // header is rejected.
                if (pos + 1 >= end) return null
                val optLen = packet.u8(pos + 1)
                // A length under 2 would stall the loop or move it backwards, and a length running
                // past end would read payload as options.
                if (optLen < 2 || pos + optLen > end) return null
                // Known kinds with an unexpected length are skipped without error, unknown kinds
                // are stepped over by their length, and a repeated option overwrites the earlier
                // value.
                when (kind) {
                    OPTION_MSS -> if (optLen == 4) mss = packet.u16be(pos + 2)
                    OPTION_WINDOW_SCALE -> if (optLen == 3) windowScale = packet.u8(pos + 2)
                    OPTION_SACK_PERMITTED -> if (optLen == 2) sackPermitted = true
                }
                pos += optLen
            }

            // Fixed fields are read only after the options pass; bytes 16–17, the checksum, are
            // neither read nor verified here.
            return TcpHeader(
                    sourcePort = packet.u16be(offset),
                    destinationPort = packet.u16be(offset + 2),
                    seq = readU32(packet, offset + 4),
                    ack = readU32(packet, offset + 8),
                    flags = packet.u8(offset + 13),
                    window = packet.u16be(offset + 14),
                    urgentPointer = packet.u16be(offset + 18),
                    headerLength = headerLength,
                    mss = mss,
                    windowScale = windowScale,
                    sackPermitted = sackPermitted
            )
        }

        /**
         * Write a TCP header (with optional MSS/window-scale options). The
         * checksum field is left zero. Returns the written header length.
         */
        fun write(
                out: ByteArray,
                offset: Int,
                sourcePort: Int,
                destinationPort: Int,
                seq: Int,
                ack: Int,
                flags: Int,
                window: Int,
                mss: Int = 0,
                windowScale: Int = -1
        ): Int {
            // Options are emitted only when a positive MSS and a non-negative scale are both
            // given; leaving either at its default suppresses both.
            val includeOptions = mss > 0 && windowScale >= 0
            // 28 = 20 base bytes + MSS (4) + NOP (1) + window scale (3), which is already a
            // multiple of 4.
            val hdrLen = if (includeOptions) 28 else MIN_HEADER_LENGTH
            out.putU16be(offset, sourcePort)
            out.putU16be(offset + 2, destinationPort)
            putU32(out, offset + 4, seq)
            putU32(out, offset + 8, ack)
            // The data offset in words goes in the upper nibble: 28 gives 7 shl 4 = 0x70, and 20
            // gives 0x50.
            out[offset + 12] = ((hdrLen / 4) shl 4).toByte()
            // Only the low eight bits of flags are kept.
            out[offset + 13] = flags.toByte()
            out.putU16be(offset + 14, window)
            out.putU16be(offset + 16, 0) // checksum
            out.putU16be(offset + 18, 0) // urgent pointer
            if (includeOptions) {
                var p = offset + MIN_HEADER_LENGTH
                out[p++] = OPTION_MSS.toByte()
                out[p++] = 4
                out.putU16be(p, mss); p += 2
                // The NOP pads the options so the 3-byte window-scale option ends exactly on the
                // 28-byte boundary.
                out[p++] = OPTION_NOP.toByte()
                out[p++] = OPTION_WINDOW_SCALE.toByte()
                out[p++] = 3
                out[p++] = windowScale.toByte()
            }
            return hdrLen
        }

        /**
         * Reads four bytes big-endian into a signed Int, so values of 2^31 and above come out
         * negative; for example, bytes 80 00 00 01 give -2147483647.
         */
        fun readU32(data: ByteArray, offset: Int): Int =
                (data.u8(offset) shl 24) or (data.u8(offset + 1) shl 16) or
                        (data.u8(offset + 2) shl 8) or data.u8(offset + 3)

        /**
         * The inverse of readU32: each toByte keeps only the low eight bits of the shifted value,
         * most significant byte first.
         */
        fun putU32(data: ByteArray, offset: Int, value: Int) {
            data[offset] = (value ushr 24).toByte()
            data[offset + 1] = (value ushr 16).toByte()
            data[offset + 2] = (value ushr 8).toByte()
            data[offset + 3] = value.toByte()
        }

        /** Fill in the TCP checksum at a packet that has a 20-byte IPv4 header first. */
        fun writeChecksum(packet: ByteArray, ipOffset: Int, tcpLength: Int) {
            // ipOffset + 36 is the 20-byte IPv4 header plus the checksum's offset of 16 within the
            // TCP header, the field write leaves zero.
            packet.putU16be(ipOffset + 36, InternetChecksum.transport(packet, ipOffset))
        }
    }
}
