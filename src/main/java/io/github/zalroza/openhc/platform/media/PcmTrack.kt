/*
 * Creates a streaming 16-bit PCM AudioTrack in one of two ways: through the deprecated stream-type
 * constructor, or through AudioTrack.Builder with attributes taken from the usage. A non-AUTO
 * stream number is tried first. If that constructor throws or leaves the track uninitialized, the
 * track is released and build moves on to the builder, noting the rejection in the route text.
 * Built reports which path was taken, and low-latency mode can only be set on the builder path
 * from API 26 on.
 */
package io.github.zalroza.openhc.platform.media

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build

/**
 * 建 16 位 PCM、流模式的 AudioTrack：给了声道号就先按号建，系统拒绝再按用途建。
 */
object PcmTrack {

    /** 建出来的 AudioTrack，带着路径说明和实际情况。 */
    class Built(
        val track: AudioTrack,
        /** 人看得懂的路径说明。 */
        val route: String,
        val lowLatencyRequested: Boolean,
        /** 声道号被系统拒绝后落回了按用途建。 */
        val streamRejected: Boolean,
    )

    /**
     * stream 规整后为 0 时直接按用途建；否则先按声道号建，成功就用它（拿不到低延迟输出），
     * 失败再按用途建，并在路径说明里记下原因。
     *
     * 按用途建的 AudioTrack 没初始化成功时抛 IllegalStateException。
     */
    fun build(
        usage: AudioUsage,
        stream: Int,
        sampleRate: Int,
        channelMask: Int,
        bufferBytes: Int,
        lowLatency: Boolean,
    ): Built {
        /**
         * If normalization yields AUTO, the stream-number attempt is skipped entirely.
         */
        val number = AudioStreamChoice.normalize(stream)
        var streamRejected = false
        var fallbackNote: String? = null
        if (number != AudioStreamChoice.AUTO) {
            // Result.fold is inline, so the return in onSuccess leaves build itself, while
            // onFailure only records the reason and lets control fall through to the builder.
            byStreamNumber(number, sampleRate, channelMask, bufferBytes).fold(
                onSuccess = {
                    return Built(it, "声道 $number 号（按号建，没有低延迟输出）",
                        lowLatencyRequested = false, streamRejected = false)
                },
                onFailure = {
                    streamRejected = true
                    fallbackNote = "声道 $number 号被系统拒绝（${it.javaClass.simpleName}：${it.message}），" +
                        "改按用途建"
                },
            )
        }
        val attributes = usage.trackAttributes()
        val builder = AudioTrack.Builder()
            .setAudioAttributes(attributes.attributes)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(bufferBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
        var appliedLowLatency = false
        /**
         * lowLatencyRequested in Built reports whether the mode was actually set. On the
         * stream-number path and below API 26 it stays false.
         */
        if (lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            appliedLowLatency = true
        }
        val track = builder.build()
        // build() 不一定抛错，没初始化成功时也会返回。
        check(track.state == AudioTrack.STATE_INITIALIZED) {
            // The check lambda runs only on failure, so the track is released before
            // IllegalStateException is thrown and never reaches the caller.
            track.release()
            "AudioTrack 没有初始化成功"
        }
        /**
         * The route joins the fallback reason and any non-empty attributes note with a full-width
         * semicolon.
         */
        val note = listOfNotNull(fallbackNote, attributes.note.takeIf { it.isNotEmpty() })
            .joinToString("；")
        return Built(track, note, appliedLowLatency, streamRejected)
    }

    /** 按声道号建；系统拒绝是合法结果，返回失败由调用方决定。 */
    @Suppress("DEPRECATION") // 按声道号建用的是已废弃的构造。
    private fun byStreamNumber(
        stream: Int,
        sampleRate: Int,
        channelMask: Int,
        bufferBytes: Int,
    ): Result<AudioTrack> {
        val track = try {
            // Failures are returned rather than thrown, so build can fall back to the builder. An
            // uninitialized track is released before its failure is returned.
            AudioTrack(
                stream,
                sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferBytes,
                AudioTrack.MODE_STREAM,
            )
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // 构造不抛错也可能没初始化成功。
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            return Result.failure(IllegalStateException("没有初始化成功"))
        }
        return Result.success(track)
    }
}
