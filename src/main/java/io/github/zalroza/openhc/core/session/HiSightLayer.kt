/*
 * Declares the HiSight projection layer, driven by connect, close and byte-feed events on its
 * video, remote-control and control channels. Most calls return HiSightOutput lists for the caller
 * to act on. feedVideo and feedRemoteControl return nothing.
 */
package io.github.zalroza.openhc.core.session

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.hisight.HiSightOutput
import java.io.IOException

/**
 * HiSight 投屏会话的接口。
 */
interface HiSightLayer {

    fun start(): List<HiSightOutput>

    /** 视频通道连上 */
    fun onVideoConnected(): List<HiSightOutput>

    @Throws(MalformedMessageException::class)
    fun onVideoClosed(): List<HiSightOutput>

    /** 视频通道的一块字节流 */
    @Throws(MalformedMessageException::class)
    fun feedVideo(data: ByteArray, offset: Int, length: Int)

    /** 远控通道连上 */
    fun onRemoteControlConnected(): List<HiSightOutput>

    fun onRemoteControlClosed(): List<HiSightOutput>

    @Throws(MalformedMessageException::class)
    fun feedRemoteControl(data: ByteArray, offset: Int, length: Int)

    @Throws(MalformedMessageException::class)
    fun onControlClosed(): List<HiSightOutput>

    /**
     * The only feed that takes a wall-clock time, and the only one declared to throw IOException
     * instead of MalformedMessageException.
     */
    @Throws(IOException::class)
    fun feedControl(data: ByteArray, offset: Int, length: Int, wallClockMillis: Long): List<HiSightOutput>

    fun sendInput(input: HiSightInput): List<HiSightOutput>

    /**
     * Returns the outputs produced when the layer is shut down.
     */
    fun shutdown(): List<HiSightOutput>
}
