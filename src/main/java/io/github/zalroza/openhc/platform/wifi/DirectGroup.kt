/*
 * Holds a direct group's result, the type passed to DirectGroupEvents.onReady. toString prints the
 * IP, the frequency, the requested MHz (or system-chosen when null), the interface and a masked
 * owner MAC, and leaves out the name and the passphrase.
 */
package io.github.zalroza.openhc.platform.wifi

/**
 * 直连群组的结果。[localIp] 是本机在群组网卡上的地址。
 *
 * [networkName] 与 [passphrase] 是自动生成的组名与口令；[toString] 里两样都不显示。
 */
class DirectGroup(
    val localIp: String,
    val networkName: String,
    val ownerMac: String,
    val passphrase: String,
    /** 组的频率；是不是系统交回的见 [frequencyReadBack]。 */
    val frequencyMhz: Int,
    val interfaceName: String,
    val macSource: DirectMacSource,
    /** 申请的频率；由系统定时为 null。 */
    val requestedMhz: Int?,
    /** 频率是系统交回的真实频率时为 true，否则为 false。 */
    val frequencyReadBack: Boolean = true,
) {
    /**
     * When frequencyReadBack is false, this gives the pinned-channel label instead of the
     * read-back one.
     */
    val frequencySource: String get() = when {
        frequencyReadBack -> "系统交回的真实频率"
        else -> "指定的信道（这版系统读不回组的实际频率）"
    }

    /** 不显示组名与口令，组主 MAC 打码。 */
    override fun toString() = "DirectGroup($localIp，$frequencyMhz MHz（申请 ${requestedMhz ?: "由系统定"}，" +
        "$frequencySource），网卡 $interfaceName，组主 MAC ${MacText.mask(ownerMac)}" +
        "（${macSource.label}），组名与口令不显示)"

}
