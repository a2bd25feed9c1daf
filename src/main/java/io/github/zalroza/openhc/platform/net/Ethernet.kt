/*
 * Ethernet header constants and helpers. The destination MAC sits at bytes 0-5, the source at 6-11
 * and the EtherType big-endian at 12-13, the layout that etherType and writeHeader both use.
 */
package io.github.zalroza.openhc.platform.net

/** 以太网帧头（IEEE 802.3）。 */
object Ethernet {
    const val HEADER_LENGTH = 14
    const val MAC_LENGTH = 6

    const val TYPE_IPV4 = 0x0800
    const val TYPE_ARP = 0x0806
    const val TYPE_IPV6 = 0x86DD

    fun etherType(frame: ByteArray, offset: Int): Int = frame.u16be(offset + 12)

    fun writeHeader(buffer: ByteArray, offset: Int, destination: ByteArray, source: ByteArray, etherType: Int) {
        System.arraycopy(destination, 0, buffer, offset, MAC_LENGTH)
        System.arraycopy(source, 0, buffer, offset + MAC_LENGTH, MAC_LENGTH)
        buffer.putU16be(offset + 12, etherType)
    }

    /** 单播地址（第一字节最低 bit 为 0）。 */
    fun isUnicast(mac: ByteArray, offset: Int = 0): Boolean = (mac[offset].toInt() and 0x01) == 0

    /** MAC 是稳定识别码——打日志前必须脱敏，只保留最后两个字节供排查。 */
    fun maskedMac(mac: ByteArray, offset: Int = 0): String {
        // Maps each nibble through the hex digit string, so byte 0xAB becomes "ab"; only the last
        // two bytes are printed.
        fun hex(value: Int) = "0123456789abcdef"[value ushr 4].toString() + "0123456789abcdef"[value and 0x0F]
        return "xx:xx:xx:xx:${hex(mac.u8(offset + 4))}:${hex(mac.u8(offset + 5))}"
    }
}
