package io.github.zalroza.openhc.platform.usb

/**
 * 有线链路各阶段超时（毫秒）。
 *
 * @param phoneWaitMs 等待手机的时限
 * @param phonePermissionMs 申请 USB 权限的等待上限
 * @param phoneSwitchHintMs 等手机切换模式的提示时限
 * @param phoneSwitchMs 等手机切换模式的上限
 * @param usbNetworkPermissionMs 等待 USB 网络权限的上限
 * @param permissionGraceMs 权限宽限时间
 * @param vpnEstablishMs 系统建立 VPN 的等待上限
 */
class WiredTimeouts(
    val phoneWaitMs: Long = 0L,
    val phonePermissionMs: Long = 60_000L,
    val phoneSwitchHintMs: Long = 8_000L,
    val phoneSwitchMs: Long = 90_000L,
    val usbNetworkPermissionMs: Long = 30_000L,
    val permissionGraceMs: Long = 0L,
    val vpnEstablishMs: Long = 5_000L,
) {
    init {
        // Only phone wait and permission grace may be zero; every other timeout must be positive.
        require(
            phoneWaitMs >= 0 &&
                phonePermissionMs > 0 &&
                phoneSwitchHintMs > 0 &&
                phoneSwitchMs > 0,
        ) { "超时非法" }
        require(
            usbNetworkPermissionMs > 0 &&
                permissionGraceMs >= 0 &&
                vpnEstablishMs > 0,
        ) { "超时非法" }
    }
}
