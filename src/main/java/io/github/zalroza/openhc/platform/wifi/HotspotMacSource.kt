/*
 * Where the hotspot interface MAC came from, each source with a label shown.
 */
package io.github.zalroza.openhc.platform.wifi

/**
 * 热点网卡地址的来源。界面里明着写出每一档来源，[PLACEHOLDER] 表示没读到真实地址。
 */
enum class HotspotMacSource(val label: String) {
    CONFIG("系统给的热点配置"),
    REPORTED("系统回报的热点信息"),
    INTERFACE("热点网卡的硬件地址"),
    LINK_LOCAL("由热点网卡的 IPv6 链路本地地址反推"),
    PLACEHOLDER("读不到真实地址，用占位值"),
}
