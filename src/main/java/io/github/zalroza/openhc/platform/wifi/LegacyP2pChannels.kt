/*
 * Looks up WifiP2pManager.setWifiP2pChannels once by reflection and calls it with a fixed listen
 * channel and the caller's operating channel, turning every failure into a text message instead of
 * an exception. The Method is resolved lazily on first use; a null there means the lookup failed,
 * and every later call returns the same message.
 */
package io.github.zalroza.openhc.platform.wifi

import android.net.wifi.p2p.WifiP2pManager
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/** 通过反射调用系统未公开的 `setWifiP2pChannels` 设置直连信道。 */
internal object LegacyP2pChannels {

    /** 传给系统的监听信道。 */
    const val LISTEN_CHANNEL = 0

    private val method: Method? by lazy {
        try {
            WifiP2pManager::class.java.getMethod(
                "setWifiP2pChannels",
                WifiP2pManager.Channel::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                WifiP2pManager.ActionListener::class.java,
            )
        } catch (_: NoSuchMethodException) {
            null
        } catch (_: SecurityException) {
            null
        }
    }

    /** 设置直连的工作信道；调用成功返回 null，否则返回出错说明。 */
    fun set(
        manager: WifiP2pManager,
        channel: WifiP2pManager.Channel,
        operatingChannel: Int,
        listener: WifiP2pManager.ActionListener,
    ): String? {
        val m = method ?: return "系统里找不到设直连信道的接口"
        return try {
            m.invoke(
                manager, channel,
                LISTEN_CHANNEL, operatingChannel,
                listener,
            )
            // A null result means only that the invocation went through; the system's own outcome
            // arrives later through listener.
            null
        } catch (e: InvocationTargetException) {
            // Unwraps the exception thrown inside the invoked method so the message names the real
            // cause, such as "SecurityException：…", with the text after the colon added only when
            // a message exists.
            val cause = e.targetException ?: e
            "${cause.javaClass.simpleName}${cause.message?.let { "：$it" } ?: ""}"
        } catch (e: IllegalAccessException) {
            "调用被拒绝：${e.message}"
        } catch (e: IllegalArgumentException) {
            "调用出错：${e.message}"
        }
    }
}
