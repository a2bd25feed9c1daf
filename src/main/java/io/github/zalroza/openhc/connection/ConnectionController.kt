/*
 * Runs one wired projection connection at a time, from the start request through teardown.
 * Requests from any thread are reposted to the single worker thread. There StartPolicy and the
 * replug gate decide whether to begin an Attempt, wait for a replug, or ignore the request.
 * beginAttempt turns identity, VPN consent, trust store, display, port and audio preferences into
 * a ReceiverConfig, takes the foreground service and starts the Attempt's SocketRunner. The
 * session's ControlListening event then starts a WiredSession that carries the carInfo. Protocol,
 * wired, decoder and runner-termination events all return to the handler thread, where apply runs
 * ConnectionReducer and notifies host listeners. teardown closes an attempt's resources once, and
 * maybeFinish completes only after the runner has terminated and the wired session has ended.
 */
package io.github.zalroza.openhc.connection

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import io.github.zalroza.openhc.AppIntents
import io.github.zalroza.openhc.IdentityLoader
import io.github.zalroza.openhc.audio.AudioOutput
import io.github.zalroza.openhc.audio.MicInput
import io.github.zalroza.openhc.audio.MicPermission
import io.github.zalroza.openhc.core.common.identity.IdentityAssets
import io.github.zalroza.openhc.core.hisight.AccessUnit
import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.nearby.NearbySession
import io.github.zalroza.openhc.core.session.AudioSettings
import io.github.zalroza.openhc.core.session.DisplaySettings
import io.github.zalroza.openhc.core.session.ReceiverConfig
import io.github.zalroza.openhc.core.session.ReceiverSession
import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.core.session.SocketRunner
import io.github.zalroza.openhc.core.session.VideoParameters
import io.github.zalroza.openhc.input.MediaKeys
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.media.VideoDecoder
import io.github.zalroza.openhc.platform.net.VpnConsent
import io.github.zalroza.openhc.platform.usb.PhoneUsbMode
import io.github.zalroza.openhc.platform.usb.UsbDescriber
import io.github.zalroza.openhc.platform.usb.UsbStage
import io.github.zalroza.openhc.platform.usb.WiredEndReason
import io.github.zalroza.openhc.platform.usb.WiredSession
import io.github.zalroza.openhc.platform.usb.WiredSessionConfig
import io.github.zalroza.openhc.platform.usb.WiredState
import io.github.zalroza.openhc.platform.usb.WiredTimeouts
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.AudioPreferences
import io.github.zalroza.openhc.settings.ClarityPreferences
import io.github.zalroza.openhc.settings.MediaKeyPreferences
import io.github.zalroza.openhc.settings.VideoPreferences
import io.github.zalroza.openhc.trust.FileTrustStore
import io.github.zalroza.openhc.trust.TrustStoreCorruptException
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 一次连接的全过程：有线会话 → carInfo → 车机连上 → 投影 → 视频解码。
 *
 * 一个工作线程 [handler] 串起一切，屏幕只读最新 [state]。跨线程传进来的事件都先转发回这个线程再修改状态——
 * 状态只有这条线程能写，不需要锁。每次连接是一个 [Attempt]，里面装着这一次才有的资源；收尾一律走 [teardown]，幂等。
 */
class ConnectionController(context: Context) {

    /**
     * Falls back to the given context when applicationContext is null; every service, preference
     * and intent lookup below uses this value.
     */
    private val app = context.applicationContext ?: context

    private val settings = AppSettings(app)

    /**
     * The thread is started at construction, and its looper backs handler, the only thread that
     * writes attempt, gate and the flags below.
     */
    private val worker = HandlerThread("OpenHC-Connection").apply { start() }
    internal val handler = Handler(worker.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The safe cast gives null when the service is missing; phonePresent then always reports no
     * phone.
     */
    private val usbManager = app.getSystemService(Context.USB_SERVICE) as? UsbManager
    /**
     * Resolved on first use, under noBackupFilesDir; resetTrustStoreAndStart and beginAttempt both
     * work on this directory.
     */
    private val trustDir by lazy { File(app.noBackupFilesDir, TRUST_DIR) }

    private val mutableState = MutableStateFlow(ConnectionUiState())
    val state: StateFlow<ConnectionUiState> = mutableState.asStateFlow()

    /**
     * Written from the session executor thread in prepareDecoder and from the handler thread in
     * teardown, both under the attempt's decoderLock.
     */
    private val mutableDecoder = MutableStateFlow<VideoDecoder?>(null)

    /** 当前会话的解码器；没有会话就是 null。 */
    val decoder: StateFlow<VideoDecoder?> = mutableDecoder.asStateFlow()

    /**
     * Only ever incremented, by compare-and-set loops, because sendInput runs on the executor
     * thread while apply runs on the handler thread.
     */
    private val mutableTouchResets = MutableStateFlow(0)

    /** 触摸状态要从头来时加一：界面据此清掉它还记着的按压点。 */
    val touchResets: StateFlow<Int> = mutableTouchResets.asStateFlow()

    /** 主线程上的听者。写时复制：遍历不怕中途增删。 */
    private val hostListeners = CopyOnWriteArrayList<HostListener>()

    fun interface HostListener {
        /** 阶段/步骤变了或前台需求撤掉之后回调，在主线程。 */
        fun onControllerChanged()
    }

    /** 前台服务该不该开着：开始了、等着重插的时候开，全停了或出了故障就关。 */
    @Volatile
    var wantsForeground = false
        /**
         * Volatile because the service reads it from the main thread after notifyHost, while only
         * the handler thread writes it.
         */
        private set

    /** 把 [block] 放到 [handler] 线程执行。 */
    private fun post(block: () -> Unit) {
        // The block is wrapped, so every public entry point below returns immediately and its work
        // runs later, in queue order.
        handler.post { block() }
    }

    /** 拔线门禁：用过的插入要手机拔下 [REPLUG_ABSENT_MS] 以上才能再连。 */
    private val gate = ReplugGate(REPLUG_ABSENT_MS)

    /** 门禁没开时挂着的轮询，每 [GATE_POLL_MS] 看一眼。 */
    private val gatePoll = object : Runnable {
        override fun run() {
            // Cleared first, so that any early return leaves ensureGatePolling free to schedule a
            // new poll later.
            gatePolling = false
            // Something else disarmed the gate (retryNow, a START decision): polling simply stops
            // without rescheduling.
            if (!gate.isArmed) return
            val now = SystemClock.elapsedRealtime()
            val present = phonePresent()
            // ReplugGate judges openness from these presence samples; isOpen is asked with the
            // same timestamp so both see one instant.
            gate.onPresence(present, now)
            if (gate.isOpen(now)) {
                gate.disarm()
                Log.i(TAG, "手机已拔下 5 秒以上，可以重新连接")
                // Only resumes when the user still wants a connection and nothing is running;
                // after stop, polling continues silently until the gate opens.
                if (connectionWanted && attempt == null) beginAttempt()
                return
            }
            // 门禁还关着：报告等待状态，过一会儿再看。
            if (connectionWanted && attempt == null) {
                // The flag is true when the phone is currently absent, so the screen can tell
                // "unplug first" from "waiting out the delay".
                apply(ConnectionSignal.ReplugWaiting(!present))
            }
            // Marked before posting so a concurrent ensureGatePolling call on this thread does not
            // queue a second copy of the poll.
            gatePolling = true
            handler.postDelayed(this, GATE_POLL_MS)
        }
    }
    /**
     * Guards against two copies of gatePoll being queued at once.
     */
    private var gatePolling = false

    /** 用户想要连接：连接活着或者等着重插的时候是真。 */
    private var connectionWanted = false

    /** 用户在手机插着时停止过：界面回到前台时不自动再连。 */
    private var stoppedWhilePlugged = false

    /** 只在 [handler] 线程写；[sendInput] 从任意线程读。 */
    @Volatile
    private var inputTarget: Attempt? = null

    /** 前台服务是否已挂上前台，由服务设置。 */
    @Volatile
    var serviceInForeground = false
        internal set

    /**
     * Non-null from beginAttempt until maybeFinish clears it; a second attempt cannot start while
     * this is set.
     */
    private var attempt: Attempt? = null
    /**
     * Pre-incremented in beginAttempt, so ids run 1, 2, 3…; DecoderListener matches on this id
     * rather than the instance.
     */
    private var attemptCounter = 0

    // ------------------------------------------------------------------ UI 调用：任意线程，全部转回 handler
    /** 手动点开始。 */
    fun start() = post {
        // An explicit start cancels the earlier stop-while-plugged, so later foreground returns
        // can auto-start again.
        stoppedWhilePlugged = false
        onStartRequest(StartTrigger.BUTTON)
    }

    /** 手机刚插上。 */
    fun onUsbAttached() = post {
        // A plug-in while the gate is still closed keeps the earlier stop remembered.
        if (gateOpen()) stoppedWhilePlugged = false
        onStartRequest(StartTrigger.USB_ATTACH)
    }

    /** 在主线程回调：现在是否可以直接开始连接。只问不动。 */
    fun checkPlug(result: (Boolean) -> Unit) = post {
        // Computed on the handler thread, so it reads a consistent view of attempt,
        // connectionWanted and the gate.
        val should = attempt == null && !connectionWanted && gateOpen()
        mainHandler.post { result.invoke(should) }
    }

    /** 界面回到前台时手机插着（且没在插着时被用户停过）：在主线程调用 [start]。 */
    fun startIfPlugged(start: () -> Unit) = post {
        // Finding the phone unplugged clears the remembered stop, so the next plug-in while in the
        // foreground starts automatically.
        if (!phonePlugged()) {
            stoppedWhilePlugged = false
        } else if (attempt == null && !connectionWanted && !stoppedWhilePlugged && gateOpen()) {
            Log.i(TAG, "界面回到前台时手机插着：当作刚插上")
            // Only hands the callback to the main thread; the caller's start normally posts back
            // here through the public start.
            mainHandler.post { start() }
        }
    }

    /**
     * Unlike the other entry points, this queries UsbManager directly on the caller's thread.
     */
    fun phonePlugged(): Boolean = phonePresent()

    /** 立刻重试：解除门禁并开始连接。 */
    fun retryNow() = post {
        // A retry while an attempt exists is dropped.
        if (attempt != null) return@post
        // Bypasses the replug gate, unlike start, which goes through StartPolicy.
        gate.disarm()
        connectionWanted = true
        beginAttempt()
    }

    /** 用户点停止：停掉当前连接；没有连接时交还前台服务。 */
    fun stop() = post {
        connectionWanted = false
        // Remembers whether the phone was still plugged at the moment of the stop, so
        // startIfPlugged does not restart straight away.
        stoppedWhilePlugged = phonePresent()
        val current = attempt
        // Applied before teardown, so the screen moves to stopping before resources close.
        apply(ConnectionSignal.StopRequested)
        // With no attempt, for example while waiting for a replug, only the foreground service is
        // given back; gate polling may continue but will not start anything.
        if (current == null) releaseForeground()
        else {
            Log.i(TAG, "用户停止第 ${current.id} 次连接")
            // Recorded before teardown so maybeFinish sees a UserStop cause and does not keep
            // connecting.
            current.causes.onUserStop()
            teardown(current)
        }
    }

    /** 报告不能开始的原因；正在连接时不理会。 */
    fun reportBlocked(notice: Notice) = post {
        // Dropped while an attempt exists, so a late notice cannot overwrite a live connection's
        // state.
        if (attempt == null) block(notice)
    }

    /** 配对记录损坏时：挪开那一份（不删），重新开始连接，之后手机要重新配对。 */
    fun resetTrustStoreAndStart() = post {
        if (attempt != null) return@post
        try {
            // Uses wall-clock time; a null result means nothing was moved, and the start goes
            // ahead either way.
            val aside = FileTrustStore.setAside(trustDir, System.currentTimeMillis())
            if (aside != null) Log.w(TAG, "损坏的配对记录已改名留存为 ${aside.name}，之后手机要重新配对")
        } catch (error: IOException) {
            // block returns Unit, so it can be returned directly from the posted lambda.
            return@post block(Notice.TrustStoreUnavailable(error.message ?: error.javaClass.simpleName))
        }
        gate.disarm()
        connectionWanted = true
        beginAttempt()
    }

    /** 把界面的输入事件放到执行器上发出去；协议状态对不上或参数不合法时丢掉。 */
    fun sendInput(input: HiSightInput) {
        // A single volatile read; null between attempts, so input before a session exists is
        // dropped.
        val target = inputTarget ?: return
        // False until PlayAccepted with touch negotiated, and cleared first thing in teardown.
        if (!target.inputReady) return
        // Runs on the session executor; the block's result is what session.sendInput returns, and
        // either failure yields an empty list instead.
        target.runner.submit { _ ->
            try {
                target.session.sendInput(input)
            } catch (error: IllegalStateException) {
                Log.d(TAG, "触摸状态对不上，清掉重来：${error.message}")
                // Same loop as in apply; for example the value 3 becomes 4 even if apply raced to
                // increment it, so each reset is a new value the screen observes.
                while (true) {
                    val seen = mutableTouchResets.value
                    if (mutableTouchResets.compareAndSet(seen, seen + 1)) break
                }
                emptyList()
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "触摸不合法，丢弃：${error.message}")
                emptyList()
            }
        }
    }

    /** 登记变化的听者，在主线程回调。 */
    fun addHostListener(listener: HostListener) {
        // The copy-on-write list allows registering from any thread while notifyHost iterates on
        // the main thread.
        hostListeners.add(listener)
    }

    fun removeHostListener(listener: HostListener) {
        hostListeners.remove(listener)
    }

    // ------------------------------------------------------------------ Service 回调
    /** 前台服务没能建起来：停掉连接并报告原因。 */
    fun onServiceStartFailed(message: String) = post {
        // Cleared directly, so the releaseForeground reached through block or maybeFinish finds
        // nothing to release and posts no host notification for it.
        wantsForeground = false
        connectionWanted = false
        val current = attempt
        if (current == null) {
            block(Notice.StartFailed(message))
        } else {
            // Recorded as a failure before teardown, so it is the cause reported when the attempt
            // finishes.
            current.causes.onFailure(message)
            apply(ConnectionSignal.StopRequested)
            teardown(current)
        }
    }

    /** 前台服务被系统结束：停止连接。 */
    fun onServiceDestroyed() = post {
        // If the controller no longer wanted the service, its end is expected and changes nothing.
        if (!wantsForeground) return@post
        Log.w(TAG, "前台服务被系统结束，停止连接")
        wantsForeground = false
        connectionWanted = false
        val current = attempt
        apply(ConnectionSignal.StopRequested)
        if (current != null) {
            // Counted as a user stop, so maybeFinish will not keep connecting or ask for a replug
            // loop.
            current.causes.onUserStop()
            teardown(current)
        }
    }

    // ------------------------------------------------------------------ 工作线程：开始请求
    /** 按 [StartPolicy] 的决定：忽略、立刻开始，或者等手机重插。 */
    private fun onStartRequest(trigger: StartTrigger) {
        // The second argument is "busy": a connection is wanted or an attempt is running.
        val decision = StartPolicy.decide(
            trigger,
            connectionWanted || attempt != null,
            gateOpen(),
        )
        Log.i(TAG, "开始请求（$trigger）：$decision")
        when (decision) {
            StartDecision.IGNORE -> Unit
            StartDecision.START -> {
                gate.disarm()
                connectionWanted = true
                beginAttempt()
            }
            // Waiting keeps connectionWanted true and holds the foreground service, so gatePoll
            // can begin the attempt once the gate opens.
            StartDecision.WAIT_FOR_REPLUG -> {
                connectionWanted = true
                if (!requestForeground()) {
                    block(Notice.StartFailed("前台服务启动失败"))
                    return
                }
                // gate.phoneAway tells the screen whether the phone is already unplugged.
                apply(ConnectionSignal.ReplugWaiting(gate.phoneAway))
                // A no-op if a poll is already queued or the gate is not armed.
                ensureGatePolling()
            }
        }
    }

    // ------------------------------------------------------------------ 工作线程：组装一次连接
    /** 所有不能开始的理由集中在此，每条都给用户一句能动手的。 */
    private fun beginAttempt() {
        // Guards against a second attempt when the gate poll and a user request both reach here.
        if (attempt != null) return
        // Every check below returns through block, which clears connectionWanted and releases the
        // foreground service.
        val identity = when (val loaded = IdentityLoader.load(app)) {
            is IdentityLoader.Result.Loaded -> loaded.assets
            IdentityLoader.Result.Missing -> return block(Notice.IdentityMissing)
            is IdentityLoader.Result.Invalid -> return block(Notice.IdentityInvalid(loaded.reason))
        }
        when (val vpn = VpnConsent.check(app)) {
            VpnConsent.Status.Granted -> Unit
            is VpnConsent.Status.NeedsUserConsent -> return block(Notice.VpnConsentRequired)
            is VpnConsent.Status.Unavailable -> return block(Notice.VpnUnavailable(vpn.reason))
        }
        val trustStore = try {
            FileTrustStore.open(trustDir)
        } catch (error: TrustStoreCorruptException) {
            return block(Notice.TrustStoreCorrupt(error.message.orEmpty()))
        } catch (error: IOException) {
            return block(Notice.TrustStoreUnavailable(error.message ?: error.javaClass.simpleName))
        }
        // The chosen value carries both the address used in the config and its source, which is
        // logged.
        val bluetooth = BluetoothAddressPolicy.choose(
            DeviceInfo.systemBluetoothAddress(),
            settings.manualBluetoothAddress,
        )
        val fullScreen: Boolean = settings.fullScreen
        val display: DisplaySettings
        try {
            // DisplayPlan.resolve rejects bad screen parameters with IllegalArgumentException,
            // reported as a start failure.
            display = DisplayPlan.resolve(
                DisplayArea.screenFor(app, fullScreen),
                ResolutionChoice.Auto,
                settings.fps,
                settings.uiScalePercent,
            )
        } catch (error: IllegalArgumentException) {
            return block(Notice.StartFailed("屏幕参数不对：${error.message}"))
        }
        // Set only after resolving succeeds; the log line below reads it back.
        DisplayArea.activeFullScreen = fullScreen
        // 清晰度在组装配置时套到 display 上。
        val clarityLevel = ClarityPreferences(app).clarity
        // Bound and released immediately, so the port is only known to be free at this moment.
        val controlPort = try {
            pickControlPort()
        } catch (error: IOException) {
            return block(Notice.StartFailed("找不到能用的端口：${error.message}"))
        }
        // Null means no speaker is declared to the phone, as the log line below shows.
        val audioSettings: AudioSettings? = AudioPreferences(app).toSettings()
        val micGranted: Boolean = MicPermission.granted(app)
        // Null when the microphone is turned off in settings or the record permission is missing.
        val microphoneSettings = AudioPreferences(app).micSettings(micGranted)
        val config = try {
            ReceiverConfig(
                identity = identity,
                bluetoothAddress = bluetooth.address,
                localIp = CAR_IP,
                controlPort = controlPort,
                display = display.withClarity(clarityLevel),
                authEnvelopeVersion = identity.authEnvelopeVersion,
                trustStore = trustStore,
                audio = audioSettings,
                mic = microphoneSettings,
                touchInput = true,
                mediaKeyInput = MediaKeyPreferences(app).enabled,
            )
        } catch (error: IllegalArgumentException) {
            return block(Notice.StartFailed("配置不合法：${error.message}"))
        }

        // Requested only after every check has passed, so a blocked start does not bring up the
        // service; on the WAIT_FOR_REPLUG path it already succeeded and returns true at once.
        if (!requestForeground()) return block(Notice.StartFailed("前台服务启动失败"))
        val grace = UsbAutoConnectPolicy.permissionGraceMs(
            UsbAutoConnect.isEnabled(app),
            settings.usbAttachAccepted,
        )
        // The first attempt gets id 1.
        val next = Attempt(
            id = ++attemptCounter,
            identity = identity,
            config = config,
            permissionGraceMs = grace,
        )
        attempt = next
        // Set together with attempt, so sendInput and the event filters see this attempt before
        // its runner produces anything.
        inputTarget = next

        Log.i(
            TAG,
            "第 ${next.id} 次连接：蓝牙地址来源 ${bluetooth.source}，deviceId ${config.deviceId.take(4)}…，" +
                "画布 ${display.width}x${display.height}@${display.fps} dpi ${display.dpi}" +
                "（界面大小 ${settings.uiScalePercent}%）GOP ${display.gop}" +
                "（全屏${if (DisplayArea.activeFullScreen) "开" else "关，让出底部导航栏 " +
                    DisplayArea.navigationBarHeight(app) + " 像素"}），" +
                "控制端口 $controlPort，已配对手机 ${trustStore.peerCount} 台，USB 授权宽限 ${grace}ms",
        )
        Log.i(TAG, "第 ${next.id} 次连接的清晰度：${clarityLevel.key}，声明码率 ${VideoClarity.describe(config.display.bitrate)}")
        Log.i(TAG, "第 ${next.id} 次连接的声音设置：${audioSettings ?: "关（不声明扬声器）"}")
        Log.i(TAG, "第 ${next.id} 次连接的车机麦克风：${microphoneSettings ?: if (micGranted) "关（设置里关了，不声明麦克风）" else "不声明（没有录音权限）"}")
        // Applied before the runner starts, so no session event can reach the reducer ahead of the
        // start signal.
        apply(ConnectionSignal.AttemptStarted(next.id))
        next.runner.start()
        // The watcher thread must exist for the attempt to finish: maybeFinish needs the runner
        // terminated, and this is what reports it.
        watchTermination(next)
    }

    private fun block(notice: Notice) {
        Log.w(TAG, "不能开始：$notice")
        // Clearing the wish also stops gatePoll from starting or reporting anything afterwards.
        connectionWanted = false
        apply(ConnectionSignal.Blocked(notice))
        releaseForeground()
    }

    // ------------------------------------------------------------------ 协议事件
    /** 在执行器线程上收到：解码器和收尾原因当场处理，其余转回 [handler]。 */
    private fun onProtocolEvent(current: Attempt, event: SessionEvent) {
        // Diagnostic events go to debug level; all others to info.
        if (event is SessionEvent.Diagnostic) Log.d(TAG_SESSION, "[${current.id}] $event") else Log.i(TAG_SESSION, "[${current.id}] $event")
        // These two are handled here on the executor thread: the decoder exists before frames
        // arrive, and the end reason is recorded before the handler sees Ended.
        when (event) {
            is SessionEvent.VideoNegotiated -> prepareDecoder(current, event.video)
            is SessionEvent.Ended -> current.causes.onSessionEnded(event.reason)
            else -> Unit
        }
        // Every event, including the two above, is also passed to the handler thread for state and
        // flow decisions.
        post { onSessionEvent(current, event) }
    }

    private fun prepareDecoder(current: Attempt, video: VideoParameters) {
        // Shares the lock with teardown, so a decoder is either created before teardown and closed
        // by it, or not created at all.
        val decoder = synchronized(current.decoderLock) {
            // 收尾已开始：不再建解码器。
            if (current.tearingDown) return
            // A second VideoNegotiated reuses the existing decoder and only calls prepare again
            // with the new size.
            current.videoDecoder ?: VideoDecoder(DecoderListener(current.id), current.videoOptions).also {
                current.videoDecoder = it
                current.sink.target = it
                mutableDecoder.value = it
            }
        }
        // prepare runs outside the lock so decoder setup does not hold up teardown.
        decoder.prepare(video.width, video.height, video.fps)
    }

    private fun onSessionEvent(current: Attempt, event: SessionEvent) {
        // Events from an older attempt, or arriving after this one finished, are dropped.
        if (current != attempt || current.finished) return
        apply(ConnectionSignal.Session(event))
        when (event) {
            is SessionEvent.ControlListening -> startWired(current, event.port)
            is SessionEvent.VideoNegotiated -> {
                // Remembered until PlayAccepted, which decides whether input is enabled.
                current.touchNegotiated = event.video.touchInput
                current.keyNegotiated = event.video.keyInput
                MediaKeys.negotiated(current.keys, current.config.mediaKeyInput, event.video.keyInput)
            }
            SessionEvent.PlayAccepted -> {
                // Touch input opens only after PlayAccepted, only if touch was negotiated, and
                // never once teardown has begun.
                current.inputReady = current.touchNegotiated && !current.tearingDown
                if (current.keyNegotiated && !current.tearingDown) MediaKeys.ready(app, current.keys)
            }
            is SessionEvent.DeviceSessionReady -> CarHome.onDeviceSessionReady()
            SessionEvent.ProjectionPaused -> CarHome.onProjectionPaused("有线 #${current.id}")
            is SessionEvent.Ended -> if (current.tearingDown) maybeFinish(current) else teardown(current)
            else -> Unit
        }
    }

    // ------------------------------------------------------------------ 有线
    private fun startWired(current: Attempt, controlPort: Int) {
        // A second ControlListening, or one arriving during teardown, does not start another wired
        // session.
        if (current.tearingDown || current.wired != null) return
        val carInfo = try {
            // 控制监听就绪后端口才定下来，carInfo 带上它。
            NearbySession.carInfo(
                current.identity.host,
                current.config.bluetoothAddress,
                CAR_IP,
                controlPort,
            )
        } catch (error: IllegalArgumentException) {
            current.causes.onFailure("生成 carInfo 失败：${error.message}")
            return teardown(current)
        }
        val session = WiredSession(
            app,
            WiredSessionConfig(
                carInfo = carInfo,
                carAddress = CAR_ADDRESS,
                timeouts = WiredTimeouts(
                    permissionGraceMs = current.permissionGraceMs,
                ),
                vpnSessionName = VPN_SESSION_NAME,
                vpnConfigureIntent = AppIntents.openApp(app),
            ),
            object : WiredSession.Callback {
                // Wired callbacks are reposted to the handler thread before touching attempt
                // state.
                override fun onStateChanged(state: WiredState) = post { onWiredState(current, state) }
            },
        )
        // Stored before start, so teardown can stop the session even if it ends at once.
        current.wired = session
        Log.i(TAG, "控制监听已就绪（端口 $controlPort），carInfo ${carInfo.size} 字节已生成，开始等手机")
        session.start()
    }

    private fun onWiredState(current: Attempt, state: WiredState) {
        if (current != attempt || current.finished) return
        // Idle maps to null, so no signal is applied for it.
        toProgress(state)?.let { apply(ConnectionSignal.Wired(it)) }

        // From SendingCarInfo onward, carInfo may already be on the phone; the teardown timeout
        // uses this to decide whether a replug is needed.
        if (state is WiredState.SendingCarInfo || state is WiredState.WaitingForPhoneSwitch ||
            state is WiredState.OpeningNetwork || state is WiredState.Connected
        ) {
            current.carInfoMaybeSent = true
        }
        current.waitingForSwitch = state is WiredState.WaitingForPhoneSwitch
        // Re-entered on every WaitingForPhoneSwitch update, but switchWatchRunning keeps a single
        // watcher per attempt.
        if (current.waitingForSwitch) watchUnplugWhileSwitching(current)

        if (state is WiredState.Ended) {
            current.wiredEnded = true
            // The wired session decides whether this plug-in is used up; maybeFinish turns that
            // into the replug gate.
            current.replugRequired = state.replugRequired
            current.causes.onWiredEnded(state.reason, state.detail)
            if (current.tearingDown) maybeFinish(current) else teardown(current)
        }
    }

    /** 等手机切换时盯着它：拔下超过 [REPLUG_ABSENT_MS] 就结束这次连接，算作已经拔过线。 */
    private fun watchUnplugWhileSwitching(current: Attempt) {
        // Only one watcher loop per attempt.
        if (current.switchWatchRunning) return
        current.switchWatchRunning = true
        // Starts the absence measurement fresh, so earlier gaps are not counted.
        current.switchAbsence.reset()
        handler.post(object : Runnable {
            override fun run() {
                // The watcher stops when the attempt ends, teardown begins, or the phone has left
                // the switching state.
                if (current.finished || current.tearingDown || !current.waitingForSwitch) {
                    current.switchWatchRunning = false
                    return
                }
                val now = SystemClock.elapsedRealtime()
                current.switchAbsence.update(phonePresent(), now)
                // Checked every GATE_POLL_MS, so the attempt ends within one 500 ms poll after the
                // measured absence reaches 5000 ms.
                if (current.switchAbsence.awayFor(now) >= REPLUG_ABSENT_MS) {
                    current.switchWatchRunning = false
                    Log.i(TAG, "等手机切换时手机已拔下 5 秒以上：结束这次连接，重新等插线")
                    // 已经拔过线：收尾时不再要求重插。
                    current.replugSatisfied = true
                    current.causes.onWiredEnded(WiredEndReason.PHONE_UNPLUGGED, null)
                    // The wired end is recorded as an unplug; with replugSatisfied set,
                    // maybeFinish does not arm the gate, so a still-wanted connection restarts at
                    // once.
                    apply(ConnectionSignal.StopRequested)
                    teardown(current)
                    return
                }
                handler.postDelayed(this, GATE_POLL_MS)
            }
        })
    }

    // ------------------------------------------------------------------ 终结
    /** 等执行器结束（正常、出错或被关掉），再回到 [handler] 线程处理。 */
    private fun watchTermination(current: Attempt) {
        // A daemon thread waits in 60-second slices until the runner terminates; an interrupt ends
        // it without posting anything.
        thread(name = "OpenHC-SessionWatch-${current.id}", isDaemon = true) {
            while (true) {
                try {
                    if (current.runner.awaitTermination(WATCH_SLICE_MS)) break
                } catch (_: InterruptedException) {
                    return@thread
                }
            }
            // Termination is handled on the handler thread like every other event.
            post { onRunnerTerminated(current) }
        }
    }

    private fun onRunnerTerminated(current: Attempt) {
        // Nothing left to do if the attempt already finished.
        if (current.finished) return
        // A non-null failure means the executor died on its own; it becomes the end cause.
        val failure = current.runner.failure
        if (failure != null) {
            Log.e(TAG, "第 ${current.id} 次连接的执行器意外结束", failure)
            current.causes.onFailure("执行器意外结束：${failure.javaClass.simpleName}：${failure.message}")
        }
        // During teardown this may complete the finish; otherwise the runner ended unprompted and
        // teardown starts here.
        if (current.tearingDown) maybeFinish(current) else {
            apply(ConnectionSignal.StopRequested)
            teardown(current)
        }
    }

    /**
     * 幂等：这个会话的资源只拆一遍。有线会话隔 [LINK_DRAIN_MS] 再停，
     * [WIRED_STOP_TIMEOUT_MS] 内没结束就不再等。
     */
    internal fun teardown(current: Attempt) {
        if (current.tearingDown) return
        current.tearingDown = true
        // Cleared before anything closes, so sendInput stops submitting new input.
        current.inputReady = false
        MediaKeys.gone(current.keys)
        // Closing the runner is what lets watchTermination eventually report termination, which
        // maybeFinish requires.
        current.runner.close()
        current.audio.close()
        current.mic.close()
        // Under the same lock as prepareDecoder: the sink stops forwarding and the flow shows no
        // decoder before the decoder is taken out.
        val decoder = synchronized(current.decoderLock) {
            current.sink.target = null
            mutableDecoder.value = null
            current.videoDecoder.also { current.videoDecoder = null }
        }
        // Closed outside the lock.
        decoder?.close()
        current.wired?.let { wired ->
            if (!current.wiredEnded) {
                // The stop is delayed 200 ms and skipped if the wired session ended in the
                // meantime; its Ended state then reaches maybeFinish through onWiredState.
                handler.postDelayed({ if (!current.wiredEnded) wired.stop() }, LINK_DRAIN_MS)
                // A fallback after 15 s: the wired session is treated as ended, and a replug is
                // required if carInfo may have gone out.
                handler.postDelayed({
                    if (!current.finished && !current.wiredEnded) {
                        Log.w(TAG, "有线会话 15 秒内没有结束，不再等（下次开始可能报「已有有线会话」）")
                        current.wiredEnded = true
                        current.replugRequired = current.carInfoMaybeSent
                        maybeFinish(current)
                    }
                }, WIRED_STOP_TIMEOUT_MS)
            }
        }
        // Usually returns early here; the runner-termination and wired-end events call it again
        // later.
        maybeFinish(current)
    }

    private fun maybeFinish(current: Attempt) {
        // Called from teardown, session and wired ends, runner termination and the timeout; only
        // the call that finds all conditions met finishes.
        if (current.finished || !current.tearingDown || !current.runner.isTerminated) return
        if (current.wired != null && !current.wiredEnded) return
        current.finished = true
        // Cleared only if this is still the current attempt, so a stale finish cannot drop a newer
        // one.
        if (attempt == current) {
            attempt = null
            inputTarget = null
        }
        val cause = current.causes.result()
        // replug：这次插入已经用过，要拔线才能再连；keepConnecting：还要接着连。
        val replug = current.replugRequired && !current.replugSatisfied
        // A user stop never sets keepConnecting, even if carInfo went out, so the user is not
        // asked to replug after pressing stop.
        val keepConnecting = connectionWanted && current.replugRequired && cause !is EndCause.UserStop
        val note = when {
            !current.replugRequired -> "没发过 carInfo"
            replug -> "这次插入已经用过，要拔线等 5 秒再插"
            else -> "手机已经拔下够久，可以直接再插"
        }
        Log.i(TAG, "第 ${current.id} 次连接已收尾：$cause；$note")
        // Armed with the current presence, so the gate knows whether the phone still has to be
        // unplugged.
        if (replug) gate.arm(SystemClock.elapsedRealtime(), phonePresent())
        if (!keepConnecting) connectionWanted = false
        apply(ConnectionSignal.AttemptFinished(cause, replug, keepConnecting))
        if (!keepConnecting) releaseForeground()
        else if (!replug) beginAttempt()
        // Starts polling only if the gate was armed just now or earlier and no poll is queued.
        ensureGatePolling()
    }

    // ------------------------------------------------------------------ USB 探测
    private fun gateOpen(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Presence is sampled only while the gate is armed; an unarmed gate is asked without a new
        // sample.
        if (gate.isArmed) gate.onPresence(phonePresent(), now)
        return gate.isOpen(now)
    }

    private fun ensureGatePolling() {
        if (gatePolling || !gate.isArmed) return
        gatePolling = true
        handler.post(gatePoll)
    }

    private fun phonePresent(): Boolean {
        val manager = usbManager ?: return false
        // 枚举偶尔抛异常：这时当作没插。
        return try {
            // Any device in one of PRESENT_MODES counts as a plugged phone.
            manager.deviceList.values.any { device -> UsbDescriber.phoneMode(device) in PRESENT_MODES }
        } catch (_: RuntimeException) {
            false
        }
    }

    // ------------------------------------------------------------------ 前台服务
    /** 已经要了就直接成功；起不了前台服务时撤回需求并返回 false。 */
    private fun requestForeground(): Boolean {
        // Repeat requests succeed without starting the service again.
        if (wantsForeground) return true
        wantsForeground = true
        return try {
            // The platform can refuse a foreground service start with a runtime exception; the
            // wish is then withdrawn.
            ContextCompat.startForegroundService(app, Intent(app, ConnectionService::class.java))
            true
        } catch (error: RuntimeException) {
            Log.e(TAG, "起不了前台服务", error)
            wantsForeground = false
            false
        }
    }

    private fun releaseForeground() {
        if (!wantsForeground) return
        wantsForeground = false
        // Listeners learn on the main thread that the foreground wish has gone, so the service can
        // stop itself.
        notifyHost()
    }

    /** 在主线程通知所有听者来读最新状态。 */
    private fun notifyHost() {
        mainHandler.post {
            for (listener in hostListeners) listener.onControllerChanged()
        }
    }

    // ------------------------------------------------------------------ 状态机镜像
    /** 只在 [handler] 线程改（[state] 只读给界面）；收束逻辑在 [ConnectionReducer]。 */
    internal fun apply(signal: ConnectionSignal) {
        val before = mutableState.value
        val next = ConnectionReducer.reduce(before, signal)
        // A signal that changes nothing causes no flow update, no reset and no notification.
        if (next == before) return
        mutableState.value = next
        // 输入刚就绪：触摸状态从头来。
        if (next.inputReady && !before.inputReady) {
            while (true) {
                val seen = mutableTouchResets.value
                if (mutableTouchResets.compareAndSet(seen, seen + 1)) break
            }
        }
        // Host listeners hear only phase or step changes; other fields are visible only through
        // state.
        if (next.phase != before.phase || next.step != before.step) {
            Log.i(TAG, "状态 ${before.phase}/${before.step} → ${next.phase}/${next.step}")
            notifyHost()
        }
    }

    // ------------------------------------------------------------------ 工具
    private fun toProgress(state: WiredState): WiredProgress? = when (state) {
        WiredState.Idle -> null
        WiredState.WaitingForPhone -> WiredProgress.WaitingForPhone
        WiredState.UsbDebuggingOn -> WiredProgress.UsbDebuggingOn
        is WiredState.WaitingForUsbPermission ->
            WiredProgress.WaitingForUsbPermission(state.stage == UsbStage.USB_NETWORK)
        WiredState.SendingCarInfo -> WiredProgress.SendingCarInfo
        is WiredState.WaitingForPhoneSwitch -> WiredProgress.WaitingForPhoneSwitch(state.slow)
        WiredState.OpeningNetwork -> WiredProgress.OpeningNetwork
        is WiredState.Connected -> WiredProgress.NetworkReady
        is WiredState.Ended -> WiredProgress.Ended(
            state.reason,
            state.replugRequired,
            state.detail,
        )
    }

    /** 控制监听找一个空闲端口。 */
    private fun pickControlPort(): Int = ServerSocket().use { socket ->
        socket.reuseAddress = true
        // Port 0 asks the system for any free port; the socket closes when use returns, and only
        // the port number is kept.
        socket.bind(InetSocketAddress(InetAddress.getByAddress(ByteArray(4)), 0))
        socket.localPort
    }

    /** 一次连接持有的一切。 */
    internal inner class Attempt(
        val id: Int,
        val identity: IdentityAssets,
        val config: ReceiverConfig,
        val permissionGraceMs: Long,
    ) {
        /**
         * Created before the session so frames can flow in; it gets a decoder target only once
         * prepareDecoder runs.
         */
        val sink = ForwardingSink()

        // 媒体键：收尾开始后不再发。
        val keys = MediaKeys.Target("有线 #$id") { key ->
            if (!tearingDown) {
                // Key presses go to the executor, which alone touches the session, and are dropped
                // once teardown begins.
                runner.submit { MediaKeys.sendNow("有线 #$id", key, session::sendInput) }
            }
        }

        /**
         * Audio focus changes are told to the phone through the executor and also forwarded to the
         * media-key target.
         */
        val audio: AudioOutput = AudioOutput(
            app,
            id,
            mediaFocusChanged = { focused -> MediaKeys.mediaFocus(keys, focused) },
            tellPhone = { change -> runner.submit { session.sendAudioFocus(change) } },
        )

        val mic = MicInput(app, id)

        /**
         * The session writes video into sink, audio into audio and reads from mic.
         */
        val session: ReceiverSession = ReceiverSession(config, sink, audio, mic)

        /**
         * Protocol events run onProtocolEvent on the executor thread, tagged with this attempt.
         */
        val runner: SocketRunner = SocketRunner(
            session,
            { event -> this@ConnectionController.onProtocolEvent(this@Attempt, event) },
            SocketRunner.Options(
                log = { Log.i(TAG_SESSION, "[$id] $it") },
                threadName = "OpenHC-Session-$id",
            ),
        )

        /**
         * Placed after runner and session so that both exist when the microphone callback is
         * attached.
         */
        init {
            mic.attach { bytes, done ->
                runner.submit { timestamp ->
                    done()
                    session.sendMicAudio(bytes, 0, bytes.size, timestamp)
                }
            }
        }

        val causes = EndCauseTracker()
        val switchAbsence = AbsenceTimer()
        val decoderLock = Any()
        val videoOptions = VideoPreferences(app).decoderOptions()

        /**
         * Volatile for readers off the handler thread; writes happen under decoderLock.
         */
        @Volatile
        var videoDecoder: VideoDecoder? = null
        var touchNegotiated = false
        var keyNegotiated = false

        /**
         * Volatile because sendInput reads it from whatever thread delivers input.
         */
        @Volatile
        var inputReady = false

        /**
         * These fields are read and written only on the handler thread.
         */
        var wired: WiredSession? = null
        var wiredEnded = false
        var replugRequired = false
        var replugSatisfied = false
        var waitingForSwitch = false
        var switchWatchRunning = false
        var carInfoMaybeSent = false
        var finished = false

        /**
         * Volatile because prepareDecoder and the media-key callback read it from other threads.
         */
        @Volatile
        var tearingDown = false
    }

    /** 解码器事件转回 [handler]，只对仍是当前连接的那一次生效。 */
    private inner class DecoderListener(private val attemptId: Int) : VideoDecoder.Listener {
        /**
         * Size changes from an older attempt's decoder are dropped by comparing ids.
         */
        override fun onVideoSizeChanged(width: Int, height: Int) = post {
            val current = attempt
            if (current != null && current.id == attemptId) apply(ConnectionSignal.VideoSize(width, height))
        }

        override fun onDecoderUnavailable(detail: String) = post {
            val current = attempt
            if (current != null && current.id == attemptId) {
                apply(ConnectionSignal.DecoderProblem(detail))
            }
        }
    }

    /** 把视频数据转给当前解码器；没有目标时丢掉。 */
    internal class ForwardingSink : AccessUnitSink {
        /**
         * Swapped by prepareDecoder and teardown; a unit arriving while it is null is dropped.
         */
        @Volatile
        var target: AccessUnitSink? = null

        override fun onAccessUnit(unit: AccessUnit) {
            target?.onAccessUnit(unit)
        }
    }

    companion object {
        private const val TAG = "OpenHC-Connection"
        private const val TAG_SESSION = "OpenHC-Session"

        private const val FOREGROUND_FAILED = "前台服务启动失败"

        private const val TRUST_DIR = "trust"

        private const val VPN_SESSION_NAME = "OpenHC"

        /**
         * Also passed to NearbySession.carInfo as the address the phone should reach.
         */
        const val CAR_IP = "192.168.66.150"

        /**
         * Each dotted part becomes one byte; for example 150 becomes the signed byte -106, which
         * InetAddress reads back as the unsigned value 150.
         */
        private val CAR_ADDRESS: Inet4Address =
            InetAddress.getByAddress(CAR_IP.split('.').map { it.toInt().toByte() }.toByteArray()) as Inet4Address

        /** 这些 USB 模式算作手机插着。 */
        private val PRESENT_MODES = setOf(PhoneUsbMode.NORMAL, PhoneUsbMode.USB_DEBUGGING, PhoneUsbMode.NCM)

        /** 收尾后有线会话最多等这么久结束（见 [teardown]）。 */
        private const val WIRED_STOP_TIMEOUT_MS = 15_000L

        /** 手机要拔下这么久，拔线门禁才开。 */
        private const val REPLUG_ABSENT_MS = 5_000L

        /** 门禁和拔线检查的轮询间隔。 */
        private const val GATE_POLL_MS = 500L

        /** 收尾后隔这么久再停有线会话。 */
        private const val LINK_DRAIN_MS = 200L

        /** 等执行器结束时每次等待的时长。 */
        private const val WATCH_SLICE_MS = 60_000L
    }
}
