/*
 * Runs one local LE pairing session on the main thread. start checks the adapter, permissions and
 * the name plan. It then either reuses the remembered original name or saves it and temporarily
 * renames the adapter, polling until the new name shows before opening the peripheral entrance.
 * Peripheral callbacks, bond and adapter-state broadcasts and the away timer all become
 * LePairingSignal values. signal runs each one through LePairingReducer and publishes the result
 * on status. A FAILED or EXPIRED stage, or close, ends in shutdown, which tears down the entrance
 * and receiver and restores the name at most once. start must come first, and close is final.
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
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.UiVisibility
import io.github.zalroza.openhc.platform.bluetooth.BluetoothStatus
import io.github.zalroza.openhc.platform.bluetooth.LePairingPeripheral
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.wifi.MacText

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// 补配对（本地 LE 加密配对）的会话。
//
// 做的事：
//   1. 读车机现在的蓝牙名称，按 LePairingRules 定下名称怎么处理。
//   2. 能沿用上次记着的原名称就直接开入口；否则先存好原名称，再临时改成 "OpenHC-Pair"，
//      轮询等它生效（最多 NAME_WAIT_MS）后开入口。
//   3. 入口是 LePairingPeripheral：广播 + 本地 GATT。
//   4. 手机在加密链路上读到特征就算成功。
//   5. 失败、过期或 close 时撤掉入口、注销广播，把名称改回原来的。
//
// 统一在主线程跑。
class LePairingSession(context: Context) {

    /**
     * Falls back to the given context only when applicationContext is null.
     */
    private val app: Context = context.applicationContext ?: context
    private val main = Handler(Looper.getMainLooper())

    /**
     * Only signal writes this, and only when the reducer returns a value that differs from the
     * current one.
     */
    private val mutableStatus = MutableStateFlow(LePairingStatus())
    val status: StateFlow<LePairingStatus> = mutableStatus.asStateFlow()

    // 主线程上改。
    private var adapter: BluetoothAdapter? = null
    /**
     * A non-null value means a name restore is still owed; shutdown clears it before restoring, so
     * the restore runs at most once.
     */
    private var original: String? = null
    /**
     * Becomes true only after setName to the temporary name succeeded; shutdown writes the
     * original back directly only in that case.
     */
    private var renamed = false
    private var started = false
    /**
     * Once true, start, signal, posted blocks, visibility changes and the expire timer all do
     * nothing.
     */
    private var closed = false

    private var peripheral: LePairingPeripheral? = null
    /**
     * Holds the pending poll so shutdown can cancel it with removeCallbacks.
     */
    private var nameWait: Runnable? = null

    // 应用退到后台超过 AWAY_LIMIT_MS 就让本会话过期。
    private val expire = Runnable { onAwayTooLong() }
    // 应用不是 OpenHcApp 时为 null。
    private val uiVisibility = (app as? OpenHcApp)?.uiVisibility
    /**
     * Kept as a field so close removes the same instance that start added.
     */
    private val visibilityListener = UiVisibility.Listener { visible -> onUiVisibilityChanged(visible) }

    fun start() {
        // A session starts at most once and never after close, even if start is called again.
        if (started || closed) return
        started = true

        // 撞上别的会话就喊停别的。
        LePairingNames.active?.close("又开了一次")
        // Any failure below still leaves this as the active session until close or shutdown clears
        // it.
        LePairingNames.active = this

        // 应用退到后台一段时间就收。
        uiVisibility?.addListener(visibilityListener)
        // 注册时如果已经不可见，在此立刻起计时。
        if (uiVisibility?.visible == false) onUiVisibilityChanged(false)

        // 没蓝牙硬件或蓝牙没开，补配对白搭——如实说。
        val bt = BluetoothStatus.adapter(app)
        if (bt == null) {
            fail(LePairingFailure.NO_BLUETOOTH)
            return
        }
        if (BluetoothStatus.state(bt) != BluetoothStatus.State.ON) {
            fail(LePairingFailure.BLUETOOTH_OFF)
            return
        }

        // 先查运行时权限，缺哪项就在失败详情里列出来。
        val missing = LePairingRules.requiredPermissions(Build.VERSION.SDK_INT)
            .filter { !granted(it) }
        if (missing.isNotEmpty()) {
            // Keeps only the part after the last dot, joined with the default ", ", so
            // android.permission.BLUETOOTH_CONNECT is listed as BLUETOOTH_CONNECT.
            fail(LePairingFailure.PERMISSIONS, missing.joinToString { it.substringAfterLast('.') })
            return
        }
        adapter = bt
        // Registered before any rename, so bond changes and the adapter turning off are seen while
        // waiting for the name.
        registerReceiver()

        val current = LePairingNames.readName(bt)
        when (val plan = LePairingRules.planName(current, LePairingNames.saved(app))) {
            LePairingRules.NamePlan.Unknown -> {
                fail(LePairingFailure.NAME_UNKNOWN)
                return
            }
            is LePairingRules.NamePlan.Reuse -> {
                Log.i(TAG, "车机蓝牙名称还是上次的临时名称，沿用记着的原名称")
                // Here renamed stays false, so shutdown skips the direct setName and hands the
                // restore to restoreIfNeeded with the saved original.
                original = plan.original
                openEntrance()
                return
            }
            is LePairingRules.NamePlan.Rename -> {
                // 先存原名，再改名。存不上就不动名字——没有原件就改丢了没法改回。
                if (!LePairingNames.save(app, plan.original)) {
                    fail(LePairingFailure.NAME_NOT_SAVED)
                    return
                }
                original = plan.original
                if (!LePairingNames.setName(bt, "OpenHC-Pair")) {
                    // 改名被拒：名称没动，不用再记原名称。
                    LePairingNames.forget(app)
                    original = null
                    fail(LePairingFailure.RENAME_REFUSED)
                    return
                }
                renamed = true
                Log.i(TAG, "车机蓝牙名称临时改成 OpenHC-Pair，等它生效")
                // The deadline is in uptime; with 2000 ms to wait and 100 ms between polls, that
                // is about 20 re-posts after the first check.
                waitForName(bt, SystemClock.uptimeMillis() + NAME_WAIT_MS)
            }
        }
    }

    // 外头要收（比如被新会话顶替）。幂等。
    fun close(why: String) {
        if (closed) return
        closed = true
        Log.i(TAG, "补配对结束（$why），状态 ${status.value.stage}")
        shutdown()
        uiVisibility?.removeListener(visibilityListener)
        main.removeCallbacks(expire)
        if (LePairingNames.active == this) LePairingNames.active = null
    }

    // 轮询车机蓝牙名称，生效了或等到 deadline 就开入口。
    private fun waitForName(adapter: BluetoothAdapter, deadline: Long) {
        val poll = object : Runnable {
            override fun run() {
                nameWait = null
                // Stops polling if the session was closed or a failure or expiry finished it while
                // waiting.
                if (closed || status.value.finished) return
                if (LePairingNames.readName(adapter) == "OpenHC-Pair") {
                    openEntrance()
                    return
                }
                if (SystemClock.uptimeMillis() >= deadline) {
                    // 改名没按时生效也照常开入口，结束时照样改回。
                    Log.w(TAG, "改名 ${NAME_WAIT_MS}ms 后还没生效，照常开入口（手机列表里可能显示原来的名称）")
                    openEntrance()
                    return
                }
                // Re-stored because the top of run cleared it, so shutdown can still cancel the
                // next tick.
                nameWait = this
                main.postDelayed(this, NAME_POLL_MS)
            }
        }
        nameWait = poll
        // The first check is posted rather than run inline, so start returns before any poll.
        main.post(poll)
    }

    companion object {
        private const val TAG = "OpenHC-LePair"
        private const val NAME_POLL_MS = 100L
        const val NAME_WAIT_MS = 2_000L
        const val AWAY_LIMIT_MS = 60_000L
    }

    /**
     * Guards openEntrance so the poll, the Reuse path and a late poll can't open two peripherals.
     */
    private var entranceOpen = false

    private fun openEntrance() {
        val bt = adapter
        if (bt == null || closed || entranceOpen) return
        entranceOpen = true
        // peripheral is stored before open, so shutdown can close it even if open reports a
        // failure through events.
        LePairingPeripheral(app, bt, events) { Log.i(TAG, it) }.also { peripheral = it }.open()
    }

    // 交给状态机：变了才记日志（失败带上详情），失败或过期就收尾。
    private fun signal(event: LePairingSignal) {
        if (closed) return
        val prevStage = mutableStatus.value.stage
        val next = LePairingReducer.reduce(mutableStatus.value, event)
        // An unchanged status means no log line and no shutdown.
        if (next == mutableStatus.value) return
        mutableStatus.value = next
        // With failure f and detail d the suffix is （f：d）, with no detail it is （f）, and with no
        // failure it is empty.
        val tail = next.failure?.let { f -> "（$f${next.detail?.let { "：$it" } ?: ""}）" } ?: ""
        Log.i(TAG, "补配对 $prevStage → ${next.stage}$tail")
        // Only shutdown runs here, not close: the session stays unclosed, status stays readable,
        // and the listener and timer wait for close.
        if (next.stage == LePairingStage.FAILED || next.stage == LePairingStage.EXPIRED) shutdown()
    }

    private fun fail(failure: LePairingFailure, detail: String? = null) {
        signal(LePairingSignal.Failed(failure, detail))
    }

    // 结束的所有口子都归这儿。幂等。先收 GATT 入口、注销广播，再把名字改回。
    private fun shutdown() {
        // Cancels the pending name poll first, so no poll can reopen the entrance during teardown.
        nameWait?.let { main.removeCallbacks(it) }
        nameWait = null
        peripheral?.close()
        peripheral = null
        // The flag is cleared before unregistering, so a repeated shutdown never unregisters
        // twice.
        if (receiverRegistered) {
            receiverRegistered = false
            try { app.unregisterReceiver(receiver) } catch (e: IllegalArgumentException) { /* 没注册上就已经没了 */ }
        }

        // With no name owed, either because nothing was saved or because it was already restored,
        // teardown ends here.
        val keep = original ?: return  // restored once; close/timeout/failed all land here
        original = null
        if (LePairingNames.active == this) LePairingNames.active = null

        // The direct write-back needs a successful rename, a known adapter and setName returning
        // true; only then is the saved original forgotten.
        if (renamed && adapter?.let { LePairingNames.setName(it, keep) } == true) {
            renamed = false
            LePairingNames.forget(app)
            Log.i(TAG, "补配对结束：车机蓝牙名称已改回原来的")
            return
        }

        // 没能直接改回：确保原名称记着，交给 restoreIfNeeded 处理。
        if (LePairingNames.saved(app) == null) LePairingNames.save(app, keep)
        LePairingNames.restoreIfNeeded(app, "补配对结束")
    }

    // 进前台清计时、退后台起 AWAY_LIMIT_MS 的计时。
    private fun onUiVisibilityChanged(visible: Boolean) {
        if (closed) return
        // Removing first means each hidden notice restarts the full 60 s, and a visible notice
        // just cancels it.
        main.removeCallbacks(expire)
        if (!visible) main.postDelayed(expire, AWAY_LIMIT_MS)
    }

    private fun onAwayTooLong() {
        // No expiry is signalled once the reducer has already reached a finished status.
        if (closed || status.value.finished) return
        Log.i(TAG, "离开本应用超过 ${AWAY_LIMIT_MS / 1000} 秒，关掉配对入口、改回名称")
        // The reducer turns this into EXPIRED, and signal then calls shutdown.
        signal(LePairingSignal.Expired)
    }

    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            // A null intent is ignored.
            val intent = intent ?: return
            when (intent.action) {
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> onBondChanged(intent)
                // 本地蓝牙半路被关就算失败。
                BluetoothAdapter.ACTION_STATE_CHANGED ->
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
                        BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF ->
                            signal(LePairingSignal.Failed(LePairingFailure.BLUETOOTH_OFF))
                        else -> Unit
                    }
            }
        }
    }

    private fun onBondChanged(intent: Intent) {
        // An unrecognised new state is dropped; prev may be null and is then logged as null.
        val next = BondState.of(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MIN_VALUE)) ?: return
        val prev = BondState.of(intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Int.MIN_VALUE))
        // Details go to the log, with the address masked.
        val who = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
            ?.let { describe(it) } ?: "未知设备"
        // 连同之前的状态一起记。
        Log.i(TAG, "配对状态：$who $prev → $next")
        signal(LePairingSignal.Bond(prev, next))
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        try {
            // If this throws, receiverRegistered stays false, so shutdown skips unregistering.
            ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
            receiverRegistered = true
        } catch (e: RuntimeException) {
            // 注册不上不算失败，记一笔接着走。
            Log.w(TAG, "注册不了配对状态广播：${e.message}（配对成没成看手机来读特征）")
        }
    }

    private fun describe(device: BluetoothDevice): String {
        // Each read is guarded on its own, so one failure still keeps the other part, for example
        // ?（LE）.
        val address = try {
            MacText.mask(device.address)
        } catch (e: RuntimeException) {
            "?"
        }
        val type = try {
            when (device.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "经典"
                BluetoothDevice.DEVICE_TYPE_LE -> "LE"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "双模"
                else -> "未知类型"
            }
        } catch (e: RuntimeException) {
            "读不到类型"
        }
        return "$address（$type）"
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Every callback hops onto the main handler through post, so the reducer and all session state
     * are touched only on the main thread.
     */
    private val events = object : LePairingPeripheral.Events {
        override fun onAdvertising() {
            post { signal(LePairingSignal.Advertising) }
        }

        override fun onFailed(failure: LePairingPeripheral.Failure) {
            post {
                // UNSUPPORTED while advertising gives ADVERTISING_UNSUPPORTED and otherwise GATT;
                // DATA_TOO_LARGE and OTHER give GATT at the GATT stage and ADVERTISING otherwise.
                val f = when (failure.reason) {
                    LePairingPeripheral.Reason.UNSUPPORTED ->
                        if (failure.stage == LePairingPeripheral.Stage.ADVERTISING)
                            LePairingFailure.ADVERTISING_UNSUPPORTED
                        else LePairingFailure.GATT
                    LePairingPeripheral.Reason.TOO_MANY_ADVERTISERS -> LePairingFailure.ADVERTISING_BUSY
                    LePairingPeripheral.Reason.PERMISSION -> LePairingFailure.PERMISSIONS
                    LePairingPeripheral.Reason.DATA_TOO_LARGE,
                    LePairingPeripheral.Reason.OTHER ->
                        if (failure.stage == LePairingPeripheral.Stage.GATT)
                            LePairingFailure.GATT
                        else LePairingFailure.ADVERTISING
                }
                signal(LePairingSignal.Failed(f, failure.detail))
            }
        }

        override fun onClientConnection(address: String, connected: Boolean) {
            // 只记日志，便于事后分析。
            post { Log.i(TAG, "${MacText.mask(address)} 经 LE ${if (connected) "连上了" else "断开了"}") }
        }

        override fun onEncryptedRead(address: String) {
            post {
                Log.i(TAG, "${MacText.mask(address)} 在加密链路上读了特征：LE 加密配对已完成")
                signal(LePairingSignal.EncryptedRead)
            }
        }
    }

    private fun post(block: () -> Unit) {
        // closed is checked when the block runs, not when it is posted, so blocks queued before
        // close are dropped.
        main.post { if (!closed) block() }
    }
}
