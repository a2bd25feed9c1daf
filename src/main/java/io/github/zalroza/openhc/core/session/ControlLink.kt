/*
 * Describes one control-channel endpoint and can carry a session key that was negotiated earlier.
 * Instances come only from the two factories. wired builds a USB-channel link from ReceiverConfig
 * with no key, and wifi builds a Wi-Fi link bound to the local IP with a key. The key is copied
 * when the link is built and handed out once by takeSessionKey, so the first caller owns it and
 * any later call gets null.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.nearby.NearbySession

/**
 * 一条控制通道的连接信息。
 */
class ControlLink private constructor(

    /** 通道编号。 */
    val channel: Int,

    /** 绑定地址 */
    val bindHost: String,

    val port: Int,

    /**
     * 非空时要求本地地址为此值（[ReceiverConfig.controlLocalFilter]）。
     * 仅有线通道绑定 0.0.0.0 时会出现。
     */
    val requireLocalHost: String?,

    /**
     * 扩展网络通道已由鉴权协商出的会话密钥；构造时复制一份，只能经 [takeSessionKey] 取走一次。
     */
    sessionKey: ByteArray?,

    /**
     * 手机版本，可为空。
     */
    val phoneVersion: String? = null,
) {

    /**
     * A private copy, so later changes to the caller's array do not reach this link. It becomes
     * null once taken.
     */
    private var key: ByteArray? = sessionKey?.copyOf()

    /**
     * Fixed at construction from whether a key was passed in, so it stays true even after
     * takeSessionKey has cleared the key.
     */
    val preAuthenticated: Boolean = sessionKey != null

    /**
     * Returns the stored array and clears the field in one step, so a second call returns null.
     */
    fun takeSessionKey(): ByteArray? = key?.also { key = null }

    /**
     * Leaves out the session key, so logging a link does not print it.
     */
    override fun toString(): String =
        "ControlLink(通道 $channel, $bindHost:$port)"

    companion object {

        fun wired(config: ReceiverConfig): ControlLink = ControlLink(
            channel = NearbySession.CHANNEL_USB,
            bindHost = config.controlBindHost,
            port = config.controlPort,
            requireLocalHost = if (config.controlBindHost == "0.0.0.0" && config.controlLocalFilter) {
                config.localIp
            } else {
                null
            },
            sessionKey = null,
        )

        /**
         * Port is set to 0 as given. sessionKey is non-null here, so preAuthenticated is always
         * true for these links.
         */
        fun wifi(
            localIp: String,
            sessionKey: ByteArray,
            phoneVersion: String? = null,
        ): ControlLink = ControlLink(
            channel = NearbySession.CHANNEL_WIFI,
            bindHost = localIp,
            port = 0,
            requireLocalHost = null,
            sessionKey = sessionKey,
            phoneVersion = phoneVersion,
        )
    }
}
