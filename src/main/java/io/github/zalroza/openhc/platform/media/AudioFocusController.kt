/*
 * Turns the decisions of AudioFocusPolicy into AudioManager calls and reports the outcomes to a
 * Listener. Every entry point posts its work to one HandlerThread, so after construction the
 * policy, the per-usage listener and request maps, and the closed and mediaHeld flags are only
 * touched from that thread. Each step runs one policy call and executes the commands it returns,
 * feeding each request result straight back into the policy. It then reports MEDIA focus edges and
 * reschedules a single tick runnable for the policy's next deadline. System focus callbacks are
 * posted to the same thread and enter through step.
 */
package io.github.zalroza.openhc.platform.media

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.io.Closeable
import java.util.EnumMap

/**
 * 系统音频焦点的执行器：[AudioFocusPolicy] 只输出要做的事，本类负责跟系统说话
 * （专用工作线程，串行执行）。
 */
class AudioFocusController(
    context: Context,
    private val listener: Listener,
) : Closeable {

    /**
     * Every callback runs on the focus thread, from execute, reportMediaFocus or a posted system
     * focus change.
     */
    interface Listener {
        fun onLog(message: String)

        /** 某个用途的音量变了 */
        fun onVolume(usage: AudioUsage, volume: Float)

        /** 电话焦点的变化 */
        fun onPhoneChange(change: AudioFocusPolicy.PhoneChange)

        /**
         * MEDIA 焦点拿到或失去，只在状态变化时通知。
         */
        fun onMediaFocus(held: Boolean) {}
    }

    /**
     * The thread is started in init, before the handler is built.
     */
    private val thread = HandlerThread("OpenHC-AudioFocus")
    private val handler: Handler
    /**
     * May be null when the cast fails; request then reports FAILED and abandon does nothing.
     */
    private val audioManager = context.applicationContext
        .getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * The policy is told whether the device is on API 26 or later, the same check that selects
     * AudioFocusRequest below.
     */
    private val policy = AudioFocusPolicy(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)

    /** 按用途一把监听器：系统发来的焦点变化要能对号入座（abandon 时也得用同一个） */
    private val listeners = EnumMap<AudioUsage, AudioManager.OnAudioFocusChangeListener>(AudioUsage::class.java)
    /**
     * Keeps the AudioFocusRequest built for each usage so that abandon can hand the same object
     * back to the system.
     */
    private val requests = EnumMap<AudioUsage, Any>(AudioUsage::class.java)

    /**
     * Set once by close; after that step drops every block, including late posts and system
     * callbacks.
     */
    private var closed = false
    /**
     * The last MEDIA state reported; because it starts false, onMediaFocus first fires only when
     * MEDIA is gained.
     */
    private var mediaHeld = false

    /** 策略的下一个截止时间到期时触发 */
    private val tick = Runnable { step { policy.onTick(now()) } }

    /**
     * The looper exists only after start, so the Handler must be built after it.
     */
    init {
        thread.start()
        handler = Handler(thread.looper)
    }

    // ---- 入口：统一投递到焦点线程再进策略 ----

    fun phoneRequested(usage: AudioUsage, gain: AudioFocusPolicy.Gain? = null) =
        post { policy.phoneRequested(usage, now(), gain) }

    /**
     * Time is read inside the posted block, so the policy sees when the step runs, not when the
     * caller posted it.
     */
    fun phoneAbandoned(usage: AudioUsage) = post { policy.phoneAbandoned(usage, now()) }

    fun phoneAbandonedAll() = post { policy.phoneAbandonedAll(now()) }

    fun soundStarted(usage: AudioUsage) = post { policy.soundStarted(usage, now()) }

    fun soundStopped(usage: AudioUsage) = post { policy.soundStopped(usage, now()) }

    fun dataSessionEnded() = post { policy.dataSessionEnded() }

    fun callStateChanged(phase: AudioFocusPolicy.CallPhase) =
        post { policy.callStateChanged(phase, now()) }

    fun assistantStateChanged(active: Boolean) =
        post { policy.assistantStateChanged(active, now()) }

    /**
     * Being posted, close runs after every entry already queued, and quitSafely then drops the
     * pending delayed tick.
     */
    override fun close() {
        // 收尾也进焦点线程：先放掉所有焦点，再退出线程
        handler.post {
            // A second close finds closed already set and only asks the thread to quit again.
            if (!closed) {
                // The release commands run through execute rather than step, so no new tick is
                // scheduled; reportMediaFocus then reports MEDIA as lost if it was held.
                execute(policy.releaseAll())
                reportMediaFocus()
                closed = true
            }
            thread.quitSafely()
        }
    }

    // ---- 焦点线程内部 ----

    private fun post(block: () -> List<AudioFocusPolicy.Command>) {
        handler.post { step(block) }
    }

    /**
     * removeCallbacks before reposting keeps at most one tick pending. With no deadline, none is
     * pending. For example, a deadline of 2000 at now 1500 waits 500 ms, and one already past
     * (1500 at now 1620) fires at once through coerceAtLeast(0).
     */
    private fun step(block: () -> List<AudioFocusPolicy.Command>) {
        if (closed) return
        execute(block())
        reportMediaFocus()
        handler.removeCallbacks(tick)
        policy.nextDeadlineMillis?.let {
            handler.postDelayed(tick, (it - now()).coerceAtLeast(0L))
        }
    }

    private fun reportMediaFocus() {
        val held = policy.holds(AudioUsage.MEDIA)
        if (held == mediaHeld) return
        mediaHeld = held
        listener.onMediaFocus(held)
    }

    /**
     * Request results are fed back recursively, so follow-up commands run depth-first before the
     * rest of the list.
     */
    private fun execute(commands: List<AudioFocusPolicy.Command>) {
        for (command in commands) when (command) {
            is AudioFocusPolicy.Command.Request -> {
                val result = request(command.usage, command.gain)
                listener.onLog("音频焦点：$command → ${label(result)}")
                // 申请结果当场喂回策略
                execute(policy.requestResult(command.usage, result, now()))
            }
            is AudioFocusPolicy.Command.Abandon -> {
                abandon(command.usage)
                listener.onLog("音频焦点：$command")
            }
            is AudioFocusPolicy.Command.Volume -> {
                listener.onLog("音频焦点：$command")
                listener.onVolume(command.usage, command.level.volume)
            }
            is AudioFocusPolicy.Command.NotifyPhone -> {
                listener.onLog("音频焦点：$command")
                listener.onPhoneChange(command.change)
            }
        }
    }

    private fun request(usage: AudioUsage, gain: AudioFocusPolicy.Gain): AudioFocusPolicy.Result {
        // Without an AudioManager every request counts as refused.
        val audioManager = this.audioManager ?: return AudioFocusPolicy.Result.FAILED
        val androidGain = when (gain) {
            AudioFocusPolicy.Gain.GAIN -> AudioManager.AUDIOFOCUS_GAIN
            AudioFocusPolicy.Gain.TRANSIENT -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            AudioFocusPolicy.Gain.TRANSIENT_MAY_DUCK -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            AudioFocusPolicy.Gain.TRANSIENT_EXCLUSIVE ->
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
        }
        return try {
            // On API 26+ the listener is bound to the focus handler, and the built request is
            // stored for abandon. Older devices use the stream mapped from the usage.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = AudioFocusRequest.Builder(androidGain)
                    .setAudioAttributes(usage.attributes())
                    // 只有 MEDIA 接受延迟获得焦点
                    .setAcceptsDelayedFocusGain(usage == AudioUsage.MEDIA)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(listenerFor(usage), handler)
                    .build()
                requests[usage] = request
                audioManager.requestAudioFocus(request)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(listenerFor(usage), streamOf(usage), androidGain)
            }
            // Any code other than granted or delayed maps to FAILED.
            when (code) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> AudioFocusPolicy.Result.GRANTED
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> AudioFocusPolicy.Result.DELAYED
                else -> AudioFocusPolicy.Result.FAILED
            }
        } catch (cause: RuntimeException) {
            // A RuntimeException from the system is logged and turned into a refusal, so the
            // policy still gets a result.
            listener.onLog("音频焦点：申请${usage.label}出错（${cause.javaClass.simpleName}：${cause.message}），按被拒绝处理")
            AudioFocusPolicy.Result.FAILED
        }
    }

    /**
     * On API 26+ the stored request is removed, so a repeat abandon without a new request does
     * nothing. Before that, the listener stays in its map and is reused.
     */
    private fun abandon(usage: AudioUsage) {
        val audioManager = this.audioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (requests.remove(usage) as? AudioFocusRequest)?.let(audioManager::abandonAudioFocusRequest)
            } else {
                @Suppress("DEPRECATION")
                listeners[usage]?.let(audioManager::abandonAudioFocus)
            }
        } catch (cause: RuntimeException) {
            listener.onLog("音频焦点：放弃${usage.label}出错（${cause.javaClass.simpleName}：${cause.message}）")
        }
    }

    /**
     * getOrPut gives one listener per usage, reused for every request, so the pre-26 abandon
     * passes the same object that requested focus.
     */
    private fun listenerFor(usage: AudioUsage): AudioManager.OnAudioFocusChangeListener =
        listeners.getOrPut(usage) {
            AudioManager.OnAudioFocusChangeListener { change ->
                // 系统回调转到焦点线程处理
                handler.post {
                    val mapped = changeOf(change)
                    listener.onLog("音频焦点：系统通知${usage.label} ${describe(change)}")
                    // Codes that changeOf does not map are only logged.
                    if (mapped != null) step { policy.focusChanged(usage, mapped, now()) }
                }
            }
        }

    /**
     * A monotonic clock, so policy deadlines do not jump with wall-clock changes.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    companion object {
        // Used only on the pre-26 request path.
        private fun streamOf(usage: AudioUsage): Int = when (usage) {
            AudioUsage.CALL -> AudioManager.STREAM_VOICE_CALL
            AudioUsage.RINGTONE -> AudioManager.STREAM_RING
            else -> AudioManager.STREAM_MUSIC
        }

        // Every gain kind collapses to GAIN; any other unlisted code yields null.
        private fun changeOf(change: Int): AudioFocusPolicy.Change? = when (change) {
            AudioManager.AUDIOFOCUS_GAIN,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE,
            -> AudioFocusPolicy.Change.GAIN
            AudioManager.AUDIOFOCUS_LOSS -> AudioFocusPolicy.Change.LOSS
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> AudioFocusPolicy.Change.LOSS_TRANSIENT
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                AudioFocusPolicy.Change.LOSS_TRANSIENT_CAN_DUCK
            else -> null
        }

        // Unlisted positive codes, such as the transient gains, read as regained; other unlisted
        // codes show the raw number.
        private fun describe(change: Int): String = when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> "拿回焦点"
            AudioManager.AUDIOFOCUS_LOSS -> "长期失去焦点"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "暂时失去焦点"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "暂时失去焦点（可压低）"
            else -> if (change > 0) "拿回焦点" else "焦点变化 $change"
        }

        private fun label(result: AudioFocusPolicy.Result): String = when (result) {
            AudioFocusPolicy.Result.GRANTED -> "拿到"
            AudioFocusPolicy.Result.DELAYED -> "要等（稍后给）"
            AudioFocusPolicy.Result.FAILED -> "被拒绝"
        }
    }
}
