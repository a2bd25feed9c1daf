/*
 * Opens the car hotspot for one connection and closes it when that connection ends, running every
 * helper call inside worker tasks. Ownership, retry count and the retry cancel handle are read and
 * written only inside those tasks, while journal.pending persists the intent to close. An open
 * marks the journal before starting and clears it only when the hotspot proves not to be ours. A
 * close clears it only on a definite answer; otherwise it retries on a timer, and recover retries
 * later. status reports the current phase and the last helper result.
 */
package io.github.zalroza.openhc.wifi

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 按连接自动打开车机热点，连接结束时再关掉。
 *
 * 只关自己打开的热点；没关成功的记在 journal 里，之后重试或恢复时再关。
 */
class CarHotspotAuto(
    private val runner: AdbHelperRunner,
    private val journal: PendingJournal,
    private val worker: AdbWorker,
    private val log: (String) -> Unit,
) {
    /**
     * When update is called without a result, last keeps the previous one, so CLOSING still shows
     * the result of the earlier open.
     */
    data class Status(val phase: Phase = Phase.IDLE, val last: AdbSwitchResult? = null)
    enum class Phase { IDLE, CHECKING, OPENING, OPEN, CLOSING }

    private val mutableStatus = MutableStateFlow(Status())
    val status: StateFlow<Status> = mutableStatus.asStateFlow()

    /**
     * Id of the connection whose open made the hotspot ours; close acts only for this id.
     */
    private var owner: Int? = null
    /**
     * Consecutive failed close attempts in the current retry run.
     */
    private var retries = 0
    private var cancelRetry: (() -> Unit)? = null

    companion object {
        /**
         * With 8 retries 15 s apart, a failing close keeps retrying for about 8×15 = 120 s after
         * the first attempt.
         */
        const val OPEN_WAIT_MILLIS = 14_000L
        const val RETRY_LIMIT = 8
        const val RETRY_MILLIS = 15_000L

        private const val QUEUED = 0
        private const val RUNNING = 1
        private const val ABANDONED = 2
    }

    /**
     * 在 worker 线程里打开车机热点，最多等 waitMillis。
     *
     * @param waitMillis 最长等待时间；超时返回 FAILED，还在排队的任务也不再执行。
     * **/
    fun open(id: Int, waitMillis: Long = OPEN_WAIT_MILLIS): AdbSwitchResult {
        // The latch's countDown/await pairing makes the result written on the worker thread
        // visible to this thread once await returns true.
        val done = CountDownLatch(1)
        val claim = AtomicInteger(QUEUED)
        var result = AdbSwitchResult.FAILED
        worker.execute {
            // 只有调用方还在等时才执行；已经放弃的请求不再打开热点。
            if (claim.compareAndSet(QUEUED, RUNNING)) {
                try {
                    result = openNow(id)
                } finally {
                    // Runs in finally, so an exception in openNow still releases the waiter, which
                    // then gets FAILED.
                    done.countDown()
                }
            } else {
                log("第 $id 次连接已经不等了，不再自动打开车机热点")
            }
        }
        if (done.await(waitMillis, TimeUnit.MILLISECONDS)) return result
        // Only a task still queued is marked ABANDONED and skipped. One already RUNNING keeps
        // going and records owner and journal, but this caller has already been given FAILED.
        claim.compareAndSet(QUEUED, ABANDONED)
        return AdbSwitchResult.FAILED
    }

    /** Called when connection id ends. */
    fun close(id: Int) {
        worker.execute {
            // A close for an older or unrelated id is ignored and leaves the current owner alone.
            if (owner != id) return@execute
            owner = null
            if (journal.pending) closeNow()
        }
    }

    /**
     * Closes a hotspot that an earlier automatic open left pending and that
     * no current connection owns.
     */
    fun recover(why: String) {
        worker.execute {
            // Skipped while a connection owns the hotspot, so recovery never switches off a
            // hotspot in use.
            if (journal.pending && owner == null) {
                log("上次自动打开的车机热点还没关，现在关掉（$why）")
                closeNow()
            }
        }
    }

    /** Diagnostic probe. Does not open or close anything. */
    fun check() {
        worker.execute {
            update(Phase.CHECKING)
            // Only this probe passes ask=true; start and stop pass false, so they never prompt for
            // ADB authorization.
            val result = runner.run("check", ask = true)
            log("检查「自动打开车机热点」：$result")
            // The phase is restored from ownership, because a check changes nothing.
            update(if (owner == null) Phase.IDLE else Phase.OPEN, result)
        }
    }

    private fun openNow(id: Int): AdbSwitchResult {
        // Stops a pending close retry, so a timer queued earlier cannot switch off the hotspot
        // about to be opened.
        cancelRetries()
        // already records whether an earlier automatic open was still unclosed. Pending is set
        // before start runs, so a crash during the call leaves the intent on disk for recover.
        val already = journal.pending
        journal.pending = true
        update(Phase.OPENING)
        val result = runner.run("start", false)
        when (result) {
            AdbSwitchResult.DONE -> {
                owner = id
                log("已自动打开车机热点，这次连接结束时关掉")
            }
            // Only ours if an earlier automatic open is still pending.
            AdbSwitchResult.ALREADY_ON -> if (already) {
                owner = id
                log("车机热点开着，是之前自动打开、还没关的：这次用完关掉")
            } else {
                journal.pending = false
                log("车机热点本来就开着（不是 OpenHC 开的），用完不关")
            }
            // The helper cannot say whether we created this change before a
            // reply was lost. Keep the durable intent and force cleanup later.
            AdbSwitchResult.FAILED -> {
                owner = id
                log("自动打开车机热点结果不明（$result），结束时照样关")
            }
            else -> {
                // On other results, READY included, an earlier pending record is kept so that
                // hotspot can still be closed; only this attempt's mark is removed.
                if (!already) journal.pending = false
                log("没能自动打开车机热点：$result")
            }
        }
        // E.g. ALREADY_ON with nothing pending leaves owner unset, so the phase returns to IDLE.
        update(if (owner == id) Phase.OPEN else Phase.IDLE, result)
        return result
    }

    private fun closeNow(retry: Boolean = false) {
        cancelRetries()
        // Calls from close and recover start a fresh retry budget; timer-driven retries keep
        // counting.
        if (!retry) retries = 0
        update(Phase.CLOSING)
        val result = runner.run("stop", false)
        when (result) {
            AdbSwitchResult.DONE -> {
                journal.pending = false
                log("已关掉自动打开的车机热点")
            }
            // These answers are treated as final: pending is cleared so nothing retries.
            AdbSwitchResult.UNSUPPORTED, AdbSwitchResult.DENIED -> {
                journal.pending = false
                log("关车机热点：$result，不再重试")
            }
            else -> if (retries < RETRY_LIMIT) {
                retries++
                log("关车机热点没成功（$result），15 秒后第 $retries 次重试")
                // The stored cancel function lets a new open or a fresh close abort this wait.
                cancelRetry = worker.schedule(RETRY_MILLIS) {
                    cancelRetry = null
                    // Rechecked when the timer fires, since a new open may have taken ownership or
                    // a close may have succeeded meanwhile.
                    if (journal.pending && owner == null) closeNow(retry = true)
                }
            } else {
                log("关车机热点一直没成功（$result），下次开始无线连接、点火或打开应用时再试")
            }
        }
        update(Phase.IDLE, result)
    }

    private fun cancelRetries() {
        cancelRetry?.invoke()
        cancelRetry = null
    }

    private fun update(phase: Phase, last: AdbSwitchResult? = status.value.last) {
        mutableStatus.value = Status(phase, last)
    }
}

/**
 * Gives null for success-like results and user-facing failure text otherwise; the when is
 * exhaustive, so a new enum constant needs a branch here.
 */
fun AdbSwitchResult.hotspotOpenFailure(): String? = when (this) {
    AdbSwitchResult.DONE, AdbSwitchResult.READY, AdbSwitchResult.ALREADY_ON -> null
    AdbSwitchResult.ADB_OFF -> "车机的网络 ADB 没打开"
    AdbSwitchResult.NOT_APPROVED -> "车机没有授权 OpenHC 调试"
    AdbSwitchResult.TLS_ONLY -> "车机只支持加密的无线调试"
    AdbSwitchResult.UNSUPPORTED -> "车机系统不支持"
    AdbSwitchResult.DENIED -> "车机系统不让打开"
    AdbSwitchResult.FAILED -> "超时或出错"
}
