package io.github.zalroza.openhc.platform.wifi

/**
 * 热点频率的来源。拿不到热点真实信道时只能按频段补一个常用信道，
 * 读不到频段时按 2.4 GHz 第 6 信道。[verified] 区分实测与推测，界面据此明着标出。
 */
enum class HotspotFrequencySource(val label: String, val verified: Boolean) {
    // 系统回报的热点实际频率（[HotspotInfoWatcher]）。
    REPORTED("系统回报的热点实际频率", true),

    // 系统的热点配置里写明了信道。
    CONFIGURED("系统的热点配置里写明了信道", true),

    // 系统只说了频段，没说信道，按这个频段的常用信道推测。
    ASSUMED_BAND("推测：系统只说了频段、没说信道，按这个频段的常用信道", false),

    // 既拿不到频段也拿不到信道，按 2.4 GHz 第 6 信道推测。
    ASSUMED_DEFAULT("推测：读不到频段和信道，按 2.4 GHz 第 6 信道（本地热点默认开在 2.4 GHz）", false),
}
