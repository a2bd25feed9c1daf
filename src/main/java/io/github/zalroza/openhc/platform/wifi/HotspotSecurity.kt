/*
 * Readings of the local hotspot's encryption, each with a display label.
 */
package io.github.zalroza.openhc.platform.wifi

/** 本机热点加密方式的读数；[label] 用于显示。 */
enum class HotspotSecurity(val label: String) {
    OK("WPA2"),
    WPA3_ONLY("只开了 WPA3"),
    NO_PASSPHRASE("没有口令"),
    UNKNOWN("未知"),
}
