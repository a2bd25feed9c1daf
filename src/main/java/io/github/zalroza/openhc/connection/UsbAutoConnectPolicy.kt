package io.github.zalroza.openhc.connection

/** USB 自动连的权限宽限策略。 */
object UsbAutoConnectPolicy {
    /** 权限宽限时长（ms）。 */
    const val PERMISSION_GRACE_MS = 800L

    /** 自动连开着且接入已被接受时给宽限，否则为 0。 */
    fun permissionGraceMs(enabled: Boolean, attachAccepted: Boolean): Long =
        if (enabled && attachAccepted) PERMISSION_GRACE_MS else 0L
}
