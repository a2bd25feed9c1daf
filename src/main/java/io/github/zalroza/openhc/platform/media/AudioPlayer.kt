/*
 * Plays one audio stream. Caller threads copy PCM or AAC units into an AudioJitterQueue, and a
 * daemon render thread started in the constructor takes chunks from it, decodes AAC through
 * MediaCodec and writes 16-bit PCM to an AudioTrack. Only the render thread touches the decoder,
 * the track and their counters; callers only offer to the queue, set the volatile volume target or
 * set the volatile closed flag. Each loop pass applies the volume and reports drops, then either
 * writes or decodes a chunk, or, after an empty poll, drains the decoder, checks for starvation
 * and refreshes the latency. A decoder output-format change rebuilds the track; close, or any
 * fatal error, ends the loop, and finally releases the decoder and the track.
 */
package io.github.zalroza.openhc.platform.media

import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Process
import java.io.Closeable
import java.nio.ByteBuffer

/**
 * 一路音频的播放栈：（AAC 时先经 MediaCodec 解码）→ [AudioJitterQueue] 抖动缓冲 → [AudioTrack] 写出。
 *
 * ## 传输与渲染解耦
 *
 * 调用方推来的数据先进抖动缓冲，再由内部渲染线程解码写轨，调用方不等待输出。
 *
 * ## 格式切换
 *
 * 解码器报告新的输出格式（`INFO_OUTPUT_FORMAT_CHANGED`）后，按新的采样率与声道数重建 [AudioTrack]。
 * 有效的 ADTS 头优先按头内采样率和声道配置创建解码器，否则按 [format]。
 *
 * ## 线程与关闭
 *
 * 内部渲染线程拥有解码器和 [AudioTrack]。[queuePcm]/[queueAac] 只写抖动缓冲，不阻塞调用线程；
 * [close] 不等待线程 join，要等资源释放用 [awaitReleased]。渲染线程是守护线程。
 *
 * @param format PCM 为 16 位交错样本；AAC 为 ADTS 帧或无封装的 access unit。
 */
class AudioPlayer(
    val format: Format,
    private val listener: Listener = Listener { },
    val tuning: AudioTuning = AudioTuning(),
    val usage: AudioUsage = AudioUsage.MEDIA,
) : Closeable {

    /** 播放器接受的编码。 */
    enum class Encoding { PCM_16, AAC }

    /** 音频格式：采样率、声道数和编码。 */
    class Format(val sampleRate: Int, val channels: Int, val encoding: Encoding) {
        /**
         * Because of these checks, frameBytes is always 2 or 4, and the divisions by sampleRate
         * elsewhere never divide by zero.
         */
        init {
            require(sampleRate in 8000..192000) { "采样率超出范围: $sampleRate" }
            require(channels in 1..2) { "只支持单声道和双声道: $channels" }
        }

        /** 一帧 16 位 PCM 的字节数。 */
        val frameBytes: Int get() = channels * 2

        override fun toString() = "${sampleRate}Hz/${channels}声道/$encoding"
    }

    /** 情况通知。回调来自内部渲染线程，订阅方自己切回 UI 线程。 */
    fun interface Listener {
        fun onAudioPlayerEvent(event: Event)
    }

    /** 情况事件。 */
    sealed class Event {
        /** 系统最小缓冲与应用实际申请/最终容量；[performanceMode] 为空表示低于 API 26。 */
        class TrackReady(
            val sampleRate: Int,
            val frameBytes: Int,
            val minimumBytes: Int,
            val requestedBytes: Int,
            val bufferFrames: Int,
            val capacityFrames: Int?,
            val lowLatencyRequested: Boolean,
            val performanceMode: Int?,
            val attributesNote: String = "",
        ) : Event() {
            /**
             * Turns a frame count into milliseconds at this event's own sampleRate, which can
             * differ from the player's constructed rate after an AAC output-format change.
             */
            private fun Long.millis() = AudioTuning.millisFor(sampleRate, this)

            override fun toString(): String {
                // A null capacity, as on systems below Android 7, leaves this part out of the text
                // instead of printing a placeholder.
                val capacity = capacityFrames?.let { "，容量 $it 帧（${it.toLong().millis()}ms）" } ?: ""
                val mode = when (performanceMode) {
                    null -> "系统低于安卓 8.0，没有性能模式"
                    AudioTrack.PERFORMANCE_MODE_LOW_LATENCY -> "低延迟"
                    AudioTrack.PERFORMANCE_MODE_POWER_SAVING -> "省电"
                    AudioTrack.PERFORMANCE_MODE_NONE -> "普通"
                    else -> "未知（$performanceMode）"
                }
                // Byte counts become frames before they are turned into milliseconds; for example,
                // 3840 bytes with frameBytes 4 is 960 frames.
                val frames = minimumBytes.toLong() / frameBytes
                val requestedFrames = requestedBytes.toLong() / frameBytes
                val capacityBytes = bufferFrames.toLong() * frameBytes
                val request = if (lowLatencyRequested) "申请了低延迟" else "没申请低延迟"
                val attributes = if (attributesNote.isEmpty()) "" else "；音轨属性 $attributesNote"
                return "音轨就绪：系统最小缓冲 $minimumBytes 字节（${frames.millis()}ms），申请 $requestedBytes 字节（${requestedFrames.millis()}ms），实际 $bufferFrames 帧 = $capacityBytes 字节（${bufferFrames.toLong().millis()}ms）" +
                    "$capacity；性能模式 $mode（$request）$attributes"
            }
        }

        /** 解码器报告的输出格式。 */
        class OutputFormat(val sampleRate: Int, val channels: Int) : Event() {
            override fun toString() = "解码输出 ${sampleRate}Hz/${channels} 声道"
        }

        /** 开始出声。 */
        class Started(val bufferedMillis: Long) : Event() {
            override fun toString() = "开始出声（起播缓冲 ${bufferedMillis}ms）"
        }

        /** 缓冲放空，暂停写轨并重新攒数据；[count] 是累计次数。 */
        class Starved(val count: Int) : Event() {
            override fun toString() = "缓冲放空，暂停并重新攒数据（累计 $count 次）"
        }

        /** 从空缓冲的暂停恢复出声。 */
        class Resumed(val bufferedMillis: Long) : Event() {
            override fun toString() = "重新开始出声（起播缓冲 ${bufferedMillis}ms）"
        }

        /** 缓冲硬上限把最旧的排队数据整片丢弃。[totalFrames] 是累计丢失帧数。 */
        class Dropped(val totalFrames: Long, val totalMillis: Long) : Event() {
            override fun toString() = "积压超限丢掉旧数据（累计 $totalFrames 帧，约 ${totalMillis}ms）"
        }

        /**
         * 播放出错。[fatal] 为 true 时之后不再出声。
         */
        class Failed(val detail: String, val fatal: Boolean) : Event() {
            override fun toString() = if (fatal) "播放失败，之后不再出声：$detail" else "播放出错：$detail"
        }
    }

    // Set by the first writePcm that starts playback and never cleared, so later starts emit
    // Resumed instead of Started; refreshLatency also skips work until it is set.
    private var started = false

    /** 抖动缓冲里排队的音频毫秒数。 */
    val queuedMillis: Long
        get() = queue.bufferedFrames * 1000 / format.sampleRate

    /** 放空次数。 */
    val starvations: Int
        get() = queue.starvations

    /** 累计裁剪的块数。 */
    val trimmedChunks: Int
        get() = queue.trimmedChunks

    /** 累计裁掉的排队时长。 */
    val trimmedMillis: Long
        get() = queue.trimmedFrames * 1000 / format.sampleRate

    /** 起播预缓冲阶段裁掉的时长。 */
    val startTrimmedMillis: Long
        get() = queue.startTrimmedFrames * 1000 / format.sampleRate

    /** 累计积压超硬上限丢掉的时长。 */
    val droppedMillis: Long
        get() = queue.droppedFrames * 1000 / format.sampleRate

    /** 最近一次可用的播放端延迟；不保证系统、设备路由或解码链路固定。 */
    @Volatile
    var latency: AudioLatency? = null
        private set

    /**
     * 累计欠载次数。只有低于安卓 7 拿不到读数。
     */
    @Volatile
    var trackUnderruns: Int? = null
        private set

    // Start, target, maximum and trim-step thresholds are frame counts at the constructed rate,
    // while trim hold, trim spacing and the start window pass through as milliseconds.
    private val queue = AudioJitterQueue(
        tuning.startFrames(format.sampleRate),
        tuning.targetFrames(format.sampleRate),
        tuning.maxFrames(format.sampleRate),
        tuning.trimHoldMillis.toLong(),
        tuning.trimSpacingMillis.toLong(),
        tuning.trimStepFrames(format.sampleRate),
        tuning.startWindowMillis.toLong(),
    )
    // Written by close on a caller thread and polled by the render loop, writePcm and drain, so a
    // write or drain loop stops at its next check after close.
    @Volatile
    private var closed = false
    // 音量由调用方线程写，渲染线程读。保留最新目标值，不累计增量，避免拖动或
    // 推送顺序被“吞掉”。
    @Volatile
    private var requestedVolume = 1f
    // Render-thread record of the last volume the track accepted; comparing it with
    // requestedVolume lets applyVolume skip calls when nothing changed.
    private var appliedVolume = 1f
    // Set by fatal or when the decoder error limit is reached; it ends the render loop even when
    // close was never called.
    private var dead = false

    // Synthetic timestamp advanced by 1024 samples per submitted AAC unit at the constructed rate;
    // nothing resets it, even when the decoder is rebuilt.
    private var presentationUs = 0L
    // Frames sent into and taken out of the decoder; their difference goes to the latency estimate
    // as audio still inside the codec, and decoderFailed zeroes both.
    private var decoderInFrames = 0L
    private var decoderOutFrames = 0L
    // Counts every decoder failure; it is never reset, so five failures at any time make decoding
    // permanently fatal.
    private var decoderErrors = 0
    private var reportedDropped = 0L
    private var playing = false
    // nanoTime of the last latency refresh; the starting value of 0 lets the first eligible call
    // go through.
    private var latencyAt = 0L

    private var decoder: MediaCodec? = null
    private var track: AudioTrack? = null
    // Describe the current track; trackFrameBytes keeps its last value after the track is released
    // and starts at 4, the stereo frame size.
    private var trackRate = 0
    private var trackChannels = 0
    private var trackFrameBytes = 4
    // Frames accepted by the current track; compared with the playback head position to find the
    // unplayed backlog, and reset whenever the track is rebuilt.
    private var framesWritten = 0L
    // Reusable buffer for decoder output; drain replaces it with a larger one when an output
    // buffer does not fit.
    private var pcm = ByteArray(PCM_SCRATCH)
    private val info = MediaCodec.BufferInfo()
    private val timestamp = AudioTimestamp()

    // The thread starts inside construction, so the render loop may run before the constructor
    // returns; the usage name is lowercased into the thread name.
    private val thread = Thread(::run, "OpenHC-AudioPlayer-${usage.name.lowercase()}").apply {
        isDaemon = true
        start()
    }

    /**
     * 喂一段 PCM。本方法只写抖动缓冲，不等待音频渲染。
     *
     * @param bigEndian 样本原始字节序；入队前统一转成小端。
     */
    fun queuePcm(data: ByteArray, offset: Int, length: Int, bigEndian: Boolean) {
        check(format.encoding == Encoding.PCM_16) { "这个播放器不是 PCM 的" }
        if (closed) return
        val bytes = PcmBytes.copyLittleEndian(data, offset, length, format.frameBytes, bigEndian)
        // A copy that comes back empty is not offered, so the queue never receives a zero-frame
        // chunk.
        if (bytes.isEmpty()) return
        // The frame count is bytes divided by frame size; for example, 1920 stereo bytes is 480
        // frames.
        queue.offer(bytes, bytes.size / format.frameBytes)
    }

    /** 喂一个无封装 AAC access unit 或 ADTS 帧。实际采样由渲染线程解码得到。 */
    fun queueAac(data: ByteArray, offset: Int, length: Int) {
        check(format.encoding == Encoding.AAC) { "这个播放器不是 AAC 的" }
        // The unit is copied, so the caller can reuse its array. Each unit counts as 1024 frames
        // whatever its size, so queue durations for AAC are frame-based estimates at the
        // constructed rate.
        if (closed || length <= 0) return
        // 每个 AAC 帧 1024 个采样
        queue.offer(data.copyOfRange(offset, offset + length), AacConfig.SAMPLES_PER_FRAME)
    }

    /** 设置音量，夹到 0..1，由渲染线程应用到音轨。 */
    fun setVolume(volume: Float) {
        // Only the latest value is stored; the render thread applies it on its next pass, which
        // comes within about one poll interval when idle.
        requestedVolume = volume.coerceIn(0f, 1f)
    }

    /** 停止接收并唤醒渲染线程收尾；不等待 join，因此 UI 或网络线程调用不阻塞。 */
    override fun close() {
        // Calling close again does nothing. closed is set before the queue is closed, so the loop
        // condition fails as soon as take returns.
        if (closed) return
        closed = true
        queue.close()
    }

    /** 供非主线程等待资源释放；UI 线程只调用 [close]。 */
    fun awaitReleased(timeoutMillis: Long): Boolean {
        // A join on the render thread from inside itself could never see the thread end, so that
        // case answers false at once.
        if (Thread.currentThread() === thread) return false
        try {
            thread.join(timeoutMillis)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag; the result still reports whether the thread has
            // actually ended.
            Thread.currentThread().interrupt()
        }
        return !thread.isAlive
    }

    private fun run() {
        // 渲染线程用音频优先级（-16）。
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        } catch (_: RuntimeException) {
            // 少数测试/外部线程池不允许调整优先级；音频仍可工作。
        }
        // Any exception that leaves the loop becomes a fatal Failed event, and the finally block
        // releases the decoder and the track on every exit path.
        try {
            // 先按构造时的格式建音轨；AAC 解码输出格式不同时再重建。
            ensureTrack(format.sampleRate, format.channels)
            while (!closed && !dead) {
                // Waits at most POLL_MILLIS; null means the wait ended without a chunk.
                val chunk = queue.take(POLL_MILLIS)
                // These run on every pass, idle ones included, so volume changes and drop totals
                // reach the track and listener within one poll.
                applyVolume(force = false)
                reportDrops()
                if (chunk == null) {
                    // On an idle pass while playing, pending decoder output is collected without
                    // waiting, so decoded tail audio reaches the track before starvation is
                    // judged.
                    if (playing) decoder?.let { drainQuietly(it, 0) }
                    checkStarved()
                    refreshLatency()
                    continue
                }
                when (format.encoding) {
                    Encoding.PCM_16 -> writePcm(chunk.data, 0, chunk.data.size)
                    Encoding.AAC -> decode(chunk.data)
                }
                refreshLatency()
            }
        } catch (e: Exception) {
            emit(Event.Failed("${e.javaClass.simpleName}：${e.message}", fatal = true))
        } finally {
            release()
        }
    }

    /** 按需建/重建音轨：采样率或声道数变了才重建。 */
    private fun ensureTrack(sampleRate: Int, channels: Int): AudioTrack? {
        // Reuses the track when rate and channel count are unchanged, so repeated format-change
        // reports do not interrupt playback.
        track?.let { if (trackRate == sampleRate && trackChannels == channels) return it }
        // Releasing first flushes unplayed audio from the old track; the new track starts at head
        // position 0, which is why framesWritten, playing and latency are reset below.
        releaseTrack()

        val mask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val frameBytes = channels * 2
        val minimum = AudioTrack.getMinBufferSize(
            sampleRate,
            mask,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A zero or negative value is an error code from getMinBufferSize, not a size; the player
        // marks itself dead and keeps no track.
        if (minimum <= 0) {
            // 没有最小缓冲就无法安全构造音轨。
            fatal(
                "系统不支持 ${sampleRate}Hz/${channels} 声道的 16 位 PCM" +
                    "（getMinBufferSize=$minimum）",
            )
            return null
        }
        // The requested size comes from the tuning and is based on the system minimum; the size
        // the track actually grants is reported separately as bufferFrames.
        val bytes = tuning.trackBytes(sampleRate, frameBytes, minimum)

        val built = try {
            // Build failures are fatal here, so a rebuild during format change can also end
            // playback.
            PcmTrack.build(usage, tuning.streamFor(usage), sampleRate, mask, bytes, tuning.lowLatency)
        } catch (e: Exception) {
            fatal("建不起 AudioTrack：${e.javaClass.simpleName}：${e.message}")
            return null
        }
        val track = built.track
        this.track = track
        trackRate = sampleRate
        trackChannels = channels
        trackFrameBytes = frameBytes
        framesWritten = 0
        playing = false
        latency = null

        // Forced because a new track has its own volume, which may not match appliedVolume.
        applyVolume(force = true)
        emit(
            Event.TrackReady(
                sampleRate = sampleRate,
                frameBytes = frameBytes,
                minimumBytes = minimum,
                requestedBytes = bytes,
                bufferFrames = track.bufferSizeInFrames,
                capacityFrames = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) track.bufferCapacityInFrames else null,
                lowLatencyRequested = built.lowLatencyRequested,
                // 低于安卓 8.0 拿不到性能模式，UI 得如实写“没有”，不能用 0 顶替——0 是普通模式，会误导人。
                performanceMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    track.performanceMode
                } else {
                    null
                },
                attributesNote = built.route,
            ),
        )
        return track
    }

    /** 每 250ms 最多刷新一次延迟估计与欠载计数。 */
    private fun refreshLatency() {
        val now = System.nanoTime()
        if (now - latencyAt < LATENCY_REFRESH_NANOS) return
        latencyAt = now
        val current = track ?: return
        if (!started) return
        // The head position is an unsigned 32-bit counter held in an int; masking maps, for
        // example, -1 to 4294967295 instead of a negative Long.
        val played = current.playbackHeadPosition.toLong() and UINT32
        // A timestamp is only requested while playing, since a paused track's timestamp would not
        // describe current output.
        val hasTimestamp = playing && current.getTimestamp(timestamp)
        latency = AudioLatency.estimate(
            trackRate,
            queuedFramesAtTrackRate(),
            decoderInFrames - decoderOutFrames,
            framesWritten,
            played,
            if (hasTimestamp) timestamp.framePosition else null,
            if (hasTimestamp) timestamp.nanoTime else 0L,
            System.nanoTime(),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            trackUnderruns = current.underrunCount
        }
    }

    // Rescales queued frames from the constructed rate to the track rate; 2205 frames at 44100Hz
    // with a 48000Hz track gives 2205*48000/44100 = 2400.
    private fun queuedFramesAtTrackRate(): Long =
        queue.bufferedFrames.let { frames ->
            if (trackRate == format.sampleRate) frames else frames * trackRate / format.sampleRate
        }

    /** 把 PCM 写进音轨；头一次写或放空后恢复时先 play 并通知。 */
    private fun writePcm(data: ByteArray, offset: Int, length: Int) {
        val track = track ?: return
        if (!playing) {
            track.play()
            playing = true
            // The reported start buffer includes the chunk about to be written; a queue of 9600
            // frames plus 3840 bytes at 4 bytes per frame and 48000Hz gives 10560*1000/48000 =
            // 220ms.
            val bufferedMillis = (queue.bufferedFrames + length / trackFrameBytes) * 1000 / trackRate
            if (!started) {
                started = true
                emit(Event.Started(bufferedMillis))
            } else {
                emit(Event.Resumed(bufferedMillis))
            }
        }
        var written = 0
        while (written < length && !closed) {
            // A blocking write may take only part of the data, so the loop resumes at the new
            // offset; 0 ends the loop, and a negative error code is fatal.
            when (val outcome = track.write(data, offset + written, length - written, AudioTrack.WRITE_BLOCKING)) {
                in 1..Int.MAX_VALUE -> written += outcome
                0 -> break
                else -> {
                    fatal("AudioTrack.write 返回 $outcome")
                    return
                }
            }
        }
        // Counts only the bytes the track accepted, so a write cut short by close is not counted
        // in full.
        framesWritten += written / trackFrameBytes
    }

    /** 把调用方要的音量设到音轨上；[force] 时不管是否变化都设。 */
    private fun applyVolume(force: Boolean) {
        val current = track ?: return
        val target = requestedVolume
        if (!force && target == appliedVolume) return
        try {
            current.setVolume(target)
            // Recorded only after setVolume succeeds, so a rejected call is retried on the next
            // pass.
            appliedVolume = target
        } catch (_: IllegalStateException) {
            // 音轨状态不对时忽略，下一轮再试。
        }
    }

    /**
     * 缓冲放空且音轨里写进去的已基本播完时，暂停音轨并让队列重新攒数据。
     */
    private fun checkStarved() {
        val current = track ?: return
        // Starvation needs both an empty queue and a track that is actually playing.
        if (!playing || queue.bufferedFrames > 0) return
        // Masking the difference keeps the backlog correct when the 32-bit head counter wraps.
        val backlog = (framesWritten - (current.playbackHeadPosition.toLong() and UINT32)) and UINT32
        // Example: 48480 frames written with the head at 48000 leaves 480; the threshold at
        // 48000Hz is 48000*10/1000 = 480, so the track pauses.
        if (backlog > trackRate * LOW_WATER_MILLIS / 1000) return

        current.pause()
        playing = false
        // The queue is told about the starvation so it builds up a start buffer again; the next
        // writePcm then plays the track and emits Resumed.
        queue.onStarved()
        emit(Event.Starved(queue.starvations))
    }

    private fun reportDrops() {
        val total = queue.droppedFrames
        // Emits only when the cumulative total has changed, so a steady state sends no repeated
        // events.
        if (total == reportedDropped) return
        reportedDropped = total
        emit(Event.Dropped(total, total * 1000 / format.sampleRate))
    }

    // ── AAC 解码（Android MediaCodec）──

    /** 解一个 access unit；有 ADTS 头时去掉头再送进解码器。 */
    private fun decode(unit: ByteArray) {
        val adts = AacConfig.parseAdts(unit, 0, unit.size)
        val headerBytes = adts?.headerLength ?: 0
        // Without a valid header the whole unit is raw payload. With one, the payload is
        // frameLength minus the header; for example, 200 - 7 = 193 bytes, starting at offset 7.
        val rawBytes = (adts?.frameLength ?: unit.size) - headerBytes
        if (rawBytes <= 0) return
        // The decoder is configured from the first unit that needs one; later ADTS headers do not
        // reconfigure it. Once the error limit is reached, units are silently skipped.
        val codec = decoder ?: createDecoder(adts) ?: return
        try {
            val input = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (input < 0) {
                // 没有空输入槽时先排出输出，这一单元就此丢掉。
                drain(codec, OUTPUT_WAIT_US)
                return
            }
            val buffer = codec.getInputBuffer(input) ?: return
            buffer.clear()
            buffer.put(unit, headerBytes, rawBytes)
            codec.queueInputBuffer(input, 0, rawBytes, presentationUs, 0)
            // 每个 AAC 帧 1024 个采样
            presentationUs += AacConfig.SAMPLES_PER_FRAME * 1_000_000L / format.sampleRate
            decoderInFrames += AacConfig.SAMPLES_PER_FRAME
            drain(codec, OUTPUT_WAIT_US)
        } catch (e: Exception) {
            // Any codec exception counts toward the error limit and discards the decoder, which is
            // recreated on the next unit.
            decoderFailed("解码出错：${e.javaClass.simpleName}：${e.message}")
        }
    }

    private fun drainQuietly(codec: MediaCodec, waitUs: Long) {
        try {
            drain(codec, waitUs)
        } catch (e: Exception) {
            decoderFailed("解码出错：${e.javaClass.simpleName}：${e.message}")
        }
    }

    private fun createDecoder(adts: AacConfig.Adts?): MediaCodec? {
        if (decoderErrors >= MAX_DECODER_ERRORS) return null
        // Codec config comes from the ADTS header when one is present, otherwise from the
        // constructed format.
        val csd = adts?.audioSpecificConfig() ?: AacConfig.audioSpecificConfig(format.sampleRate, format.channels)
        // 没有 ADTS 头时按构造时的格式；有效 ADTS 头优先描述真实帧。
        val rate = adts?.sampleRate ?: format.sampleRate
        // An ADTS channel configuration outside 1..2 falls back to the constructed channel count.
        val channels = adts?.channelConfig?.takeIf { it in 1..2 } ?: format.channels
        return try {
            val spec = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels)
            spec.setByteBuffer("csd-0", ByteBuffer.wrap(csd))
            // The decoder is stored only after configure and start succeed, so a half-built codec
            // is never kept.
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).also {
                it.configure(spec, null, null, 0)
                it.start()
            }.also { decoder = it }
        } catch (e: Exception) {
            decoderFailed("建不起 AAC 解码器：${e.javaClass.simpleName}：${e.message}")
            null
        }
    }

    /**
     * 取走解码出来的 PCM 写进音轨。
     *
     * @param initialWaitUs 头一回取的等待：送完输入后等一小会儿，别什么都没拿就走。
     */
    private fun drain(codec: MediaCodec, initialWaitUs: Long) {
        var waitUs = initialWaitUs
        while (!closed) {
            // The loop runs until the codec has nothing ready; after the first output buffer,
            // waitUs drops to 0, so later polls do not block.
            when (val index = codec.dequeueOutputBuffer(info, waitUs)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> return
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val realFormat = codec.outputFormat
                    val rate = realFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val channels = realFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    emit(Event.OutputFormat(rate, channels))
                    // The event is emitted before the check, so listeners see unsupported formats
                    // too; only mono and stereo can rebuild the track.
                    if (channels !in 1..2) {
                        fatal("解码输出 $channels 声道，不支持")
                    } else {
                        ensureTrack(rate, channels)
                    }
                }
                // Output buffers are fetched by index with getOutputBuffer, so this notice needs
                // no action.
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                else -> {
                    if (info.size > 0) codec.getOutputBuffer(index)?.let { buffer ->
                        if (pcm.size < info.size) pcm = ByteArray(info.size)
                        buffer.position(info.offset)
                        buffer.get(pcm, 0, info.size)
                        // Output frames are counted with the current track's frame size, which
                        // matches the decoder output after a format change has rebuilt the track.
                        decoderOutFrames += info.size / trackFrameBytes
                        writePcm(pcm, 0, info.size)
                    }
                    // Every dequeued buffer is released, even when empty, so the codec gets its
                    // output slot back.
                    codec.releaseOutputBuffer(index, false)
                    waitUs = 0
                }
            }
        }
    }

    /**
     * 解码器出错：释放后下次再重建；累计出错达到上限时判为致命，不再出声。
     */
    private fun decoderFailed(detail: String) {
        decoderErrors++
        releaseDecoder()
        decoderInFrames = 0
        decoderOutFrames = 0
        // Below five errors the event is non-fatal and the next unit rebuilds the decoder; at five
        // it is fatal and the render loop ends.
        val fatal = decoderErrors >= MAX_DECODER_ERRORS
        emit(Event.Failed(detail, fatal = fatal))
        if (fatal) dead = true
    }

    private fun fatal(detail: String) {
        dead = true
        emit(Event.Failed(detail, fatal = true))
    }

    private fun release() {
        releaseDecoder()
        releaseTrack()
    }

    private fun releaseDecoder() {
        val codec = decoder ?: return
        // The field is cleared before stop and release, so a failure in either still leaves the
        // next decode to build a fresh codec.
        decoder = null
        try {
            codec.stop()
        } catch (_: Exception) {
            // 停不下也照样释放。
        }
        try {
            codec.release()
        } catch (_: Exception) {
            // 释放失败属于关闭收尾，不把它变成音频错误。
        }
    }

    private fun releaseTrack() {
        val current = track ?: return
        // Clearing the field first means that even if release throws, no code keeps using the
        // released track.
        track = null
        playing = false
        try {
            current.pause()
            current.flush()
        } catch (_: Exception) {
            // flush 丢弃未播放的数据。即使被系统拒绝，也必须继续 release 释放底层资源。
        }
        current.release()
    }

    private fun emit(event: Event) {
        try {
            // Runs on the render thread, so a slow listener delays audio output.
            listener.onAudioPlayerEvent(event)
        } catch (_: Exception) {
            // 订阅方的异常不影响播放。
        }
    }

    private companion object {
        /** 每轮从抖动缓冲取数据的最长等待。 */
        const val POLL_MILLIS = 10L
        /** 等空输入槽的最长时间。 */
        const val INPUT_TIMEOUT_US = 10_000L
        /** 送完一单元后等解码输出的时间。 */
        const val OUTPUT_WAIT_US = 5_000L
        /** 解码输出复用缓冲的初始大小；放不下时换成更大的。 */
        const val PCM_SCRATCH = 16 * 1024
        /** 累计解码出错达到这个次数就判为致命，不再重建解码器。 */
        const val MAX_DECODER_ERRORS = 5
        /** 音轨里尚未播完的不超过这么多毫秒时才判为放空。 */
        const val LOW_WATER_MILLIS = 10L
        /**
         * Mask for the unsigned 32-bit frame counters returned by AudioTrack.
         */
        const val UINT32 = 0xFFFFFFFFL
        /**
         * 250 milliseconds in nanoseconds, the minimum spacing between latency refreshes.
         */
        const val LATENCY_REFRESH_NANOS = 250_000_000L
    }
}
