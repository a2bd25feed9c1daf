/*
 * Contract for a per-connection receiver of the phone's audio events and raw stream bytes, closed
 * together with the connection. The None object ignores every call and needs no cleanup.
 */
package io.github.zalroza.openhc.audio

import io.github.zalroza.openhc.core.dmsdp.audio.AudioEvent
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamInfo
import java.io.Closeable

/**
 * 接收手机音频流的事件和原始数据。
 *
 * [AudioCaptureFactory.create] 现在永远给 [AudioCapture.None]。
 */
interface AudioCapture : Closeable {

    override fun close()

    fun onEvent(event: AudioEvent)

    fun onRawData(stream: AudioStreamInfo, data: ByteArray, offset: Int, length: Int)

    /** What [AudioCaptureFactory.create] hands out: drops everything. */
    object None : AudioCapture {
        override fun onEvent(event: AudioEvent) = Unit
        override fun onRawData(
            stream: AudioStreamInfo,
            data: ByteArray,
            offset: Int,
            length: Int,
        ) = Unit

        override fun close() = Unit
    }
}
