/*
 * Configures a MediaCodec AAC-LC encoder in the constructor; encode then queues one PCM chunk and
 * calls drain, which pulls every output buffer that is already ready, prefixes an ADTS header
 * through AdtsWriter and hands the frame to the sink on the same thread. The presentation
 * timestamp advances by the samples actually queued, and the counters track output frames,
 * accepted chunks and dropped chunks. close stops and releases the codec once, after which encode
 * does nothing.
 */
package io.github.zalroza.openhc.platform.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.jvm.Throws

/**
 * PCM → AAC ADTS 的硬编编码器，用于麦克风上行。
 *
 * 输入是 16-bit PCM。输出是 ADTS 帧——7 字节头 + 原始 AAC 块，单帧即可解码，
 * 可直接拼接成 .aac 流。
 *
 * 单线程调用。
 */
class MicAacEncoder @Throws(IOException::class) constructor(
    val sampleRate: Int,
    val channels: Int,
    private val sink: FrameSink,
) : Closeable {

    /** 帧的接收方。在调用 [encode] 的线程上回调，不另起派发。 */
    fun interface FrameSink {
        /** 收到一帧 AAC ADTS（7 字节头 + 块）。每帧是新分配的数组。 */
        fun onFrame(frame: ByteArray)
    }

    private val codec = MediaCodec.createEncoderByType(MIME)
    /**
     * Per-channel rate times channel count, e.g. 16000 Hz stereo gives 32000 × 2 = 64000 bps, and
     * 44100 Hz mono gives 64000.
     */
    val bitrate = (if (sampleRate <= LOW_RATE_LIMIT) LOW_BITRATE else HIGH_BITRATE) * channels
    private val info = MediaCodec.BufferInfo()

    // 统计：输出帧数、送入的 PCM 段数、丢弃的段数。
    var frames = 0L
        private set
    var chunks = 0L
        private set
    var dropped = 0L
        private set

    // 下一段输入的时间戳（微秒）。
    private var presentationUs = 0L

    private var closed = false

    init {
        try {
            val format = MediaFormat.createAudioFormat(MIME, sampleRate, channels)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_BYTES)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (e: RuntimeException) {
            // Releases the codec before rethrowing, since a constructor that throws leaves no
            // object whose close could be called.
            codec.release()
            throw e
        }
    }

    /**
     * 编码一段 16-bit PCM。[length] 为 [pcm] 开头的有效字节数；
     * 超出输入缓冲容量的部分被截掉。
     */
    fun encode(pcm: ByteArray, length: Int) {
        if (closed) return
        // Waits up to 10 ms for a free input buffer.
        val index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
        if (index < 0) {
            // 编码器没有空闲输入缓冲：丢这一段。
            dropped++
            // 仍须抽干输出，免得被丢的输入把路堵住。
            drain()
            return
        }
        val input = codec.getInputBuffer(index)
        if (input == null) {
            // 拿不到输入缓冲：同样记为丢弃。
            dropped++
            drain()
            return
        }
        input.clear()
        // The excess is discarded, not carried over; e.g. length 20000 into a buffer with 16384
        // bytes remaining queues 16384.
        val n = minOf(length, input.remaining())
        input.put(pcm, 0, n)
        codec.queueInputBuffer(index, 0, n, presentationUs, 0)

        // 按实际写入的样本数推进时间戳。
        val samples = n / (2 * channels)
        // E.g. 4096 bytes of stereo is 1024 samples; at 48000 Hz that adds 1024 × 1000000 / 48000
        // = 21333 µs, with integer division.
        presentationUs += samples * 1_000_000L / sampleRate
        chunks++

        drain()
    }

    private fun drain() {
        while (true) {
            // A zero timeout only collects output that is already available and never blocks.
            val out = codec.dequeueOutputBuffer(info, 0L)
            when {
                out == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                out >= 0 -> {
                    val buffer: ByteBuffer? = codec.getOutputBuffer(out)
                    // Codec-config buffers are skipped because each ADTS header carries the stream
                    // parameters itself.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (buffer != null && !isConfig && info.size > 0) {
                        // ADTS 帧长上限 8191 字节（13 位字段），超出的帧不发。
                        if (info.size + AdtsWriter.HEADER_BYTES <= AdtsWriter.MAX_FRAME_BYTES) {
                            val frame = ByteArray(info.size + AdtsWriter.HEADER_BYTES)
                            AdtsWriter.write(frame, 0, sampleRate, channels, info.size)
                            // 复制进 ADTS 帧（头之后）
                            buffer.position(info.offset)
                            buffer.get(frame, AdtsWriter.HEADER_BYTES, info.size)
                            frames++
                            sink.onFrame(frame)
                        }
                    }
                    // Released in every case, including skipped and oversized frames, so the codec
                    // can reuse the buffer.
                    codec.releaseOutputBuffer(out, false)
                }
                // INFO_OUTPUT_FORMAT_CHANGED / BUFFERS_CHANGED——getOutputBuffer
                // 自会跟新，无须额外处置。
                else -> { /* fall through to loop again */ }
            }
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        try {
            // An IllegalStateException from stop is ignored so that release still runs.
            codec.stop()
        } catch (_: IllegalStateException) {
        }
        codec.release()
    }

    override fun toString(): String =
        "MicAacEncoder(${sampleRate}Hz/${channels}声道，${bitrate / 1000}kbps)"

    private companion object {
        const val MIME = "audio/mp4a-latm"
        const val INPUT_TIMEOUT_US = 10_000L
        const val MAX_INPUT_BYTES = 16 * 1024
        const val LOW_RATE_LIMIT = 16000
        const val LOW_BITRATE = 32000   // 采样率 ≤ 16 kHz 时每声道的码率
        const val HIGH_BITRATE = 64000  // 更高采样率时每声道的码率
    }
}
