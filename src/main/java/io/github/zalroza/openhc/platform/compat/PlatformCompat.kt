/*
 * Wraps AudioTrack, MediaCodec, HandlerThread and Display calls whose form depends on the API
 * level. Each method picks the newer API when Build.VERSION.SDK_INT allows it and an older
 * equivalent otherwise. The methods are stateless and independent of each other. Where the old
 * platform has no equivalent, they return 0, null or a fixed fallback instead of throwing.
 */
package io.github.zalroza.openhc.platform.compat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaCodec
import android.os.Build
import android.os.HandlerThread
import android.view.Display
import android.view.View
import android.view.WindowManager
import java.nio.ByteBuffer

/**
 * 各 API 版本差异的收口点：版本判断都关在这里。
 */
object PlatformCompat {

    // --- AudioTrack 构造：API 23 起用 Builder，更低版本用旧构造函数。 ---

    @Suppress("DEPRECATION")
    fun newTrack(
        usage: Int,
        contentType: Int,
        streamType: Int,
        sampleRate: Int,
        channelMask: Int,
        bufferBytes: Int,
        lowLatency: Boolean,
    ): AudioTrack {
        // Below API 23 only streamType chooses routing. usage, contentType and lowLatency are
        // ignored, and the track is 16-bit PCM in streaming mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return AudioTrack(
                streamType, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM,
            )
        }
        // From API 23 streamType is unused, and routing comes from usage and contentType.
        val builder = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(bufferBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
        // 26 起才有低延迟性能模式
        if (lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        }
        return builder.build()
    }

    // --- 缓冲区度量。拿不到时缓冲大小返回 0；容量按请求字节除以帧字节估算（帧字节无效时为 0）。 ---

    fun bufferSizeInFrames(track: AudioTrack): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) track.bufferSizeInFrames else 0

    /**
     * Example: below API 24, stereo 16-bit audio gives frameBytes 4, so fallbackBytes 8192 yields
     * 2048 frames. frameBytes 0 gives 0 instead of dividing by zero.
     */
    fun bufferCapacityInFrames(track: AudioTrack, frameBytes: Int, fallbackBytes: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) track.bufferCapacityInFrames
        else if (frameBytes > 0) fallbackBytes / frameBytes else 0

    // --- 音量。API 21 起用单值 setVolume，更低版本左右声道设同一个值。 ---

    @Suppress("DEPRECATION")
    fun setVolume(track: AudioTrack, volume: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            track.setVolume(volume)
        } else {
            track.setStereoVolume(volume, volume)
        }
    }

    // --- 阻塞写。API 23 起用带 WRITE_BLOCKING 的 ByteBuffer 重载；低版本用 byte[] 版。 ---

    @Suppress("DEPRECATION")
    fun writeBlocking(track: AudioTrack, data: ByteArray, offset: Int, length: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // wrap sets position to offset and limit to offset+length, so exactly length bytes are
            // offered. The result is the number of bytes written or a negative error code.
            track.write(ByteBuffer.wrap(data, offset, length), length, AudioTrack.WRITE_BLOCKING)
        } else {
            track.write(data, offset, length)
        }

    // --- 渲染时间戳（API 19）：返回（帧位置, 纳秒时间），拿不到时为 null。 ---

    fun timestamp(track: AudioTrack): Pair<Long, Long>? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return null
        val ts = AudioTimestamp()
        // getTimestamp fills ts and returns false when no timestamp is available yet, which maps
        // to null.
        return if (track.getTimestamp(ts)) ts.framePosition to ts.nanoTime else null
    }

    // --- 下溢计数（API 24）。低版本返回 null。 ---

    fun underrunCount(track: AudioTrack): Int? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) track.underrunCount else null

    // --- AudioTrack.getPerformanceMode()（API 26+）。低版本没有这个 getter，返回 null。 ---

    fun performanceMode(track: AudioTrack): Int? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) track.performanceMode else null

    // --- MediaCodec 的输入/输出缓冲：API 21 起按下标取，低版本从缓冲数组里取，越界为 null。 ---

    fun inputBuffer(codec: MediaCodec, index: Int): ByteBuffer? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            codec.getInputBuffer(index)
        } else {
            // The old API returns the whole buffer array. getOrNull turns an out-of-range index
            // into null instead of an exception.
            @Suppress("DEPRECATION")
            codec.inputBuffers.getOrNull(index)
        }

    fun outputBuffer(codec: MediaCodec, index: Int): ByteBuffer? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            codec.getOutputBuffer(index)
        } else {
            @Suppress("DEPRECATION")
            codec.outputBuffers.getOrNull(index)
        }

    // --- 解码器名字：API 18 起直接 getName；低版本在编解码器列表里找类名中含有的那个名字，
    // 找不到就是 "codec"。 ---

    fun codecName(codec: MediaCodec): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            codec.name
        } else {
            try {
                // The first codec whose name appears in the codec object's class name, ignoring
                // case, wins. A failure while listing codecs also ends in "codec".
                val match = MediaCodecListCompat.infos().find {
                    codec.javaClass.name.contains(it.name, ignoreCase = true)
                }
                match?.name ?: "codec"
            } catch (_: Exception) {
                "codec"
            }
        }

    // --- CodecException 的 errorCode + diagnosticInfo；低版本只印 errorCode。 ---

    fun codecErrorDetail(e: MediaCodec.CodecException): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            "${e.errorCode}/${e.diagnosticInfo}"
        } else {
            "错误码 ${e.errorCode}"
        }

    // --- 线程退场：API 18 起用 quitSafely；低版本 quit，并当作成功。 ---

    fun quitThread(thread: HandlerThread): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) thread.quitSafely()
        else {
            // quit's own Boolean result is dropped, and true is always reported.
            thread.quit()
            true
        }

    // --- 显示器（API 17+）。低版本走系统服务拿默认显示。 ---

    @Suppress("DEPRECATION")
    fun displayOf(view: View): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) view.display
        else (view.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
            ?.defaultDisplay

    // --- 刷新率：API 23 起取当前 Mode 的刷新率，低版本走 Display.getRefreshRate。 ---

    @Suppress("DEPRECATION")
    fun refreshRate(display: Display?): Float = when {
        // A null display, which displayOf can return, gives 0.
        display == null -> 0f
        // A null mode also gives 0, so callers must read 0 as unknown.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> display.mode?.refreshRate ?: 0f
        else -> display.refreshRate
    }

    // 返回（应用 VSYNC 偏移, 呈现截止时间），单位纳秒；API 21 以下或出错时为 null。
    fun presentationTiming(display: Display?): Pair<Long, Long>? {
        if (display == null) return null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null
        return try {
            // Any exception from either getter becomes null instead of propagating.
            display.appVsyncOffsetNanos to display.presentationDeadlineNanos
        } catch (_: Exception) {
            null
        }
    }
}
