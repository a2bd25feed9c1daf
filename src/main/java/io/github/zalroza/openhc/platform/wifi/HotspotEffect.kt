/*
 * Sealed set of side-effect commands for a hotspot service: ask for or release the system hotspot,
 * report the outcome for one owner (deferred, started, failed, lost), or schedule a later state
 * check.
 */
package io.github.zalroza.openhc.platform.wifi

/** 热点服务的副作用指令。 */
sealed class HotspotEffect {
    data object Request : HotspotEffect() // 申请系统热点
    data class Deferred(val owner: Int, val delayMillis: Long) : HotspotEffect() // 进入系统等待窗口
    data class Started(val owner: Int) : HotspotEffect() // 热点已起来，可以对外
    data class Failed(val owner: Int, val failure: HotspotFailure) : HotspotEffect() // 申请失败或系统一直没回应
    data class Lost(val owner: Int) : HotspotEffect() // 热点已起来但被系统停掉
    data object Release : HotspotEffect() // 释放系统热点
    data class WakeAt(val atMillis: Long) : HotspotEffect() // 在 atMillis 补一次状态检查
}
