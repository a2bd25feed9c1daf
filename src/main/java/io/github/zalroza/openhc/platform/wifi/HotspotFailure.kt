/*
 * Reasons a hotspot request can fail, each with a readable label.
 */
package io.github.zalroza.openhc.platform.wifi

/** 申请热点失败的原因。 */
enum class HotspotFailure(val label: String) {
    SYSTEM("系统没开成热点"),
    NO_ANSWER("系统一直没有回应"),
    // 热点已被另一次连接占着，同一时间只能开一个。
    BUSY("另一次连接正在用热点"),
}
