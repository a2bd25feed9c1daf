/*
 * Maps the stored mode and the current VPN permission to a WiredRoute. The reason field is free
 * text describing why that route was chosen.
 */
package io.github.zalroza.openhc.settings

/** 純粋な判断。ユーザーの選択を優先し、AUTO は VPN 許可状況に従う。 */
object WiredRoutePolicy {
    /**
     * TUN and USER_STACK ignore vpnGranted. AUTO with the permission granted gives userStack
     * false; AUTO without it gives userStack true.
     */
    fun decide(mode: WiredNetworkMode, vpnGranted: Boolean): WiredRoute = when (mode) {
        WiredNetworkMode.USER_STACK -> WiredRoute(
            userStack = true,
            reason = "设置里指定走用户态协议栈（不碰 VPN）",
        )
        WiredNetworkMode.TUN -> WiredRoute(
            userStack = false,
            reason = "设置里指定走 TUN",
        )
        WiredNetworkMode.AUTO -> if (vpnGranted) {
            WiredRoute(userStack = false, reason = "自动：有 VPN 授权，走 TUN")
        } else {
            WiredRoute(
                userStack = true,
                reason = "自动：没有 VPN 授权，降级到用户态协议栈",
            )
        }
    }
}
