package io.github.zalroza.openhc.platform.wifi

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the app's local-only hotspot request. Android allows one such request per app, so every
 * link session goes through this one object.
 */
class LocalHotspotOwner private constructor(context: Context) {

    /**
     * Prefers the application context, so the process-wide owner never keeps a shorter-lived
     * context alive. A null WifiManager is handled at every use.
     */
    private val wifi = (context.applicationContext ?: context).getSystemService(Context.WIFI_SERVICE) as? WifiManager

    private val thread = HandlerThread("OpenHC-Hotspot").apply { start() }
    private val handler = Handler(thread.looper)

    // Watches the system call that requests the hotspot; it needs its own thread because the
    // calling thread is the one that may hang.
    private val watchThread = HandlerThread("OpenHC-HotspotWatch").apply { start() }
    private val watchHandler = Handler(watchThread.looper)

    // The only place we learn the band the hotspot actually opened on (API 33+).
    private val infoWatcher: HotspotInfoWatcher? =
        wifi?.takeIf { Build.VERSION.SDK_INT >= 33 }?.let { manager ->
            HotspotInfoWatcher(manager, { runnable -> handler.post(runnable) }, { note(it) })
        }

    private val machine = HotspotRequestMachine()

    // Everything below is owned by this handler thread.
    private val runs = HashMap<Int, Run>()
    private val draining = HashMap<Int, Runnable>()
    private var before: Map<String, Set<String>> = emptyMap()
    private var reservation: Any? = null
    private var lastFailure: String? = null

    // Timer for the machine's next deadline.
    private val wake = Runnable { drive { machine.onTick(now()) } }

    private val idLock = Any()
    private var nextId = 1

    @Volatile
    private var stationNote = false

    /** Makes a new session handle; nothing happens until [LocalHotspotHandle.start]. */
    fun create(events: LocalHotspotEvents, log: (String) -> Unit = {}): LocalHotspotHandle {
        // create() may be called from any thread. Ids start at 1 and are never reused.
        val id = synchronized(idLock) { nextId++ }
        return Run(id, events, log)
    }

    private inner class Run(
        val id: Int,
        private val events: LocalHotspotEvents,
        val log: (String) -> Unit,
    ) : LocalHotspotHandle {

        /** Set by stop() from any thread. */
        @Volatile var stopped = false

        // Everything below is owned by [handler]; start() and stop() just hop there.
        var stage = Stage.NEW
        var addressDeadline = 0L
        var infoDeadline = 0L
        var wlanFallbackAt = 0L
        var info: ReservationInfo? = null
        val poll = Runnable { pollAddress() }

        override fun start() {
            handler.post {
                // A handle starts at most once. start() after stop() does nothing.
                if (stopped || stage != Stage.NEW) return@post

                // Might be a restart: finish the previous sessions' delayed stops first.
                flushDraining()
                stage = Stage.WAITING_SYSTEM
                runs[id] = this
                drive { machine.start(id, now()) }
            }
        }

        override fun stop() {
            // Set at once so work already queued on the handler sees it.
            stopped = true
            handler.post {
                // Duplicate stop is harmless.
                if (stage == Stage.ENDED && id !in runs) return@post

                stage = Stage.ENDED
                handler.removeCallbacks(poll)
                runs.remove(id)
                // The machine hears about the stop STOP_DRAIN_MS (200 ms) later. A start within
                // that window calls flushDraining, which runs this at once.
                val item = Runnable {
                    draining.remove(id)
                    drive { machine.stop(id, now()) }
                }

                draining[id] = item
                handler.postDelayed(item, STOP_DRAIN_MS)
            }
        }

        /** Hotspot success callback, moved to the owner thread. */
        fun onSystemStarted(held: Any) {
            // Late or repeated system callbacks, and those for a stopped run, are ignored.
            if (stopped || stage != Stage.WAITING_SYSTEM) return

            // The band hint may be null here; the watcher may still report the frequency.
            info = readReservation(held)
            log(
                "系统开好了热点：加密 ${info!!.security.label}，${info!!.hint ?: "读不到频段"}",
            )
            // The system can hand back a hotspot without a name or passphrase.
            if (LocalHotspotRules.networkName(info!!.ssid) == null) {
                fail("读不到热点的网络名")
                return
            }
            // Both an explicit open security type and an empty or missing passphrase are rejected.
            if (info!!.security == HotspotSecurity.NO_PASSPHRASE || info!!.passphrase.isNullOrEmpty()) {
                fail("系统开的热点没有口令（开放热点），这种热点手机按这套连接方式连不上")
                return
            }
            if (info!!.security == HotspotSecurity.WPA3_ONLY) {
                log("热点只开了 WPA3：手机按 WPA2 口令可能连不上，连不上时先查这个")
            }

            stage = Stage.WAITING_ADDRESS
            addressDeadline = now() + ADDRESS_WAIT_MS
            infoDeadline = now() + INFO_WAIT_MS

            // Prefer the hotspot. For the first 1.5 s a station address alone is not accepted
            // while the station is on.
            wlanFallbackAt = now() + WLAN_FALLBACK_DELAY_MS
            pollAddress()
        }

        private fun pollAddress() {
            if (stopped || stage != Stage.WAITING_ADDRESS) return
            // The station address alone is accepted at once when the station is off. Otherwise it
            // is accepted only from WLAN_FALLBACK_DELAY_MS (1.5 s) after the system reported the
            // hotspot.
            val allowWlanFallback = !stationEnabled() || now() >= wlanFallbackAt
            val picked = LocalHotspotRules.pickInterface(before, snapshot(), stationIpv4(), allowWlanFallback)
            // The watcher is the only source of the band actually opened; give it INFO_WAIT_MS.
            val waitInfo = infoWatcher?.registered == true &&
                infoWatcher.frequencyMhz == 0 &&
                now() < infoDeadline
            // While waiting for the band, a found address keeps polling even past addressDeadline.
            // Failure is reached only when nothing was picked after 3 s.
            if (picked != null && !waitInfo) {
                ready(picked.first, picked.second)
            } else if (picked != null || now() < addressDeadline) {
                // Address not there yet, or the band is still unknown: try again on the next tick.
                handler.postDelayed(poll, ADDRESS_POLL_MS)
            } else {
                fail("热点开好了，但 ${ADDRESS_WAIT_MS / 1000} 秒内没在网卡上找到它的地址")
            }
        }

        private fun ready(interfaceName: String, ip: String) {
            // Same checks as onSystemStarted. Nothing is reported ready without a name and
            // passphrase.
            val value = info ?: run {
                fail("热点信息丢了")
                return
            }

            val network = LocalHotspotRules.networkName(value.ssid) ?: run {
                fail("读不到热点的网络名")
                return
            }
            val pass = value.passphrase ?: run {
                fail("读不到热点的口令")
                return
            }

            val hardware = hardwareAddress(interfaceName)
            val linkLocal = InterfaceAddresses.linkLocalMac(interfaceName)
            val bssid = LocalHotspotRules.pickBssid(
                value.bssid,
                hardware,
                infoWatcher?.bssid,
                linkLocal,
            )
            InterfaceAddresses.crossCheck(MacText.of(hardware), linkLocal)?.let { log("热点网卡：$it") }

            val frequency = LocalHotspotRules.estimateFrequency(
                value.hint,
                infoWatcher?.frequencyMhz ?: 0,
            )

            val ready = LocalHotspot(
                localIp = ip,
                networkName = network,
                bssid = bssid.first,
                passphrase = pass,
                frequencyMhz = frequency.first,
                interfaceName = interfaceName,
                bssidSource = bssid.second,
                frequencySource = frequency.second,
                security = value.security,
            )
            stage = Stage.READY
            // Routine status line; it makes a wrong frequency/BSSID visible immediately.
            log(
                "热点就绪：$ready；频率：${frequency.second.label}；" +
                    "BSSID：${bssid.second.label}；车机 WiFi 现在${if (stationEnabled()) "开着" else "关着"}" +
                    "（当前连接 ${stationFrequency()} MHz）",
            )

            // A stopped session gets no events.
            if (!stopped) events.onReady(ready)
        }

        /** Mark a run failed but do not release the shared hotspot; stop() does that. */
        fun fail(message: String) {
            // Failing again is a no-op. The run stays in runs until stop() removes it.
            if (stage == Stage.ENDED) return

            stage = Stage.ENDED
            handler.removeCallbacks(poll)
            log("热点没开成：$message")
            if (!stopped) events.onFailed(message)
        }

        /** The hotspot went away; before READY this counts as a failure. */
        fun lose(message: String) {
            // A loss before READY is reported to the listener as onFailed, not onLost.
            if (stage != Stage.READY) {
                fail(message)
                return
            }

            stage = Stage.ENDED
            log(message)
            if (!stopped) events.onLost(message)
        }
    }

    /**
     * Runs only move forward through these stages. ENDED is final.
     */
    private enum class Stage {
        NEW,
        WAITING_SYSTEM,
        WAITING_ADDRESS,
        READY,
        ENDED,
    }

    @Volatile
    private var busyNow = false
    private var standbyLog: ((String) -> Unit)? = null

    val busy: Boolean get() = busyNow

    val stationWasOnBeforeHotspot: Boolean get() = stationNote

    fun clearStationNote() {
        stationNote = false
    }

    /** 无线开着：先把热点开好留着，不等手机认证，连接之间不关。 */
    fun keepWarm(log: (String) -> Unit) {
        handler.post {
            // 每次都换成最新的日志。
            standbyLog = log

            // Logged only on the first hold. Later keepWarm calls just swap in the new log.
            if (!machine.held) log("无线开着：先把热点开好留着，不等手机认证（连接之间不关）")
            drive { machine.hold(now()) }
        }
    }

    /** 无线停了：不再留着热点。没在留着就什么也不做。 */
    fun coolDown() {
        handler.post {
            if (!machine.held) return@post

            note("无线停了：不再留着热点")
            drive { machine.unhold(now()) }
        }
    }

    private fun drive(step: () -> List<HotspotEffect>) {
        for (effect in step()) when (effect) {
            HotspotEffect.Request -> requestNow()

            HotspotEffect.Release -> releaseNow()

            is HotspotEffect.Started -> {
                // A Started effect with no reservation is turned into a machine failure through a
                // nested drive. The nested drive reschedules the wake timer itself, and the outer
                // drive reschedules it again afterwards.
                val held = reservation
                if (held == null) {
                    lastFailure = "系统回话里没有热点"
                    drive { machine.onFailed(now()) }
                } else runs[effect.owner]?.onSystemStarted(held)
            }

            is HotspotEffect.Failed -> runs[effect.owner]?.fail(failureText(effect.failure))

            is HotspotEffect.Lost -> {
                runs[effect.owner]?.lose("热点被系统收回了（例如车机 WiFi 被关、开了个人热点）")
            }

            is HotspotEffect.Deferred -> {
                runs[effect.owner]?.log?.invoke(
                    "刚关掉热点 3.5 秒内，${effect.delayMillis} 毫秒后再申请" +
                        "（太快重新申请系统会卡住不回话）",
                )
            }

            is HotspotEffect.WakeAt -> Unit
        }

        // Republished after every step so busy, read from other threads, reflects the machine's
        // latest state.
        busyNow = machine.busy
        // Only one wake is ever pending. If the machine has no deadline, no timer stays posted.
        handler.removeCallbacks(wake)
        machine.nextWakeAt?.let { at ->
            // Never post with a negative delay.
            handler.postDelayed(wake, (at - now()).coerceAtLeast(0L))
        }
    }

    private fun failureText(failure: HotspotFailure): String = when (failure) {
        HotspotFailure.SYSTEM -> "${failure.label}：${lastFailure ?: "原因不明"}"
        HotspotFailure.NO_ANSWER -> {
            "申请开热点后系统 10 秒没有回应"
        }
        HotspotFailure.BUSY -> failure.label
    }

    private fun requestNow() {
        // Cleared so a reason from an earlier request is never reported for this one.
        lastFailure = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            rejected("安卓 8.0 以下没有本地热点")
            return
        }
        val manager = wifi ?: run {
            rejected("拿不到系统的 WiFi 服务")
            return
        }

        // Taken before the request, so pickInterface can tell addresses that existed already from
        // ones the hotspot added.
        before = snapshot()
        // New request -> reset and re-arm the info-read receiver before asking the system.
        infoWatcher?.reset()
        infoWatcher?.register()
        val enabled = stationEnabled()
        // 记下申请热点时车机 WiFi 是否开着。
        if (enabled) stationNote = true
        note("向系统申请本地热点（车机 WiFi ${if (enabled) "开着，当前连接 ${stationFrequency()} MHz" else "关着"}）")

        val log = currentLog()
        // 这个系统调用可能卡住不回来：盯着它，超时就记日志，带上线程状态和调用栈。
        // 线程和时间是调用瞬间取的，给看门狗线程用。
        val callReturned = AtomicBoolean(false)
        val startedAt = now()
        // Captured here because this runs on the handler thread, and the hotspot callbacks are
        // delivered to that same handler. So onStarted can never run before startLocalOnlyHotspot
        // returns, and a hung call also holds back every callback and timer.
        val thread = Thread.currentThread()
        val watchdog = object : Runnable {
            override fun run() {
                if (callReturned.get()) return
                val ms = now() - startedAt
                val state = thread.state
                log("申请热点的系统调用 $ms 毫秒还没返回（线程状态 $state），卡在：${stackText(thread)}")
                if (!callReturned.get()) watchHandler.postDelayed(this, CALL_WATCH_REPEAT_MS)
            }
        }
        watchHandler.postDelayed(watchdog, CALL_WATCH_FIRST_MS)
        try {
            manager.startLocalOnlyHotspot(
                object : WifiManager.LocalOnlyHotspotCallback() {
                    override fun onStarted(held: WifiManager.LocalOnlyHotspotReservation?) {
                        this@LocalHotspotOwner.onSystemStarted(held)
                    }

                    override fun onStopped() {
                        this@LocalHotspotOwner.onSystemStopped()
                    }

                    override fun onFailed(reason: Int) {
                        this@LocalHotspotOwner.onSystemFailed(reason)
                    }
                },
                handler,
            )
            note("系统收下了申请（调用用时 ${now() - startedAt} 毫秒），等系统回话")
        } catch (e: SecurityException) {
            rejected("系统不让开热点（${e.message}）：安卓 8～12 要精确位置权限、系统定位开关要打开，安卓 13 起要「附近的 WiFi 设备」权限")
        } catch (e: IllegalStateException) {
            rejected("系统说本应用上一次开热点的申请还没了结（${e.message}），稍后再试")
        } catch (e: RuntimeException) {
            rejected("开热点出错：${e.javaClass.simpleName}：${e.message}")
        } finally {
            callReturned.set(true)
            watchHandler.removeCallbacks(watchdog)
        }
    }

    /** 记下申请被拒的原因，交给状态机。 */
    private fun rejected(message: String) {
        lastFailure = message
        drive { machine.onRequestRejected(now()) }
    }

    /** 线程调用栈的前几帧，写成一行。 */
    private fun stackText(thread: Thread): String = try {
        thread.stackTrace.take(STACK_FRAMES).joinToString(" ← ") {
            "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}"
        }
    } catch (e: SecurityException) {
        "读不到调用栈"
    }

    /** Log through the active run; with no run this uses the keep-warm log. */
    private fun note(message: String) {
        currentLog().invoke(message)
    }

    private fun currentLog(): (String) -> Unit {
        // Uses the log of the run that currently owns the machine, then the keep-warm log. With
        // neither present, messages are dropped.
        val current = machine.owner?.let { runs[it] }?.log
        if (current != null) return current

        return standbyLog ?: {}
    }

    private fun onSystemStarted(held: Any?) {
        note(
            if (machine.owner == null && machine.held) {
                "系统回话：热点开好了，留着等手机"
            } else {
                "系统回话：热点开好了"
            },
        )
        if (held == null) {
            // A success callback without a reservation counts as a failure.
            lastFailure = "系统回话里没有热点"
            drive { machine.onFailed(now()) }
            return
        }
        // A different reservation replacing the current one is retired, but it is not closed here.
        reservation?.let {
            if (it !== held) retire(it)
        }

        reservation = held
        drive { machine.onStarted(now()) }
    }

    private fun onSystemStopped() {
        note("系统回话：热点被收回了")
        // Only keep the shared reservation truthful.
        reservation?.let(::retire)

        reservation = null
        drive { machine.onStopped(now()) }
    }

    private fun onSystemFailed(reason: Int) {
        lastFailure = reasonText(reason)

        note("系统回话：没开成（${lastFailure}）")
        drive { machine.onFailed(now()) }
    }

    private fun releaseNow() {
        // Unregister before closing so the close-caused broadcast does not arrive as a fresh event.
        infoWatcher?.unregister()

        val held = reservation ?: return
        reservation = null
        closeQuietly(held)
        // Keep a reference to every reservation handed back.
        retire(held)
    }

    /** Every reservation the system handed back stays referenced here. */
    private val retired = ArrayList<Any>()

    private fun retire(held: Any) {
        // Compares by identity, so the same reservation is never added twice, even if equals would
        // say otherwise.
        if (retired.any { it === held }) return

        retired += held
    }

    /** Closes a reservation, ignoring errors. */
    private fun closeQuietly(held: Any) {
        // No reservation type exists below API 26, so there is nothing to close.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            (held as? WifiManager.LocalOnlyHotspotReservation)?.close()
        } catch (_: RuntimeException) {
            // Nothing to do if closing fails.
        }
    }

    private fun flushDraining() {
        if (draining.isEmpty()) return
        // Iterates over a copy because each runnable removes its own entry from draining while the
        // loop runs.
        for ((_, runnable) in draining.toList()) {
            // Run the delayed stops now instead of waiting for them.
            handler.removeCallbacks(runnable)
            runnable.run()
        }
    }

    /** Decoded reservation contents; missing values are checked by the run. */
    private class ReservationInfo(
        val ssid: String?,
        val passphrase: String?,
        val bssid: String?,
        val security: HotspotSecurity,
        val hint: HotspotBandHint?,
    )

    /** SoftApConfiguration only exists from API 30; older versions read WifiConfiguration. */
    private fun readReservation(held: Any?): ReservationInfo {
        val none = ReservationInfo(null, null, null, HotspotSecurity.UNKNOWN, null)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return none
        val reservation = held as? WifiManager.LocalOnlyHotspotReservation ?: return none
        /**
         * R is API 30. Only from there is the security type read from the configuration itself.
         */
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val configuration = reservation.softApConfiguration
            ReservationInfo(
                ssid = configuration.ssid,
                passphrase = configuration.passphrase,
                bssid = configuration.bssid?.toString(),
                security = LocalHotspotRules.securityOf(configuration.securityType),
                hint = LocalHotspotRules.bandHintFromDescription(configuration.toString()),
            )
        } else {
            // Pre-30 only: ssid null or passphrase empty both end in fail().
            val configuration = reservation.wifiConfiguration ?: return none
            val passphrase = configuration.preSharedKey
            ReservationInfo(
                ssid = configuration.SSID,
                passphrase = passphrase,
                bssid = configuration.BSSID,
                // Without a passphrase the hotspot is treated as open.
                security = if (passphrase.isNullOrEmpty()) HotspotSecurity.NO_PASSPHRASE else HotspotSecurity.OK,
                // apBand and apChannel are hidden fields, read by reflection.
                hint = LocalHotspotRules.bandHintFromLegacy(intField(configuration, "apBand"), intField(configuration, "apChannel")),
            )
        }
    }

    /** Null when the field is absent, not an int, or reflection fails. */
    private fun intField(target: Any, name: String): Int? = try {
        // getField only finds public fields, including inherited ones.
        target.javaClass.getField(name).getInt(target)
    } catch (_: NoSuchFieldException) {
        null
    } catch (_: IllegalAccessException) {
        null
    } catch (_: RuntimeException) {
        null
    }

    private fun reasonText(reason: Int): String {
        // The error constants do not exist below API 26, so only the number is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "原因 $reason"
        return when (reason) {
            WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL -> "没有可用的信道"
            WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC ->
                "系统内部错误（刚关掉热点又马上申请、或安卓 8～12 系统定位开关没开时常见）"
            WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE ->
                "系统不让再开一个热点：车机设置里的个人热点可能正开着，或者本应用不在前台"
            WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED -> "系统策略不允许开热点"
            else -> "原因 $reason"
        }
    }

    /** Whether the station WiFi is enabled. */
    private fun stationEnabled(): Boolean = try {
        wifi?.isWifiEnabled == true
    } catch (_: RuntimeException) {
        // WifiManager calls may throw; treat as off.
        false
    }

    /** The frequency the station is connected on right now (0 when it is off or not connected). */
    private fun stationFrequency(): Int = try {
        val info = wifi?.connectionInfo
        // networkId -1 means the station is not associated. Negative frequencies read as 0.
        if (info != null && info.networkId != -1) info.frequency.coerceAtLeast(0) else 0
    } catch (_: RuntimeException) {
        0
    }

    private fun stationIpv4(): String? {
        return try {
            val raw = wifi?.connectionInfo?.ipAddress ?: 0
            // 0 means no station address.
            if (raw == 0) {
                null
            } else {
                // The address is stored little-endian.
                "${raw and 0xff}.${raw ushr 8 and 0xff}.${raw ushr 16 and 0xff}.${raw ushr 24 and 0xff}"
            }
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun snapshot(): Map<String, Set<String>> = InterfaceAddresses.ipv4Snapshot()

    private fun hardwareAddress(name: String): ByteArray? = InterfaceAddresses.hardwareAddress(name)

    /**
     * Monotonic and counts deep sleep, so every deadline here survives wall-clock changes.
     */
    private fun now() = SystemClock.elapsedRealtime()

    companion object {
        @Volatile
        private var instance: LocalHotspotOwner? = null

        // Double-checked locking: instance is @Volatile, so a fully built owner is seen without
        // taking the lock.
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: LocalHotspotOwner(context).also { instance = it }
        }

        // Returns null until get() has been called once. It never creates an owner.
        fun existing() = instance

        /** Delay between a run's stop and telling the machine about it. */
        const val STOP_DRAIN_MS = 200L

        // Poll often enough that the address is picked up within one tick.
        const val ADDRESS_POLL_MS = 100L
        const val ADDRESS_WAIT_MS = 3_000L

        // Window for the hotspot watcher's frequency to arrive before the address is used.
        const val INFO_WAIT_MS = 1_500L

        // First warning while the system call has not returned, then one every repeat interval.
        private const val CALL_WATCH_FIRST_MS = 3_000L
        private const val CALL_WATCH_REPEAT_MS = 5_000L

        // Number of stack frames put in the warning.
        private const val STACK_FRAMES = 12
        private const val MIN_GAP_TEXT = "3.5 秒"

        // How long a station address alone is not accepted while the station is on.
        const val WLAN_FALLBACK_DELAY_MS = 1_500L
    }
}
