/*
 * Decodes an H.264 access-unit stream with Android MediaCodec onto a view Surface, or onto a
 * throwaway ImageReader surface when there is no view, and keeps the frames since the last key
 * frame so it can replay them or rebuild the decoder. Input runs from queueAccessUnit through NAL
 * scanning, parameter-set tracking and decoder-swap checks into FrameCache, and pumpLocked moves
 * cached entries into the input buffer indices that the codec callback reports. Output buffers
 * pass through ReplayPresenter and then FramePacer, which parks buffer indices in heldIndices and
 * releases them against a Choreographer vsync grid. One ReentrantLock guards codec, cache and
 * surface state between caller threads and the HandlerThread; codec callbacks, deferred teardown,
 * replay resume, listener calls and the periodic stall/stats tick are all posted to that thread.
 * Any failure ends in teardownLocked and requireSyncLocked, which drop frames until the next key
 * frame and ask the listener for one.
 */
package io.github.zalroza.openhc.platform.media

import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.hisight.AccessUnit
import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs

class VideoDecoder @JvmOverloads constructor(
    private val listener: Listener = object : Listener {},
    private val options: Options = Options(),
) : AccessUnitSink, Closeable {
    // Every method has an empty default body, so an implementer overrides only what it needs. This
    // class invokes them from its own decoder thread, either through notifyListener, from codec
    // callbacks or from the stats tick.
    interface Listener {
        /** 需要手机发一个新的关键帧。 */
        fun onKeyFrameNeeded(reason: ResyncReason) {}

        /** 视频尺寸变了。 */
        fun onVideoSizeChanged(width: Int, height: Int) {}

        /** 没有能用的 H.264 解码器。 */
        fun onDecoderUnavailable(detail: String) {}

        /**
         * Receives the same snapshot that is stored in lastStats, once every statsIntervalMs,
         * after the stall check of that tick.
         */
        fun onStats(stats: VideoStats) {}
    }

    /** 得新的关键帧的原因。 */
    enum class ResyncReason {
        /** 画面没地方输出了。 */
        SURFACE_LOST,

        /** 缓存放不下，解码器迟迟不收帧。 */
        INPUT_TIMEOUT,

        /** 单帧比输入缓冲还大，且不能再扩容。 */
        INPUT_TOO_LARGE,

        /** 解码器出错或开不起来。 */
        DECODER_ERROR,

        /** 解码器长时间不收帧或不出帧。 */
        DECODER_STALLED,

        /** 码流换了格式，旧解码器解不了新的。 */
        FORMAT_CHANGED,

        /** 码流格式不对。 */
        BAD_STREAM,
    }

    // Immutable settings read throughout the decoder; the cache limits go straight into FrameCache
    // at construction.
    class Options(
        /** 按手机送来的时间戳提交给解码器；否则用本地单调时间戳。 */
        val useStreamTimestamps: Boolean = false,
        /** 没有视图 Surface 时，用占位 Surface 继续解码（渲染结果直接丢）。 */
        val decodeWithoutSurface: Boolean = true,
        /** 按解码器名加厂商低延迟参数；认不出的解码器什么都不加。 */
        val vendorLowLatency: Boolean = true,
        /** [Listener.onStats] 的投递间隔，毫秒。 */
        val statsIntervalMs: Long = 1000,
        /** 每隔这么多次投递顺手打一行统计到 logcat；0 关掉。 */
        val statsLogEvery: Int = 5,
        /** 解码器这么久不收帧或不出帧，判为卡死，换掉。 */
        val stallTimeoutMs: Long = 3000,
        /** 缓存上限：超过就作废到下一个关键帧，这期间不能重放。 */
        val cacheMaxBytes: Int = 16 * 1024 * 1024,
        val cacheMaxFrames: Int = 600,
        /** 按显示器刷新节拍上屏。 */
        val framePacing: Boolean = true,
    ) {
        /**
         * Fails construction with IllegalArgumentException on bad values; statsLogEvery may be 0
         * because that value switches the periodic log line off.
         */
        init {
            require(statsIntervalMs > 0) { "statsIntervalMs 必须是正数" }
            require(statsLogEvery >= 0) { "statsLogEvery 不能是负数" }
            require(stallTimeoutMs > 0) { "stallTimeoutMs 必须是正数" }
            require(cacheMaxBytes > 0 && cacheMaxFrames > 0) { "缓存上限必须是正数" }
        }
    }

    // Guards the codec, cache, parameter sets, surfaces and sync state, which both caller threads
    // (setSurface, queueAccessUnit, reset, close) and the decoder thread touch.
    private val lock = ReentrantLock()

    // Volatile so queueAccessUnit and the tick can test it without the lock; the locked paths test
    // it again before acting.
    @Volatile
    private var closed = false

    // ── 渲染面 ─────────────────────────────────────────

    private var viewSurface: Surface? = null
    // Bumped on every surface change; a replay scheduled under an older generation sees the
    // mismatch in replayLocked and does nothing.
    private var surfaceGeneration = 0

    // Starts true, so nothing reaches a decoder until the first sync point arrives with complete
    // SPS and PPS.
    @Volatile
    private var waitingForSync = true
    // Reset each time a new wait begins, so onKeyFrameNeeded is sent at most once per wait even if
    // many frames are dropped with a reason.
    private var waitNotified = false

    // ── 解码器 ─────────────────────────────────────────

    @Volatile
    private var codec: MediaCodec? = null

    // Volatile because onTick reads it for the stats snapshot.
    @Volatile
    private var codecName: String? = null

    /** 已决定换掉、还没释放的解码器：不再往里送帧。 */
    private var retiringCodec: MediaCodec? = null
    // The SPS the current codec was configured with; feedLocked compares it with the newest SPS to
    // decide whether the codec must be replaced.
    private var codecSps: H264Sps? = null
    // Input buffer indices the codec has handed over but that are not yet filled. They are cleared
    // on flush and release because the codec invalidates them then.
    private val freeInputs = ArrayDeque<Int>()
    // Latest SPS/PPS seen in the stream; csd0 and csd1 from here feed both codec configuration and
    // the config entry at the head of each cache chain.
    private val params = ParameterSets()

    // True between flush and restart during a replay; callbacks and the pump ignore buffers while
    // it is set.
    @Volatile
    private var flushing = false
    private var placeholder: ImageReader? = null
    // Zero until growInputLocked raises it; configureLocked uses it as a lower bound for
    // KEY_MAX_INPUT_SIZE, and reset clears it.
    private var maxInputSize = 0

    // ── 缓存 ───────────────────────────────────────────

    private val cache = FrameCache(options.cacheMaxBytes, options.cacheMaxFrames)
    // Holds the NAL layout of the unit last passed to queueAccessUnit; feedLocked reads its
    // results for that same unit.
    private val scan = AccessUnitScan()
    // Whether the installed codec was configured to output in decode order; only meaningful while
    // a codec exists.
    private var codecDecodeOrder = false
    // Sticky once a B slice is seen, until reset; it forces display-order output for later
    // decoders.
    private var sawBSlice = false

    // ── 统计 ─────────────────────────────────────────

    private var notifiedWidth = 0
    // Last size reported to the listener, so duplicate size events are suppressed.
    private var notifiedHeight = 0
    // Start time of the current codec, used for the first-input-buffer latency log.
    private var installedAtMs = 0L
    private var firstInputSeen = false
    // Counts fresh frames fed to the current codec, capped by LOG_FIRST_FEEDS for the per-frame
    // latency log.
    private var freshFedByCodec = 0
    private val stats = VideoStatsCounter()
    private val vsyncGrid = VsyncGrid()
    private val pacer = FramePacer()

    /** 上屏节拍器扣着的输出缓冲序号，最早的在前。 */
    private val heldIndices = IntArray(FramePacer.MAX_QUEUED)

    // Public and volatile so it can be toggled at runtime; showOutput reads it once per output
    // frame.
    @Volatile
    var framePacing = options.framePacing
    // The presenter releases or shows buffers through releaseOutput, so frames it lets through
    // still go via the pacer.
    private val presenter = ReplayPresenter(::releaseOutput)
    // Start time and frame count of the current replay, used only for the completion log in the
    // output callback.
    private var replayStartedMs = 0L
    private var replayFrames = 0

    // Arrival time of the latest unit, -1 before any; scheduleReplayLocked uses it to pick the
    // replay delay.
    @Volatile
    private var lastArrivalMs = -1L

    // Volatile because setDisplayTiming writes it from any thread while vsync and deadline code
    // read it on the decoder thread.
    @Volatile
    private var displayTiming: DisplayTiming? = null

    // Zero means no hint; a positive value becomes KEY_OPERATING_RATE at tier STANDARD or lower.
    private var hintFps = 0

    // True while the codec renders into the placeholder; such frames are released without counting
    // as shown.
    @Volatile
    private var outputOnPlaceholder = false

    /** 最近一次交出输出缓冲的解码器。 */
    private var outputCodec: MediaCodec? = null
    // Records the presentation times of replayed frames so outputs can be classified as fresh,
    // replayed, or the final replayed frame.
    private val replays = ReplayTracker()

    // Written only by onTick; readable from any thread through the volatile field.
    @Volatile
    var lastStats: VideoStats? = null
        private set

    /** 单调递增的本地时间戳（微秒）。 */
    private var lastPtsUs = 0L

    /** 视图 Surface 上显示过的新帧数。 */
    @Volatile
    private var freshFramesShown = 0L

    // Obtained lazily on the decoder thread; choreographerUnavailable stops further attempts once
    // getInstance has failed.
    private var choreographer: Choreographer? = null
    private var choreographerUnavailable = false
    // Prevents posting a second frame callback while one is pending.
    private var vsyncRequested = false
    // Time of the last frame offered for display; onVsync stops requesting vsync after
    // VSYNC_IDLE_NS without one.
    private var lastShowNs = 0L
    private var gridLogged = false
    private var ticksSinceLog = 0

    // The single thread for codec callbacks, pacing, vsync and listener delivery; its looper backs
    // the handler used everywhere below.
    private val thread = HandlerThread("OpenHC-VideoDecoder").apply { start() }
    private val handler = Handler(thread.looper)

    // Registered with the handler, so every callback runs on the decoder thread.
    private inner class CodecCallback : MediaCodec.Callback() {
        override fun onInputBufferAvailable(c: MediaCodec, index: Int) {
            lock.lock()
            try {
                // Buffers from a replaced codec or reported during a flush are stale and must not
                // be queued.
                if (c !== codec || flushing) return
                if (!firstInputSeen) {
                    firstInputSeen = true
                    Log.i(TAG, "解码器启动后 ${now() - installedAtMs}ms 给出第一个输入缓冲")
                }
                freeInputs.addLast(index)
                // A new free buffer may unblock entries already waiting in the cache.
                pumpLocked()
            } finally {
                lock.unlock()
            }
        }

        // Runs on the decoder thread without the lock; pacing state is touched only from this
        // thread.
        override fun onOutputBufferAvailable(c: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            if (c !== codec || flushing) return
            // 换了解码器：旧解码器扣着的输出都作废。
            if (c !== outputCodec) {
                presenter.drop()
                forgetHeld()
                outputCodec = c
            }
            // Config-only output carries no picture, so it is returned without rendering.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                releaseOutput(index, render = false)
                return
            }

            val targetNull = outputOnPlaceholder
            // Classification must happen before the presenter decides, because replayed frames
            // other than the last are normally not shown.
            val replay = replays.classify(info.presentationTimeUs)
            handler.removeCallbacks(holdTimeout)
            // When the presenter keeps a buffer, holdTimeout is armed so it is not held forever if
            // the last replayed frame never comes out.
            if (presenter.onOutput(index, replay, !targetNull)) {
                handler.postDelayed(holdTimeout, 100L)
            }

            if (replay != ReplayTracker.FRESH) {
                stats.onReplayDecoded()
                if (replay == ReplayTracker.REPLAY_LAST) {
                    Log.i(
                        TAG,
                        "重放完成：最后一帧${if (targetNull) "没上屏（视图 Surface 已经没了）" else "已上屏"}，" +
                            "重放 $replayFrames 帧用时 ${now() - replayStartedMs}ms",
                    )
                }
                // Replayed frames do not count toward decode latency or fresh frames.
                return
            }
            if (!targetNull) freshFramesShown++

            // 码流时间戳和本地时钟不可比，用码流时间戳时不算解码耗时。
            val decodeUs = if (options.useStreamTimestamps) {
                -1L
            } else {
                // Local pts come from nextPtsUs on the System.nanoTime microsecond clock, so now
                // minus pts approximates queue-to-output time in microseconds.
                System.nanoTime() / 1000 - info.presentationTimeUs
            }
            stats.onDecoded(decodeUs)
        }

        override fun onOutputFormatChanged(c: MediaCodec, format: MediaFormat) {
            if (c !== codec) return
            // Crop edges are inclusive, hence the +1: left 0 and right 1919 give width 1920. A
            // lookup failure leaves crop null and the size unchanged.
            val crop = try {
                if (format.containsKey(KEY_CROP_LEFT) && format.containsKey(KEY_CROP_RIGHT) &&
                    format.containsKey(KEY_CROP_TOP) && format.containsKey(KEY_CROP_BOTTOM)
                ) {
                    (format.getInteger(KEY_CROP_RIGHT) - format.getInteger(KEY_CROP_LEFT) + 1) to
                        (format.getInteger(KEY_CROP_BOTTOM) - format.getInteger(KEY_CROP_TOP) + 1)
                } else null
            } catch (_: RuntimeException) {
                null
            }
            Log.i(TAG, "解码器输出格式：$format")
            if (crop != null && crop.first > 0 && crop.second > 0) {
                updateVideoSize(crop.first, crop.second)
            }
        }

        // Transient errors are ignored; any other error retires the codec, which is torn down
        // later on this thread.
        override fun onError(c: MediaCodec, e: MediaCodec.CodecException) {
            if (e.isTransient) {
                Log.w(TAG, "解码器暂时性错误，继续：${e.diagnosticInfo}")
                return
            }
            Log.w(TAG, "解码器出错（可恢复=${e.isRecoverable}）：${e.diagnosticInfo}")
            lock.lock()
            try { retireLocked(c, ResyncReason.DECODER_ERROR) } finally { lock.unlock() }
        }
    }

    private val codecCallback = CodecCallback()

    /** 帧真的上屏了才记一次。 */
    private val renderListener = MediaCodec.OnFrameRenderedListener { c, _, _ ->
        if (c === codec && !outputOnPlaceholder) stats.onRendered()
    }

    // Fires 100 ms after the presenter started holding, unless a later output cancels it first.
    private val holdTimeout = Runnable { onReplayHoldTimeout() }

    private val vsyncCallback = Choreographer.FrameCallback { onVsync(it) }

    private val heldDue = Runnable { onHeldDue() }

    private val pacerReset = Runnable { resetPacer() }

    // Reschedules itself every statsIntervalMs until closed; close also removes it from the
    // handler.
    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (closed) return
            onTick()
            handler.postDelayed(this, options.statsIntervalMs)
        }
    }

    // Stats start at construction so the first snapshot covers a full interval.
    init {
        stats.start(now())
        handler.postDelayed(tick, options.statsIntervalMs)
    }

    // ── 公开 API ─────────────────────────────────────────

    /** 记下帧率提示，并在解码线程上提前查好候选解码器。 */
    fun prepare(width: Int, height: Int, fps: Int) {
        // A non-positive fps leaves the previous hint in place.
        lock.lock()
        try {
            if (fps > 0) hintFps = fps
        } finally { lock.unlock() }
        if (width <= 0 || height <= 0) return
        // Only warms up DecoderCatalog on the decoder thread; the result is discarded here and
        // fetched again in configureLocked.
        handler.post {
            DecoderCatalog.candidates(width, height)
        }
    }

    fun setDisplayTiming(timing: DisplayTiming?) {
        // The grid update is posted because vsyncGrid is only touched on the decoder thread.
        if (timing == displayTiming) return
        displayTiming = timing
        handler.post {
            vsyncGrid.setNominalPeriod(timing?.refreshPeriodNs ?: 0L)
            Log.i(TAG, "屏幕刷新时序：${timing ?: "不知道"}")
        }
    }

    /**
     * 换视图 Surface，可以在任意线程调用。
     * @param surface 无效的当作 null。
     */
    fun setSurface(surface: Surface?) {
        // An invalid surface is treated like null, so a destroyed surface tears down or falls back
        // to the placeholder.
        val target: Surface? = surface?.takeIf { it.isValid }

        lock.lock()
        try {
            if (closed) return
            // Setting the same surface again does nothing, so it neither resets pacing nor
            // triggers a replay.
            if (target === viewSurface) return
            viewSurface = target
            surfaceGeneration++
            handler.post(pacerReset)
            val c = codec
            if (c != null) {
                if (target != null) {
                    // Switching back keeps the running codec; the replay then redraws the current
                    // picture from the cached chain.
                    if (switchOutputLocked(c, target)) {
                        outputOnPlaceholder = false
                        closePlaceholderLocked()
                        Log.i(TAG, "输出切回视图 Surface")
                        scheduleReplayLocked(c)
                        return
                    }
                    // If the codec cannot move to the new surface it is released, and decoding
                    // restarts from the next key frame.
                    teardownLocked(ResyncReason.SURFACE_LOST)
                    return
                }
                // The placeholder needs dimensions, so it can only be made once a codec has been
                // configured from an SPS.
                val sps = codecSps
                if (options.decodeWithoutSurface && sps != null) {
                    val ph = placeholderLocked(sps.width, sps.height)
                    if (ph != null) {
                        // Set before the switch so outputs arriving during it are not counted as
                        // shown; on failure teardownLocked clears it again.
                        outputOnPlaceholder = true
                        if (switchOutputLocked(c, ph)) {
                            Log.i(TAG, "没有视图 Surface，输出切到占位 Surface，继续解码")
                            return
                        }
                    }
                }
                // Reached when placeholders are disabled, no SPS is known, or the placeholder
                // could not be created or attached.
                teardownLocked(ResyncReason.SURFACE_LOST)
            }
        } finally {
            lock.unlock()
        }
    }

    override fun onAccessUnit(unit: AccessUnit) {
        // Forwards the unit's own timestamp, which is used only when useStreamTimestamps is set.
        queueAccessUnit(unit.data, unit.offset, unit.length, unit.presentationTimeUs)
    }

    /** 送入一个访问单元；返回这一帧是否进了缓存。 */
    @JvmOverloads
    fun queueAccessUnit(data: ByteArray, offset: Int, length: Int, streamPtsUs: Long = -1): Boolean {
        // Bad ranges throw IllegalArgumentException before any state changes.
        require(offset >= 0 && length >= 0 && offset + length <= data.size) { "范围非法" }
        if (closed) return false
        lastArrivalMs = now()
        stats.onInput()
        // Scanning and arrival stats happen before taking the lock; feedLocked then relies on
        // these scan results.
        scan.scan(data, offset, length)
        if (scan.sliceCount > 0) stats.onArrival(System.nanoTime(), streamPtsUs)
        return try {
            lock.lock(); try {
                if (closed) false else feedLocked(data, offset, length, streamPtsUs)
            } finally { lock.unlock() }
        } catch (t: RuntimeException) {
            Log.w(TAG, "送帧时出现意外异常，释放解码器", t)
            lock.lock()
            try {
                if (!closed) teardownLocked(ResyncReason.DECODER_ERROR)
            } finally {
                lock.unlock()
            }
            stats.onDropped()
            false
        }
    }

    /** 释放解码器、清掉参数集，等下一个关键帧。 */
    fun reset() {
        // Unlike teardown alone, this also forgets parameter sets, the B-slice flag and the grown
        // input size, so the next codec is built from scratch.
        lock.lock()
        try {
            if (closed) return
            teardownLocked(null)
            params.clear()
            sawBSlice = false
            maxInputSize = 0
        } finally {
            lock.unlock()
        }
    }

    // A second call returns early. Teardown runs under the lock, then the thread is stopped.
    override fun close() {
        lock.lock()
        try {
            if (closed) return
            closed = true
            teardownLocked(null)
            cache.release()
            viewSurface = null
        } finally {
            lock.unlock()
        }
        // Clears every pending post, including the tick and replays, and then queues the
        // Choreographer removal, which quitSafely still lets run.
        handler.removeCallbacksAndMessages(null)
        handler.post { choreographer?.removeFrameCallback(vsyncCallback) }
        thread.quitSafely()
        Log.i(TAG, "视频解码器已关闭")
    }

    // ── 送帧 ─────────────────────────────────────────

    private fun feedLocked(data: ByteArray, offset: Int, length: Int, streamPtsUs: Long): Boolean {
        // A unit with no NAL units is malformed; it is dropped and a key frame is requested.
        if (scan.nalCount == 0) return drop(ResyncReason.BAD_STREAM)
        try {
            if (scan.spsStart >= 0) params.updateSps(data, scan.spsStart, scan.spsEnd)
            for (i in 0 until scan.ppsCount) {
                params.updatePps(data, scan.ppsStart(i), scan.ppsEnd(i))
            }
        } catch (e: MalformedMessageException) {
            Log.w(TAG, "参数集格式不对：${e.message}")
            return drop(ResyncReason.BAD_STREAM)
        }
        if (scan.hasBSlice && !sawBSlice) {
            sawBSlice = true
            Log.i(TAG, "码流里有 B 条带")
        }
        // Units with neither slices nor only parameter sets, such as SEI-only units, are ignored
        // without counting as drops.
        if (scan.sliceCount == 0 && !scan.isParameterSetsOnly) return false
        // 格式变了，或按解码顺序输出的解码器遇上了会乱序的码流：换解码器。
        val oldSps = codec?.let { codecSps }
        val sps = params.sps
        if (codec != null && oldSps != null && sps != null) {
            val resized = needsNewDecoder(oldSps, sps)
            // A decode-order decoder cannot handle reordering, so the first B slice in a stream
            // whose SPS allows reordering forces a new decoder.
            val droppedOrder = codecDecodeOrder && sawBSlice && !oldSps.reorderFree
            if (resized || droppedOrder) {
                Log.i(
                    TAG,
                    if (resized) "码流格式变了：${oldSps.width}x${oldSps.height} → ${sps.width}x${sps.height}"
                    else "出现 B 帧，改用按显示顺序输出的配置",
                )
                // When this unit is itself a sync point, no key frame is requested because it will
                // start the new decoder.
                teardownLocked(if (scan.isSyncPoint) null else ResyncReason.FORMAT_CHANGED)
            }
        }
        // While waiting, lone parameter sets are kept (already stored in params) without counting
        // as a drop; other non-sync units are dropped.
        if (waitingForSync && !scan.isSyncPoint) {
            return if (scan.isParameterSetsOnly) false else drop(null)
        }
        if (codec == null) {
            val fresh = params.sps
            // A codec cannot be configured without both SPS and PPS, so the key frame is dropped
            // and the wait continues.
            if (fresh == null || !params.isComplete()) {
                Log.w(TAG, "关键帧之前没收到完整的 SPS/PPS，继续等")
                return drop(null)
            }
            if (!configureLocked(fresh)) return drop(null)
        }
        waitingForSync = false

        val now = now()
        // Each sync point starts a new cache chain, which is also the starting point for any later
        // replay or rebuild.
        if (scan.isSyncPoint) startChainLocked(now)

        // APPENDED_HISTORY_DROPPED: the cache went over its limit and replay history was
        // invalidated, but the frame is still fed. REJECTED: pending frames no longer fit, so this
        // frame is dropped.
        when (cache.append(data, offset, length, scan.isParameterSetsOnly, now, streamPtsUs)) {
            // The frame was still stored and will be fed; only replay of this chain is lost until
            // the next key frame.
            FrameCache.APPENDED_HISTORY_DROPPED -> Log.i(
                TAG,
                "缓存超过上限（${options.cacheMaxFrames} 帧 / ${options.cacheMaxBytes / 1024} KiB），" +
                    "作废：到下一个关键帧之前，切回投屏画面时不能重放，只能等手机发新帧",
            )
            // A rejected frame is not stored, and a key frame is requested because the chain now
            // has a gap.
            FrameCache.REJECTED -> {
                Log.w(TAG, "解码器迟迟不收帧，${cache.pendingEntries} 帧在等输入缓冲，缓存放不下了")
                return drop(ResyncReason.INPUT_TIMEOUT)
            }
        }
        // Feeds at once if free input buffers are waiting; otherwise the entry waits for
        // onInputBufferAvailable.
        pumpLocked()
        return true
    }

    /** 关键帧开始新的一段：没送出去的旧帧作废，先放一条参数集。 */
    private fun startChainLocked(nowMs: Long) {
        // Entries still waiting from the previous chain are useless once a new key frame arrives,
        // so they are counted as dropped.
        val dropped = cache.startChain()
        if (dropped > 0) {
            stats.onDropped(dropped)
            Log.i(TAG, "关键帧到了，还没送进解码器的 $dropped 帧作废")
        }
        // The config entry puts SPS and PPS first in the chain, so a flushed or new codec
        // replaying from here receives them before the key frame.
        val config = params.csd0() + params.csd1()
        cache.append(config, 0, config.size, true, nowMs)
    }

    // Always returns false so callers can return its result as "not cached".
    private fun drop(reason: ResyncReason?): Boolean {
        stats.onDropped()
        requireSyncLocked(reason)
        return false
    }

    /** 有空闲输入缓冲就把缓存里待送的帧送进解码器。 */
    private fun pumpLocked() {
        // Stops on the first missing piece: no codec, codec being retired, nothing to feed, or no
        // free buffer.
        while (!closed && !flushing) {
            val c = codec ?: return
            if (c === retiringCodec) return
            val seq = cache.nextToFeed().takeIf { it >= 0 } ?: return
            val idx = freeInputs.pollFirst() ?: return
            if (!feedEntryLocked(c, idx, seq)) return
        }
    }

    /** @return false 表示别再往这个解码器送了。 */
    private fun feedEntryLocked(c: MediaCodec, index: Int, seq: Long): Boolean {
        // Reads the entry's properties before the buffer lookup because the later branches depend
        // on all three.
        val length = cache.length(seq)
        val config = cache.isConfig(seq)
        val replay = cache.isReplay(seq)
        val buffer = try {
            c.getInputBuffer(index)
        } catch (_: IllegalStateException) {
            null
        }
        // A stale index is discarded, but the entry stays next to feed and is tried with the next
        // free buffer.
        if (buffer == null) {
            Log.w(TAG, "输入缓冲 $index 已经失效，跳过")
            return true
        }
        try {
            // The oversized entry is left unfed and the index is not queued; growInputLocked
            // rebuilds the decoder or gives up.
            if (length > buffer.capacity()) {
                growInputLocked(c, length, buffer.capacity())
                return false
            }
            buffer.clear()
            cache.copyTo(seq, buffer)
            // Replayed entries always get fresh local timestamps so pts keep increasing after a
            // flush; stream pts below zero also fall back to local time.
            val pts = if (replay || !options.useStreamTimestamps) {
                nextPtsUs()
            } else {
                cache.streamPtsUs(seq).takeIf { it >= 0 } ?: nextPtsUs()
            }
            // Only picture entries are registered, so the tracker can recognise the last replayed
            // frame when it comes out.
            if (replay && !config) {
                replays.onQueued(pts, seq == cache.replayLastSeq)
            }
            c.queueInputBuffer(index, 0, length, pts, if (config) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0)
        } catch (t: RuntimeException) {
            Log.w(TAG, "送入解码器失败，换解码器", t)
            retireLocked(c, ResyncReason.DECODER_ERROR)
            return false
        }

        val now = now()
        if (!replay && !config && freshFedByCodec < LOG_FIRST_FEEDS) {
            freshFedByCodec++
            Log.i(TAG, "解码器收下第 $freshFedByCodec 帧：到达后等了 ${now - cache.arrivalMs(seq)}ms")
        }
        // Marks the entry as fed only after queueInputBuffer succeeded, so a failed entry is never
        // counted as delivered.
        cache.markFed(now)
        if (!config) if (replay) stats.onReplayQueued(now) else stats.onQueued(now)
        return true
    }

    // Strictly increasing even if the clock has not moved: last 1000 and now 1000 gives 1001.
    private fun nextPtsUs(): Long {
        val now = System.nanoTime() / 1000
        lastPtsUs = if (now > lastPtsUs) now else lastPtsUs + 1
        return lastPtsUs
    }

    // ── 重放 ─────────────────────────────────────────

    private fun scheduleReplayLocked(c: MediaCodec) {
        // Captures the generation and shown count now, so replayLocked can tell whether the
        // surface changed again or fresh frames arrived during the delay.
        val generation = surfaceGeneration
        val baseline = freshFramesShown
        val delay = DecoderTiming.replayDelayMs(now(), lastArrivalMs)
        handler.postDelayed({
            lock.lock(); try { replayLocked(c, generation, baseline) } finally { lock.unlock() }
        }, delay)
    }

    /** 切回视图 Surface 后，从关键帧起重放缓存，只上屏最后一帧。 */
    private fun replayLocked(c: MediaCodec, generation: Int, baseline: Long) {
        // Abandons the replay if the codec changed, is retiring, the surface changed again, output
        // is on the placeholder, or a flush is in progress.
        if (closed || codec !== c || c === retiringCodec) return
        if (generation != surfaceGeneration || outputOnPlaceholder || flushing) return
        if (freshFramesShown != baseline) {
            Log.i(TAG, "切回后手机已经发来新画面，不用重放")
            return
        }
        // Negative means the chain was invalidated by the cache limit; zero means nothing from
        // this chain has been fed yet.
        val replayable = cache.replayableFrames
        if (replayable <= 0) {
            Log.i(
                TAG,
                when {
                    replayable < 0 -> "缓存超过上限已作废，不能重放，等手机发新帧"
                    else -> "缓存里没有送过的帧，不用重放"
                },
            )
            return
        }
        try {
            // Flush drops every queued and decoded buffer, so held and free indices and replay
            // tracking are all reset just below.
            c.flush()
        } catch (t: RuntimeException) {
            Log.w(TAG, "重放前 flush 失败，释放解码器", t)
            teardownLocked(ResyncReason.DECODER_ERROR)
            return
        }
        flushing = true
        freeInputs.clear()
        presenter.drop()
        forgetHeld()
        handler.removeCallbacks(holdTimeout)
        stats.onDecoderReset(now())
        replays.reset()
        // Rewinds the cache to the chain start so pumpLocked refeeds from the config entry onward.
        cache.rewind(now())
        replayStartedMs = now()
        replayFrames = replayable
        Log.i(TAG, "从关键帧起重放缓存里的 $replayable 帧，只上屏最后一帧")
        // In async mode a flushed codec needs start before it resumes; posting lets callbacks
        // already queued for the old state run first and be ignored while flushing is set.
        handler.post { lock.lock(); try { resumeAfterFlushLocked(c) } finally { lock.unlock() } }
    }

    private fun resumeAfterFlushLocked(c: MediaCodec) {
        // Skipped if the codec was replaced or teardown already cleared flushing.
        if (codec !== c || !flushing) return
        flushing = false
        try { c.start() } catch (t: RuntimeException) {
            Log.w(TAG, "flush 后重新开始失败，释放解码器", t)
            teardownLocked(ResyncReason.DECODER_ERROR)
        }
    }

    /** 重放的最后一帧迟迟不出来时，先上屏最近交出的一帧。 */
    private fun onReplayHoldTimeout() {
        // If the codec that produced the held buffer is gone or flushing, the held buffer is
        // dropped instead of shown.
        val c = codec
        if (c != null && c === outputCodec && !flushing) {
            if (!presenter.holding) return
            val renderLast = !outputOnPlaceholder
            Log.i(TAG, "重放的最后一帧 100ms 没出来（解码器可能扣着它），先上屏最近交出的一帧")
            presenter.onIdle(renderLast)
        } else presenter.drop()
    }

    // ── 上屏 ─────────────────────────────────────────

    private fun releaseOutput(index: Int, render: Boolean) {
        // Frames to render go through pacing; frames not rendered are returned right away.
        if (render) showOutput(index) else releaseNow(index, render = false)
    }

    // Releases on the codec that produced the buffer, which may differ from the current codec.
    private fun releaseNow(index: Int, render: Boolean) {
        try {
            outputCodec?.releaseOutputBuffer(index, render)
        } catch (_: IllegalStateException) {
            // 解码器已经停了，输出缓冲随之作废。
        }
    }

    /** 一帧要上屏：交给节拍器决定立刻放、扣着、替换还是全部放掉。 */
    private fun showOutput(index: Int) {
        // Each frame to show also keeps the vsync callback alive for grid updates.
        val now = System.nanoTime()
        lastShowNs = now
        requestVsync()
        val pacing = framePacing
        // Held frames already due go out first; with pacing off every held frame is released
        // before this one is judged.
        while (pacer.queued > 0 && (!pacing || pacer.nextReleaseAtNs <= now)) releaseHead(now)
        // SHOW_NOW renders now. HOLD holds the frame. REPLACE replaces the last held frame. Anything
        // else releases every held frame and renders this one.
        when (pacer.onFrame(now, vsyncGrid, deadlineNs(), pacing)) {
            FramePacer.SHOW_NOW -> {
                releaseNow(index, render = true)
                stats.onPacing(pacer.sameLatch, false, false)
                stats.onShown(pacer.shownLatchNs - pacer.shownOutputNs, pacer.shownExtraNs)
            }
            FramePacer.HOLD -> {
                // After HOLD the pacer already counts this frame, so it takes the last slot of the
                // queue.
                heldIndices[pacer.queued - 1] = index
                stats.onPacing(pacer.sameLatch, false, false)
                scheduleHeadRelease(now)
            }
            FramePacer.REPLACE -> {
                // 新帧顶掉最后一个扣着的帧。
                val tail = pacer.queued - 1
                releaseNow(heldIndices[tail], render = false)
                heldIndices[tail] = index
                stats.onPacing(pacer.sameLatch, true, false)
            }
            else -> {
                // Any other verdict flushes the held queue in order, then renders the new frame
                // immediately.
                while (pacer.queued > 0) releaseHead(now)
                releaseNow(index, render = true)
                stats.onPacing(false, false, true)
            }
        }
    }

    // A head due within TIMER_SLACK_NS of the timer is released too: due 0.6 ms after firing still
    // goes out.
    private fun onHeldDue() {
        val due = System.nanoTime()
        while (pacer.queued > 0 && pacer.nextReleaseAtNs <= due + TIMER_SLACK_NS) releaseHead(due)
        scheduleHeadRelease(due)
    }

    // The delay is rounded up so the timer does not fire early: 4.2 ms left becomes 5 ms.
    private fun scheduleHeadRelease(nowNs: Long) {
        handler.removeCallbacks(heldDue)
        if (pacer.queued > 0) {
            handler.postDelayed(
                heldDue,
                ceilMs(pacer.nextReleaseAtNs - nowNs),
            )
        }
    }

    /** 放出最早扣着的那一帧。 */
    private fun releaseHead(nowNs: Long) {
        // Shifts the queue down before asking the pacer for the next release time; an index from a
        // stale or flushing codec is removed without being released.
        val index = heldIndices[0]
        for (i in 1 until pacer.queued) heldIndices[i - 1] = heldIndices[i]
        pacer.onHeadDue(nowNs, vsyncGrid, deadlineNs())
        val c = outputCodec
        if (c != null && c === codec && !flushing) {
            val onPlaceholder = outputOnPlaceholder
            releaseNow(index, render = !onPlaceholder)
            if (!onPlaceholder) stats.onShown(pacer.shownLatchNs - pacer.shownOutputNs, pacer.shownExtraNs)
        }
    }

    /** 扣着的帧只上屏最后一个，其余丢掉。 */
    private fun resetPacer() {
        // Used after a surface change: every held buffer is released, and only the newest is
        // rendered, unless output is on the placeholder.
        handler.removeCallbacks(heldDue)
        val c = outputCodec
        if (c != null && c === codec && !flushing) {
            val onPlace = outputOnPlaceholder
            val tail = pacer.queued - 1
            for (i in 0..tail) releaseNow(heldIndices[i], render = !onPlace && i == tail)
        }
        pacer.reset()
    }

    // Forgets held indices without releasing them; after a flush or codec change they are no
    // longer valid.
    private fun forgetHeld() {
        handler.removeCallbacks(heldDue)
        pacer.reset()
    }

    // Choreographer.getInstance needs a Looper thread, which is why this runs on the decoder
    // thread; a failure disables vsync tracking for good.
    private fun requestVsync() {
        if (vsyncRequested || closed || choreographerUnavailable) return
        val cf = choreographer ?: try {
            Choreographer.getInstance().also { choreographer = it }
        } catch (e: RuntimeException) {
            choreographerUnavailable = true
            Log.w(TAG, "拿不到 Choreographer，不按节拍送显：${e.message}")
            return
        }
        cf.postFrameCallback(vsyncCallback)
        vsyncRequested = true
    }

    // Each vsync feeds the grid with the frame time shifted back by the app vsync offset.
    private fun onVsync(frameTimeNanos: Long) {
        vsyncRequested = false
        if (closed) return
        // 不合理的偏移量当作 0。
        val offsetNs = displayTiming?.appVsyncOffsetNs?.takeIf { abs(it) < MAX_PLAUSIBLE_TIMING_NS } ?: 0L
        vsyncGrid.onRefresh(frameTimeNanos - offsetNs)
        val now = System.nanoTime()
        if (!gridLogged && vsyncGrid.isUsable(now)) {
            gridLogged = true
            Log.i(
                TAG,
                "拿到刷新节拍：周期 ${vsyncGrid.periodNs}ns，" +
                    "送显提前量 ${deadlineNs()}ns，上屏节拍${if (framePacing) "开" else "关"}",
            )
        }
        // 一段时间没有帧要上屏就不再跟节拍。
        if (now - lastShowNs < VSYNC_IDLE_NS) requestVsync()
    }

    // Uses the display's presentation deadline when it lies between 1 ns and 100 ms, otherwise
    // falls back to one vsync period.
    private fun deadlineNs(): Long {
        val timing = displayTiming
        return timing?.presentationDeadlineNs?.takeIf { it in 1 until MAX_PLAUSIBLE_TIMING_NS }
            ?: vsyncGrid.periodNs
    }

    // ── 管理 ─────────────────────────────────────────────

    private fun configureLocked(sps: H264Sps): Boolean {
        // Without a usable view surface or placeholder there is nowhere to render, so
        // configuration waits for a key frame.
        val target = outputSurfaceLocked(sps)
        if (target == null) {
            requireSyncLocked(ResyncReason.SURFACE_LOST)
            return false
        }
        val csd0 = params.csd0()
        val csd1 = params.csd1()
        // 码流不会乱序时，才能让解码器按解码顺序输出。
        val decodeOrder = sps.reorderFree || !sawBSlice
        // At least the coded frame size in bytes: 1920x1088 coded gives 2,088,960, above the 512
        // KiB minimum.
        val inputSize = maxOf(maxInputSize, sps.codedWidth * sps.codedHeight, MIN_INPUT_SIZE)
        // With no catalog candidates a single null entry makes createCodec fall back to the
        // default AVC decoder.
        val candidates = DecoderCatalog.candidates(sps.width, sps.height)
            .ifEmpty { listOf(null) }
        for (candidate in candidates) {
            val vendorKeys = if (options.vendorLowLatency && candidate != null) {
                VendorLowLatency.keys(candidate.name, decodeOrder)
            } else emptyList()
            // Without vendor keys TIER_FULL would equal TIER_STANDARD, so it is skipped.
            val tiers = if (vendorKeys.isEmpty()) TIERS_WITHOUT_VENDOR else TIERS
            // 从参数最全的档位往下试，开不起来就少设一些参数。
            for (tier in tiers) {
                // If the codec cannot even be created, lower tiers won't help, so the next
                // candidate is tried.
                val codec = createCodec(candidate) ?: break
                val format = buildFormat(candidate, tier, sps, csd0, csd1, inputSize, vendorKeys)
                if (startCodec(codec, format, target, tier)) {
                    installLocked(codec, sps, decodeOrder, target, tier)
                    return true
                }
                releaseQuietly(codec)
            }
        }
        Log.e(TAG, "没有能用的 H.264 解码器（${sps.width}x${sps.height}）")
        // A placeholder made just for this attempt is closed; a placeholder already attached
        // elsewhere is kept.
        if (placeholder?.surface === target) closePlaceholderLocked()
        val detail = "${sps.width}x${sps.height}"
        notifyListener { onDecoderUnavailable(detail) }
        requireSyncLocked(ResyncReason.DECODER_ERROR)
        return false
    }

    // Returns null on failure so callers can move on to the next candidate.
    private fun createCodec(candidate: DecoderCatalog.Candidate?): MediaCodec? {
        try {
            return if (candidate != null) MediaCodec.createByCodecName(candidate.name)
            else MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        } catch (t: IOException) {
            Log.w(TAG, "建不了解码器 ${candidate?.name ?: MediaFormat.MIMETYPE_VIDEO_AVC}：${t.message}")
        } catch (t: RuntimeException) {
            Log.w(TAG, "建不了解码器 ${candidate?.name ?: MediaFormat.MIMETYPE_VIDEO_AVC}：${t.message}")
        }
        return null
    }

    // The callback is set before configure, as MediaCodec requires for asynchronous mode; a
    // missing render listener only loses the rendered-frame count.
    private fun startCodec(c: MediaCodec, format: MediaFormat, target: Surface, tier: Int): Boolean {
        return try {
            c.setCallback(codecCallback, handler)
            try {
                c.setOnFrameRenderedListener(renderListener, handler)
            } catch (t: RuntimeException) {
                Log.w(TAG, "解码器 ${c.name} 不支持上屏回调：${t.message}")
            }
            @Suppress("NewApi")
            c.configure(format, target, null, 0)
            c.start()
            true
        } catch (t: RuntimeException) {
            Log.w(TAG, "解码器 ${c.name} 配置失败（档位 $tier）：${t.message}")
            false
        }
    }

    /** 档位越低设的参数越多：[TIER_FULL] 全设，[TIER_BARE] 只有参数集。 */
    private fun buildFormat(
        candidate: DecoderCatalog.Candidate?,
        tier: Int,
        sps: H264Sps,
        csd0: ByteArray,
        csd1: ByteArray,
        inputSize: Int,
        vendorKeys: List<Pair<String, Int>>,
    ): MediaFormat {
        // Tier STANDARD, for example, sets CSD, max input size, priority, operating rate and low
        // latency, but no vendor keys.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, sps.width, sps.height)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1))
        if (tier <= TIER_INPUT_SIZE) format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputSize)
        if (tier <= TIER_STANDARD) {
            format.setInteger(MediaFormat.KEY_PRIORITY, 0)
            if (hintFps > 0) format.setInteger(MediaFormat.KEY_OPERATING_RATE, hintFps)
            // KEY_LOW_LATENCY exists from Android 11 and is set only for candidates flagged as
            // supporting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                candidate?.lowLatency == true
            ) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
        }
        if (tier <= TIER_FULL) {
            for ((key, value) in vendorKeys) {
                format.setInteger(key, value)
            }
        }
        return format
    }

    private fun installLocked(
        c: MediaCodec,
        sps: H264Sps,
        decodeOrder: Boolean,
        target: Surface,
        tier: Int,
    ) {
        // Installs the codec and resets per-codec state; replay tracking and stats restart because
        // old timestamps mean nothing to the new codec.
        codec = c
        codecName = c.name
        codecSps = sps
        codecDecodeOrder = decodeOrder
        retiringCodec = null
        flushing = false
        // The target may be the view surface or the placeholder; the placeholder is closed only
        // when output goes to the view.
        outputOnPlaceholder = target !== viewSurface
        if (!outputOnPlaceholder) closePlaceholderLocked()
        replays.reset()
        val start = now()
        installedAtMs = start
        firstInputSeen = false
        freshFedByCodec = 0
        stats.onDecoderReset(start)
        Log.i(
            TAG,
            "解码器 ${c.name} 已启动：${sps.width}x${sps.height}，profile ${sps.profileIdc}，" +
                "档位 $tier，按解码顺序输出=$decodeOrder，" +
                "输出到${if (outputOnPlaceholder) "占位 Surface" else "视图 Surface"}，" +
                "上屏节拍${if (framePacing) "开" else "关"}",
        )
        val w = sps.width
        val h = sps.height
        // Posted so the listener hears the size on the decoder thread; a later crop-based format
        // change may correct it.
        handler.post { updateVideoSize(w, h) }
    }

    // Releases the codec, discards the cache with its unfed frames counted as drops, and starts
    // waiting for a key frame.
    private fun teardownLocked(reason: ResyncReason?) {
        val old = releaseCodecLocked()
        if (old != null) Log.i(TAG, "解码器已释放" + (reason?.let { "（$it）" } ?: ""))
        val lost = cache.clear()
        if (lost > 0) stats.onDropped(lost)
        requireSyncLocked(reason)
    }

    /** 释放当前解码器，返回被释放的那个。 */
    private fun releaseCodecLocked(): MediaCodec? {
        // Clears every per-codec field before releasing, so callbacks still queued for the old
        // codec fail their identity checks.
        val old = codec
        codec = null
        codecName = null
        codecSps = null
        codecDecodeOrder = false
        retiringCodec = null
        flushing = false
        freeInputs.clear()
        old?.let(::releaseQuietly)
        closePlaceholderLocked()
        outputOnPlaceholder = false
        stats.onDecoderReset(now())
        return old
    }

    /** 标记解码器要换掉，到解码线程上再释放。 */
    private fun retireLocked(c: MediaCodec, reason: ResyncReason) {
        // Only marks the codec so pumpLocked stops feeding it; the actual teardown is posted and
        // runs only if that codec is still current.
        if (codec !== c || retiringCodec === c) return
        retiringCodec = c
        handler.post {
            lock.lock()
            try {
                if (codec === c) teardownLocked(reason)
            } finally {
                lock.unlock()
            }
        }
    }

    /** 一帧比输入缓冲大：按更大的输入缓冲重建解码器，要过一次还不够就放弃。 */
    private fun growInputLocked(c: MediaCodec, length: Int, capacity: Int) {
        // If a size at least as large as this frame was already requested and the buffer is still
        // too small, growing again won't help.
        if (codec !== c || retiringCodec === c) return
        if (maxInputSize >= length) {
            Log.w(
                TAG,
                "一帧 $length 字节，输入缓冲只有 $capacity 字节，已经要过 $maxInputSize 字节，不再重建",
            )
            retireLocked(c, ResyncReason.INPUT_TOO_LARGE)
            return
        }
        // maxInputSize is raised before the rebuild so the next configureLocked asks for the new
        // size.
        val newSize = grownInputSize(length)
        Log.w(
            TAG,
            "一帧 $length 字节，超过输入缓冲 $capacity 字节，按 $newSize 字节重建解码器",
        )
        maxInputSize = newSize
        // Marking the codec as retiring stops the pump until the posted rebuild replaces it.
        retiringCodec = c
        handler.post {
            lock.lock()
            try {
                if (codec === c) rebuildFromCacheLocked(length)
            } finally {
                lock.unlock()
            }
        }
    }

    /** 建新解码器，从缓存里的关键帧起补送。缓存不完整就只能等关键帧。 */
    private fun rebuildFromCacheLocked(length: Int) {
        // A rebuild is only possible with a known SPS, a large enough size, and an unbroken cache
        // chain to refeed; otherwise it waits for a key frame.
        val sps = params.sps
        if (sps == null || length > maxInputSize || !cache.historyComplete) {
            teardownLocked(ResyncReason.INPUT_TOO_LARGE)
            return
        }
        // Releases only the codec, keeping the cache so the new decoder can be refed from the
        // chain start.
        releaseCodecLocked()
        if (!configureLocked(sps)) {
            val lost = cache.clear()
            if (lost > 0) stats.onDropped(lost)
            return
        }
        // Rewinding makes already-fed frames feed again as replays, followed by the entries not
        // yet fed.
        val frames = cache.rewind(now())
        replayStartedMs = now()
        replayFrames = frames
        Log.i(
            TAG,
            "新解码器从关键帧起补送缓存：先重放 $frames 帧（只上屏最后一帧），" +
                "再接着送 ${cache.pendingEntries} 个条目里剩下的",
        )
    }

    /** 开始等关键帧；有原因时只通知一次。 */
    private fun requireSyncLocked(reason: ResyncReason?) {
        // Starting a new wait resets waitNotified; repeated calls during a wait keep the first
        // notification.
        if (!waitingForSync) {
            waitingForSync = true
            waitNotified = false
        }
        if (reason != null && !waitNotified) {
            waitNotified = true
            Log.i(TAG, "丢帧等关键帧：$reason")
            notifyListener { onKeyFrameNeeded(reason) }
        }
    }

    // Prefers the valid view surface, then the placeholder if allowed, else null.
    private fun outputSurfaceLocked(sps: H264Sps): Surface? {
        val view = viewSurface
        return when {
            view != null && view.isValid -> view
            options.decodeWithoutSurface -> placeholderLocked(sps.width, sps.height)
            else -> null
        }
    }

    // An existing placeholder is reused whatever its size; a new one is sized from the SPS.
    private fun placeholderLocked(width: Int, height: Int): Surface? {
        placeholder?.let { return it.surface }
        return try {
            val reader = ImageReader.newInstance(
                width, height, ImageFormat.PRIVATE, PLACEHOLDER_IMAGES,
            )
            reader.setOnImageAvailableListener(
                { r ->
                    try {
                        // Images are acquired and closed at once, so the reader never runs out of
                        // its two slots and the codec never blocks.
                        r.acquireLatestImage()?.close()
                    } catch (_: RuntimeException) {
                        // 占位 Surface 正在关闭。
                    }
                },
                handler,
            )
            placeholder = reader
            reader.surface
        } catch (t: RuntimeException) {
            Log.w(TAG, "建不了占位 Surface：${t.message}")
            null
        }
    }

    private fun closePlaceholderLocked() {
        val ph = placeholder ?: return
        placeholder = null
        try {
            ph.close()
        } catch (_: RuntimeException) {
        }
    }

    // Moves output without reconfiguring; any runtime exception is reported as false so the caller
    // can fall back.
    private fun switchOutputLocked(c: MediaCodec, target: Surface): Boolean {
        return try {
            @Suppress("NewApi")
            c.setOutputSurface(target)
            true
        } catch (t: RuntimeException) {
            Log.w(TAG, "切换输出 Surface 失败：${t.message}")
            false
        }
    }

    // stop may throw when the codec is already stopped or in error; release is still attempted
    // afterwards.
    private fun releaseQuietly(c: MediaCodec) {
        try {
            c.stop()
        } catch (_: RuntimeException) {
        }
        try {
            c.release()
        } catch (t: RuntimeException) {
            Log.w(TAG, "释放解码器失败：${t.message}")
        }
    }

    /** 翻倍到比这一帧大四分之一以上，不超过 [MAX_INPUT_SIZE]。 */
    private fun grownInputSize(length: Int): Int {
        // Doubles from the current size or the minimum until it exceeds 1.25 times the frame: for
        // 1,000,000 bytes, 512 KiB becomes 1 MiB then 2 MiB.
        var size = maxOf(maxInputSize, MIN_INPUT_SIZE)
        while (size < length / 4 + length && size < MAX_INPUT_SIZE) size *= 2
        return size.coerceAtMost(MAX_INPUT_SIZE)
    }

    // Any change in dimensions, profile, chroma, bit depth, frame/field coding or reference count
    // needs a freshly configured decoder.
    private fun needsNewDecoder(old: H264Sps, sps: H264Sps) =
        old.width != sps.width || old.height != sps.height ||
            old.codedWidth != sps.codedWidth || old.codedHeight != sps.codedHeight ||
            old.profileIdc != sps.profileIdc ||
            old.chromaFormatIdc != sps.chromaFormatIdc || old.bitDepthLuma != sps.bitDepthLuma ||
            old.bitDepthChroma != sps.bitDepthChroma || old.frameMbsOnly != sps.frameMbsOnly ||
            old.maxNumRefFrames != sps.maxNumRefFrames

    // ── 统计 ─────────────────────────────────────────

    private fun updateVideoSize(width: Int, height: Int) {
        // Runs on the decoder thread; repeated sizes are not reported again.
        if (width == notifiedWidth && height == notifiedHeight) return
        notifiedWidth = width
        notifiedHeight = height
        try {
            listener.onVideoSizeChanged(width, height)
        } catch (t: RuntimeException) {
            Log.e(TAG, "尺寸回调出错", t)
        }
    }

    /** 定时检查解码器是否卡死，并投递统计。 */
    private fun onTick() {
        // The stall check holds the lock; the snapshot and listener call run after it is released.
        val t = now()
        lock.lock()
        val pending = try {
            val c = codec
            // No stall check while there is no codec, during a flush, or while the codec is
            // already retiring.
            if (c != null && !flushing && c !== retiringCodec) {
                val waited = cache.inputWaitMs(t)
                val fedCounted = stats.inputsSinceOutput
                val since = stats.outputWaitStartMs
                when (DecoderTiming.stall(t, fedCounted, since, waited, options.stallTimeoutMs)) {
                    DecoderTiming.Stall.NO_OUTPUT -> {
                        Log.w(TAG, "解码器收了 $fedCounted 帧、${t - since}ms 没有出帧，判为卡死")
                        teardownLocked(ResyncReason.DECODER_STALLED)
                    }
                    DecoderTiming.Stall.NO_INPUT -> {
                        Log.w(
                            TAG,
                            "${cache.pendingEntries} 帧在等输入缓冲，解码器 ${waited}ms 一个都没给，判为卡死",
                        )
                        teardownLocked(ResyncReason.DECODER_STALLED)
                    }
                    DecoderTiming.Stall.NONE -> {}
                }
            }
            // The pending count is read under the lock and included in the snapshot.
            cache.pendingEntries
        } finally {
            lock.unlock()
        }

        val snapshot = stats.snapshot(t, notifiedWidth, notifiedHeight, codecName, waitingForSync, pending, framePacing, vsyncGrid.periodNs)
        lastStats = snapshot
        // Logs every statsLogEvery ticks: with the defaults, once every 5 seconds.
        if (options.statsLogEvery > 0 && ++ticksSinceLog >= options.statsLogEvery) {
            ticksSinceLog = 0
            Log.i(TAG, snapshot.toString())
        }
        try {
            listener.onStats(snapshot)
        } catch (e: RuntimeException) {
            Log.e(TAG, "统计回调出错", e)
        }
    }

    /** 在解码线程上回调监听者，回调里的异常只记日志。 */
    private inline fun notifyListener(crossinline call: Listener.() -> Unit) {
        // Always posted, even from the decoder thread, so the listener never runs while the lock
        // is held.
        handler.post {
            try {
                listener.call()
            } catch (t: RuntimeException) {
                Log.e(TAG, "回调出错", t)
            }
        }
    }

    // Milliseconds since boot, including deep sleep, so intervals stay valid across suspend.
    private fun now() = SystemClock.elapsedRealtime()

    private companion object {
        const val TAG = "OpenHC-Video"

        /** 设厂商参数、标准低延迟参数和输入缓冲大小。 */
        const val TIER_FULL = 0

        /** 设标准低延迟参数和输入缓冲大小。 */
        const val TIER_STANDARD = 1

        /** 只设输入缓冲大小。 */
        const val TIER_INPUT_SIZE = 2

        /** 只有参数集。 */
        private const val TIER_BARE = 3

        // Tiers tried in order from full to bare.
        val TIERS = (TIER_FULL..TIER_BARE).toList().toIntArray()

        val TIERS_WITHOUT_VENDOR = (TIER_STANDARD..TIER_BARE).toList().toIntArray()

        /** 这么久没有帧要上屏就不再跟节拍。 */
        private const val VSYNC_IDLE_NS = 1_000_000_000L

        /** 扣着的帧提前这么多到期也一起放出。 */
        private const val TIMER_SLACK_NS = 1_000_000L

        @Suppress("deprecation")
        private const val KEY_CROP_LEFT = "crop-left"
        @Suppress("deprecation")
        private const val KEY_CROP_BOTTOM = "crop-bottom"

        // Lower bound for the input buffer size used both at configuration and when growing.
        private const val MIN_INPUT_SIZE = 512 * 1024

        // Cap on input buffer size; grownInputSize never goes above it.
        private const val MAX_INPUT_SIZE = 16 * 1024 * 1024

        @Suppress("deprecation")
        private const val KEY_CROP_RIGHT = "crop-right"
        @Suppress("deprecation")
        private const val KEY_CROP_TOP = "crop-top"

        /** 占位 ImageReader 的最大图像数。 */
        private const val PLACEHOLDER_IMAGES = 2

        /** 新解码器收下的前这么多帧打日志。 */
        private const val LOG_FIRST_FEEDS = 3

        /** 显示时序里超过这个值的偏移量和提前量当作不可信。 */
        private const val MAX_PLAUSIBLE_TIMING_NS = 100_000_000L

        /** 纳秒向上取整到毫秒，负数当 0。 */
        fun ceilMs(ns: Long): Long = if (ns <= 0) 0L else (ns + 999_999) / 1_000_000
    }
}
