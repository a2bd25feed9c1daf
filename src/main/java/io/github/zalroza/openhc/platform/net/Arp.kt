/*
 * Parses IPv4-over-Ethernet ARP messages at fixed offsets after the 14-byte Ethernet header into a
 * Packet of copied fields. It also writes a reply frame into a caller buffer that answers for the
 * requested target address.
 */
package io.github.zalroza.openhc.platform.net

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * ARP（RFC 826）：以太网上 IPv4 ARP 报文的解析与回复。
 */
object Arp {
    const val OP_REQUEST = 1
    const val OP_REPLY = 2

    const val HARDWARE_ETHERNET = 1

    /** 以太网上 IPv4 ARP 报文固定长度：8 字节头 + 两对 MAC/IP。 */
    const val LENGTH = 8 + 2 * (6 + 4)

    /**
     * 解析以太网帧里的 ARP 报文；硬件、协议类型与地址长度必须是以太网上的 IPv4，
     * 否则抛出 [MalformedMessageException]。
     */
    @Throws(MalformedMessageException::class)
    fun parse(frame: ByteArray, offset: Int, length: Int): Packet {
        // length includes the Ethernet header, so at least 42 bytes are needed; trailing bytes
        // such as padding are ignored.
        if (length < Ethernet.HEADER_LENGTH + LENGTH) throw MalformedMessageException("ARP 帧太短: $length 字节")
        val p = offset + Ethernet.HEADER_LENGTH
        // Neither the frame's EtherType nor the operation code is checked here; operation is
        // returned for the caller to test.
        if (frame.u16be(p) != HARDWARE_ETHERNET ||
            frame.u16be(p + 2) != Ethernet.TYPE_IPV4 ||
            frame.u8(p + 4) != Ethernet.MAC_LENGTH ||
            frame.u8(p + 5) != Ipv4.ADDRESS_LENGTH
        ) {
            throw MalformedMessageException("不是以太网上的 IPv4 ARP")
        }
        return Packet(
            operation = frame.u16be(p + 6),
            senderMac = frame.copyOfRange(p + 8, p + 14),
            senderIp = frame.copyOfRange(p + 14, p + 18),
            targetMac = frame.copyOfRange(p + 18, p + 24),
            targetIp = frame.copyOfRange(p + 24, p + LENGTH),
        )
    }

    class Packet(
        val operation: Int,
        val senderMac: ByteArray,
        val senderIp: ByteArray,
        val targetMac: ByteArray,
        val targetIp: ByteArray,
    ) {
        /** ARP 探测：发送方还没有地址。 */
        fun isProbe(): Boolean = isAllZero(senderIp, 0, Ipv4.ADDRESS_LENGTH)

        /** 自宣告：发送方与目标 IP 相同。 */
        fun isAnnouncement(): Boolean = senderIp.contentEquals(targetIp)
    }

    /** 写出对 [request] 的回复，返回总长度。 */
    fun writeReply(request: Packet, ourMac: ByteArray, out: ByteArray, outOffset: Int): Int {
        // The reply goes straight back to the requester's MAC, and out needs 42 bytes from
        // outOffset.
        Ethernet.writeHeader(out, outOffset, request.senderMac, ourMac, Ethernet.TYPE_ARP)
        val p = outOffset + Ethernet.HEADER_LENGTH
        out.putU16be(p, HARDWARE_ETHERNET)
        out.putU16be(p + 2, Ethernet.TYPE_IPV4)
        out[p + 4] = Ethernet.MAC_LENGTH.toByte()
        out[p + 5] = Ipv4.ADDRESS_LENGTH.toByte()
        out.putU16be(p + 6, OP_REPLY)
        System.arraycopy(ourMac, 0, out, p + 8, Ethernet.MAC_LENGTH)
        // The sender fields claim the requested target IP at ourMac, while the target fields echo
        // the requester's MAC and IP.
        System.arraycopy(request.targetIp, 0, out, p + 14, Ipv4.ADDRESS_LENGTH)
        System.arraycopy(request.senderMac, 0, out, p + 18, Ethernet.MAC_LENGTH)
        System.arraycopy(request.senderIp, 0, out, p + 24, Ipv4.ADDRESS_LENGTH)
        return Ethernet.HEADER_LENGTH + LENGTH
    }
}
