/*
 * Advertises one Service Data payload through the system BLE advertiser, one time only, and
 * reports the outcome to an Events listener. start moves the state from NEW to STARTING, gets the
 * advertiser and passes the settings and data to the system. The result arrives on the shared
 * callback, which moves the state to STARTED or STOPPED. One lock guards all reads and writes of
 * state and advertiser, and listener calls and system calls run outside it. A stop that arrives
 * during STARTING waits until onStartSuccess, which then stops the advertising itself. support
 * checks capability without advertising.
 */
package io.github.zalroza.openhc.platform.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.ParcelUuid
import java.util.UUID

/**
 * 向周围广播一个 Service Data。
 *
 * 模式/档位：LOW_LATENCY + MEDIUM，可连接，不自动超时。
 * 广播包不带设备名，也不带发射功率。
 *
 * 本版只支持「一次性广播」：[start] 至多调一次，失败即作废；[stop] 幂等，先于
 * start 调用也零副作用。
 */
class BleBeacon(
    private val adapter: BluetoothAdapter,
    /** Service Data 所挂的服务 UUID。 */
    private val serviceDataUuid: UUID,
    /** Service Data 的值；构造时拷贝一份保存。 */
    payload: ByteArray,
    private val events: Events,
) {
    /**
     * 广播生命周期，转移全程在 [lock] 里。
     * STARTING 时收到 [stop] 只记为 STOP_PENDING，等 onStartSuccess 回来再真正停下。
     */
    private enum class State { NEW, STARTING, STOP_PENDING, STARTED, STOPPED }

    /**
     * Guards state and advertiser, which start, stop and the callback all read and change.
     */
    private val lock = Any()

    // state 与 advertiser 只在 lock 里读写。
    private var state = State.NEW
    private var advertiser: BluetoothLeAdvertiser? = null

    /**
     * The array is copied, so later changes to the caller's array do not change what is
     * advertised.
     */
    private val data = payload.copyOf()

    /**
     * 开始广播。已调过一次则抛 IllegalStateException——一次性广播，复用即调用方 bug。
     */
    fun start() {
        synchronized(lock) {
            // State never goes back to NEW, so a second start throws even after a failure or a
            // stop.
            check(state == State.NEW) { "start 只能调用一次" }
            state = State.STARTING
        }
        // 蓝牙没开或车机不支持 BLE 广播时拿到的是 null
        val adv = try { adapter.bluetoothLeAdvertiser } catch (_: RuntimeException) { null }
        // fail reports only if the state is still STARTING, so a stop made in the meantime
        // (STOP_PENDING) silences this report.
        if (adv == null) {
            fail("系统没有提供广播接口（蓝牙没开，或车机不支持 BLE 广播）", permanent = false)
            return
        }
        // Stored so that stopAdvertising can reach the advertiser later, whether stop or the
        // callback calls it.
        synchronized(lock) { advertiser = adv }

        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .setTimeout(0)                     // 0 = 不自动停止，由 stop 管生命周期
            .build()

        // Leaving out the name and TX power leaves room in the limited packet for the payload
        // under the service UUID.
        val adData = AdvertiseData.Builder()
            .setIncludeDeviceName(false)        // 广播包空间有限，不带设备名
            .setIncludeTxPowerLevel(false)      // 省 3 字节
            .addServiceData(ParcelUuid(serviceDataUuid), data)
            .build()

        try {
            // Success or failure arrives later on callback; only exceptions thrown right away are
            // routed to fail here.
            adv.startAdvertising(settings, adData, callback)
        } catch (e: SecurityException) {
            // 缺广播权限（安卓 12 起是「附近的设备」权限）。
            fail("没有广播权限（安卓 12 起要「附近的设备」权限）：${describe(e)}", permanent = false)
        } catch (e: RuntimeException) {
            fail("开不了广播：${describe(e)}", permanent = false)
        }
    }

    fun stop() {
        // The decision is made under the lock, but the system stop call runs after the lock is
        // released.
        val needStopNow = synchronized(lock) {
            when (state) {
                // 系统侧还没回调成败，只登记停止意图，留给 onStartSuccess 去停。
                State.STARTING -> { state = State.STOP_PENDING; false }
                // Only STARTED has a live advertisement, so it is the only case that needs a
                // system-side stop now.
                State.STARTED -> { state = State.STOPPED; true }
                // NEW：从未 start，系统侧没东西可停，只标记终态。
                State.NEW -> { state = State.STOPPED; false }
                // STOP_PENDING / STOPPED：已经决定要停（或已停），重复调用忽略。
                State.STOP_PENDING, State.STOPPED -> false
            }
        }
        if (needStopNow) stopAdvertising()
    }

    private val callback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            // Example: start, then stop before the system answers, gives STOP_PENDING; this
            // success then sets STOPPED and calls stopAdvertising without calling onStarted.
            val previous = synchronized(lock) {
                val was = state
                if (was == State.STARTING) state = State.STARTED
                if (was == State.STOP_PENDING) state = State.STOPPED
                was
            }
            when (previous) {
                State.STARTING -> events.onStarted()
                // 启动期间已经收到 stop：广播此刻才真正起来，立刻停掉。
                State.STOP_PENDING -> stopAdvertising()
                else -> {}
            }
        }

        override fun onStartFailure(errorCode: Int) {
            // After a pending stop the failure is not reported. Either way the state ends as
            // STOPPED.
            val wasStarting = synchronized(lock) {
                val was = state == State.STARTING
                state = State.STOPPED
                was
            }
            if (wasStarting) {
                events.onFailed(describe(errorCode), permanent = permanent(errorCode))
            }
        }
    }

    /** onStartSuccess 扫尾与 [stop] 直停共用。 */
    private fun stopAdvertising() {
        // A null advertiser means none was ever obtained, so there is nothing to stop.
        val adv = synchronized(lock) { advertiser } ?: return
        try {
            // The same callback object that was passed to startAdvertising identifies which
            // advertisement to stop.
            adv.stopAdvertising(callback)
        } catch (_: RuntimeException) { /* 本就停了或从没起来 */ }
    }

    /** 启动失败：仅当仍处于 STARTING 时才通知 [events]，随后进入终态。 */
    private fun fail(message: String, permanent: Boolean) {
        val wasStarting = synchronized(lock) {
            val was = state == State.STARTING
            // The state is set to STOPPED whatever it was before, so a later stop call does
            // nothing.
            state = State.STOPPED
            was
        }
        if (wasStarting) {
            events.onFailed(message, permanent)
        }
    }

    /** 广播结果回调。permanent 为 true 表示重试也不会成功。 */
    interface Events {
        fun onFailed(message: String, permanent: Boolean)

        fun onStarted()
    }

    /**
     * Result of support; Unavailable carries the reason, and toString gives a readable label.
     */
    sealed class Support {
        object Available : Support() {
            override fun toString(): String = "支持"
        }

        class Unavailable(val reason: String) : Support() {
            override fun toString(): String = "不支持（$reason）"
        }
    }

    companion object {
        /**
         * 这台车机的广播能力：依次看有没有适配器、蓝牙开没开、系统是否支持多路广播。
         * 查询时抛出的异常一律按否处理。
         */
        fun support(adapter: BluetoothAdapter?): Support {
            // The first check that fails decides the reason, in the order adapter, enabled,
            // multiple advertisement.
            if (adapter == null) return Support.Unavailable("没有蓝牙")
            val enabled = try { adapter.isEnabled } catch (_: RuntimeException) { false }
            if (!enabled) return Support.Unavailable("蓝牙没开")
            val multiple = try { adapter.isMultipleAdvertisementSupported } catch (_: RuntimeException) { false }
            return if (multiple) Support.Available else Support.Unavailable("系统报告不支持 BLE 广播")
        }

        private fun describe(errorCode: Int): String = when (errorCode) {
            AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "系统的广播实例用完了（别的应用也在广播）"
            AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "已经在广播"
            AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "广播数据太长"
            AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "车机不支持 BLE 广播"
            AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "系统蓝牙内部错误"
            else -> "错误码 $errorCode"
        }

        /**
         * An exception with message "x" gives its simple class name, then "：x". A null message
         * gives the class name alone.
         */
        private fun describe(e: Throwable): String = "${e.javaClass.simpleName}${e.message?.let { "：$it" }.orEmpty()}"

        /**
         * Only these two codes count as permanent; others, such as too many advertisers, are
         * treated as worth retrying.
         */
        private fun permanent(errorCode: Int): Boolean = when (errorCode) {
            // 车机不支持广播或广播数据太长，重试也不会好。
            AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED,
            AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> true
            else -> false
        }
    }
}
