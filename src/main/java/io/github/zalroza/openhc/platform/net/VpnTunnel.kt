/*
 * Binds in-process to WiredVpnService, waits for the bind with cancel and timeout checks, and
 * hooks the caller's revoke callback onto the service. It then has the service establish a TUN and
 * wraps the returned descriptor in TunInterface. On success the resulting VpnTunnel owns the
 * connection, the service reference and the TUN, and close undoes them. Every failure path in open
 * removes the callback only if it is still ours, unbinds, and surfaces as IOException.
 */
package io.github.zalroza.openhc.platform.net

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * VpnService 侧的有状态控制器：把 TUN 整条生命周期（绑定 → establish →
 * 挂撤销监听）圈在一起，[close] 一处拆净。
 *
 * 本类只在非主线程同步调用（要阻塞等 bind 回传），主线程调用直接抛。
 */
class VpnTunnel private constructor(
    private val context: Context,
    private val connection: ServiceConnection,
    private val service: WiredVpnService,
    /** 建立成功的 TUN。 */
    val tunnel: TunInterface,
    /** 授权被撤销时的外部通知（见 [open] 的 onRevoked 参数）。 */
    private val onRevoked: () -> Unit,
) : Closeable {

    /**
     * Guarded by the synchronized close, so a second or concurrent close returns at once.
     */
    private var closed = false

    /** 幂等拆除：摘监听、关 TUN、解绑服务。 */
    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // 只摘掉本连接挂上的监听
        if (service.revokeListener === onRevoked) {
            service.revokeListener = null
        }
        tunnel.close()
        unbindQuietly(context, connection)
    }

    companion object {
        /** 等 bind 回传的轮询粒度。 */
        private const val WAIT_SLICE_MS = 100L

        /**
         * 绑定 [WiredVpnService] 并据 [spec] 建 TUN。
         *
         * - [timeoutMs]：等服务绑定的超时；超时或 [cancelled] 一经察觉就抛。
         * - [onRevoked]：VPN 授权被事后撤销时的外部通知（回调跑在 VpnService 上）。
         */
        fun open(
            context: Context,
            spec: TunSpec,
            timeoutMs: Long,
            cancelled: () -> Boolean,
            onRevoked: () -> Unit,
        ): VpnTunnel {
            // onServiceConnected is delivered on the main thread, so waiting on the latch there
            // would block that delivery and always end in timeout.
            check(Looper.myLooper() != Looper.getMainLooper()) { "不能在主线程建 TUN" }
            // Falls back to the given context when applicationContext is null; the same context is
            // later used to unbind.
            val app = context.applicationContext ?: context
            val bound = CountDownLatch(1)
            val holder = AtomicReference<WiredVpnService?>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    // A binder of another type stores null, which releases the latch and is
                    // rejected after the wait.
                    holder.set((binder as? WiredVpnService.LocalBinder)?.service)
                    bound.countDown()
                }

                // A later disconnect is ignored; VpnTunnel keeps using the service reference it
                // captured.
                override fun onServiceDisconnected(name: ComponentName?) = Unit
            }
            val intent = Intent(app, WiredVpnService::class.java)
                .setAction(WiredVpnService.ACTION_LOCAL_BIND)
            val started = try {
                app.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: RuntimeException) {
                // 连接未必真的登记过，兜底解绑一次
                unbindQuietly(app, connection)
                throw IOException("绑定 VPN 服务异常: ${e::class.java.simpleName}", e)
            }
            if (!started) {
                // bindService 即使返 false 也可能登记过待解绑——保险收一次
                unbindQuietly(app, connection)
                throw IOException("绑定 VPN 服务失败（清单里没有声明服务？）")
            }
            return try {
                // 分片等待，期间检查取消与超时
                val deadlineNs = System.nanoTime() + timeoutMs * 1_000_000L
                while (true) {
                    // A bind that arrives first wins, even if cancellation was requested in the
                    // same slice.
                    if (bound.await(WAIT_SLICE_MS, TimeUnit.MILLISECONDS)) break
                    if (cancelled()) throw IOException("已取消")
                    if (System.nanoTime() > deadlineNs) throw IOException("等 VPN 服务超时（${timeoutMs} 毫秒）")
                }
                val ready = holder.get() ?: throw IOException("绑定到的不是本模块的 VPN 服务")
                // establish 之前先挂上撤销回调
                ready.revokeListener = onRevoked
                // establish 抛的运行时异常统一归入 IOException
                val fd = try {
                    ready.establishTun(spec)
                } catch (e: RuntimeException) {
                    throw IOException("系统拒绝建 TUN: ${e::class.java.simpleName}: ${e.message}", e)
                }
                    ?: throw IOException("系统拒绝建 TUN：没有 VPN 授权，或授权已被别的 VPN 应用取代")
                val tun = try {
                    TunInterface(fd)
                } catch (e: IOException) {
                    // TunInterface did not take the descriptor, so it is closed here before
                    // rethrowing.
                    fd.close()
                    throw e
                }
                VpnTunnel(app, connection, ready, tun, onRevoked)
            } catch (e: IOException) {
                // holder is null when the bind never completed, in which case only the unbind
                // runs.
                holder.get()?.let { s -> if (s.revokeListener === onRevoked) s.revokeListener = null }
                unbindQuietly(app, connection)
                throw e
            } catch (e: InterruptedException) {
                // Restores the interrupt flag before converting to IOException so callers can
                // still see it.
                Thread.currentThread().interrupt()
                holder.get()?.let { s -> if (s.revokeListener === onRevoked) s.revokeListener = null }
                unbindQuietly(app, connection)
                throw IOException("等 VPN 服务时被中断", e)
            }
        }

        /**
         * unbindService throws IllegalArgumentException for a connection it never registered,
         * which lets every cleanup path call this unconditionally.
         */
        private fun unbindQuietly(context: Context, connection: ServiceConnection) {
            try {
                context.unbindService(connection)
            } catch (_: IllegalArgumentException) {
                // 连接未登记——无事发生
            }
        }
    }
}
