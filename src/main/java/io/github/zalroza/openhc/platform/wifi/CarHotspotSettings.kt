/*
 * Holds the car hotspot's name, password and band; toString shows only the band.
 */
package io.github.zalroza.openhc.platform.wifi

/**
 * 车机/中控自带热点的参数 —— 车机设置里能看到的那几样。
 *
 * `toString` 不显示网络名与密码。
 */
class CarHotspotSettings(
    val networkName: String,
    /** 热点密码。 */
    val passphrase: String,
    /** 热点的频段。 */
    val band: WifiBand,
) {
    override fun toString() = "CarHotspotSettings(${band.label}，网络名与密码不显示)"
}
