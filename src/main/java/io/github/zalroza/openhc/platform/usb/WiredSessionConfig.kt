/*
 * Holds and checks the settings for one wired session: the car-info payload, the car's IPv4
 * address and prefix, its MAC, the control request, timeouts and VPN options. The init block
 * rejects bad values when the object is built, so every instance has already passed its checks.
 * networkAddress is worked out on each read from carAddress and prefixLength, using the
 * companion's bit helpers.
 */
package io.github.zalroza.openhc.platform.usb

import android.app.PendingIntent
import io.github.zalroza.openhc.platform.net.Ethernet
import io.github.zalroza.openhc.platform.net.EthernetEndpoint
import java.net.Inet4Address
import java.net.InetAddress

/**
 * 一次有线会话的配置。地址均为 IPv4。
 */
class WiredSessionConfig(
    carInfo: ByteArray,
    /** 车机在有线链路上的地址。 */
    val carAddress: Inet4Address,
    /** 子网前缀长度（8..30）；车机地址不能是该子网的网络地址或广播地址。 */
    val prefixLength: Int = DEFAULT_PREFIX_LENGTH,
    /** 发送 carInfo 的控制传输，必须是主机 → 设备方向。 */
    val carInfoRequest: UsbControlRequest = UsbControlRequest.CAR_INFO,
    val timeouts: WiredTimeouts = WiredTimeouts(),
    /** VPN 会话名。 */
    val vpnSessionName: String = DEFAULT_VPN_SESSION_NAME,
    /** 可选的 VPN 配置入口。*/
    val vpnConfigureIntent: PendingIntent? = null,
    /**
     * 车机在本 USB 子网上的 MAC，为空时取 [EthernetEndpoint.DEFAULT_CAR_MAC]；
     * 必须是 6 字节单播地址。
     */
    carMac: ByteArray? = null,
) {
    /**
     * Copied, so later writes to the caller's array do not change this config.
     */
    val carInfo: ByteArray = carInfo.copyOf()
    val carMac: ByteArray = (carMac ?: EthernetEndpoint.DEFAULT_CAR_MAC).copyOf()

    init {
        require(carInfo.size in 1..MAX_CAR_INFO_LENGTH) { "carInfo 长度非法: ${carInfo.size}" }
        require(carInfoRequest.isHostToDevice) { "发 carInfo 的控制传输必须是主机 → 设备" }
        require(prefixLength in 8..30) { "前缀长度非法: $prefixLength" }
        val hostPart = hostPart(carAddress, prefixLength)
        require(hostPart != 0L && hostPart != (1L shl (32 - prefixLength)) - 1L) {
            "车机地址不能是网络地址或广播地址: ${carAddress.hostAddress}/$prefixLength"
        }
        // Checks the copied MAC. A set low bit in the first octet marks an Ethernet multicast
        // address.
        require(this.carMac.size == Ethernet.MAC_LENGTH && this.carMac[0].toInt() and 1 == 0) {
            "车机 MAC 必须是 6 字节单播地址"
        }
    }

    /** 车机所在子网的网络地址。 */
    val networkAddress: Inet4Address
        get() {
            val mask = if (prefixLength == 0) 0L else (0xFFFF_FFFFL shl (32 - prefixLength)) and 0xFFFF_FFFFL
            val network = toLong(carAddress.address) and mask
            val bytes = byteArrayOf(
                (network ushr 24).toByte(),
                (network ushr 16).toByte(),
                (network ushr 8).toByte(),
                network.toByte(),
            )
            return InetAddress.getByAddress(bytes) as Inet4Address
        }

    private companion object {
        const val DEFAULT_PREFIX_LENGTH = 24
        const val DEFAULT_VPN_SESSION_NAME = "OpenHC"
        const val MAX_CAR_INFO_LENGTH = 4096

        fun toLong(bytes: ByteArray): Long {
            // Packs the four bytes big-endian. Masking with 0xFF stops negative bytes from
            // sign-extending.
            return ((bytes[0].toLong() and 0xFFL) shl 24) or
                ((bytes[1].toLong() and 0xFFL) shl 16) or
                ((bytes[2].toLong() and 0xFFL) shl 8) or
                (bytes[3].toLong() and 0xFFL)
        }

        /** 地址在给定前缀下的主机部分。 */
        fun hostPart(address: Inet4Address, prefixLength: Int): Long =
            ((1L shl (32 - prefixLength)) - 1L) and toLong(address.address)
    }
}
