/*
 * Carries band and channel hints for estimating the frequency; toString marks a null band as
 * unknown and a channel of 0 or below as unspecified.
 */
package io.github.zalroza.openhc.platform.wifi

/**
 * 热点的频段与信道提示，用来估计频率（见 [LocalHotspotRules.estimateFrequency]）。
 */
class HotspotBandHint(
    /** 热点的频段；不知道填 null。 */
    val band: WifiBand?,
    /** 热点的信道；不知道填 0。 */
    val channel: Int,
) {
    override fun toString() = "HotspotBandHint(${band?.label ?: "频段未知"}, 信道 ${if (channel > 0) "$channel" else "未指定"})"
}
