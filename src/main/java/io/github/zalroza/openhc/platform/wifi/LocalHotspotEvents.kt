package io.github.zalroza.openhc.platform.wifi

/** 本机热点的事件回调。 */
interface LocalHotspotEvents {
    /** 热点已就绪。 */
    fun onReady(hotspot: LocalHotspot)

    /** 热点没能打开。 */
    fun onFailed(message: String)

    /** 已打开的热点丢失了。 */
    fun onLost(message: String)
}
