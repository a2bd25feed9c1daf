/*
 * Relays the head unit's microphone to the phone for one connection attempt. Phone mic events
 * become tasks on one worker thread. That thread opens a MicCapture in the requested format,
 * optionally behind an AAC encoder, and tears it down on stop or close. Captured chunks pass
 * through send into the attached submit callback, and an in-flight counter drops chunks when the
 * protocol side falls behind. current, capture and encoder are changed only by worker tasks, while
 * the counters and submit are used on the recording path.
 */
package io.github.zalroza.openhc.audio

import android.content.Context
import io.github.zalroza.openhc.core.dmsdp.audio.MicCodec
import io.github.zalroza.openhc.core.dmsdp.audio.MicEvent
import io.github.zalroza.openhc.core.dmsdp.audio.MicParameters
import io.github.zalroza.openhc.core.dmsdp.audio.MicStreamListener
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.media.MicAacEncoder
import io.github.zalroza.openhc.platform.media.MicCapture
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * 把车机麦克风的声音送给手机。
 *
 * 手机叫开麦时按它要的格式录音（PCM 原样、AAC 先编码），每一块交给 [attach] 给的回调；
 * 手机叫停，或者连接没了，就停。所有开停都在自己的工作线程上做。
 */
class MicInput(
    context: Context,
    private val attemptId: Int,
) : MicStreamListener, Closeable {

    private val app = context.applicationContext ?: context

    /** 手机叫开麦的格式；null 表示现在没在录。只在工作线程上动。 */
    private var current: MicParameters? = null

    /** 正在录的麦克风；null 表示没开，或者没录成。 */
    private var capture: MicCapture? = null

    /** 处理开麦、换格式、停麦的单线程。 */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "OpenHC-Mic-$attemptId") }

    /** 已交出、回调还没确认处理完的块数。 */
    private val pending = AtomicInteger()

    /**
     * These totals cover the whole object and are not reset between capture sessions, so the stop
     * log reports totals since construction.
     */
    private val sent = AtomicLong()
    private val dropped = AtomicLong()

    /** 把一块声音交给协议线程；第二个参数在那边处理完后调用。 */
    @Volatile
    private var submit: ((ByteArray, () -> Unit) -> Unit)? = null

    /**
     * submit is volatile so the recording path sees a callback attached from another thread. Until
     * attach is called, send discards every chunk without counting it.
     */
    fun attach(submit: (ByteArray, () -> Unit) -> Unit) { this.submit = submit }

    override fun onMicEvent(event: MicEvent) {
        Log.i(TAG, "[$attemptId] $event")
        when (event) {
            is MicEvent.Started -> post { start(event.parameters) }
            is MicEvent.ParametersChanged -> post { if (capture != null) start(event.parameters) }
            is MicEvent.Stopped -> post { stop("麦克风会话结束（${event.reason.label}）") }
            else -> Unit
        }
    }

    /** 随连接来去。收不到"关闭"消息时，靠这里兜底停麦。 */
    override fun close() {
        // Makes close idempotent. The stop task is queued before shutdown, and shutdown still runs
        // queued tasks, so the worker stops capture before it exits.
        if (closed) return
        closed = true
        post { stop("连接结束") }
        worker.shutdown()
        if (!worker.awaitTermination(CLOSE_WAIT_MILLIS, TimeUnit.MILLISECONDS)) {
            Log.w(TAG, "[$attemptId] 麦克风线程没有按时退出")
        }
    }

    /** 投进工作线程；队列已收口再来 post 就静默丢。 */
    private fun post(task: () -> Unit) {
        try {
            worker.execute {
                try {
                    task()
                } catch (e: RuntimeException) {
                    // 别让一次开麦出错打穿线程。
                    Log.w(TAG, "[$attemptId] 麦克风处理出错：${e.javaClass.simpleName}：${e.message}")
                }
            }
        } catch (_: RejectedExecutionException) {
            // close() 收了队列。
        }
    }

    /** 按手机要的格式录起来。录不成就打日志放弃。 */
    private fun start(parameters: MicParameters) {
        // 先停再开：中间不能有两个在录。
        stop(null)
        // A start that was queued before close still finds closed set when it runs, and leaves the
        // mic off.
        if (closed) return
        if (!MicPermission.granted(app)) {
            Log.w(TAG, "[$attemptId] 没有录音权限，车机麦克风不开（手机那头会听不到）")
            return
        }
        val format = try {
            MicCapture.Format(parameters.sampleRate, parameters.channels)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "[$attemptId] 手机要的麦克风格式开不了：${e.message}")
            return
        }
        val sink: MicCapture.Sink
        val codec = parameters.codec
        when (codec) {
            MicCodec.PCM -> {
                sink = MicCapture.Sink { buffer, bytes ->
                    // 拷一份再交出去：录音线程会复用 buffer。
                    send(buffer.copyOf(bytes))
                }
            }

            MicCodec.AAC -> {
                val created = try {
                    MicAacEncoder(parameters.sampleRate, parameters.channels) { data -> send(data) }
                } catch (e: Exception) {
                    Log.w(
                        TAG,
                        "[$attemptId] 建不了 AAC 编码器（${e.javaClass.simpleName}：${e.message}），车机麦克风不开",
                    )
                    return
                }
                // Stored before the mic starts so the failure path below can close it. stop would
                // skip it, because capture is still null at that point.
                encoder = created
                Log.i(TAG, "[$attemptId] 手机要 AAC，建编码器：$created")
                sink = MicCapture.Sink { buffer, bytes -> created.encode(buffer, bytes) }
            }
        }
        val mic = MicCapture(format, sink) { message -> Log.i(TAG, "[$attemptId] $message") }
        // capture and current are set only after a successful start, so a parameter change after a
        // failed start is ignored.
        if (!mic.start()) {
            encoder?.close()
            encoder = null
            return
        }
        capture = mic
        current = parameters
        Log.i(TAG, "[$attemptId] 开始采集：$format，交 ${codec.label}")
    }

    /** 停掉录音和编码器；给了原因就把统计打进日志。 */
    private fun stop(why: String?) {
        // With nothing recording there is nothing to release here. When MicCapture fails to start,
        // start closes its own encoder.
        val mic = capture ?: return
        capture = null
        mic.close()
        encoder?.let { aac ->
            Log.i(
                TAG,
                "[$attemptId] AAC 编码：送入 ${aac.chunks} 块、丢 ${aac.dropped} 块、交出 ${aac.frames} 帧",
            )
            aac.close()
        }
        encoder = null
        // start passes a null reason when switching formats, so that stop is silent and logs no
        // statistics.
        if (why != null) {
            Log.i(TAG, "[$attemptId] 停止采集：$why；共交出 ${sent.get()} 块，协议线程忙丢掉 ${dropped.get()} 块（${current ?: ""}）")
        }
        current = null
    }

    /** 把一块声音交给协议线程；积压太多时丢掉。 */
    private fun send(bytes: ByteArray) {
        val send = submit ?: return
        // With 25 chunks still awaiting their completion callback, each new chunk is counted as
        // dropped and discarded. A warning is logged when the drop count modulo 50 is 1, that is,
        // on the 1st, 51st and 101st drop.
        if (pending.get() >= MAX_IN_FLIGHT) {
            if (dropped.incrementAndGet() % DROP_LOG_EVERY == 1L) {
                Log.w(TAG, "[$attemptId] 协议线程处理不过来，丢掉麦克风声音（累计 ${dropped.get()} 块）")
            }
            return
        }
        // Counted before the hand-over, so a completion callback that runs before send returns
        // cannot push the count below zero.
        pending.incrementAndGet()
        send(bytes) { pending.decrementAndGet() }
        val count = sent.incrementAndGet()
        if (count % STATS_EVERY == 0L) {
            Log.i(TAG, "[$attemptId] 已交出 $count 块麦克风声音（丢 ${dropped.get()}）")
        }
    }

    private var encoder: MicAacEncoder? = null

    @Volatile
    private var closed = false

    private companion object {
        private const val TAG = "OpenHC-Mic"

        /** 交出后还没处理完的块数上限，超过就丢。 */
        private const val MAX_IN_FLIGHT = 25
        private const val STATS_EVERY = 500L
        private const val DROP_LOG_EVERY = 50L
        /**
         * close waits up to two seconds for the worker to finish, then only logs a warning.
         */
        private const val CLOSE_WAIT_MILLIS = 2_000L
    }
}
