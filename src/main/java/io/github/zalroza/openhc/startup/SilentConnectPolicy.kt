/*
 * Stateless decision functions. SilentBootWatch calls route() once at boot, wiredRoute() again
 * when wireless proves unusable, check() on every poll, and outcome() once a check settles in the
 * background. Each result depends only on the arguments.
 */
package io.github.zalroza.openhc.startup

import io.github.zalroza.openhc.wireless.AutoHold

/**
 * 开机静默连接的决策：把开关、身份、授权、权限、硬件能力折成一条路线，再把值班员每次
 * 看到的快照折成一个判决，最后折成要记下的开机结果。
 */
object SilentConnectPolicy {
    /** 值班员看表的节拍。 */
    const val POLL_MS = 250L

    /** 值班员最长等多久，从开始等待时算。 */
    const val SETTLE_LIMIT_MS = 5_000L

    /**
     * 开机该走哪条路线：没开静默或缺身份就打开界面；不等插线且支持热点时走无线
     * （缺权限则打开界面要权限）；否则走有线。
     */
    fun route(
        silent: Boolean,
        waitForCable: Boolean,
        identityLoaded: Boolean,
        vpnGranted: Boolean,
        wirelessPermissionsGranted: Boolean,
        hotspotSupported: Boolean,
    ): BootRoute {
        // The silent switch and identity are tested before anything wireless, so a missing
        // identity opens the UI even if wireless permissions are missing too.
        if (!silent) return BootRoute.OPEN_UI
        if (!identityLoaded) return BootRoute.UI_FOR_IDENTITY
        // waitForCable forces the wired path even on hotspot-capable hardware, and
        // waitForCable=false with hotspotSupported=false also falls through to wiredRoute.
        if (!waitForCable && hotspotSupported) {
            if (!wirelessPermissionsGranted) return BootRoute.UI_FOR_PERMISSIONS
            return BootRoute.SILENT_WIRELESS
        }
        return wiredRoute(vpnGranted)
    }

    /** 有线路线：有 VPN 授权才静默，否则打开界面要授权。用不了无线时也走这里。 */
    fun wiredRoute(vpnGranted: Boolean): BootRoute =
        if (vpnGranted) BootRoute.SILENT_WIRED else BootRoute.UI_FOR_VPN

    /**
     * Every route other than the two silent ones yields OPEN_UI.
     */
    fun check(route: BootRoute, s: SilentSnapshot, deadlineReached: Boolean): SilentCheck =
        when (route) {
            // 已在等就一直算数；时限只管控制器还没动起来的情形。
            BootRoute.SILENT_WIRED -> when {
                // Waiting is tested before the deadline, so a controller that reaches the
                // foreground on the last poll still counts as silent.
                s.wiredWaiting -> SilentCheck.WAITING
                // A blocked wired start opens the UI at once, without waiting for the deadline.
                s.wiredBlocked || deadlineReached -> SilentCheck.OPEN_UI
                else -> SilentCheck.PENDING
            }
            BootRoute.SILENT_WIRELESS -> when {
                s.wirelessWaiting -> SilentCheck.WAITING
                // null means the hold has not been worked out yet; only this case and
                // BLUETOOTH_OFF depend on the deadline.
                s.wirelessHold == null ->
                    if (deadlineReached) SilentCheck.OPEN_UI else SilentCheck.PENDING
                // 无线已就绪，待命即可。
                s.wirelessHold == AutoHold.READY -> SilentCheck.STANDBY
                // 蓝牙还没开：时限内继续等，时限到了就待命。
                s.wirelessHold == AutoHold.BLUETOOTH_OFF ->
                    if (deadlineReached) SilentCheck.STANDBY else SilentCheck.PENDING
                // HOTSPOT_UNSUPPORTED switches route whatever the deadline; any other hold value
                // opens the UI.
                s.wirelessHold == AutoHold.HOTSPOT_UNSUPPORTED -> SilentCheck.WIRED_INSTEAD
                else -> SilentCheck.OPEN_UI
            }
            else -> SilentCheck.OPEN_UI
        }

    /** 要记下的开机结果；还没定下或要打开界面时为 `null`。 */
    fun outcome(route: BootRoute, check: SilentCheck): BootOutcome? = when (check) {
        // STANDBY maps to one outcome on either route, while WAITING is split by route, which may
        // already be the switched wired route.
        SilentCheck.STANDBY -> BootOutcome.SILENT_STANDBY
        SilentCheck.WAITING ->
            if (route == BootRoute.SILENT_WIRED) BootOutcome.SILENT_WIRED
            else BootOutcome.SILENT_WIRELESS
        // These verdicts give null, so nothing is saved over the PENDING record for them.
        SilentCheck.PENDING, SilentCheck.OPEN_UI, SilentCheck.WIRED_INSTEAD -> null
    }
}
