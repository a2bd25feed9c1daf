/*
 * Describes the WiFi network shared with the phone. `toString` prints the mode, local address and
 * frequency, but never the ssid, bssid or passphrase.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.nearby.WifiMode

/**
 * 本机接入手机的 WiFi 网络描述。toString 不显示网络名与密码。
 */
class WifiNetwork(
    /** 本机在该网络上的地址。 */
    val localIp: String,
    val ssid: String,
    val bssid: String,
    val passphrase: String,
    /** 信道中心频率(MHz)。 */
    val frequencyMhz: Int,
    /** 网络模式，默认热点。 */
    val mode: WifiMode = WifiMode.HOTSPOT,
) {
    /**
     * Any mode other than `DIRECT` is labelled as a hotspot.
     */
    override fun toString(): String = "WifiNetwork(${if (mode == WifiMode.DIRECT) "直连组" else "热点"} $localIp, $frequencyMhz MHz，网络名与密码不显示)"
}
