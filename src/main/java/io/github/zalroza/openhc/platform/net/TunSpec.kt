package io.github.zalroza.openhc.platform.net

import android.app.PendingIntent

import java.net.Inet4Address

/**
 * 建 TUN 所需的参数。
 */
class TunSpec(
    val address: Inet4Address,
    val prefixLength: Int,
    /** 网段地址。 */
    val network: Inet4Address,
    val mtu: Int,
    val sessionName: String,
    /** VPN 配置界面的 PendingIntent，可为空. */
    val configureIntent: PendingIntent?,
)
