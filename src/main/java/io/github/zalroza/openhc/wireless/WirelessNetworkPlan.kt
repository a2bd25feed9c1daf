package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.core.session.WirelessTimeouts

/** 无线投屏的网络超时与热点支持判断 */
object WirelessNetworkPlan {
    /** 热点网络启动的等待时长 */
    const val HOTSPOT_NETWORK_START_MILLIS = 15_000L

    /** 热点所需的最低 SDK（Android 8.0） */
    const val HOTSPOT_MIN_SDK = 26

    /** 无线超时表：只改热点网络启动时长，其余用默认值 */
    fun timeouts(): WirelessTimeouts = WirelessTimeouts(
        networkStartMillis = HOTSPOT_NETWORK_START_MILLIS,
    )

    /** 该 SDK 版本是否支持热点 */
    fun hotspotSupported(sdkInt: Int): Boolean = sdkInt >= HOTSPOT_MIN_SDK
}
