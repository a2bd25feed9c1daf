package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.codec.Ipv4Text

/**
 * 在蓝牙控制通道上发给手机的 WiFi 连接信息（WiFi 链路消息 TLV 3 的 UTF-8 文本，见 [encode]）。
 *
 * 构造时逐项校验，不合法抛 [IllegalArgumentException]。toString 不显示网络名与密码。
 */
class WifiConnectionInfo(
    val mode: WifiMode,
    /** 给手机在车机网络上用的地址。 */
    val phoneAddress: String,
    val ssid: String,
    val bssid: String,
    val passphrase: String,
    /** 信道中心频率(MHz)。 */
    val frequencyMhz: Int,
    /** 车机 WiFi 控制通道的监听端口。 */
    val port: Int,
    /** 车机在该网络上的地址。 */
    val carIp: String,
) {
    /** 热点的信道号；直连组为 null。 */
    val hotspotChannel: Int? = if (mode == WifiMode.HOTSPOT) WifiChannels.channelOf(frequencyMhz) else null

    init {
        require(Ipv4Text.isCanonical(phoneAddress)) { "手机地址不是 IPv4 地址" }
        require(Ipv4Text.isCanonical(carIp)) { "车机地址不是 IPv4 地址" }
        require(ssid.isNotEmpty() && ssid.toByteArray(Charsets.UTF_8).size <= 32) { "网络名应为 1～32 字节" }
        require(MAC.matches(bssid)) { "BSSID 格式应为 aa:bb:cc:dd:ee:ff" }
        require(passphrase.length in 8..63) { "密码应为 8～63 个字符" }
        require(WifiChannels.channelOf(frequencyMhz) != null) { "不是 2.4 GHz 或 5 GHz 的信道频率: $frequencyMhz" }
        require(port in 1..65535) { "端口必须在 1～65535 之间，实际 $port" }
        require(SEPARATOR !in ssid && SEPARATOR !in passphrase) { "网络名和密码里不能有换行" }
    }

    /**
     * 连接串：各段按行排列，依次为手机地址、网络名、BSSID、密码、车机地址、端口，
     * 端口后一段热点填信道号，直连组填频率(MHz)。
     */
    fun encode(): String =
        listOf(phoneAddress, ssid, bssid, passphrase, carIp, port, hotspotChannel ?: frequencyMhz)
            .joinToString(SEPARATOR)

    override fun toString(): String =
        "WifiConnectionInfo(${mode.name}, $frequencyMhz MHz, 端口 $port，网络名与密码不显示)"

    companion object {
        private const val SEPARATOR = "\n"
        private val MAC = Regex("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}")

        /** 车机网络上给手机的地址：同一 /24 网段里紧挨车机的下一个主机号（.1 → .2，.254 → .1）。 */
        fun pickPhoneAddress(localIp: String): String {
            require(Ipv4Text.isCanonical(localIp)) { "车机地址不是 IPv4 地址" }
            val prefix = localIp.substringBeforeLast('.')
            val host = localIp.substringAfterLast('.').toInt()
            return "$prefix.${host % 254 + 1}"
        }
    }
}
