/*
 * Defines the wireless actions the core asks the shell to carry out: RFCOMM connect, listen, write
 * and close, plus starting and stopping the WiFi network. Each action names its target by `id`.
 * The `toString` overrides log only what is needed to follow the flow.
 */
package io.github.zalroza.openhc.core.session

import java.util.UUID

sealed class WirelessAction : WirelessOutput {
    abstract val id: Int

    class ConnectRfcomm(
        override val id: Int,
        val channel: WirelessChannel,
        /** 对端蓝牙地址；toString 不显示。 */
        val address: String,
        val uuid: UUID,
        /** null 时由壳层通过 SDP 解析。 */
        val rfcommChannel: Int?,
    ) : WirelessAction() {
        override fun toString(): String {
            // When `rfcommChannel` is null the log shows "按 SDP"; otherwise it shows the channel
            // number, for example "通道 5". The address is never printed.
            val target = rfcommChannel?.let { "通道 $it" } ?: "按 SDP"
            return "ConnectRfcomm(${channel.label}, $target，地址不显示)"
        }
    }

    /**
     * The listener itself uses `id`, while each connection it accepts is reported under
     * `acceptId`.
     */
    class ListenRfcomm(
        override val id: Int,
        val channel: WirelessChannel,
        val uuid: UUID,
        /** 新接入连接使用的 id。 */
        val acceptId: Int,
        /** 是否需要回报实际 RFCOMM 通道号。 */
        val needChannelNumber: Boolean,
    ) : WirelessAction() {
        /**
         * This uses `channel.name` rather than `label`, so the log shows the enum constant name.
         */
        override fun toString(): String =
            "ListenRfcomm($id, ${channel.name}, $uuid, 接受为 $acceptId)"
    }

    class RfcommWrite(override val id: Int, val bytes: ByteArray) : WirelessAction() {
        /**
         * Only the byte count is logged; the payload is not.
         */
        override fun toString(): String = "RfcommWrite($id, ${bytes.size} 字节)"
    }

    class RfcommClose(override val id: Int) : WirelessAction() {
        override fun toString(): String = "RfcommClose($id)"
    }

    class StartWifiNetwork(override val id: Int) : WirelessAction() {
        override fun toString(): String = "StartWifiNetwork($id)"
    }

    class StopWifiNetwork(override val id: Int) : WirelessAction() {
        override fun toString(): String = "StopWifiNetwork($id)"
    }
}
