/*
 * Defines the closed set of commands that the state machine hands to an adapter as plain data,
 * each naming a channel, port, payload or audio transport to act on. The adapter reads these
 * values and performs the I/O; the actions themselves do nothing.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.dmsdp.audio.AudioTransport

/** 状态机输出：请适配器执行的动作（纯数据）。 */
sealed class DmsdpAction : DmsdpOutput {
    /** 在指定信道上向指定端口建立出站连接。 */
    class Connect(val channel: DmsdpChannel, val port: Int) : DmsdpAction() {
        override fun toString(): String = "Connect($channel, $port)"
    }
    /** 通过指定信道发送一帧数据。 */
    class Send(val channel: DmsdpChannel, val bytes: ByteArray) : DmsdpAction() {
        /**
         * Logs only the payload length, never its bytes. Because this is a plain class holding a
         * ByteArray, two Send values compare by identity, not by content.
         */
        override fun toString(): String = "Send($channel, ${bytes.size} 字节)"
    }
    /** 打开与对端指定端口通信的 keep-alive 套接字。 */
    class OpenKeepAliveSocket(val remotePort: Int) : DmsdpAction() {
        override fun toString(): String = "OpenKeepAliveSocket($remotePort)"
    }
    /** 通过 keep-alive 套接字发送一个数据报。 */
    class SendDatagram(val bytes: ByteArray) : DmsdpAction() {
        override fun toString(): String = "SendDatagram(${bytes.size} 字节)"
    }
    /** 释放指定信道。 */
    class Close(val channel: DmsdpChannel) : DmsdpAction() {
        override fun toString(): String = "Close($channel)"
    }

    /** 按给定的音频传输方式打开音频接收侧。 */
    class OpenAudioListeners(val transport: AudioTransport) : DmsdpAction() {
        override fun toString(): String = "OpenAudioListeners(${transport.label})"
    }
    /** 关闭音频接收侧。 */
    object CloseAudioTransport : DmsdpAction() {
        /**
         * Singletons carry no data, so one shared instance serves every close request.
         */
        override fun toString(): String = "CloseAudioTransport"
    }

    /** 打开麦克风接收侧。 */
    object OpenMicListener : DmsdpAction() {
        override fun toString(): String = "OpenMicListener"
    }
    /** 关闭麦克风接收侧。 */
    object CloseMicTransport : DmsdpAction() {
        override fun toString(): String = "CloseMicTransport"
    }

    /** 打开控制通道的入站监听。 */
    object OpenControlListener : DmsdpAction() {
        override fun toString(): String = "OpenControlListener"
    }
}
