package io.github.zalroza.openhc.core.hisight.control

/**
 * SETUP media 应答的解析结果。
 */
internal class MediaSetup(
    val selection: VideoSelection,
    val videoPort: Int,            // 媒体数据(RTP) 端口
    val remoteControlPort: Int,    // 回控端口；-1 表示未提供
    val inputEvents: List<String>,
    val inputVendors: List<String>,
    val sourceDeviceType: Int?,
)
