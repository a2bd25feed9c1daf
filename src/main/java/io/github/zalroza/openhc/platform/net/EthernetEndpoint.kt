/*
 * Frames from the phone enter through handleFromPhone, which dispatches on EtherType. ARP requests
 * for the car address are answered from a reused reply buffer. IPv4 packets addressed to the car
 * are checked and passed to Output.deliverToTunnel without their Ethernet header. Either path can
 * record the phone's MAC and IP in volatile fields. wrapForPhone later reads the MAC to prepend an
 * Ethernet header in place, and returns NO_PHONE_YET until inbound traffic has taught it one.
 */
package io.github.zalroza.openhc.platform.net

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * 虚拟车机的以太网端点：回答手机发来的 ARP，把发给车机地址的 IPv4 包交给隧道，
 * 并给发往手机的 IP 包补上以太头。
 *
 * 手机的 MAC 与 IP 从它发来的 ARP 请求和 IPv4 包里学到；学到之前发往手机的包无法封装。
 */
internal class EthernetEndpoint(
    carAddress: ByteArray,
    carMac: ByteArray = DEFAULT_CAR_MAC,
) {

    /**
     * Copies keep later changes to the caller's arrays from altering the address this endpoint
     * answers for.
     */
    private val carAddress: ByteArray = carAddress.copyOf()
    private val carMac: ByteArray = carMac.copyOf()
    /**
     * Allocated once and overwritten by every ARP reply, so the bytes handed to sendToPhone hold
     * only until the next reply is written.
     */
    private val arpReply = ByteArray(Ethernet.HEADER_LENGTH + Arp.LENGTH)

    // 可能跨线程读写；每次学到新地址都换一份新数组，旧数组不改。
    @Volatile private var phoneMac: ByteArray? = null
    @Volatile private var phoneIp: ByteArray? = null

    /**
     * 处理手机发来的一帧：ARP 交给 [handleArp]，IPv4 交给 [handleIpv4]，其他类型不支持。
     */
    fun handleFromPhone(frame: ByteArray, offset: Int, length: Int, output: Output): Inbound {
        // A frame shorter than the Ethernet header has no EtherType to read, so it is rejected
        // before etherType touches it.
        if (length < Ethernet.HEADER_LENGTH) return Inbound.MALFORMED
        return when (Ethernet.etherType(frame, offset)) {
            Ethernet.TYPE_ARP -> handleArp(frame, offset, length, output)
            Ethernet.TYPE_IPV4 -> handleIpv4(frame, offset, length, output)
            else -> Inbound.UNSUPPORTED_TYPE
        }
    }

    /**
     * [buffer] 在 [packetOffset] 处已有 IP 包，在它前面原地补上以太头；
     * 包不合法时丢弃，还不认识手机时不封装。
     */
    fun wrapForPhone(buffer: ByteArray, packetOffset: Int, packetLength: Int): Outbound {
        // The Ethernet header is written into the bytes just before packetOffset, so the caller
        // must reserve that room.
        require(packetOffset >= Ethernet.HEADER_LENGTH) { "包前面要留出以太头的位置" }

        try {
            // Only structure is checked here, not the header checksum, so a packet whose checksum
            // is not yet filled in still passes.
            Ipv4.checkedTotalLength(buffer, packetOffset, packetLength, verifyChecksum = false)
        } catch (_: MalformedMessageException) {
            return Outbound.DROPPED
        }
        // Validation runs before this lookup, so a malformed packet reports DROPPED even while no
        // phone is known.
        val dst = phoneMac ?: return Outbound.NO_PHONE_YET
        Ethernet.writeHeader(buffer, packetOffset - Ethernet.HEADER_LENGTH, dst, carMac, Ethernet.TYPE_IPV4)
        return Outbound.WRAPPED
    }

    /** 以太头 + IP 包的总字节数。 */
    fun frameLength(buffer: ByteArray, packetOffset: Int): Int =
        Ipv4.totalLength(buffer, packetOffset) + Ethernet.HEADER_LENGTH

    /**
     * Returns a copy, so callers cannot change the learned address; null until an IP has been
     * learned.
     */
    val phoneAddress: ByteArray? get() = phoneIp?.copyOf()

    val knowsPhone: Boolean get() = phoneMac != null

    private fun handleArp(frame: ByteArray, offset: Int, length: Int, output: Output): Inbound {
        val arp = try {
            Arp.parse(frame, offset, length)
        } catch (_: MalformedMessageException) {
            return Inbound.MALFORMED
        }

        // 只回真正的 REQUEST，探测与公告一律忽略。
        if (arp.operation != Arp.OP_REQUEST || arp.isProbe() || arp.isAnnouncement()) return Inbound.ARP_IGNORED
        // A multicast or broadcast sender MAC cannot be the phone's own address, so it is not
        // learned or answered.
        if (!Ethernet.isUnicast(arp.senderMac, 0)) return Inbound.MALFORMED
        if (!arp.targetIp.contentEquals(carAddress)) return Inbound.ARP_FOR_OTHER_ADDRESS

        // 先记下手机地址，再回应答。
        learnPhone(arp.senderMac, 0, arp.senderIp, 0)
        // writeReply returns the number of bytes it wrote, and only those bytes are sent.
        val written = Arp.writeReply(arp, carMac, arpReply, 0)
        output.sendToPhone(arpReply, 0, written)
        return Inbound.ARP_REPLIED
    }

    private fun handleIpv4(frame: ByteArray, offset: Int, length: Int, output: Output): Inbound {
        val packetOffset = offset + Ethernet.HEADER_LENGTH
        val totalLength = try {
            // The bytes available are the frame minus its header, and the packet's own total
            // length trims trailing padding. For example, a 60-byte frame with a 28-byte packet
            // gives 46 available, and only 28 bytes are delivered. The header checksum is verified
            // here by default.
            Ipv4.checkedTotalLength(frame, packetOffset, length - Ethernet.HEADER_LENGTH)
        } catch (_: MalformedMessageException) {
            return Inbound.MALFORMED
        }

        // 目的地址不是车机的包既不学地址也不交给隧道。
        if (!regionEquals(frame, Ipv4.destinationAt(packetOffset), carAddress, 0, carAddress.size)) {
            return Inbound.NOT_FOR_US
        }

        // 源 MAC 是单播时才从这个包学手机的 MAC 与 IP。
        if (Ethernet.isUnicast(frame, offset + Ethernet.MAC_LENGTH)) {
            // The source MAC follows the 6-byte destination MAC, and the source IP is read from
            // the packet header.
            learnPhone(frame, offset + Ethernet.MAC_LENGTH, frame, Ipv4.sourceAt(packetOffset))
        }

        output.deliverToTunnel(frame, packetOffset, totalLength)
        return Inbound.DELIVERED
    }

    /** 记下手机的 MAC 与 IP；与已记的不同才换成新拷贝。 */
    private fun learnPhone(phoneMac: ByteArray, phoneMacOffset: Int, phoneIpv4: ByteArray, phoneIpOffset: Int) {
        // Each volatile field is read once into a local, and a changed address is replaced by a
        // new array instead of being written into, so readers never see a half-updated address.
        val mac = this.phoneMac
        if (mac == null || !regionEquals(mac, 0, phoneMac, phoneMacOffset, Ethernet.MAC_LENGTH)) {
            this.phoneMac = phoneMac.copyOfRange(phoneMacOffset, phoneMacOffset + Ethernet.MAC_LENGTH)
        }
        val ip = this.phoneIp
        if (ip == null || !regionEquals(ip, 0, phoneIpv4, phoneIpOffset, Ipv4.ADDRESS_LENGTH)) {
            this.phoneIp = phoneIpv4.copyOfRange(phoneIpOffset, phoneIpOffset + Ipv4.ADDRESS_LENGTH)
        }
    }

    enum class Inbound { ARP_REPLIED, ARP_IGNORED, ARP_FOR_OTHER_ADDRESS, DELIVERED, NOT_FOR_US, UNSUPPORTED_TYPE, MALFORMED }

    enum class Outbound { WRAPPED, NO_PHONE_YET, DROPPED }

    /** 帧与包的去处，由调用方实现。 */
    interface Output {
        fun sendToPhone(frame: ByteArray, offset: Int, length: Int)
        fun deliverToTunnel(packet: ByteArray, offset: Int, length: Int)
    }

    companion object {
        /** 本地管理的单播 MAC：02 + "OHC" + 00 01；每次取都是新数组。 */
        val DEFAULT_CAR_MAC: ByteArray
            get() = byteArrayOf(0x02, 0x4F, 0x48, 0x43, 0x00, 0x01)
    }

    init {
        // Checked once at construction, so every later comparison with carAddress and every header
        // written with carMac can rely on 4 and 6 bytes.
        require(carAddress.size == Ipv4.ADDRESS_LENGTH) { "车机地址必须是 4 字节 IPv4 地址" }
        require(carMac.size == Ethernet.MAC_LENGTH && Ethernet.isUnicast(carMac)) { "车机 MAC 必须是 6 字节单播地址" }
    }
}
