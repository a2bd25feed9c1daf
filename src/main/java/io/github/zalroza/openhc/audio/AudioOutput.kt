/*
 * Plays a phone's audio packets on local players and keeps audio focus in step with the phone.
 * Each packet goes, under `lock`, to the player for its data session, lane and route, and is
 * queued as PCM or AAC; players replaced after a format change are closed only after the lock is
 * released. Players report when sound starts and stops to a lazily created focus controller. That
 * controller pushes volume to every player of a usage and sends focus changes back through
 * `tellPhone`. `close()` finishes the players, then closes the controller, then the capture
 * recorder.
 */
package io.github.zalroza.openhc.audio

import android.content.Context
import android.os.SystemClock
import io.github.zalroza.openhc.core.dmsdp.audio.AudioBus
import io.github.zalroza.openhc.core.dmsdp.audio.AudioCodec
import io.github.zalroza.openhc.core.dmsdp.audio.AudioEndReason
import io.github.zalroza.openhc.core.dmsdp.audio.AudioEvent
import io.github.zalroza.openhc.core.dmsdp.audio.AudioPacket
import io.github.zalroza.openhc.core.dmsdp.audio.AudioRoute
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamInfo
import io.github.zalroza.openhc.core.dmsdp.audio.AudioStreamListener
import io.github.zalroza.openhc.core.dmsdp.audio.CarAudioFocus
import io.github.zalroza.openhc.core.dmsdp.audio.PcmByteOrder
import io.github.zalroza.openhc.core.dmsdp.audio.PhoneAudioFocus
import io.github.zalroza.openhc.core.dmsdp.audio.PhoneCallPhase
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.media.AudioFocusController
import io.github.zalroza.openhc.platform.media.AudioFocusPolicy
import io.github.zalroza.openhc.platform.media.AudioPlayer
import io.github.zalroza.openhc.platform.media.AudioUsage
import io.github.zalroza.openhc.settings.AudioPreferences
import java.io.Closeable
import java.util.EnumMap

/**
 * 把数据会话的音频包接到 [AudioPlayer]，把焦点事件接到 [AudioFocusController]。
 *
 * 播放器按（数据会话、通道、路由）建，一路一台。[lock] 保护播放器表和焦点。
 */
internal class AudioOutput(
    context: Context,
    private val attemptId: Int,
    private val wireless: Boolean = false,
    /** 媒体音频焦点拿到了/丢了。 */
    private val mediaFocusChanged: (held: Boolean) -> Unit = {},
    /** 焦点结论动了：转发给手机。 */
    private val tellPhone: (CarAudioFocus) -> Unit,
) : AudioStreamListener, Closeable {

    // Falls back to the given context when it has no application context.
    private val app: Context = context.applicationContext ?: context
    private val lock = Any()
    private val prefs = AudioPreferences(app)
    private val tuning = prefs.playbackTuning()

    /** 每路一台播放器。 */
    private val streams = LinkedHashMap<StreamKey, Stream>()
    /** 格式我们放不了的会话：记下来，只打一次原因，不为它自己的每一包重复告警。 */
    private val unsupportedSessions = HashSet<String>()
    // Last volume the focus controller set for each usage, kept so a player built later starts at
    // that volume.
    private val volumes = EnumMap<AudioUsage, Float>(AudioUsage::class.java)

    /** 按需建的抓包记录。 */
    private var capture: AudioCapture? = null

    // Created on first use by `focusController()`; `close()` clears it so no callback reaches a
    // stale controller.
    private var focus: AudioFocusController? = null

    /** close() 之后不再建播放器、不再送包。 */
    private var closed = false

    /** 载荷不像声音、没送进播放器的包数。 */
    private var muted = 0L

    /** 控制会话最近一次送进播放器的时刻；初值取足够早，相减也不溢出。 */
    private var lastControlAudioAt = Long.MIN_VALUE / 2

    override fun onAudioEvent(event: AudioEvent) {
        Log.i(TAG, "[$attemptId] $event")
        // Every event goes to the capture recorder before it is dispatched; after close,
        // `capture()` yields null and nothing is recorded.
        capture()?.onEvent(event)
        when (event) {
            is AudioEvent.PhoneFocus -> onPhoneFocus(event.message)
            is AudioEvent.PhoneCallState -> when (event.phase) {
                PhoneCallPhase.IDLE -> focusController()?.callStateChanged(AudioFocusPolicy.CallPhase.IDLE)
                PhoneCallPhase.RINGING -> focusController()?.callStateChanged(AudioFocusPolicy.CallPhase.RINGING)
                PhoneCallPhase.ACTIVE -> focusController()?.callStateChanged(AudioFocusPolicy.CallPhase.ACTIVE)
                // A call-state event with no recognised phase changes nothing.
                null -> Unit
            }
            is AudioEvent.PhoneVoiceState -> focusController()?.assistantStateChanged(event.active)
            // 不认识的用途按媒体放，这里只提示一句。
            is AudioEvent.StreamRouted ->
                if (event.unknownUsage) Log.w(TAG, "[$attemptId] SSRC ${event.ssrc} 带的用途 ${event.usage} 不认识，按媒体放")
            is AudioEvent.CodecVerdict -> onVerdict(event)
            // 记下这台手机，下次直接用 UDP。
            is AudioEvent.TransportFallback -> event.phone?.let {
                prefs.addUdpPhone(it)
                Log.i(TAG, "[$attemptId] $event；记下这台手机，下次连接直接用 UDP")
            }
            is AudioEvent.Ended -> {
                // Every player of the session is stopped whatever the reason; only the two reasons
                // below also reach the focus controller.
                stopSession(event.stream.dataSessionId, "数据会话结束（${event.reason.label}）")
                if (event.reason == AudioEndReason.PEER_TEARDOWN ||
                    event.reason == AudioEndReason.LISTEN_FAILED
                ) {
                    // 控制会话最近还在出声时，不把数据会话的结束报给焦点控制器。
                    val now = SystemClock.elapsedRealtime()
                    // Example: control audio last played at 10 000 ms; an end at 11 000 ms gives 1
                    // 000, not over 1 500, so it is not reported; at 12 000 ms it is.
                    val lastControl = synchronized(lock) { lastControlAudioAt }
                    if (now - lastControl > CONTROL_AUDIO_ACTIVE_MS) {
                        // Reads `focus` directly instead of calling `focusController()`, so a
                        // session end never creates a controller, and the call runs outside the
                        // lock.
                        synchronized(lock) { focus }?.dataSessionEnded()
                    }
                }
            }
            is AudioEvent.PeerClosed -> stopSession(event.stream.dataSessionId, "数据连接断开")
            else -> Unit
        }
    }

    override fun onAudioRawData(stream: AudioStreamInfo, data: ByteArray, offset: Int, length: Int) {
        capture()?.onRawData(stream, data, offset, length)
    }

    override fun onAudioPacket(packet: AudioPacket) {
        // 换了格式的旧播放器在锁外关掉。
        val stale = ArrayList<Stream>(0)
        try {
            deliver(packet, stale)
        } finally {
            // Runs in `finally`, so replaced players are closed even if queueing throws, and runs
            // after `deliver` has left the lock.
            for (old in stale) old.finish()
        }
    }

    private fun deliver(packet: AudioPacket, stale: MutableList<Stream>) {
        synchronized(lock) {
            if (closed) return
            if (!packet.playable) {
                // Only the first unplayable packet logs; later ones are just counted and appear in
                // the progress lines.
                if (++muted == 1L) {
                    Log.w(TAG, "[$attemptId] 载荷不像声音（多半还有一层没解开），静音不放；看分帧识别的日志和抓包")
                }
                return
            }
            val stream = streamFor(packet, stale) ?: return
            // Session ids beginning with "control" mark control-session audio; this timestamp
            // gates the `Ended` handling above.
            if (packet.stream.dataSessionId.startsWith("control")) {
                lastControlAudioAt = SystemClock.elapsedRealtime()
            }
            val player = stream.player
            when (packet.codec) {
                AudioCodec.PCM -> player.queuePcm(packet.data, packet.offset, packet.length,
                    packet.byteOrder == PcmByteOrder.BIG_ENDIAN)
                AudioCodec.AAC -> player.queueAac(packet.data, packet.offset, packet.length)
            }
            stream.packets++
            if (stream.packets % STATS_EVERY == 0L) {
                // The underrun clause is added only when the player reports a count.
                val underruns = player.trackUnderruns?.let { "，音轨欠载 $it 次" } ?: ""
                Log.i(TAG, "[$attemptId] ${stream.label()}已送进播放器 ${stream.packets} 包" +
                    "（静音 $muted）；${player.latency ?: "延迟还没测到"}" +
                    "；起播压回丢 ${player.startTrimmedMillis}ms，削峰丢 ${player.trimmedMillis}ms" +
                    "（${player.trimmedChunks} 块），突发超限丢 ${player.droppedMillis}ms，放空 ${player.starvations} 次$underruns")
            }
        }
    }

    override fun close() {
        val doomed: List<Stream>
        synchronized(lock) {
            // A second `close()` returns here and does nothing.
            if (closed) return
            closed = true
            doomed = streams.values.toList()
            streams.clear()
        }
        // 闷声丢掉播放器。
        for (stream in doomed) stream.finish()
        val controller: AudioFocusController?
        synchronized(lock) { controller = focus; focus = null }
        controller?.close()
        val cap: AudioCapture?
        synchronized(lock) { cap = capture }
        cap?.close()
    }

    /** 按需建抓包记录；关了之后不再建。 */
    private fun capture(): AudioCapture? = synchronized(lock) {
        // Once closed, this returns null even if a recorder exists.
        if (closed) null else capture ?: AudioCaptureFactory.create(app, attemptId).also { capture = it }
    }

    /** 按需建焦点控制器；关了之后不再建。 */
    private fun focusController(): AudioFocusController? = synchronized(lock) {
        if (focus == null && !closed) focus = AudioFocusController(app, FocusListener())
        focus
    }

    private fun onPhoneFocus(message: PhoneAudioFocus) {
        val route = message.route
        // 分路时按路由定用途；不分路时只有通话和铃声单算，其余都算媒体
        val usage = when {
            // A split message without a route is ignored entirely.
            message.split -> if (route != null) usageOf(route) else return
            // Example: unsplit with route NAVIGATION gives MEDIA; unsplit with CALL gives CALL.
            route == AudioRoute.CALL || route == AudioRoute.RINGTONE -> usageOf(route)
            else -> AudioUsage.MEDIA
        }
        // A focus message from the phone may itself be what creates the controller.
        val controller = focusController() ?: return
        when (message.action) {
            PhoneAudioFocus.Action.REQUEST -> controller.phoneRequested(
                usage, AudioFocusPolicy.Gain.ofPhoneFocusType(message.focusType))
            // 不分路时别的路由也记在媒体名下：它们的放弃不能把媒体焦点一起放掉
            PhoneAudioFocus.Action.ABANDON -> if (!message.split && usage == AudioUsage.MEDIA &&
                route != null && route != AudioRoute.MEDIA) {
                // Example: unsplit ABANDON for NAVIGATION lands here and is dropped; an abandon
                // for MEDIA or with no route goes through.
                Unit
            } else {
                controller.phoneAbandoned(usage)
            }
            PhoneAudioFocus.Action.ABANDON_ALL -> controller.phoneAbandonedAll()
            // Policy and other actions carry nothing this class acts on.
            PhoneAudioFocus.Action.POLICY, PhoneAudioFocus.Action.OTHER -> Unit
        }
    }

    /** 记下这台手机的 PCM 判定，并说明下次连接会怎么声明。 */
    private fun onVerdict(event: AudioEvent.CodecVerdict) {
        // Without a phone identity no verdict is stored.
        val phone = event.phone ?: return
        val record = prefs.recordPcmVerdict(phone.key, phone.name, event.verdict, System.currentTimeMillis())
        // Switching to AAC wins over the failure wording when both apply.
        val tail = when {
            record.useAac -> "这台手机下次连接改声明 AAC（设置页「声音」里能看到、能恢复）"
            event.verdict.failure -> "连续不出声 ${record.failures} 次，出过声的手机要连续 2 次才改用 AAC"
            else -> "记下：这台手机能用 PCM"
        }
        Log.i(TAG, "[$attemptId] $phone：${event.verdict.label}；$tail")
    }

    /** 按数据会话找播放器，没有就按头一包的格式建一台；格式换了就换播放器。 */
    private fun streamFor(packet: AudioPacket, stale: MutableList<Stream>): Stream? {
        val sid = packet.stream.dataSessionId
        val key = StreamKey(sid, packet.lane, packet.route)
        streams[key]?.let {
            // Only the encoding is compared; a new sample rate or channel count with the same
            // encoding keeps the old player.
            if (it.player.format.encoding == encodingOf(packet.codec)) return it
            // The old player is handed to the caller for closing outside the lock, and a new one
            // is built below.
            streams.remove(key); stale += it
        }
        // Once a session is marked unsupported, its packets are dropped without another warning.
        if (sid in unsupportedSessions) return null
        val encoding = encodingOf(packet.codec)
        // Example: 24-bit PCM is refused here; AAC skips this check.
        if (encoding == AudioPlayer.Encoding.PCM_16 && packet.stream.bitsPerSample != 16) {
            return unsupported(packet.stream, "只支持 16 位 PCM，手机给的是 ${packet.stream.bitsPerSample} 位")
        }
        val format = try {
            AudioPlayer.Format(packet.stream.sampleRate, packet.stream.channels, encoding)
        } catch (e: IllegalArgumentException) {
            // The format constructor's rejection becomes the logged reason.
            return unsupported(packet.stream, e.message ?: "格式不支持")
        }
        val usage = usageOf(packet.route)
        // 无线连接下媒体和导航多垫一段缓冲。
        val cushion = wireless &&
            (usage == AudioUsage.MEDIA || usage == AudioUsage.NAVIGATION)
        // The player is set after the `Stream` is built because the `Stream` is the player's
        // listener.
        val stream = Stream(key, usage)
        // Example: on wireless, a MEDIA stream gets the tuning plus 300 ms of cushion; a CALL
        // stream gets plain tuning.
        stream.player = AudioPlayer(
            format, stream, if (cushion) tuning.withCushion(WIRELESS_CUSHION_MILLIS) else tuning, usage,
        )
        // Applies the remembered volume, if the controller has sent one for this usage.
        volumes[usage]?.let(stream.player::setVolume)
        streams[key] = stream
        Log.i(TAG, "[$attemptId] 建播放器：${stream.label()}，$format，音轨用途 ${usage.label}" +
            "（按载荷判断是 ${packet.codec.label}，声明的是 ${packet.stream.codec.label}）；${stream.player.tuning}")
        return stream
    }

    private fun unsupported(stream: AudioStreamInfo, why: String): Stream? {
        unsupportedSessions += stream.dataSessionId
        Log.w(TAG, "[$attemptId] 放不了这次的声音：$why")
        return null
    }

    private fun stopSession(dataSessionId: String, why: String) {
        val dying: List<Stream>
        synchronized(lock) {
            // Matches every lane and route of the session.
            dying = streams.values.filter { it.key.dataSessionId == dataSessionId }
            for (stream in dying) streams.remove(stream.key)
        }
        for (stream in dying) {
            stream.finish()
            Log.i(TAG, "[$attemptId] 关播放器：${stream.label()}，$why")
        }
    }

    /** 焦点控制器的回调。 */
    private inner class FocusListener : AudioFocusController.Listener {
        override fun onVolume(usage: AudioUsage, volume: Float) {
            synchronized(lock) {
                // Stored so players created later for this usage start at the same volume.
                volumes[usage] = volume
                for (stream in streams.values) if (stream.usage == usage) stream.player.setVolume(volume)
            }
        }

        override fun onPhoneChange(change: AudioFocusPolicy.PhoneChange) {
            val phone = when (change) {
                AudioFocusPolicy.PhoneChange.GAINED -> CarAudioFocus.GAINED
                AudioFocusPolicy.PhoneChange.LOST -> CarAudioFocus.LOST
                AudioFocusPolicy.PhoneChange.LOST_TRANSIENT -> CarAudioFocus.LOST_TRANSIENT
                AudioFocusPolicy.PhoneChange.DUCK -> CarAudioFocus.DUCK
            }
            // The mapping is done first; after close nothing is sent to the phone.
            synchronized(lock) { if (closed) return }
            tellPhone(phone)
        }

        override fun onLog(message: String) {
            Log.i(TAG, "[$attemptId] $message")
        }

        override fun onMediaFocus(held: Boolean) = mediaFocusChanged(held)
    }

    /** 一路音频独占的播放器。 */
    private inner class Stream(val key: StreamKey, val usage: AudioUsage) : AudioPlayer.Listener {
        lateinit var player: AudioPlayer
        var packets = 0L
        private var playing = false
        private var finished = false

        fun label() = "${key.route.label}（${AudioBus.laneLabel(key.lane)}）"

        override fun onAudioPlayerEvent(event: AudioPlayer.Event) {
            Log.i(TAG, "[$attemptId] ${label()}播放器：$event")
            // Started or Resumed counts as sound, Starved as silence; a non-fatal failure leaves
            // the state unchanged.
            when (event) {
                is AudioPlayer.Event.Started, is AudioPlayer.Event.Resumed -> sound(true)
                is AudioPlayer.Event.Starved -> sound(false)
                is AudioPlayer.Event.Failed -> if (event.fatal) sound(false)
                else -> Unit
            }
        }

        /** 出声/停声报给焦点控制器；关了的播放器不再报出声。 */
        @Synchronized
        fun sound(start: Boolean) {
            // Repeated reports are dropped, and a finished stream can only report silence.
            if (start == playing || (start && finished)) return
            playing = start
            // After close, `focusController()` yields null, so nothing is reported.
            val controller = focusController() ?: return
            if (start) controller.soundStarted(usage) else controller.soundStopped(usage)
        }

        /** 关播放器，先把出声状态落下。 */
        fun finish() {
            // `finished` is set before stopping, so a late Started event cannot report sound for a
            // closed player.
            synchronized(this) { finished = true }
            sound(false)
            player.close()
        }
    }

    // One player per distinct triple; `stopSession` matches on the session id alone.
    private data class StreamKey(val dataSessionId: String, val lane: Long, val route: AudioRoute)

    private companion object {
        const val TAG = "OpenHC-Audio"
        /** 每这么多包记一条进度。 */
        const val STATS_EVERY = 500L
        /** 无线连接时媒体和导航多垫的缓冲。 */
        const val WIRELESS_CUSHION_MILLIS = 300
        /** 这么久内控制会话出过声，就不因数据会话结束去动焦点。 */
        private const val CONTROL_AUDIO_ACTIVE_MS = 1500L

        /**
         * Maps every route to one usage; VOICE plays as ASSISTANT.
         */
        fun usageOf(route: AudioRoute): AudioUsage = when (route) {
            AudioRoute.MEDIA -> AudioUsage.MEDIA
            AudioRoute.NAVIGATION -> AudioUsage.NAVIGATION
            AudioRoute.VOICE -> AudioUsage.ASSISTANT
            AudioRoute.CALL -> AudioUsage.CALL
            AudioRoute.RINGTONE -> AudioUsage.RINGTONE
        }

        /**
         * Every codec other than PCM is treated as AAC.
         */
        fun encodingOf(codec: AudioCodec): AudioPlayer.Encoding =
            if (codec == AudioCodec.PCM) AudioPlayer.Encoding.PCM_16 else AudioPlayer.Encoding.AAC
    }
}
