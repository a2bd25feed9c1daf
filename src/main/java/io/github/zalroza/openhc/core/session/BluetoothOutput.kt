/*
 * Lists every kind of output the Bluetooth layer hands to its caller as a sealed class, so a when
 * over it can be checked for exhaustiveness. Outcomes without parameters are singleton objects.
 * The rest are plain classes, not data classes, so equality is by identity and ByteArray contents
 * are never compared.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.nearby.WifiCapability
import java.util.UUID

/**
 * 蓝牙层输出（平台无关）。[SocketRequest] 与 [DataChannelRequest] 的 handle 封装着底层强类型事件，
 * 决策处原样回给本层对应操作，调用方无需识别。
 */
sealed class BluetoothOutput {
    /** 写入主连接（已是成帧 bytes）。 */
    class Send(val bytes: ByteArray) : BluetoothOutput()

    /** 握手完成；encrypted=false 即纯明文。 */
    class HandshakeCompleted(val encrypted: Boolean) : BluetoothOutput()

    /** 握手超时。 */
    object HandshakeTimedOut : BluetoothOutput()

    /**
     * 回车机请求一条 socket。接入端按 [tag] 路由，回原句柄作相应操作。
     */
    class SocketRequest(val businessId: Int, val tag: String, val rfcomm: Boolean, val handle: Any?) : BluetoothOutput() {
        /**
         * Leaves handle out of the text, so log lines show only business id, tag and transport.
         */
        override fun toString() = "SocketRequest(业务=$businessId, 标签=$tag, RFCOMM=$rfcomm)"
    }

    /** 蓝牙认证通道就绪。 */
    class AuthChannelReady(val port: Int, val uuid: UUID?) : BluetoothOutput() {
        /**
         * Prints only the port; the uuid is left out.
         */
        override fun toString() = "AuthChannelReady(通道 $port)"
    }

    /** 蓝牙认证通道被拒绝。 */
    class AuthChannelRejected(val status: Int) : BluetoothOutput() {
        /**
         * Prints the raw status number without interpreting it.
         */
        override fun toString() = "AuthChannelRejected(状态 $status)"
    }

    /** 回车机请求一个数据通道；上层原样回给本层接受/拒绝。 */
    class DataChannelRequest(val dataChannel: Int, val capability: WifiCapability, val handle: Any?) : BluetoothOutput()

    /** 数据通道请求的结果。 */
    class DataChannelResult(val accepted: Boolean, val result: Int, val frequencyMhz: Int?) : BluetoothOutput()

    /** 对端的 MAC。 */
    class PeerMac(val mac: String) : BluetoothOutput()

    /** 对端忙。 */
    object PeerBusy : BluetoothOutput()

    /** 未映射的底层事件（仅日志/状态）。 */
    class Note(val text: String) : BluetoothOutput()
}
