/*
 * Holds the details of an obtained local hotspot as read-only values, with a toString that masks
 * the BSSID and leaves out the network name and passphrase.
 */
package io.github.zalroza.openhc.platform.wifi

/** 申请到的本机热点；[toString] 不输出网络名和密码。 */
class LocalHotspot(
    val localIp: String,
    val networkName: String,
    val bssid: String,
    val passphrase: String,
    val frequencyMhz: Int,
    /** 热点所在的网卡名。 */
    val interfaceName: String,
    /** BSSID 的来源。 */
    val bssidSource: HotspotMacSource,
    /** 频率的来源。 */
    val frequencySource: HotspotFrequencySource,
    /** 加密方式的读数。 */
    val security: HotspotSecurity,
) {
    /**
     * The BSSID goes through MacText.mask, and security is shown by its label rather than its enum
     * name.
     */
    override fun toString(): String =
        "LocalHotspot(${localIp}，${frequencyMhz} MHz，网卡 ${interfaceName}，" +
            "BSSID ${MacText.mask(bssid)}，加密 ${security.label}，网络名与密码不显示)"
}
