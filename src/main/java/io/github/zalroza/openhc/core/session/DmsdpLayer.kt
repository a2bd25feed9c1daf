/*
 * Declares the event-driven DMSDP device-session layer. The caller reports listener results,
 * channel connects and closes, stream bytes, datagrams and ticks. Every method returns a list of
 * DmsdpOutput for the caller to carry out. The audio, microphone and focus hooks default to an
 * empty list, so an implementation only needs to override the ones it uses.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.dmsdp.DmsdpChannel
import io.github.zalroza.openhc.core.dmsdp.DmsdpOutput
import io.github.zalroza.openhc.core.dmsdp.audio.CarAudioFocus

/**
 * DMSDP 设备会话的接口。
 */
interface DmsdpLayer {

    /** Control 监听成功，端口已定 */
    fun controlListenerReady(port: Int): List<DmsdpOutput>

    /** 音频监听成功，端口已定；失败时调用 [audioListenersFailed]。 */
    fun audioListenersReady(port: Int, nowMillis: Long): List<DmsdpOutput> = emptyList()

    /**
     * Called when the audio listeners could not be opened, instead of audioListenersReady. By
     * default it does nothing and returns an empty list.
     */
    fun audioListenersFailed(reason: String): List<DmsdpOutput> = emptyList()

    /** 麦克风监听器就绪。 */
    fun micListenerReady(port: Int): List<DmsdpOutput> = emptyList()

    /** 麦克风监听器不可用。 */
    fun micListenerFailed(reason: String): List<DmsdpOutput> = emptyList()

    /** 发送音频焦点变化。 */
    fun sendAudioFocus(change: CarAudioFocus): List<DmsdpOutput> = emptyList()

    /** 通道已连上 */
    fun onConnected(channel: DmsdpChannel, nowMillis: Long): List<DmsdpOutput>

    /**
     * Closing a channel may throw MalformedMessageException, so callers must handle parse errors
     * here too, not only in feed.
     */
    @Throws(MalformedMessageException::class)
    fun onClosed(channel: DmsdpChannel, nowMillis: Long): List<DmsdpOutput>

    /** 本地麦克风采集的音频数据。 */
    fun sendMicAudio(data: ByteArray, offset: Int, length: Int, nowMillis: Long): List<DmsdpOutput> = emptyList()

    /** 收到的一块 UDP 数据报 */
    @Throws(MalformedMessageException::class)
    fun onDatagram(data: ByteArray, offset: Int, length: Int, nowMillis: Long): List<DmsdpOutput>

    /**
     * Takes bytes from a stream channel. Only data[offset until offset + length] is meant to be
     * read.
     */
    @Throws(MalformedMessageException::class)
    fun feed(channel: DmsdpChannel, data: ByteArray, offset: Int, length: Int, nowMillis: Long): List<DmsdpOutput>

    /**
     * The time at which onTick should next be called. A null value gives no deadline.
     */
    val nextTickAtMillis: Long?

    fun onTick(nowMillis: Long): List<DmsdpOutput>

    /** 收尾 */
    fun close(): List<DmsdpOutput>
}
