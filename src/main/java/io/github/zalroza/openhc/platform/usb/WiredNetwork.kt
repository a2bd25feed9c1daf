/*
 * Hands upper layers a ready USB network. It carries the car-side IPv4 address used to bind
 * listening sockets. The phone address and data-path stats come from lambdas that run on each
 * query, so they show the state at call time.
 */
package io.github.zalroza.openhc.platform.usb

import io.github.zalroza.openhc.platform.net.NcmDataPath
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * USB 网络可用后交给上层的句柄。
 */
class WiredNetwork internal constructor(
    /** 车机一侧的地址。 */
    val carAddress: Inet4Address,
    val prefixLength: Int,
    /** 手机地址来源；查询时才调，可能为 null。 */
    private val phoneAddressSource: () -> ByteArray?,
    /** 数据通路实时统计。 */
    private val statsSource: () -> NcmDataPath.Stats,
) {
    /**
     * 在 [carAddress]:[port] 上开一个监听口。
     * 返回的 [ServerSocket] 由调用方用完关闭。
     */
    fun bindServerSocket(port: Int, backlog: Int = DEFAULT_BACKLOG): ServerSocket {
        // Port 0 is rejected, so an ephemeral port cannot be requested.
        require(port in 1..65535) { "端口非法: $port" }
        val socket = ServerSocket()
        try {
            // Set before bind, where it takes effect.
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(carAddress, port), backlog)
        } catch (e: IOException) {
            // The caller never receives a socket whose bind failed, so it is closed here.
            socket.close()
            throw e
        }
        return socket
    }

    /**
     * 手机地址；尚不可知时为 null。
     */
    fun phoneAddress(): Inet4Address? = phoneAddressSource()?.let { InetAddress.getByAddress(it) as Inet4Address }

    fun stats(): NcmDataPath.Stats = statsSource()

    private companion object {
        // Used when the caller passes no backlog.
        const val DEFAULT_BACKLOG: Int = 4
    }
}
