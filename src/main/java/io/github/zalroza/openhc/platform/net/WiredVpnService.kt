/*
 * VpnService that VpnTunnel binds to in-process through a private action, receiving the service
 * itself through LocalBinder. It builds a TUN from a TunSpec limited to this app's own traffic,
 * and forwards a system revoke to whatever listener VpnTunnel has set.
 */
package io.github.zalroza.openhc.platform.net

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import io.github.zalroza.openhc.platform.log.Log

/**
 * 有线会话拿到系统 VPN 授权后的壳子，给 [VpnTunnel] 用：
 * - `ACTION_LOCAL_BIND`：进程内绑定入口，返回 [LocalBinder]；其他 action 交给父类；
 * - [establishTun]：据快照建 TUN；`establish()` 返 null 时原样返 null；
 * - [onRevoke]：授权被撤销时转给外部监听者。
 */
class WiredVpnService : VpnService() {

    /** 授权被撤销时调用的监听者；由 [VpnTunnel] 挂上与摘除。 */
    @Volatile
    internal var revokeListener: (() -> Unit)? = null

    override fun onBind(intent: Intent?): IBinder? {
        // Any other action goes to VpnService.onBind, which serves the system's binding.
        if (intent?.action == ACTION_LOCAL_BIND) return localBinder
        return super.onBind(intent)
    }

    override fun onRevoke() {
        Log.i(TAG, "VPN 授权被撤销")
        // The listener runs before the default revoke handling in super.
        revokeListener?.invoke()
        super.onRevoke()
    }

    /** 据快照建 TUN 并把所有权交出；系统不给建时返 null。 */
    internal fun establishTun(spec: TunSpec): ParcelFileDescriptor? {
        // Address and route use the same prefixLength; allowFamily(AF_INET6) keeps IPv6 from this
        // app usable when no IPv6 address is configured, and the descriptor is non-blocking.
        val builder = Builder()
            .setSession(spec.sessionName)
            .setMtu(spec.mtu)
            .addAddress(spec.address, spec.prefixLength)
            .addRoute(spec.network, spec.prefixLength)
            // 只让本应用的流量走隧道
            .addAllowedApplication(packageName)
            .allowFamily(OsConstants.AF_INET6)
            .setBlocking(false)
        val configureIntent: PendingIntent? = spec.configureIntent
        configureIntent?.let { builder.setConfigureIntent(it) }
        // Returns null when the app lacks VPN consent; otherwise the caller owns and must close
        // the descriptor.
        return builder.establish()
    }

    /** 本进程内的绑定壳。 */
    inner class LocalBinder : Binder() {
        val service: WiredVpnService get() = this@WiredVpnService
    }

    /**
     * One instance, so every local bind hands out the same binder.
     */
    private val localBinder = LocalBinder()

    companion object {
        const val TAG = "OpenHC-Wired"
        const val ACTION_LOCAL_BIND = "io.github.zalroza.openhc.platform.net.BIND_WIRED_VPN"
    }
}
