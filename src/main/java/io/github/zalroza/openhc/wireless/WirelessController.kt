/*
 * Runs the whole wireless projection lifecycle, with every state change made on one worker
 * HandlerThread. Public entry points can be called from any thread and post to that worker. There,
 * begin() checks each precondition in turn and either records a block or hold, or builds an
 * Attempt. An Attempt connects a WirelessReceiverSession, through a WirelessRunnerBridge, to a
 * SocketRunner. A WirelessPlatformExecutor supplies RFCOMM, hotspot and direct-group resources,
 * and a ReconnectBeacon advertises over BLE. Protocol and platform events arrive on other threads
 * and are re-posted to the worker, where dispatch() feeds them to WirelessReducer to produce the
 * state flow. After teardown, maybeFinish clears the attempt only once the runner has terminated,
 * and afterAttempt then decides what comes next.
 */
package io.github.zalroza.openhc.wireless

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import io.github.zalroza.openhc.IdentityLoader
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.audio.AudioOutput
import io.github.zalroza.openhc.connection.BluetoothAddressPolicy
import io.github.zalroza.openhc.connection.BluetoothSource
import io.github.zalroza.openhc.connection.CarHome
import io.github.zalroza.openhc.connection.DeviceInfo
import io.github.zalroza.openhc.connection.DisplayArea
import io.github.zalroza.openhc.connection.DisplayPlan
import io.github.zalroza.openhc.connection.ResolutionChoice
import io.github.zalroza.openhc.connection.VideoClarity
import io.github.zalroza.openhc.connection.withClarity
import io.github.zalroza.openhc.core.common.identity.HostIdentity
import io.github.zalroza.openhc.core.hisight.AccessUnit
import io.github.zalroza.openhc.core.hisight.AccessUnitSink
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.core.nearby.BleAdvertisement
import io.github.zalroza.openhc.core.session.SessionEvent
import io.github.zalroza.openhc.core.session.SocketRunner
import io.github.zalroza.openhc.core.session.VideoParameters
import io.github.zalroza.openhc.core.session.WirelessEndReason
import io.github.zalroza.openhc.core.session.WirelessEvent
import io.github.zalroza.openhc.core.session.WirelessReceiverConfig
import io.github.zalroza.openhc.core.session.WirelessReceiverSession
import io.github.zalroza.openhc.core.session.WirelessRunnerBridge
import io.github.zalroza.openhc.input.MediaKeys
import io.github.zalroza.openhc.platform.bluetooth.BleBeacon
import io.github.zalroza.openhc.platform.bluetooth.BluetoothStatus
import io.github.zalroza.openhc.platform.bluetooth.RfcommClient
import io.github.zalroza.openhc.platform.bluetooth.RfcommServer
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.media.VideoDecoder
import io.github.zalroza.openhc.platform.wifi.CarHotspot
import io.github.zalroza.openhc.platform.wifi.CarHotspotSettings
import io.github.zalroza.openhc.platform.wifi.CarHotspotSwitch
import io.github.zalroza.openhc.platform.wifi.LocalHotspotOwner
import io.github.zalroza.openhc.platform.wifi.MacText
import io.github.zalroza.openhc.platform.wifi.WifiDirectGroupOwner
import io.github.zalroza.openhc.platform.wifi.WifiStatus
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.AudioPreferences
import io.github.zalroza.openhc.settings.ClarityPreferences
import io.github.zalroza.openhc.settings.MediaKeyPreferences
import io.github.zalroza.openhc.settings.WirelessNetworkPreferences
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.startup.BootStart
import io.github.zalroza.openhc.startup.BootStartPolicy
import io.github.zalroza.openhc.trust.FileTrustStore
import io.github.zalroza.openhc.trust.TrustStoreCorruptException
import io.github.zalroza.openhc.wifi.CarHotspotAuto
import io.github.zalroza.openhc.wifi.CarHotspotAutoPreferences
import io.github.zalroza.openhc.wifi.ScanPause

import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 无线连接的状态和动作；能不能开始无线连接的各项条件都在这里判断。
 */
class WirelessController(
    context: Context,
    private val wiredActive: () -> Boolean,
    private val wiredWaitingForPhone: () -> Boolean = { false },
    private val stopWiredWaiting: () -> Unit = {},
    private val resumeWiredWaiting: () -> Unit = {},
    private val phoneOnCable: () -> Boolean = { false },
) {

    companion object {
        private const val TAG = "OpenHC-Wireless"
        private const val TRUST_DIR = "trust"
        private const val CAR_HOTSPOT_MISSING =
            "无线方式选了「车机自带热点」，但还没在设置里填热点名和密码"
        private const val FOREGROUND_FAILED = "前台服务启动失败"
        /**
         * Added to the attempt id to form the AudioOutput id, so attempt 3 uses 1003.
         */
        private const val AUDIO_ID_BASE = 1000
        /**
         * Passed to ReconnectTriggers. The cooldown is committed in begin() at the moment a dial
         * actually starts, not when it is first considered.
         */
        private const val RECONNECT_COOLDOWN_MS = 60_000L
        /**
         * Bounds only the random starting beacon sequence to 0..255. Every later value comes from
         * BleAdvertisement.nextSequence.
         */
        private const val SEQUENCE_RANGE = 256
        // 把界面带到前台后等这么久再拨手机
        private const val SURFACE_WAIT_MS = 1_500L
        // 等执行器结束时每次等这么久
        private const val WATCH_SLICE_MS = 60_000L
    }

    // Holds the application context so a long-lived controller does not keep a UI context. The
    // given context is used only when applicationContext is null.
    private val app = context.applicationContext ?: context
    private val settings = AppSettings(app)

    // 状态都在这条工作线程上改
    private val worker = HandlerThread("OpenHC-Wireless").apply { start() }
    // Every post() and postDelayed block runs on this looper. That is why fields such as attempt,
    // userStopped and pendingAfterWired need no locking.
    private val handler = Handler(worker.looper)
    // Used only by notifyHost, so HostListener callbacks always arrive on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    // 信任记录放在不备份的目录
    private val trustDir: File by lazy { File(app.noBackupFilesDir, TRUST_DIR) }

    // Re-read on every access and null when the application is not OpenHcApp, so every caller uses
    // it null-safely.
    private val scanPause: ScanPause?
        get() = (app as? OpenHcApp)?.scanPause

    private val carHotspotAuto: CarHotspotAuto?
        get() = (app as? OpenHcApp)?.carHotspotAuto

    // Writable only inside the module. It is volatile so a read from any thread sees the latest
    // write.
    @Volatile
    var serviceInForeground = false
        internal set

    // True from requestForeground until releaseForeground or a start failure. onServiceDestroyed
    // relies on it to tell a system kill apart from a release made here.
    @Volatile
    var wantsForeground: Boolean = false
        private set

    // Written only by dispatch(), which runs each signal through WirelessReducer and skips writes
    // that leave the state equal.
    private val mutableState = MutableStateFlow(WirelessUiState())
    val state: StateFlow<WirelessUiState> = mutableState.asStateFlow()

    // Set in prepareDecoder and cleared in teardown, both under the attempt's decoderLock, so the
    // UI never holds a decoder the attempt has already dropped.
    private val mutableDecoder = MutableStateFlow<VideoDecoder?>(null)
    val decoder: StateFlow<VideoDecoder?> = mutableDecoder.asStateFlow()

    /** 输入就绪或触摸状态出错时 +1；界面据此清掉累积的触摸状态 */
    private val mutableTouchResets = MutableStateFlow(0)
    val touchResets: StateFlow<Int> = mutableTouchResets.asStateFlow()
    // Copy-on-write, so listeners can be added or removed from any thread while notifyHost
    // iterates on the main thread.
    private val hostListeners = CopyOnWriteArrayList<HostListener>()

    private val wirelessPrefs = WirelessPreferences(app)
    private val networkPrefs = WirelessNetworkPreferences(app)

    // The enabled lambda reads the preference at each call, so changing the setting takes effect
    // without rebuilding the restorer.
    internal val wifiRestore = WifiRestorer(
        context = app,
        handler = handler,
        settingEnabled = { networkPrefs.restoreWifiOnExit },
        log = { Log.i(TAG, it) },
    )

    private val triggers = ReconnectTriggers(cooldownMillis = RECONNECT_COOLDOWN_MS)

    // 是否为等手机的这次连接预热着本地热点
    private var hotspotStandby = false

    // Random start for the BLE sequence. Only nextBeaconSequence advances it, once per call from
    // the beacon.
    private var beaconSequence = SecureRandom().nextInt(SEQUENCE_RANGE)
    // At most one attempt exists at a time. begin() returns at once while this is set, and only
    // maybeFinish clears it.
    private var attempt: Attempt? = null
    // Pre-incremented in begin(), so the first attempt is id 1. DecoderListener compares ids to
    // drop callbacks from decoders of earlier attempts.
    private var attemptCounter = 0

    // Volatile because sendInput reads it from any thread. It is set together with attempt and
    // cleared together with it in maybeFinish.
    @Volatile
    private var inputTarget: Attempt? = null

    // Set by stop(). It is cleared when begin() runs or when a known phone's Bluetooth
    // disconnects. While set, refreshIdleStatus turns READY into PAUSED_BY_USER and dialFromUi
    // declines to dial.
    private var userStopped = false
    // Remembered from the last finished attempt and handed to wifiRestore when the hotspot standby
    // ends.
    private var lastEndByUser = false

    // Lets onWiredChanged ignore repeated notifications that carry the same wired state.
    // refreshIdleStatus also resyncs it.
    private var lastWiredActive = false
    private var waitingForUi = false  // 等界面带到前台期间挡住重复拨
    private var autoRetry: Runnable? = null

    // A dial deferred until the wired side stops waiting for a cable.
    private class PendingReconnect(val address: String, val why: String)

    // Set in beginReconnect after asking wired waiting to stop. It is consumed exactly once by
    // onWiredChanged on the next unplugged transition.
    private var pendingAfterWired: PendingReconnect? = null

    @Volatile
    var autoRetryPending: Boolean = false
        private set

    init {
        // 蓝牙打开后重新看一遍自动连接条件
        val bluetoothStateReceiver = object : BroadcastReceiver() {
            // Runs on the main thread, so the refresh is posted to the worker. The Int.MIN_VALUE
            // default means an intent without the extra never matches STATE_ON.
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null &&
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE) == BluetoothAdapter.STATE_ON
                ) {
                    post { refreshIdleStatus("蓝牙打开了") }
                }
            }
        }
        // A registration failure is only logged. The controller keeps working without the
        // automatic refresh when Bluetooth turns on.
        try {
            ContextCompat.registerReceiver(
                app,
                bluetoothStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED,
            )
        } catch (e: RuntimeException) {
            Log.w(TAG, "注册不了蓝牙开关的广播：${e.message}")
        }
        // Brings the Bluetooth connection receiver in line with the current preferences as soon as
        // the worker starts.
        handler.post { syncBluetoothReceiver() }
    }

    // Reads a single snapshot of the state flow, so these getters are usable from any thread.
    val isActive: Boolean get() = state.value.active

    val blocksWired: Boolean
        get() = ReconnectPolicy.blocksWired(state.value)

    val phoneOnWireless: Boolean
        get() = ReconnectPolicy.phoneOnWireless(state.value)

    private class ReconnectTarget(val address: String, val name: String)

    fun interface HostListener {
        /** 在主线程调用 */
        fun onControllerChanged()
    }

    ////
    // 用户操作（任何线程都行）

    /** 界面上的「开始」 */
    fun start() = post {
        // A second start while an attempt exists is ignored. A pending automatic retry is
        // cancelled before the manual begin.
        if (attempt != null) return@post
        cancelAutoRetry()
        // 最近用的手机蓝牙连着车机就同时拨它
        begin(Kind.MANUAL, dial = manualDialTarget())
    }

    // 「开始」时同时要拨的手机：最近那台手机的蓝牙连着车机、读得到名字才拨，否则只等扫码
    private fun manualDialTarget(): ReconnectTarget? {
        // Returns null on any missing piece: no remembered phone, no adapter, a connection state
        // that is not confirmed true (unknown counts as no), or an unreadable or blank name.
        val address = wirelessPrefs.lastPhone ?: return null
        val adapter = BluetoothStatus.adapter(app) ?: return null
        if (phoneConnected(adapter, address) != true) return null
        return ReconnectTarget(address, phoneName(adapter, address) ?: return null)
    }

    /** 界面上的「停止」 */
    fun stop() = post {
        // StopRequested is dispatched even when idle so the UI state updates. With no attempt,
        // only the foreground claim is dropped.
        val current = attempt
        dispatch(WirelessSignal.StopRequested)
        if (current == null) {
            releaseForeground()
            return@post
        }
        Log.i(TAG, "用户停止第 ${current.id} 次无线连接")
        // Keeps later UI-driven dials off until the phone's Bluetooth reconnects or disconnects.
        userStopped = true
        current.stopReason = StopReason.USER
        current.causes.onUserStop()
        // The attempt stays in place until the runner terminates. maybeFinish then records USER as
        // the stop reason for afterAttempt.
        teardown(current)
    }

    /** 界面回到前台：重新看一遍条件，合适就拨最近那台手机 */
    fun onAppForeground() = post {
        dialFromUi("界面回到前台")
        // Re-warms the hotspot on return to the foreground. syncHotspotStandby only acts when
        // standby changes, so it would not redo this on its own.
        if (hotspotStandby) warmHotspot()
    }

    fun onSilentBoot() = post {
        refreshIdleStatus("开机静默连接")
    }

    /** 有线插拔：插上就让路，拔下就按优先级接回去 */
    fun onWiredChanged() = post {
        val wired = wiredActive()
        // Only a real change of wired state continues past this point.
        if (wired == lastWiredActive) return@post
        lastWiredActive = wired

        if (wired) {
            // Plugging in stops only an AUTO attempt that is still waiting. The attempt remains
            // set until it finishes, so the hold below applies only when nothing was running.
            yieldWaiting("有线连接开始了")
            if (attempt == null) {
                setAutoHold(AutoHold.WIRED_ACTIVE)
                releaseForeground()
            }
            return@post
        }

        // 拔下来：先接着拨之前为有线挂起的那次
        pendingAfterWired?.let {
            pendingAfterWired = null
            Log.i(TAG, "有线已经停下，接着拨手机（${it.why}）")
            beginReconnect(it.address, it.why, preemptWired = false, resumeWiredAfter = true)
            return@post
        }
        refreshIdleStatus("有线连接结束了")
    }

    /** 给有线让路：还在等手机连上的无线连接停下；[plugged] 时不论哪种连接都让 */
    fun yieldToWired(plugged: Boolean = false) = post {
        // When a phone is actually plugged in, anyKind also stops MANUAL or RECONNECT attempts
        // that are still waiting for the phone.
        yieldWaiting(if (plugged) "插上了手机" else "有线要开始", anyKind = plugged)
    }

    fun onSettingsClosed() = post {
        if (attempt == null) dialFromUi("从设置页回来")
    }

    /**
     * 「只用数据线连接」开关变了。开了：还在等手机连上的无线连接停掉，已连上的不动；
     * 关了：重新看一遍自动连接条件。
     */
    fun onWiredOnlyChanged() = post {
        // Syncs the Bluetooth receiver first, because the wired-only switch also decides whether
        // Bluetooth connections are listened to.
        syncBluetoothReceiver()
        cancelAutoRetry()

        if (wirelessPrefs.wiredOnly) {
            val current = attempt
            // An attempt whose phone is already seen, or that is already tearing down, is left
            // running. With such an attempt, only the receiver sync and retry cancel happen.
            if (current != null && isWaiting(current)) {
                Log.i(TAG, "打开了只用数据线连接，停止第 ${current.id} 次无线连接（手机还没连上）")
                current.stopReason = StopReason.AUTO_OFF
                current.causes.onUserStop()
                dispatch(WirelessSignal.StopRequested)
                teardown(current)
            } else if (current == null) {
                setAutoHold(AutoHold.WIRED_ONLY)
                releaseForeground()
            }
            return@post
        }

        refreshIdleStatus("关掉了只用数据线连接")
    }

    fun onConnectOnBluetoothChanged() = post {
        syncBluetoothReceiver()
        refreshIdleStatus("切了自动连接手机")
    }

    /** 手机系统蓝牙连上 / 断开车机 */
    fun onPhoneBluetooth(connected: Boolean, address: String) = post {
        // Bluetooth connection events are ignored unless auto-connect on Bluetooth is on and
        // wired-only is off, per BluetoothTrigger.listens.
        if (!BluetoothTrigger.listens(
                connectOnBluetooth = wirelessPrefs.connectOnBluetooth,
                wiredOnly = wirelessPrefs.wiredOnly,
            )
        ) {
            return@post
        }
        if (connected) onPhoneBluetoothConnected(address) else onPhoneBluetoothDisconnected(address)
    }

    fun reportBlocked(notice: WirelessNotice) = post {
        // An external block report is shown only when idle, so it never overrides a running
        // attempt's state.
        if (attempt == null) block(notice)
    }

    /**
     * 「信任记录损坏」的处理：旧记录改名留在磁盘，立刻重新开始——之后手机得重新配对。
     * 改不了名就不开始。
     */
    fun resetTrustStoreAndStart() = post {
        // Ignored while an attempt exists, so the trust store is never moved out from under a
        // running session.
        if (attempt != null) return@post

        try {
            // setAside gets the current wall-clock time and returns the moved file, or null, in
            // which case nothing is logged. An IOException leaves the store in place and blocks
            // the start.
            FileTrustStore.setAside(trustDir, System.currentTimeMillis())?.let {
                Log.w(TAG, "损坏的配对记录已改名留存为 ${it.name}，之后手机要重新配对")
            }
        } catch (e: IOException) {
            block(WirelessNotice.TrustStoreUnavailable(e.message ?: e.javaClass.simpleName))
            return@post
        }
        cancelAutoRetry()
        begin(Kind.MANUAL)
    }

    ////
    // 输入

    fun sendInput(input: HiSightInput) {
        // Callable from any thread. Input arriving before PlayAccepted sets inputReady is dropped
        // silently.
        val target = inputTarget ?: return
        if (!target.inputReady) return

        // The input is serialised onto the runner's thread together with all other bridge calls.
        target.runner.submit {
            try {
                target.bridge.sendInput(input)
            } catch (e: IllegalStateException) {
                Log.d(TAG, "触摸状态对不上，清掉重来：${e.message}")
                // Bumping touchResets tells the UI to drop its accumulated touch state. Both catch
                // branches return an empty list, so a rejected input still yields a result.
                mutableTouchResets.update { it + 1 }
                emptyList()
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "触摸不合法，丢弃：${e.message}")
                emptyList()
            }
        }
    }

    fun addHostListener(listener: HostListener) {
        hostListeners += listener
    }

    fun removeHostListener(listener: HostListener) {
        hostListeners -= listener
    }

    ////
    // 前台服务

    /** 前台服务起不来：没有连接就登记原因，有连接就结束它 */
    fun onServiceStartFailed(message: String) = post {
        // The flag is cleared first so a later onServiceDestroyed does not treat this as a system
        // kill.
        wantsForeground = false

        // Captured before cancelAutoRetry clears the retry, so it reflects whether automatic
        // connecting was pending.
        val autoPending = autoRetry != null || state.value.autoReconnect
        cancelAutoRetry()

        val current = attempt
        if (current == null) {
            if (autoPending) setAutoHold(AutoHold.FOREGROUND_UNAVAILABLE)
            else block(WirelessNotice.StartFailed(message))
            return@post
        }
        // An AUTO attempt is stopped as SERVICE_GONE, so afterAttempt records
        // FOREGROUND_UNAVAILABLE instead of surfacing an error.
        if (current.kind == Kind.AUTO) {
            Log.w(TAG, "前台服务起不来（$message），放弃这次等待，界面回到前台时再试")
            current.stopReason = StopReason.SERVICE_GONE
            current.causes.onUserStop()
            dispatch(WirelessSignal.StopRequested)
            teardown(current)
            return@post
        }

        // Manual and reconnect attempts record the message as a failure cause, so it shows up in
        // the finished result.
        current.causes.onFailure(message)
        dispatch(WirelessSignal.StopRequested)
        teardown(current)
    }

    /** 前台服务被系统结束。只在还想要前台时才动作：自己释放前台时已经先清了标记。 */
    fun onServiceDestroyed() = post {
        // releaseForeground clears wantsForeground before the service goes away, so a destroy seen
        // with the flag still set was not requested here.
        if (!wantsForeground) return@post

        Log.w(TAG, "前台服务被系统结束，停止无线连接")
        wantsForeground = false
        cancelAutoRetry()

        val current = attempt ?: return@post
        dispatch(WirelessSignal.StopRequested)
        current.stopReason = StopReason.SERVICE_GONE
        current.causes.onUserStop()
        teardown(current)
    }

    ////
    // 启动

    private fun begin(
        kind: Kind,
        bluetoothTrigger: String? = null,
        reconnect: ReconnectTarget? = null,
        resumeWiredAfter: Boolean = false,
        dial: ReconnectTarget? = null,
    ) {
        if (attempt != null) return
        // Any begin, automatic or not, lifts the earlier user stop.
        userStopped = false

        // Both helpers are told to recover before any precondition check, including when the
        // attempt ends up blocked.
        scanPause?.recover("开始无线连接")
        carHotspotAuto?.recover("开始无线连接")

        if (wirelessPrefs.wiredOnly) {
            blocked(kind, WirelessNotice.WiredOnly, AutoHold.WIRED_ONLY)
            return
        }

        if (wiredActive()) {
            blocked(kind, WirelessNotice.WiredActive, AutoHold.WIRED_ACTIVE)
            return
        }

        if (!WirelessNetworkPlan.hotspotSupported(Build.VERSION.SDK_INT)) {
            blocked(kind, WirelessNotice.HotspotUnsupported, AutoHold.HOTSPOT_UNSUPPORTED)
            return
        }

        // Invalid identity maps to the same hold as missing identity. Only the notice shown to the
        // user differs.
        val assets = when (val result = IdentityLoader.load(app)) {
            is IdentityLoader.Result.Loaded -> result.assets
            IdentityLoader.Result.Missing -> {
                blocked(kind, WirelessNotice.IdentityMissing, AutoHold.IDENTITY_MISSING)
                return
            }
            is IdentityLoader.Result.Invalid -> {
                blocked(kind, WirelessNotice.IdentityInvalid(result.reason), AutoHold.IDENTITY_MISSING)
                return
            }
        }

        // 无线优先用系统报的真实蓝牙地址，手填的只用于有线
        val bluetooth = BluetoothAddressPolicy.chooseForWireless(
            DeviceInfo.systemBluetoothAddress(),
            settings.manualBluetoothAddress,
        )
        val bluetoothAddress = bluetooth.address
            ?: run {
                blocked(kind, WirelessNotice.BluetoothAddressMissing, AutoHold.BLUETOOTH_ADDRESS_MISSING)
                return
            }
        val manualAddress = BluetoothAddressPolicy.normalize(settings.manualBluetoothAddress)
        if (bluetooth.source == BluetoothSource.SYSTEM_PROPERTY &&
            manualAddress != null && manualAddress != bluetoothAddress
        ) {
            Log.i(TAG, "手填的蓝牙地址和系统里读到的不同：无线用系统里的真实地址，手填的只用于有线")
        }
        // Checked only for a manually entered address. It is passed to AttemptStarted so the UI
        // can warn that scanning may do nothing.
        val locallyAdministered = bluetooth.source == BluetoothSource.MANUAL &&
            BluetoothAddressPolicy.isLocallyAdministered(bluetoothAddress)
        if (locallyAdministered) {
            Log.w(
                TAG,
                "读不到系统里的蓝牙地址，用的是手填的；它像是编出来的地址，不是车机真实地址时扫码后不会有反应",
            )
        }

        val adapter = BluetoothStatus.adapter(app)
        // A device with no adapter uses the BLUETOOTH_OFF hold. The notice still distinguishes it
        // as unsupported.
        if (adapter == null) {
            blocked(kind, WirelessNotice.BluetoothUnsupported, AutoHold.BLUETOOTH_OFF)
            return
        }
        if (BluetoothStatus.state(adapter) != BluetoothStatus.State.ON) {
            blocked(kind, WirelessNotice.BluetoothOff, AutoHold.BLUETOOTH_OFF)
            return
        }

        // Read here only for the start log line.
        val wifi = WifiStatus.read(app)

        val missing = WirelessPermissions.missing(Build.VERSION.SDK_INT) { granted(it) }
        if (missing.isNotEmpty()) {
            // permanently is false because this runs on the worker and cannot prompt the user
            // itself.
            blocked(
                kind,
                WirelessNotice.PermissionsDenied(missing, permanently = false),
                AutoHold.PERMISSIONS_MISSING,
            )
            return
        }

        val trustStore = try {
            FileTrustStore.open(trustDir)
        } catch (e: TrustStoreCorruptException) {
            blocked(kind, WirelessNotice.TrustStoreCorrupt(e.message.orEmpty()), AutoHold.START_FAILED)
            return
        } catch (e: IOException) {
            blocked(kind, WirelessNotice.TrustStoreUnavailable(e.message ?: e.javaClass.simpleName), AutoHold.START_FAILED)
            return
        }

        // 不是手动开始的，没有配对过的手机就不等
        if (kind != Kind.MANUAL && trustStore.peerCount == 0) {
            blocked(kind, WirelessNotice.StartFailed("没有配对过的手机"), AutoHold.NO_PAIRED_PHONE)
            return
        }

        val fullScreen = settings.fullScreen
        // An IllegalArgumentException from the display plan becomes a START_FAILED block instead
        // of escaping the worker.
        val displaySettings = try {
            DisplayPlan.resolve(
                screen = DisplayArea.screenFor(app, fullScreen),
                resolution = ResolutionChoice.Auto,
                fpsSetting = settings.fps,
                uiScalePercent = settings.uiScalePercent,
            )
        } catch (e: IllegalArgumentException) {
            blocked(kind, WirelessNotice.StartFailed("屏幕参数不对：${e.message}"), AutoHold.START_FAILED)
            return
        }
        // Applied only after the plan resolved, so a failed resolve leaves the active full-screen
        // flag as it was.
        DisplayArea.activeFullScreen = fullScreen
        Log.i(TAG, "画布 ${displaySettings.width}x${displaySettings.height}（全屏${if (fullScreen) "开" else "关"}）")

        val clarity = ClarityPreferences(app).clarity

        val audioSettings = AudioPreferences(app).toSettings()

        // 车机主动回连不发广播；等手机回连的发不了广播就不进入等待
        val beacon = if (kind == Kind.RECONNECT) {
            null
        } else {
            beaconPlan(kind, adapter)
                .let { options ->
                    if (kind == Kind.AUTO && options == null) {
                        blocked(kind, WirelessNotice.StartFailed("发不了 BLE 广播"), AutoHold.ADVERTISING_UNSUPPORTED)
                        return
                    }
                    options
                }
        }

        // Config validation can throw IllegalArgumentException, which becomes a START_FAILED
        // block.
        val config = try {
            val preferences = MediaKeyPreferences(app)
            WirelessReceiverConfig(
                identity = assets,
                bluetoothAddress = bluetoothAddress,
                display = displaySettings.withClarity(clarity),
                trustStore = trustStore,
                touchInput = true,
                mediaKeyInput = preferences.enabled,
                timeouts = WirelessNetworkPlan.timeouts(),
                audio = audioSettings,
            )
        } catch (e: IllegalArgumentException) {
            blocked(kind, WirelessNotice.StartFailed("配置不合法：${e.message}"), AutoHold.START_FAILED)
            return
        }

        // Foreground is requested before the car-hotspot check below. That block goes through
        // blocked(), which releases the claim again.
        if (!requestForeground()) {
            blocked(kind, WirelessNotice.StartFailed(FOREGROUND_FAILED), AutoHold.FOREGROUND_UNAVAILABLE)
            return
        }

        // 填了车机热点就让手机加入它，没填走 WiFi 直连组或本地热点
        val carHotspotSettings = wirelessPrefs.carHotspotSettings()
        // Choosing the car hotspot without a stored name and password is treated as a start
        // failure, not a fallback to another network.
        if (wirelessPrefs.carHotspot && carHotspotSettings == null) {
            blocked(kind, WirelessNotice.StartFailed(CAR_HOTSPOT_MISSING), AutoHold.START_FAILED)
            return
        }

        cancelAutoRetry()

        // Direct group applies only when no car hotspot is configured. Auto-open applies only when
        // one is.
        val directGroup = carHotspotSettings == null && wirelessPrefs.usesWifiDirect
        val carHotspotAutoOpen = carHotspotSettings != null && CarHotspotAutoPreferences(app).enabled
        val current = Attempt(
            id = ++attemptCounter,
            kind = kind,
            config = config,
            adapter = adapter,
            host = assets.host,
            beaconOptions = beacon,
            bluetoothTrigger = bluetoothTrigger,
            reconnect = reconnect,
            resumeWiredAfter = resumeWiredAfter,
            directGroup = directGroup,
            carHotspot = carHotspotSettings,
            carHotspotAutoOpen = carHotspotAutoOpen,
            dial = dial,
        )
        // Set before the runner starts, so events from the new attempt pass the identity checks in
        // the event handlers.
        attempt = current
        // 冷却期从拨出去开始算
        (reconnect ?: dial)?.let { triggers.commitDial(it.address, SystemClock.elapsedRealtime()) }
        // Set now, but sendInput still drops everything until PlayAccepted sets the attempt's
        // inputReady flag.
        inputTarget = current

        // Only the first four characters of the deviceId are logged, and dialled addresses go
        // through MacText.mask.
        Log.i(TAG, "第 ${current.id} 次无线连接（${when (kind) {
            Kind.AUTO -> "等已配对的手机回连"
            Kind.RECONNECT -> "车机主动回连"
            Kind.MANUAL -> "用户开始"
        }}）：蓝牙地址来源 ${bluetooth.source}，deviceId ${config.deviceId.take(4)}…，" +
            "画布 ${displaySettings.width}x${displaySettings.height}@${displaySettings.fps} dpi ${displaySettings.dpi}（界面大小 " +
            "${settings.uiScalePercent}%），系统 ${Build.VERSION.SDK_INT}，$wifi，" +
            "已配对手机 ${trustStore.peerCount} 台，声音 ${audioSettings ?: "关"}，" +
            "手机加入的网络 ${when {
                carHotspotSettings != null ->
                    "车机自带热点（$carHotspotSettings${if (carHotspotAutoOpen) "，自动打开" else ""}）"
                directGroup -> "WiFi 直连组"
                else -> "本地热点"
            }}，" +
            "广播 ${beacon?.let {
                "开（重新发布 ${it.republishMillis / 1000} 秒，GATT ${if (it.gatt) "开" else "关"}" +
                    (if (it.declareRandomAddress) "，声明随机地址" else "") + "）"
            } ?: "不发"}" +
            (dial?.let { "，同时车机拨手机（${MacText.mask(it.address)}）" } ?: ""))
        Log.i(TAG, "第 ${current.id} 次无线连接的清晰度：${clarity.key}，" +
            "声明码率 ${VideoClarity.describe(config.display.bitrate)}")

        // Clears any idle hold, because a running attempt replaces it.
        setAutoHold(null)
        dispatch(
            WirelessSignal.AttemptStarted(
                current.id,
                locallyAdministered,
                kind == Kind.AUTO,
                directGroup,
            ),
        )

        // Starts the runner first, then a watcher thread that posts onRunnerTerminated once the
        // runner ends.
        current.runner.start()
        watchTermination(current)
    }

    // Binds the attempt id, so CarHotspotAuto receives open and close tagged with the attempt
    // that asked. Returns null without CarHotspotAuto, and then the car hotspot gets no auto
    // toggle.
    private fun hotspotSwitch(id: Int): CarHotspotSwitch? = carHotspotAuto?.let { HotspotSwitch(it, id) }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED

    // Shows the notice to the user and gives up the foreground claim. It is used for manual starts
    // and for direct reports.
    private fun block(notice: WirelessNotice) {
        Log.w(TAG, "无线连接不能开始：$notice")
        dispatch(WirelessSignal.Blocked(notice))
        releaseForeground()
    }

    /**
     * 条件不够：手动开始把原因显示给用户，自动的只登记停在哪，
     * 条件一变就在 [refreshIdleStatus] 里再看一遍。
     */
    private fun blocked(kind: Kind, notice: WirelessNotice, hold: AutoHold) {
        // Manual starts show the reason. Automatic ones only record a hold, which
        // refreshIdleStatus re-evaluates later.
        if (kind == Kind.MANUAL) return block(notice)
        Log.i(TAG, "自动回连这次不进入等待：$hold（$notice）")
        setAutoHold(hold)
        releaseForeground()
    }

    /** 等手机回连时发的广播；返回 null 表示这次不发 */
    private fun beaconPlan(kind: Kind, adapter: android.bluetooth.BluetoothAdapter): ReconnectBeacon.Options? {
        // Returns null when advertise permissions are missing or the adapter reports no BLE
        // advertising support.
        if (kind == Kind.RECONNECT) return null

        val missingAdvertise = WirelessPermissions
            .advertise(Build.VERSION.SDK_INT)
            .filterNot(::granted)
        if (missingAdvertise.isNotEmpty()) {
            Log.i(TAG, "没有蓝牙广播权限，这次不发广播（${if (kind == Kind.AUTO) "不进入等待" else "只能扫码"}）")
            return null
        }

        val support = BleBeacon.support(adapter)
        if (support !is BleBeacon.Support.Available) {
            Log.w(TAG, "这台车机发不了 BLE 广播：$support，已配对的手机不能自动回连，只能扫码")
            return null
        }

        // The republish interval is stored in seconds, so 30 becomes 30_000 ms.
        return ReconnectBeacon.Options(
            gatt = wirelessPrefs.gattServer,
            republishMillis = wirelessPrefs.republishSeconds * 1_000L,
            declareRandomAddress = wirelessPrefs.declareRandomAddress,
        )
    }

    ////
    // 空闲时的自动连接

    /** 没有连接时把条件重新看一遍写给界面，并放开前台 */
    private fun refreshIdleStatus(why: String) {
        // A no-op while an attempt exists, because the attempt's own state takes priority over
        // idle holds.
        if (attempt != null) return
        lastWiredActive = wiredActive()
        var idle = ReconnectPolicy.hold(reconnectConditions())
        if (idle == AutoHold.READY && userStopped) idle = AutoHold.PAUSED_BY_USER
        // Logs only on change, but always dispatches. dispatch drops signals that leave the state
        // equal.
        if (idle != state.value.autoHold) {
            Log.i(TAG, "自动连接手机（$why）：$idle")
        }
        setAutoHold(idle)
        releaseForeground()
    }

    /** 界面可见时：最近那台手机的蓝牙没确定断开，就由车机主动拨它 */
    private fun dialFromUi(why: String) {
        // Refreshes idle status first. The dial itself also requires auto-connect on, wired-only
        // off, no attempt and no pending UI wait.
        refreshIdleStatus(why)
        if (attempt != null || waitingForUi || !wirelessPrefs.connectOnBluetooth || wirelessPrefs.wiredOnly) {
            return
        }
        // 点过「停止」后只有手机蓝牙重新连上车机才再拨
        if (userStopped) {
            Log.i(TAG, "点过停止，回到界面不自动拨；手机蓝牙重新连上车机时再拨（$why）")
            return
        }

        val address = wirelessPrefs.lastPhone ?: return

        val adapter = BluetoothStatus.adapter(app)
        // A three-way result: false skips the dial, true allows pre-empting wired waiting, and
        // null (unknown) dials only when wired is idle and without pre-empting.
        val bluetooth = adapter?.let { phoneConnected(it, address) }
        if (bluetooth == false) {
            Log.i(TAG, "最近那台手机的蓝牙没连着车机，不拨（$why）")
            return
        }
        if (bluetooth == null && wiredActive()) {
            Log.i(TAG, "查不到手机蓝牙连没连着、有线在进行：不拨（$why）")
            return
        }

        val now = SystemClock.elapsedRealtime()
        // ReconnectTriggers decides, given the known phones and the current time, whether this
        // address is dialled or skipped with a reason.
        when (val decision = triggers.onUiShown(address, wirelessPrefs.knownPhones, now)) {
            is ReconnectTriggers.Decision.Dial -> beginReconnect(
                decision.address,
                "$why（手机蓝牙${if (bluetooth == true) "连着" else "连没连着查不到"}）",
                preemptWired = bluetooth == true,
            )
            is ReconnectTriggers.Decision.Skip -> Log.i(TAG, "不自动拨（$why）：${decision.reason}")
        }
    }

    private fun onPhoneBluetoothConnected(address: String) {
        Log.i(TAG, "手机蓝牙连上了车机（${MacText.mask(address)}）")
        val now = SystemClock.elapsedRealtime()
        // A real Bluetooth connection always asks to pre-empt a wired side that is waiting for a
        // cable.
        when (val decision = triggers.onBluetoothConnected(address, wirelessPrefs.knownPhones, now)) {
            is ReconnectTriggers.Decision.Dial -> beginReconnect(
                decision.address,
                "手机蓝牙连上了",
                preemptWired = true,
            )
            is ReconnectTriggers.Decision.Skip -> Log.i(TAG, "手机蓝牙连上了，不拨：${decision.reason}")
        }
    }

    /** 已知手机的蓝牙断开后撤销「点过停止」 */
    private fun onPhoneBluetoothDisconnected(address: String) {
        // The disconnect is always reported to the triggers. The stop flag is lifted only for a
        // remembered phone, matched without regard to case.
        triggers.onBluetoothDisconnected(address)
        if (userStopped && wirelessPrefs.knownPhones.any { it.equals(address, ignoreCase = true) }) {
            userStopped = false
            refreshIdleStatus("手机蓝牙断开了")
        }
    }

    /** 车机主动拨这台手机 */
    fun reconnectPhone(address: String, why: String) = post {
        // Public entry that always asks to pre-empt wired waiting.
        beginReconnect(address, why, preemptWired = true)
    }

    private fun beginReconnect(
        address: String,
        why: String,
        preemptWired: Boolean,
        resumeWiredAfter: Boolean = false,
    ) {
        // 没拨成时让之前为这次停下的有线回去等插线
        fun giveUp() {
            if (resumeWiredAfter) {
                Log.i(TAG, "这次没拨成，让有线回到等插线")
                resumeWiredWaiting()
            }
        }

        // A pending UI wait counts as busy, so a second trigger inside the 1.5 s window is
        // dropped.
        if (attempt != null || waitingForUi) {
            Log.i(TAG, "已经有连接在进行或在等界面，不拨手机（$why）")
            return
        }

        // forDial ignores the auto-connect switch, wired state, phone count and overlay
        // permission. Only the remaining conditions can block here.
        val hold = ReconnectPolicy.hold(reconnectConditions(forDial = true))
            .takeIf { it != AutoHold.READY }
        if (hold != null) {
            Log.i(TAG, "不拨手机（$why）：$hold")
            setAutoHold(hold)
            giveUp()
            return
        }

        if (wiredActive()) {
            // The dial is parked in pendingAfterWired and wired waiting is stopped. onWiredChanged
            // picks the dial up once wired reports inactive.
            if (preemptWired && wiredWaitingForPhone()) {
                Log.i(TAG, "有线在等插线：请它先停下，改为车机主动拨手机（$why）")
                pendingAfterWired = PendingReconnect(address, why)
                stopWiredWaiting()
                return
            }
            Log.i(TAG, "有线连接在进行，不拨手机（$why）")
            setAutoHold(AutoHold.WIRED_ACTIVE)
            return
        }
        if (phoneOnCable()) {
            Log.i(TAG, "手机插着数据线，有线优先，不拨手机（$why）")
            giveUp()
            return
        }

        val adapter = BluetoothStatus.adapter(app)
        val name = adapter?.let { phoneName(it, address) }
        // The phone's Bluetooth name is required because the reconnect target carries it into
        // session.startReconnect.
        if (name == null) {
            Log.i(TAG, "${if (adapter == null) "车机没有蓝牙" else "读不到这台手机的蓝牙名"}，不拨（$why）")
            giveUp()
            return
        }

        cancelAutoRetry()
        val target = ReconnectTarget(address, name)
        // When the UI is already visible, the dial starts immediately. Otherwise the UI is brought
        // forward and the dial waits SURFACE_WAIT_MS.
        if (!surfaceUi(why)) {
            Log.i(TAG, "车机主动拨手机（${MacText.mask(address)}）：$why")
            begin(Kind.RECONNECT, reconnect = target, resumeWiredAfter = resumeWiredAfter)
            // begin() can still block on its own checks. An empty attempt afterwards means wired
            // waiting is handed back.
            if (attempt == null) giveUp()
            return
        }

        Log.i(TAG, "车机主动拨手机（${MacText.mask(address)}）：$why；界面带到前台 ${SURFACE_WAIT_MS} 毫秒后再拨")
        waitingForUi = true
        // Runs outside post(), so it calls syncHotspotStandby itself at the end.
        handler.postDelayed({
            waitingForUi = false
            if (attempt != null) {
                Log.i(TAG, "等界面时已经有连接在进行，不拨了")
            } else if (!uiVisible()) {
                Log.i(TAG, "界面没能打开（多半缺悬浮窗权限或被系统拦了），这次不拨：开不了热点")
                setAutoHold(AutoHold.UI_NOT_SHOWN)
                giveUp()
            } else {
                begin(Kind.RECONNECT, reconnect = target, resumeWiredAfter = resumeWiredAfter)
                if (attempt == null) giveUp()
            }
            syncHotspotStandby()
        }, SURFACE_WAIT_MS)
    }

    // Counts as visible when the application is not OpenHcApp or reports no visibility, so no
    // surfacing wait happens there.
    private fun uiVisible(): Boolean =
        (app as? OpenHcApp)?.uiVisibility?.visible ?: true

    /**
     * 车机主动回连前界面不在前台就先把它带到前台。
     *
     * @return 界面是否原本不可见（调用方据此等一会儿再拨）。
     */
    private fun surfaceUi(why: String): Boolean {
        // Returns true even when startActivity threw. The delayed check then finds the UI not
        // visible and gives up.
        if (uiVisible()) return false
        Log.i(TAG, "车机主动回连：界面不在前台，先带到前台（$why）${if (overlayGranted()) "" else "；没有悬浮窗权限，多半被系统拦下"}")
        try {
            app.startActivity(BootStart.surfaceIntent(app))
        } catch (e: RuntimeException) {
            Log.w(TAG, "带不到前台：${e.javaClass.simpleName}：${e.message}")
        }
        return true
    }

    // 不需要悬浮窗权限或已经有了
    private fun overlayGranted(): Boolean =
        !BootStartPolicy.overlayRequired(Build.VERSION.SDK_INT) || BootStart.canDrawOverlays(app)

    private fun phoneName(adapter: android.bluetooth.BluetoothAdapter, address: String): String? =
        try {
            // A blank name is treated the same as no name.
            adapter.getRemoteDevice(address).name?.ifBlank { null }
        } catch (e: IllegalArgumentException) {
            null  // 不是合法地址
        } catch (e: SecurityException) {
            null  // 没有蓝牙权限，同读不到
        }

    // 手机蓝牙是否连着车机；查不到返回 null
    private fun phoneConnected(adapter: android.bluetooth.BluetoothAdapter, address: String): Boolean? =
        try {
            // Calls BluetoothDevice.isConnected reflectively. A result that is not a Boolean, or
            // any reflective or runtime error, yields null, meaning unknown.
            val device = adapter.getRemoteDevice(address)
            (BluetoothDevice::class.java.getMethod("isConnected").invoke(device) as? Boolean)
                .also { Log.i(TAG, "手机蓝牙连着车机：$it（${MacText.mask(address)}）") }
        } catch (e: ReflectiveOperationException) {
            Log.i(TAG, "查不到手机蓝牙连没连着（${e.javaClass.simpleName}）")
            null
        } catch (e: RuntimeException) {
            Log.i(TAG, "查不到手机蓝牙连没连着（${e.javaClass.simpleName}）")
            null
        }

    // 蓝牙触发开关关了就撤注册
    private fun syncBluetoothReceiver() =
        BluetoothConnectionReceiver.sync(
            app,
            BluetoothTrigger.listens(wirelessPrefs.connectOnBluetooth, wirelessPrefs.wiredOnly),
        )

    /**
     * [forDial]：车机主动拨手机时用，不看自动连接开关和有线状态，
     * 已知手机数和悬浮窗权限按满足算。
     */
    private fun reconnectConditions(forDial: Boolean = false): ReconnectPolicy.Conditions {
        // Re-reads every input on each call, including the identity load, so the result follows
        // the current settings and grants.
        val adapter = BluetoothStatus.adapter(app)
        val sdk = Build.VERSION.SDK_INT
        // 和 begin() 用同一个选择结果
        val bluetoothAddress = BluetoothAddressPolicy
            .chooseForWireless(
                DeviceInfo.systemBluetoothAddress(),
                settings.manualBluetoothAddress,
            )
            .address
        // Turning forDial on makes the enabled, overlay and phone-count conditions pass and forces
        // wiredActive to false.
        return ReconnectPolicy.Conditions(
            enabled = forDial || wirelessPrefs.connectOnBluetooth,
            wiredOnly = wirelessPrefs.wiredOnly,
            wiredActive = !forDial && wiredActive(),
            hotspotSupported = WirelessNetworkPlan.hotspotSupported(sdk),
            identityLoaded = IdentityLoader.load(app) is IdentityLoader.Result.Loaded,
            bluetoothAddressKnown = bluetoothAddress != null,
            bluetoothOn = BluetoothStatus.state(adapter) == BluetoothStatus.State.ON,
            permissionsGranted = WirelessPermissions.missing(sdk) { granted(it) }.isEmpty(),
            knownPhones = if (forDial) 1 else wirelessPrefs.knownPhones.size,
            overlayGranted = forDial || overlayGranted(),
        )
    }

    private fun cancelAutoRetry() {
        // A no-op when nothing is scheduled. Otherwise it removes the callback and clears the
        // pending flag together.
        val retry = autoRetry ?: return
        handler.removeCallbacks(retry)
        autoRetry = null
        autoRetryPending = false
    }

    private fun setAutoHold(hold: AutoHold?) = dispatch(WirelessSignal.AutoHoldChanged(hold))

    // 还在等手机连上
    private fun isWaiting(current: Attempt): Boolean = !current.phoneSeen && !current.tearingDown

    /** 还在等手机连上的连接给有线让路；不是 [anyKind] 时只让等手机回连的那种 */
    private fun yieldWaiting(why: String, anyKind: Boolean = false): Boolean {
        val current = attempt ?: return false
        // Without anyKind, only AUTO attempts yield. The phone having been seen protects any kind
        // of attempt.
        if (!anyKind && current.kind != Kind.AUTO) return false
        if (!isWaiting(current)) return false
        Log.i(TAG, "$why，停止第 ${current.id} 次无线连接（${current.kind}，手机还没连上），让给有线")
        current.stopReason = StopReason.YIELD
        current.causes.onUserStop()
        dispatch(WirelessSignal.StopRequested)
        teardown(current)
        return true
    }

    // Property order matters. The executor is built before the bridge, whose output lambda uses
    // it. The runner is built after the bridge, and init then fills results and attaches the
    // runner. The keys and audio lambdas refer to runner and bridge but only run later.
    private inner class Attempt(
        val id: Int,
        val kind: Kind,
        config: WirelessReceiverConfig,
        adapter: android.bluetooth.BluetoothAdapter,
        host: HostIdentity,
        beaconOptions: ReconnectBeacon.Options?,
        val bluetoothTrigger: String?,
        reconnect: ReconnectTarget?,
        // 停有线让路进的无线连接：这次无线停了有线回等插线
        val resumeWiredAfter: Boolean = false,
        // 手机加入 WiFi 直连组而不是本地热点
        val directGroup: Boolean = false,
        // 填了车机热点就让手机加入它
        val carHotspot: CarHotspotSettings? = null,
        // 连车机热点时自动打开它
        val carHotspotAutoOpen: Boolean = false,
        // 会话开始时车机同时拨这台手机
        val dial: ReconnectTarget? = null,
    ) {
        /**
         * Volatile because the key lambda and prepareDecoder read it off the worker.
         */
        @Volatile
        var tearingDown = false
        /**
         * Set only by maybeFinish. Event handlers use it to ignore late events.
         */
        var finished = false
        var phoneSeen = false
        /**
         * Starts as the reconnect target, if any, and is replaced by the address reported in
         * PhoneBluetoothConnected. After video starts, it is the phone remembered for later dials.
         */
        var phoneAddress: String? = reconnect?.address
        var projected = false
        var touchNegotiated = false
        var keyNegotiated = false
        val mediaKeysDeclared = config.mediaKeyInput

        /**
         * Read by sendInput from any thread. It is set on PlayAccepted and cleared in teardown.
         */
        @Volatile
        var inputReady = false
        var stopReason: StopReason? = null

        @Volatile
        var videoDecoder: VideoDecoder? = null
        val startedAt = SystemClock.elapsedRealtime()
        /**
         * The session always writes frames into this forwarding sink, so a decoder can be attached
         * later or detached at teardown without touching the session.
         */
        val sink = ForwardingSink()
        /**
         * Keys arriving after teardown has begun are dropped. The others are sent on the runner's
         * thread through the bridge.
         */
        val keys = MediaKeys.Target(label = "无线 #$id") { key ->
            if (!tearingDown) {
                runner.submit { MediaKeys.sendNow("无线 #$id", key, bridge::sendInput) }
            }
        }
        /**
         * Focus changes travel both ways: local focus goes to MediaKeys, and the session's focus
         * change is sent to the phone on the runner thread.
         */
        val audio: AudioOutput = AudioOutput(
            app,
            id + AUDIO_ID_BASE,
            true,
            { focused -> MediaKeys.mediaFocus(keys, focused) },
            { change -> runner.submit { bridge.sendAudioFocus(change) } },
        )
        val session = WirelessReceiverSession(config, sink, audio)
        /**
         * Receives runner and bridge in init, because both are constructed after the executor that
         * needs this object.
         */
        private val results = RunnerResults()
        val executor = WirelessPlatformExecutor(
            openRfcomm = { name, uuid, listener ->
                RfcommServer(
                    adapter = adapter,
                    serviceName = name,
                    uuid = uuid,
                    events = listener,
                    threadName = "OpenHC-Rfcomm-$id",
                )
            },
            dialRfcomm = { address, uuid, channelNumber, listener ->
                val forceSdp = channelNumber != null && DebugOverrides.forceRfcommSdp
                if (forceSdp) {
                    Log.i(TAG, "[$id] 调试开关：认证子通道改按 SDP 查")
                }
                RfcommClient(
                    adapter = adapter,
                    remoteAddress = address,
                    uuid = uuid,
                    events = listener,
                    threadName = "OpenHC-Wireless-$id-dial",
                    channel = if (forceSdp) null else channelNumber,
                )
            },
            startHotspot = { listener ->
                carHotspot?.let { settings ->
                    CarHotspot(
                        context = app,
                        settings = settings,
                        events = listener,
                        switch = if (carHotspotAutoOpen) hotspotSwitch(id) else null,
                        log = { Log.i(TAG, "[$id] 车机热点：$it") },
                    )
                } ?: run {
                    if (!tearingDown) wifiRestore.onHotspotRequested()
                    LocalHotspotOwner.get(app).create(listener) { Log.i(TAG, "[$id] 热点：$it") }
                }
            },
            startDirect = if (directGroup) {
                { listener -> WifiDirectGroupOwner(app, listener) { Log.i(TAG, "[$id] 直连：$it") } }
            } else null,
            results = results,
            onEvent = { event -> onWirelessEvent(this, event) },
            log = { Log.i(TAG, "[$id] $it") },
        )
        // 车机回连、边等边拨、只等扫码三种起法
        val bridge = WirelessRunnerBridge(
            session,
            when {
                // The reconnect target wins over the dial target. With neither, the session simply
                // starts and waits.
                reconnect != null ->
                    { now -> session.startReconnect(reconnect.address, reconnect.name, now) }
                dial != null -> { now -> session.startWithDial(dial.address, dial.name, now) }
                else -> session::start
            },
        ) { output -> executor.execute(output) }
        val runner: SocketRunner = SocketRunner(
            session = bridge,
            events = { event -> onProtocolEvent(this, event) },
            options = SocketRunner.Options(
                threadName = "OpenHC-Wireless-$id",
                log = { Log.i(TAG, "[$id] 执行器：$it") },
            ),
        )
        val causes = WirelessEndTracker()
        /**
         * Built only when beaconPlan returned options. The worker handler is passed as its
         * mainHandler, and each sequence number comes from nextBeaconSequence.
         */
        val beacon = beaconOptions?.let {
            ReconnectBeacon(
                context = app,
                adapter = adapter,
                host = host,
                options = it,
                sequence = ::nextBeaconSequence,
                handler = handler,
                onStatus = { status -> onBeaconStatus(this, status) },
                log = { Log.i(TAG, "[$id] 广播：$it") },
            )
        }
        /**
         * Guards videoDecoder and sink.target between prepareDecoder on the protocol thread and
         * teardown on the worker.
         */
        val decoderLock = Any()

        /**
         * Completes the circular wiring: the bridge sends its outputs through the executor, and
         * results reaches both runner and bridge.
         */
        init {
            results.runner = runner
            results.bridge = bridge
            bridge.attach(runner)
        }
    }

    // Its callbacks are posted to the worker and dropped unless this decoder's attempt is still
    // the current one.
    private inner class DecoderListener(private val attemptId: Int) : VideoDecoder.Listener {
        override fun onVideoSizeChanged(width: Int, height: Int) = post {
            val current = attempt
            if (current?.id == attemptId) dispatch(WirelessSignal.VideoSize(width, height))
        }

        override fun onDecoderUnavailable(detail: String) = post {
            val current = attempt
            if (current?.id == attemptId) dispatch(WirelessSignal.DecoderProblem(detail))
        }
    }

    // 把视频帧转给当前的解码器；没有解码器时丢弃
    private class ForwardingSink : AccessUnitSink {
        @Volatile
        var target: AccessUnitSink? = null

        override fun onAccessUnit(unit: AccessUnit) {
            target?.onAccessUnit(unit)
        }
    }

    // Advances the shared counter on each call, so consecutive beacons never reuse the current
    // value.
    private fun nextBeaconSequence(): Int {
        beaconSequence = BleAdvertisement.nextSequence(beaconSequence)
        return beaconSequence
    }

    ////
    // 事件入口。协议线程上只准备解码器，其余状态转换回到 worker handler。

    private fun onProtocolEvent(current: Attempt, event: SessionEvent) {
        when (event) {
            is SessionEvent.Diagnostic -> Log.d(TAG, "[${current.id}] $event")
            else -> Log.i(TAG, "[${current.id}] $event")
        }
        // The decoder is prepared synchronously on the calling thread. Only afterwards is the
        // state change posted to the worker.
        if (event is SessionEvent.VideoNegotiated) prepareDecoder(current, event.video)
        post { onSessionEvent(current, event) }
    }

    private fun onWirelessEvent(current: Attempt, event: WirelessEvent) {
        Log.i(TAG, "[${current.id}] $event")
        // The end reason is recorded immediately, even for a stale attempt. Everything after it
        // runs on the worker and skips stale or finished attempts.
        if (event is WirelessEvent.Ended) current.causes.onSessionEnded(event.reason)
        post {
            if (current !== attempt || current.finished) return@post
            when (event) {
                is WirelessEvent.PairingReady -> current.beacon?.onListenerReady()

                is WirelessEvent.PhoneBluetoothConnected -> {
                    current.phoneSeen = true
                    current.phoneAddress = event.address
                    current.beacon?.stop("手机经蓝牙连上了")
                }

                is WirelessEvent.Ended -> current.beacon?.stop("连接结束")

                else -> Unit
            }
            dispatch(WirelessSignal.Wireless(event))
            if (event is WirelessEvent.Ended) {
                // A session that ends by itself starts teardown. One already tearing down may now
                // be able to finish.
                if (current.tearingDown) maybeFinish(current) else teardown(current)
            }
        }
    }

    private fun onBeaconStatus(current: Attempt, status: BeaconStatus) {
        // Unlike the other event entries, this does not post; it checks staleness and dispatches
        // directly.
        if (current !== attempt || current.finished) return
        if (status is BeaconStatus.Failed) {
            Log.w(TAG, "[${current.id}] 广播发不了：${status.reason}，已配对的手机不能自动回连，只能扫码")
        }
        dispatch(WirelessSignal.Beacon(status))
    }

    private fun onSessionEvent(current: Attempt, event: SessionEvent) {
        if (current !== attempt || current.finished) return

        dispatch(WirelessSignal.Session(event))

        when (event) {
            is SessionEvent.VideoStarted -> {
                current.projected = true
                // 连车机热点时，车机自己的 WiFi 开着却没连上网络就会一直搜
                val wifiHolding = current.carHotspot != null && WifiStatus.clientSearching(app)
                if (current.carHotspot != null) {
                    Log.i(
                        TAG,
                        "[${current.id}] 投屏开始：车机自己的 WiFi" +
                            if (wifiHolding) "开着、没连网络（会一直搜）" else "没在搜",
                    )
                }
                if (current.directGroup || wifiHolding) scanPause?.sessionStarted(current.id)
                current.phoneAddress?.let { address ->
                    if (wirelessPrefs.rememberPhone(address)) {
                        Log.i(TAG, "记下连成功的手机（${MacText.mask(address)}），之后会自动连它")
                    }
                }
            }

            is SessionEvent.VideoNegotiated -> {
                current.touchNegotiated = event.video.touchInput
                current.keyNegotiated = event.video.keyInput
                MediaKeys.negotiated(current.keys, current.mediaKeysDeclared, event.video.keyInput)
            }

            SessionEvent.PlayAccepted -> {
                // Input is enabled only when touch was negotiated and teardown has not begun.
                // Media keys need their own negotiation.
                current.inputReady = current.touchNegotiated && !current.tearingDown
                if (current.keyNegotiated && !current.tearingDown) {
                    MediaKeys.ready(app, current.keys)
                }
            }

            is SessionEvent.DeviceSessionReady -> CarHome.onDeviceSessionReady()

            SessionEvent.ProjectionPaused -> CarHome.onProjectionPaused("无线 #${current.id}")

            else -> Unit
        }
    }

    private fun prepareDecoder(current: Attempt, video: VideoParameters) {
        // Returns without creating a decoder once teardown has started. Otherwise it reuses the
        // existing decoder across renegotiations.
        val videoDecoder = synchronized(current.decoderLock) {
            if (current.tearingDown) return

            current.videoDecoder ?: VideoDecoder(
                listener = DecoderListener(current.id),
            ).also {
                current.videoDecoder = it
                current.sink.target = it
                mutableDecoder.value = it
            }
        }
        // prepare runs outside the lock, so a slow codec setup does not block teardown from
        // detaching the sink.
        videoDecoder.prepare(video.width, video.height, video.fps)
    }

    ////
    // 执行器结束的监视

    private fun watchTermination(current: Attempt) {
        // A daemon thread, so it never keeps the process alive. It waits in 60-second slices, and
        // an interrupt ends it without posting anything.
        thread(
            name = "OpenHC-WirelessWatch-${current.id}",
            isDaemon = true,
        ) {
            try {
                while (!current.runner.awaitTermination(WATCH_SLICE_MS)) {
                    // 分段等，直到执行器结束
                }
            } catch (e: InterruptedException) {
                return@thread
            }

            post { onRunnerTerminated(current) }
        }
    }

    private fun onRunnerTerminated(current: Attempt) {
        if (current.finished) return

        // A runner failure is recorded as a cause before deciding whether to finish or to tear
        // down.
        current.runner.failure?.let { failure ->
            Log.e(TAG, "第 ${current.id} 次无线连接的执行器意外结束", failure)
            current.causes.onFailure("执行器意外结束：${failure.javaClass.simpleName}：${failure.message}")
        }

        if (current.tearingDown) {
            maybeFinish(current)
            return
        }

        // A runner that ended without teardown having been requested is torn down here, so its
        // resources are still released.
        dispatch(WirelessSignal.StopRequested)
        teardown(current)
    }

    ////
    // 收尾

    private fun teardown(current: Attempt) {
        // Idempotent. Setting tearingDown before taking decoderLock guarantees that any later
        // prepareDecoder sees the flag and backs off.
        if (current.tearingDown) return
        current.tearingDown = true
        current.inputReady = false
        MediaKeys.gone(current.keys)
        current.beacon?.stop("连接收尾")

        // 先关协议执行器和声音，再关解码器
        current.runner.close()
        current.audio.close()

        val decoder = synchronized(current.decoderLock) {
            current.sink.target = null
            mutableDecoder.value = null
            // Swaps the decoder out under the lock and closes it outside the lock.
            current.videoDecoder.also { current.videoDecoder = null }
        }
        decoder?.close()

        current.executor.closeAll()
        // The attempt may not finish yet if the runner is still running. The watcher's
        // onRunnerTerminated then completes it.
        maybeFinish(current)
    }

    private fun maybeFinish(current: Attempt) {
        // Finishing requires teardown to have started and the runner to have terminated. The
        // finished flag keeps it to a single run.
        if (current.finished || !current.tearingDown || !current.runner.isTerminated) return

        current.finished = true
        scanPause?.sessionEnded(current.id)
        current.beacon?.stop("兜底")
        current.beacon?.let {
            if (!it.isClean) Log.e(TAG, "[${current.id}] 广播资源没有收干净")
        }

        // The identity check leaves a newer attempt untouched if one has already been assigned.
        if (attempt === current) {
            attempt = null
            inputTarget = null
        }
        val cause = current.causes.result()
        Log.i(TAG, "第 ${current.id} 次无线连接已收尾：$cause")
        dispatch(WirelessSignal.AttemptFinished(cause))

        afterAttempt(current)
    }

    /** 连接已收尾：决定让有线回去、改为只等扫码，还是回到空闲。 */
    private fun afterAttempt(current: Attempt) {
        lastEndByUser = current.stopReason == StopReason.USER

        // The triggers learn whether the ended session projected and whether the user stopped it.
        current.phoneAddress?.let { triggers.onSessionEnded(it, current.projected, lastEndByUser) }

        // 有线让路进来的无线结束了，有线连接接着回来
        if (current.resumeWiredAfter && !wirelessPrefs.wiredOnly && !wiredActive()) {
            Log.i(TAG, "无线连接结束，让有线回到等插线（之前为无线让出来的）")
            resumeWiredWaiting()
        }

        if (current.stopReason == StopReason.SERVICE_GONE) {
            setAutoHold(AutoHold.FOREGROUND_UNAVAILABLE)
            releaseForeground()
            return
        }

        val reason = (current.causes.result() as? WirelessEndCause.Session)?.reason
        // A dial that reached the phone but failed with ReconnectFailed, before projecting and
        // without any stop request, falls back once to a MANUAL, QR-only attempt.
        if (current.dial != null && current.stopReason == null && !current.projected &&
            reason is WirelessEndReason.ReconnectFailed && !wirelessPrefs.wiredOnly && !wiredActive()
        ) {
            Log.i(TAG, "车机拨通了手机但没连成（$reason），改为只等扫码")
            begin(Kind.MANUAL)
            if (attempt != null) return
        }

        refreshIdleStatus("上一次连接结束")
    }

    private fun requestForeground(): Boolean {
        // Idempotent while the flag is set. The flag is set before starting the service and reset
        // if the start throws.
        if (wantsForeground) return true

        wantsForeground = true
        return try {
            ContextCompat.startForegroundService(app, Intent(app, WirelessService::class.java))
            true
        } catch (e: RuntimeException) {
            Log.e(TAG, "起不了前台服务", e)
            wantsForeground = false
            false
        }
    }

    private fun releaseForeground() {
        // Does not stop the service here. It clears the flag and notifies host listeners on the
        // main thread.
        if (!wantsForeground) return
        wantsForeground = false
        notifyHost()
    }

    private fun notifyHost() {
        mainHandler.post {
            hostListeners.forEach { it.onControllerChanged() }
        }
    }

    private fun dispatch(signal: WirelessSignal) {
        val before = mutableState.value
        val after = WirelessReducer.reduce(before, signal)
        // Signals that leave the state equal change nothing and notify no one.
        if (after == before) return

        mutableState.value = after

        // A rising inputReady bumps touchResets, so touch state is cleared at the start of each
        // input session.
        if (after.inputReady && !before.inputReady) {
            mutableTouchResets.update { it + 1 }
        }

        // 只在阶段或步骤变化时记日志、通知宿主
        if (after.phase != before.phase || after.step != before.step) {
            Log.i(TAG, "状态 ${before.phase}/${before.step} → ${after.phase}/${after.step}")
            notifyHost()
        }
    }

    private fun post(block: () -> Unit) {
        // Every posted action is followed by a hotspot standby check, so standby tracks attempt
        // and wired changes without each caller doing it.
        handler.post {
            block()
            syncHotspotStandby()
        }
    }

    /**
     * 等手机连上、又要用本地热点的连接期间预热本地热点；不再需要时放掉它。
     */
    private fun syncHotspotStandby() {
        val current = attempt
        // Standby applies only to attempts using the local hotspot. A RECONNECT attempt qualifies
        // only after its phone is seen, and wired-only or active wired rules it out.
        val standby = current != null && !current.directGroup && current.carHotspot == null &&
            (current.kind != Kind.RECONNECT || current.phoneSeen) &&
            !wirelessPrefs.wiredOnly && !wiredActive()
        if (standby == hotspotStandby) return
        hotspotStandby = standby

        if (standby) {
            warmHotspot()
        } else {
            // Leaving standby cools the existing hotspot owner, if any, and lets wifiRestore act
            // on how the last connection ended.
            LocalHotspotOwner.existing()?.coolDown()
            wifiRestore.onConnectionOver(lastEndByUser)
        }
    }

    private fun warmHotspot() {
        wifiRestore.onHotspotRequested()
        LocalHotspotOwner.get(app).keepWarm { Log.i(TAG, "热点：$it") }
    }

    private enum class Kind { MANUAL, AUTO, RECONNECT }

    private enum class StopReason { USER, YIELD, RESTART, AUTO_OFF, SERVICE_GONE }
}
