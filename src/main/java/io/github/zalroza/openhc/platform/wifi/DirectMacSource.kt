/*
 * Records where a group owner MAC came from; its label appears in DirectGroup.toString.
 */
package io.github.zalroza.openhc.platform.wifi

enum class DirectMacSource(val label: String) {
    INTERFACE("直连网卡的硬件地址"),
    LINK_LOCAL("由直连网卡的 IPv6 链路本地地址反推"),
    GROUP_OWNER("系统组信息里的组主地址"),
    PLACEHOLDER("读不到真实地址，用占位值"),
}
