/*
 * Lists the purposes a wireless connection can serve. `label` is the readable name used in log
 * text.
 */
package io.github.zalroza.openhc.core.session

/** 平台能力拥有的通道；核心只决定流程使用哪条用途通道。 */
enum class WirelessChannel(val label: String) {
    BLUETOOTH_CONTROL("蓝牙控制通道"),
    BLUETOOTH_AUTH("蓝牙认证子通道"),
    WIFI_NETWORK("WiFi 网络"),
}
