/*
 * Captures mono 16-bit PCM from AudioRecord by trying each audio source and rate until one
 * initializes. A dedicated thread resamples to the delivery rate when the rates differ and hands
 * fixed 20 ms little-endian chunks to the Sink. start opens the recorder, attaches echo
 * cancellation and noise suppression to its session, starts recording and then spawns that thread.
 * close clears running, stops the recorder so the blocking read returns, waits for the thread and
 * releases everything. Status, level statistics and errors go to the Listener as Event objects,
 * and start may run only once per instance.
 */
package io.github.zalroza.openhc.platform.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import java.io.Closeable
import java.util.Locale
import kotlin.math.log10

/**
 * Android 麦克风采集。
 *
 * 从系统麦克风取 16 位 PCM，按需重采到 [Format.sampleRate]，攒成 20ms 一块，按
 * [Format.channels] 写成小端字节交给下游。它不解码、不编码、也不决定去哪里。
 *
 * - **攒满再交。** `AudioRecord.read` 给的数量不一定正好一块；攒够 [Format.chunkFrames]
 *   才交，零头留到下一轮补齐。
 * - **不丢帧。** 块和块紧挨着往下走。
 * - **真循环。** `while (running)` 自己读，不靠递归。
 *
 * 回声消除和降噪是**能拿就拿、拿到后状态进日志**，拿不到静默退化。音源优先
 * [MediaRecorder.AudioSource.VOICE_COMMUNICATION]，不行再退到 MIC。
 */
class MicCapture(
    /** 下游要的格式。切块按这个算，但录的时候先按 [CAPTURE_RATES] 里的选。 */
    val format: Format,
    private val sink: Sink,
    private val listener: Listener = Listener {},
) : Closeable {

    /**
     * 下游。每攒够一块调一次。
     *
     * [length] 是本块字节数，即 [Format.chunkBytes]。
     *
     * 在采集线程上调，别阻塞。
     */
    fun interface Sink {
        /**
         * The same ByteArray is passed for every chunk and overwritten by the next one, so a sink
         * that keeps the data must copy it before returning.
         */
        fun onPcm(data: ByteArray, length: Int)
    }

    /** 状态和数字躺进日志，不藏回调里；每条一句人话。 */
    fun interface Listener {
        fun onEvent(event: Event)
    }

    sealed class Event {
        /** 硬件给了多少、效果开没开。效果是 null = 系统没有（对比 false = 给了但没生效）。 */
        class Opened(
            val source: String,
            val captureRate: Int,
            val bufferBytes: Int,
            val echoCanceler: Boolean?,
            val noiseSuppressor: Boolean?,
        ) : Event() {
            override fun toString(): String = buildString {
                append("麦克风开好：音源 ").append(source)
                append("，采 ").append(captureRate).append("Hz 单声道")
                append("，缓冲 ").append(bufferBytes).append(" 字节")
                append("，回声消除 ").append(effect(echoCanceler))
                append("，降噪 ").append(effect(noiseSuppressor))
            }
        }

        /** 麦克风没开起来。 */
        class OpenFailed(val reason: String) : Event() {
            override fun toString() = "麦克风开不了：$reason"
        }

        /**
         * 每 [LEVEL_EVERY_CHUNKS] 块来一条的采集统计，交出第 [LEVEL_FIRST_CHUNKS] 块时先来第一条。
         *
         * 载的是这一段**交出去的**样本（重采、攒成完整块之后的），不是硬件给的。
         */
        class Level(
            val chunks: Long,
            /** 这一段交出去的样本里，绝对值的最大。 */
            val peak: Int,
            /** 这一段里全零的块数（峰值 0）。 */
            val silentChunks: Long,
        ) : Event() {
            /**
             * Duration is chunks × 1000 / 50, so a window of 500 chunks prints 10000ms and the
             * first window of 50 chunks prints 1000ms.
             */
            override fun toString() = "麦克风电平：最近 ${chunks * 1000 / CHUNKS_PER_SECOND}ms " +
                "峰值 ${describePeak(peak)}，全零的块 $silentChunks/$chunks"
        }

        /** [readErrors] 是本次的 `AudioRecord.read` 错误数，没错就是 0。 */
        class Stopped(
            val chunks: Long,
            val readErrors: Long,
            val sinkErrors: Long,
            /** 这一趟交出去的样本里，绝对值的最大。 */
            val peak: Int,
            /** 这一趟里全零的块数。 */
            val silentChunks: Long,
        ) : Event() {
            override fun toString() = "麦克风停止：交出 $chunks 块" +
                "（${1000 * chunks / CHUNKS_PER_SECOND}ms），读错 $readErrors 次，下游出错 $sinkErrors" +
                " 次；全程峰值 ${describePeak(peak)}，全零的块 $silentChunks"
        }

        class ReadFailed(val code: Int) : Event() {
            override fun toString() = "读麦克风出错（$code）"
        }

        internal fun effect(enabled: Boolean?) = when (enabled) {
            true -> "已开"
            false -> "没开成"
            null -> "系统没有"
        }

        /** 峰值连同 dBFS 一起写出来，进日志就别让人换算。 */
        internal fun describePeak(peak: Int): String {
            if (peak == 0) return "0（全是静音）"
            // Peak 0 is handled above because log10(0) is negative infinity; peak 3277 gives
            // 20·log10(0.1) ≈ -20.0 dBFS, and 32767 gives about -0.0.
            val dbfs = 20 * log10(peak / 32768.0)
            return "$peak（${"%.1f".format(Locale.ROOT, dbfs)} dBFS）"
        }
    }

    /**
     * 交付给下游的格式。采集按硬件能给的来（见 [CAPTURE_RATES]），交付按这里定的尺寸。
     */
    class Format(val sampleRate: Int, val channels: Int) {
        /** 每块的帧数，一块 20ms。 */
        val chunkFrames: Int get() = sampleRate / CHUNKS_PER_SECOND

        /** 每块的字节数。 */
        val chunkBytes: Int get() = chunkFrames * channels * BYTES_PER_SAMPLE

        /**
         * With these bounds a chunk is 160 to 960 frames; for example 16000 Hz stereo gives 320
         * frames and 320·2·2 = 1280 bytes.
         */
        init {
            require(sampleRate in 8000..48000) { "麦克风采样率超出范围: $sampleRate" }
            require(channels in 1..2) { "只支持单声道和双声道: $channels" }
        }

        override fun toString() = "${sampleRate}Hz/${channels}声道/16位"
    }

    // Read by the capture thread without the lock on every loop pass, so it is volatile; it is
    // written under the lock in start and close.
    @Volatile private var running = false
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private var echo: AcousticEchoCanceler? = null
    private var noise: NoiseSuppressor? = null
    private val lock = Any()

    /** [start] 只能调一次，第二次抛异常。 */
    private var started = false

    /**
     * 开麦并起采集线程。权限不在这里问 -- 调用方在 RECORD_AUDIO 批下来之后再叫。
     *
     * @return 真的开起来了才是 true。false 的原因进 [Event.OpenFailed] 了。
     */
    fun start(): Boolean {
        // started is set before any opening attempt, so even a failed start leaves the instance
        // unusable for a second start.
        synchronized(lock) {
            check(!started) { "start 只能调用一次" }
            started = true
        }
        // open has already sent OpenFailed when it returns null, so nothing more is reported here.
        val opened = open() ?: return false
        val ar = opened.record
        // 效果器绑的是 AudioRecord 的 session，开录之前挂上。
        val ec = enableEchoCanceler(ar.audioSessionId)
        val ns = enableNoiseSuppressor(ar.audioSessionId)
        // Both failure paths below go through releaseAll, which also frees any effects just
        // attached to the session.
        try {
            ar.startRecording()
        } catch (e: RuntimeException) {
            releaseAll(ar)
            listener.onEvent(Event.OpenFailed("开始录音失败：${e.javaClass.simpleName}：${e.message}"))
            return false
        }
        // startRecording 不抛异常也可能没开——看返回态，别空转。
        if (ar.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            releaseAll(ar)
            listener.onEvent(Event.OpenFailed("开始录音后状态不对（多半被别的应用占着）"))
            return false
        }
        // record and running are published together under the lock so that close sees either both
        // or neither.
        synchronized(lock) {
            record = ar
            running = true
        }
        listener.onEvent(Event.Opened(opened.source, opened.rate, opened.bufferBytes, ec, ns))
        // The loop gets the recorder and capture rate as arguments instead of reading the fields.
        thread = Thread({ loop(ar, opened.rate) }, "OpenHC-MicCapture").also { it.start() }
        return true
    }

    /** 停采集，等采集线程收尾后放掉录音机。 */
    override fun close() {
        // running is cleared first so the loop exits once the pending read returns.
        val ar = synchronized(lock) {
            running = false
            record
        }
        // stop 让正在 read 的那一下返回。
        try { ar?.stop() } catch (_: IllegalStateException) {}
        // The join is skipped when close runs on the capture thread itself, for example from a
        // sink or listener callback, and it is bounded to one second.
        thread?.takeIf { it !== Thread.currentThread() }?.join(JOIN_MILLIS)
        // record is nulled after release, so a repeated close finds nothing left to release.
        synchronized(lock) {
            record?.let {
                releaseAll(it)
                record = null
            }
        }
    }

    /** 按音源优先级、采样率顺序逐个试，第一个初始化成功的就用；全都不行才报失败。 */
    private fun open(): Opened? {
        val tried = mutableListOf<String>()
        for ((source, name) in SOURCES) {
            // The delivery rate is tried first, then the fallbacks; for a 16000 Hz format the
            // order is 16000, 48000, 44100, 32000, 8000.
            for (rate in (listOf(format.sampleRate) + CAPTURE_RATES).distinct()) {
                // 缓冲按采集采样率算（几块 20ms 在这个率上是多少字节），不是按交付格式——两个率不一样。
                val minimum = AudioRecord.getMinBufferSize(
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                )
                if (minimum <= 0) {
                    tried += "${rate}Hz 不支持"
                    continue
                }
                // At 48000 Hz four 20 ms chunks are 960·2·4 = 7680 bytes, which is used unless the
                // platform minimum is larger.
                val buffer = maxOf(minimum, rate / CHUNKS_PER_SECOND * BYTES_PER_SAMPLE * BUFFER_CHUNKS)
                val ar = try {
                    AudioRecord(
                        source, rate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        buffer,
                    )
                } catch (e: IllegalArgumentException) {
                    // 参数不对就跳过这个组合，试下一个。
                    tried += "$name ${rate}Hz：${e.message}"
                    continue
                } catch (e: SecurityException) {
                    // A permission failure ends the search at once, without trying the remaining
                    // combinations.
                    listener.onEvent(Event.OpenFailed("没有录音权限"))
                    return null
                }
                // A record that was constructed but not initialized is released before the next
                // combination is tried.
                if (ar.state != AudioRecord.STATE_INITIALIZED) {
                    ar.release()
                    tried += "$name ${rate}Hz 初始化失败"
                    continue
                }
                return Opened(ar, name, rate, buffer)
            }
        }
        // The reason lists a note for every combination tried, joined in order.
        listener.onEvent(Event.OpenFailed(tried.joinToString("；")))
        return null
    }

    private fun enableEchoCanceler(session: Int): Boolean? {
        if (!AcousticEchoCanceler.isAvailable()) return null
        return try {
            // True only when create returned an effect and setEnabled returned 0; a null create
            // yields false. The effect is kept in the field even if enabling failed, so releaseAll
            // still frees it.
            AcousticEchoCanceler.create(session)?.also { echo = it }?.setEnabled(true) == 0
        } catch (_: RuntimeException) {
            // 挂不上就是挂不上，结果会进日志。
            false
        }
    }

    private fun enableNoiseSuppressor(session: Int): Boolean? {
        if (!NoiseSuppressor.isAvailable()) return null
        return try {
            NoiseSuppressor.create(session)?.also { noise = it }?.setEnabled(true) == 0
        } catch (_: RuntimeException) {
            false
        }
    }

    /** 效果器先于录音机放 -- 它们绑的就是录音机的 session。 */
    private fun releaseAll(ar: AudioRecord) {
        echo?.release(); echo = null
        noise?.release(); noise = null
        ar.release()
    }

    private fun loop(ar: AudioRecord, captureRate: Int) {
        // Raised priority for this capture thread only; it is set here because the loop runs on
        // its own thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

        // 按采集率读 20ms；采集率和交付率不同时重采，再把结果攒成交付块交出。
        // 交给 sink 的块永远是交付格式，sink 完全不用知道中间有过一次重采。
        val captureChunkFrames = captureRate / CHUNKS_PER_SECOND
        // Holds one 20 ms read at the capture rate, for example 960 samples at 48000 Hz.
        val captureInput = ShortArray(captureChunkFrames)
        val resampler = if (captureRate != format.sampleRate) {
            PcmResampler(captureRate, format.sampleRate)
        } else {
            null
        }
        // Sized to the resampler's reported maximum output for one capture chunk, or to the
        // capture chunk itself when the rates already match.
        val resampled = ShortArray(resampler?.maxOutputFrames(captureChunkFrames) ?: captureChunkFrames)
        val chunkFrames = format.chunkFrames
        // 零头攒这里：入段前永远不满一块，再加一轮读到的样本也放得下。
        val protocol = ShortArray(resampled.size + chunkFrames)
        // fill counts the undelivered samples at the front of protocol; it is below chunkFrames
        // after each inner loop, so one more read's output always fits.
        var fill = 0
        val chunk = ByteArray(format.chunkBytes)

        // These running totals cover the whole session and feed Stopped; the window counters below
        // reset after each Level event.
        var chunks = 0L
        var readErrors = 0L
        // 电平窗：攒够 [LEVEL_EVERY_CHUNKS] 块交一次，第 [LEVEL_FIRST_CHUNKS] 块时先交一次。
        // 峰值和静音块从同一遍样本捎带下来。
        var windowChunks = 0L
        var windowPeak = 0
        var windowSilent = 0L
        var sinkErrors = 0L
        var silentChunks = 0L
        var peak = 0

        while (running) {
            // A return of 0 matches neither branch, so the loop simply reads again.
            val read = ar.read(captureInput, 0, captureChunkFrames)
            when {
                read > 0 -> {
                    // produced is the number of delivery-rate samples now in samples, which is
                    // either the resampled buffer or the raw input.
                    val produced = resampler?.process(captureInput, read, resampled) ?: read
                    val samples = resampler?.let { resampled } ?: captureInput
                    System.arraycopy(samples, 0, protocol, fill, produced)
                    fill += produced
                    // One read can complete zero, one or several chunks. With equal rates at 48000
                    // Hz, a short read of 500 samples completes none, and the next read finishes
                    // the 960-sample chunk.
                    while (fill >= chunkFrames) {
                        val blockPeak = peakOf(protocol, chunkFrames)
                        if (blockPeak == 0) {
                            silentChunks++
                            windowSilent++
                        }
                        if (blockPeak > peak) peak = blockPeak
                        if (blockPeak > windowPeak) windowPeak = blockPeak
                        windowChunks++
                        PcmResampler.toLittleEndian(protocol, chunkFrames, format.channels, chunk, 0)
                        // A throwing sink still counts the chunk as delivered, and the leftover
                        // shift below still runs.
                        try {
                            sink.onPcm(chunk, format.chunkBytes)
                        } catch (e: RuntimeException) {
                            // 下游要是抛了，采集线程不能死——它死了就再也没有声音，而且静默。只记一笔。
                            sinkErrors++
                        }
                        // 零头挪到开头。
                        fill -= chunkFrames
                        // Overlapping copy within the same array moves the remainder to index 0
                        // for the next read.
                        System.arraycopy(protocol, chunkFrames, protocol, 0, fill)
                        chunks++
                        if (chunks == LEVEL_FIRST_CHUNKS || windowChunks >= LEVEL_EVERY_CHUNKS) {
                            // The first event fires at chunk 50 and covers 50 chunks; after the
                            // reset, the next fires at chunk 550 and every 500 chunks after that.
                            listener.onEvent(Event.Level(windowChunks, windowPeak, windowSilent))
                            windowChunks = 0
                            windowPeak = 0
                            windowSilent = 0
                        }
                    }
                }
                // Every negative code is counted, but only the first three produce a ReadFailed
                // event.
                read < 0 -> {
                    // 错误事件只报前几起，之后只计数。
                    readErrors++
                    if (readErrors <= MAX_READ_ERROR_EVENTS) {
                        listener.onEvent(Event.ReadFailed(read))
                    }
                    // 录音机死了或状态不对，再读也没用。
                    if (read == ERROR_DEAD_OBJECT || read == AudioRecord.ERROR_INVALID_OPERATION) {
                        break
                    }
                    // 空转要停住，不然偶发错误就能把核吃满。
                    Thread.sleep(READ_ERROR_PAUSE_MILLIS)
                }
            }
        }
        // Sent on the capture thread whether the loop ended through close or through a fatal read
        // error.
        listener.onEvent(Event.Stopped(chunks, readErrors, sinkErrors, peak, silentChunks))
    }

    /** 前 [frames] 个样本里绝对值的最大，回 16 位量级。-32768 的绝对值就是 32768，得夹。 */
    private fun peakOf(samples: ShortArray, frames: Int): Int {
        var peak = 0
        for (i in 0 until frames) {
            val s = samples[i]
            // Negating a Short yields an Int, so -32768 becomes 32768 without wrapping, and it is
            // clamped below.
            val v = if (s < 0) -s else s.toInt()
            if (v > peak) peak = v
        }
        // Keeps the peak within 0..32767, so a full-scale negative sample reports 32767.
        return minOf(peak, Short.MAX_VALUE.toInt())
    }

    // Carries the chosen recorder, source name, capture rate and buffer size from open to start.
    private class Opened(
        val record: AudioRecord,
        val source: String,
        val rate: Int,              // 采集采样率。交付按 [Format.sampleRate]。
        val bufferBytes: Int,
    )

    companion object {
        /** 录音缓冲至少容纳这么多块。 */
        private const val BUFFER_CHUNKS = 4
        private const val BYTES_PER_SAMPLE = 2
        const val CHUNKS_PER_SECOND = 50

        /** AudioRecord.read 的 ERROR_DEAD_OBJECT。 */
        private const val ERROR_DEAD_OBJECT = -6

        /** close 等采集线程的上限。 */
        private const val JOIN_MILLIS = 1_000L

        /** [Event.Level] 的节奏。 */
        private const val LEVEL_EVERY_CHUNKS = 500L   // 10 秒

        /** 第一条在这时就发，不等一个完整窗。 */
        private const val LEVEL_FIRST_CHUNKS = 50L    // 1 秒

        /** 读错误只报前这么多次，之后只计数。 */
        private const val MAX_READ_ERROR_EVENTS = 3

        /**
         * Pause between non-fatal read errors so a repeating error does not spin the thread.
         */
        private const val READ_ERROR_PAUSE_MILLIS = 10L

        /**
         * 往下探硬件采样率的选项，跟在交付率（[Format.sampleRate]）后面，和它重复的会被去重。
         */
        val CAPTURE_RATES = listOf(48000, 16000, 44100, 32000, 8000)

        /** 音源的优先级。第一个初始化成功的就定了，不继续试。 */
        private val SOURCES = listOf(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION to "VOICE_COMMUNICATION",
            MediaRecorder.AudioSource.MIC to "MIC",
        )
    }
}
