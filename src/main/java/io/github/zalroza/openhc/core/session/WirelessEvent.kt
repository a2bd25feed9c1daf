/*
 * Defines the closed set of events a wireless session reports to the platform, each subclass
 * carrying the data of one stage, from the Bluetooth handshake and pairing through data-channel
 * negotiation and WiFi setup to the end of the session. Because the sealed base class implements
 * WirelessOutput, these events travel in the same output stream as the Common outputs. The
 * toString overrides decide what reaches debug logs, and some of them leave out fields on purpose.
 */
package io.github.zalroza.openhc.core.session

/**
 * 无线会话对外通报的事件，作为 [WirelessOutput] 交给平台。
 */
sealed class WirelessEvent : WirelessOutput {
    /**
     * 蓝牙控制通道已协商完成。
     *
     * @param encrypted true=加密控制通道；false=明文。
     */
    class BluetoothHandshakeCompleted(val encrypted: Boolean) : WirelessEvent() {
        override fun toString() = "BluetoothHandshakeCompleted(加密=$encrypted)"
    }

    /**
     * 携带二维码内容与连接码明文，不在调试输出中回显。
     */
    class PairingReady(val qrCode: String, val pinCode: String) : WirelessEvent() {
        /**
         * Both the QR content and the plain PIN are left out of the string, so logging this event
         * does not expose the pairing secret.
         */
        override fun toString() = "PairingReady(内容不显示)"
    }

    /** 手机已连上蓝牙控制通道。[address] 不在调试输出中回显。 */
    class PhoneBluetoothConnected(val address: String) : WirelessEvent() {
        /**
         * The phone's Bluetooth address is also left out of the debug text.
         */
        override fun toString() = "PhoneBluetoothConnected(地址不显示)"
    }

    /** 等待手机重新连接，[status] 为状态码。 */
    class ReconnectAwaitingPhone(val status: Int) : WirelessEvent() {
        override fun toString() = "ReconnectAwaitingPhone(状态=$status)"
    }

    /** 数据通道协商完成，[frequencyMhz] 为协商出的频率。 */
    class DataChannelNegotiated(val frequencyMhz: Int) : WirelessEvent() {
        override fun toString() = "DataChannelNegotiated($frequencyMhz MHz)"
    }

    /** WiFi 网络已就绪。 */
    class WifiNetworkReady(val frequencyMhz: Int) : WirelessEvent() {
        override fun toString() = "WifiNetworkReady($frequencyMhz MHz)"
    }

    /** 已向手机发送连接信息；[channel] 为空表示直连。 */
    class ConnectionInfoSent(
        val port: Int,
        val phoneMac: String,
        val channel: Int?,
    ) : WirelessEvent() {
        /**
         * phoneMac is never printed.
         */
        override fun toString(): String {
            // A null channel prints as direct and any other value prints as a channel number. For
            // example, port 8000 with channel 6 gives "ConnectionInfoSent(8000，信道 6)", and port
            // 8000 with a null channel gives "ConnectionInfoSent(8000，直连)".
            val channelText = channel?.let { "信道 $it" } ?: "直连"
            return "ConnectionInfoSent($port，$channelText)"
        }
    }

    /** 无线会话结束，[reason] 为结束原因。 */
    class Ended(val reason: WirelessEndReason) : WirelessEvent() {
        override fun toString() = "Ended($reason)"
    }
}
