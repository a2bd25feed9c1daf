/*
 * Pauses the head unit's WiFi scanning for one claimed session and undoes it afterwards, keeping a
 * persisted pending flag so that a restore can still happen after a restart. Each public entry
 * point runs its body through worker.execute. sessionStarted claims the session and sets pending
 * before running pause. sessionEnded, settingChanged and recover all lead into restore, which
 * clears pending on a definite answer or schedules retries. status exposes the current phase plus
 * the last helper result.
 */
package io.github.zalroza.openhc.wifi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 会话期间暂停车机 WiFi 扫描，会话结束后恢复。
 *
 * journal 的 pending 落盘记着车机 WiFi 扫描可能还停在暂停状态：
 *  - [sessionStarted] 先读再写 true；暂停没成功（不是 DONE 也不是 FAILED）且之前没有待恢复的，写回 false；
 *  - [restore] 恢复成功或车机不支持、拒绝时写 false，其他失败隔一段时间重试，最多 [RETRY_LIMIT] 次。
 */
class ScanPause(
    private val runner: AdbHelperRunner,
    private val journal: PendingJournal,
    private val enabled: () -> Boolean,
    private val worker: AdbWorker,
    private val log: (String) -> Unit,
) {
    /** 对外报出去的状态。 */
    data class Status(
        val phase: Phase = Phase.IDLE,
        val last: AdbSwitchResult? = null,
    )

    enum class Phase { IDLE, CHECKING, PAUSING, PAUSED, RESTORING }

    private val mutableStatus = MutableStateFlow(Status())
    val status: StateFlow<Status> = mutableStatus.asStateFlow()

    /**
     * Id of the session that claimed the pause; null lets recover and scheduled retries act.
     */
    private var owner: Int? = null
    private var retries = 0
    private var cancelRetry: (() -> Unit)? = null

    /** 上次恢复没走完、当前又没有会话认领时，就补做，无论开关现在开没开。 */
    fun recover(why: String) = worker.execute {
        // Skips while a session owns the pause, so recovery never restores scanning underneath a
        // running session.
        if (!journal.pending || owner != null) return@execute
        log("上次暂停了车机 WiFi 扫描还没恢复，现在恢复（$why）")
        restore()
    }

    /** 会话开始了：开关打开时认领这次会话，并暂停车机 WiFi 扫描。 */
    fun sessionStarted(id: Int) = worker.execute {
        if (!enabled()) return@execute
        owner = id
        cancelRetries()

        // Read before writing true, so a failed pause clears pending only if nothing was already
        // waiting to be restored.
        val alreadyPending = journal.pending
        // Set before running pause so that a crash during the command still leaves a record to
        // restore later.
        journal.pending = true
        update(Phase.PAUSING)
        val result = runner.run("pause", false)
        when (result) {
            AdbSwitchResult.DONE -> log("投屏期间暂停车机 WiFi 扫描：已暂停")
            // Pending stays true here because the pause may have taken effect.
            AdbSwitchResult.FAILED -> log("暂停车机 WiFi 扫描结果不明（$result），结束时照样恢复")
            else -> {
                if (!alreadyPending) journal.pending = false
                log("没能暂停车机 WiFi 扫描：$result")
            }
        }
        update(if (journal.pending) Phase.PAUSED else Phase.IDLE, result)
    }

    /** 认领过的会话结束了，还有待恢复的就恢复。 */
    fun sessionEnded(id: Int) = worker.execute {
        if (owner != id) return@execute
        owner = null
        if (journal.pending) restore()
    }

    /** 用户改了设置。刚关掉的时候，不管投屏在不在，都马上恢复回来。 */
    fun settingChanged(on: Boolean) = worker.execute {
        if (on) return@execute
        if (journal.pending) {
            log("关掉了「暂停车机 WiFi 扫描」，马上恢复")
            restore()
        }
    }

    /** 去车机上看一眼，好告诉用户现在是啥状态。 */
    fun check() = worker.execute {
        update(Phase.CHECKING)
        val result = runner.run("check", true)
        log("检查「暂停车机 WiFi 扫描」：$result")
        // Pending without an owner is shown as IDLE.
        update(if (journal.pending && owner != null) Phase.PAUSED else Phase.IDLE, result)
    }

    private fun restore(scheduled: Boolean = false) {
        cancelRetries()
        // Only a fresh restore resets the counter, so with RETRY_LIMIT 10 the first attempt plus
        // ten scheduled retries run before it gives up.
        if (!scheduled) retries = 0

        update(Phase.RESTORING)
        val result = runner.run("restore", false)
        when (result) {
            AdbSwitchResult.DONE -> {
                journal.pending = false
                log("已恢复车机 WiFi 扫描")
            }

            AdbSwitchResult.UNSUPPORTED, AdbSwitchResult.DENIED -> {
                journal.pending = false
                log("恢复车机 WiFi 扫描：$result，不再重试")
            }

            else -> {
                if (retries < RETRY_LIMIT) {
                    retries++
                    log("恢复车机 WiFi 扫描没成功（$result），${RETRY_MILLIS / 1000} 秒后第 $retries 次重试")
                    cancelRetry = worker.schedule(RETRY_MILLIS) {
                        cancelRetry = null
                        // Checked again when the retry fires, since a restore or a new session may
                        // have happened during the wait.
                        if (journal.pending && owner == null) restore(scheduled = true)
                    }
                } else {
                    log("恢复车机 WiFi 扫描一直没成功（$result），下次开始无线连接、点火或打开应用时再试")
                }
            }
        }
        update(Phase.IDLE, result)
    }

    private fun cancelRetries() {
        cancelRetry?.invoke()
        cancelRetry = null
    }

    private fun update(phase: Phase, last: AdbSwitchResult? = mutableStatus.value.last) {
        mutableStatus.value = Status(phase = phase, last = last)
    }

    companion object {
        /** 恢复失败后隔多久重试，以及最多重试几次。 */
        const val RETRY_MILLIS = 30_000L
        const val RETRY_LIMIT = 10
    }
}
