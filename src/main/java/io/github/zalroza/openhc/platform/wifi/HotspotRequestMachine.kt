/*
 * Turns hotspot requests, holds, clock ticks and system reports into lists of HotspotEffect for a
 * caller to carry out, keeping all state in plain fields with no locking. A request goes from IDLE
 * either to GAP, when the last release was under minGapMillis ago, or straight to REQUESTED. It
 * becomes ACTIVE once onStarted arrives, and returns to IDLE through release, giveUp or onStopped.
 * The machine keeps no timer, so the caller must call onTick at the times given by WakeAt effects
 * or nextWakeAt. owner, held and lastReleasedAt are read by every entry point and decide whether
 * the hotspot is kept or released.
 */
package io.github.zalroza.openhc.platform.wifi

/**
 * 热点申请的纯状态机：不碰 Android，不持有线程，只接收事件、返回要执行的 [HotspotEffect]。
 *
 * - 同一时刻最多一个申请方；已有别人时，新申请立刻以 [HotspotFailure.BUSY] 失败，不排队。
 * - 每次放下热点后，到下一次向系统申请之间至少隔 [minGapMillis]。
 * - 向系统申请后最多等 [answerTimeoutMillis]，到点仍无回答按 [HotspotFailure.NO_ANSWER] 失败。
 */
class HotspotRequestMachine(
    private val minGapMillis: Long = MIN_GAP_MILLIS,
    private val answerTimeoutMillis: Long = ANSWER_TIMEOUT_MILLIS,
    private val staleRequestMillis: Long = STALE_REQUEST_MILLIS,
) {

    init {
        // The window in which a new caller takes over an in-flight request is never shorter than
        // one answer timeout; otherwise construction throws IllegalArgumentException.
        require(minGapMillis >= 0L && answerTimeoutMillis > 0L && staleRequestMillis >= answerTimeoutMillis) {
            "时长不合理"
        }
    }

    /** 当前阶段。 */
    var phase: Phase = Phase.IDLE
        private set(value) {
            field = value
        }

    /** 是否被 [hold] 托住；托住时即使没有申请方也不放下热点。 */
    var held: Boolean = false
        private set(value) {
            field = value
        }

    /** 最近一次向系统申请的时间。 */
    private var requestedAt = 0L

    /** 等系统回答的截止时间；到点仍无结果按失败处理。 */
    private var answerDeadline = 0L

    /** 这次申请已经超时并交出过失败。 */
    private var answerOverdue = false

    /** 上一次放下热点的时间，用来计算强制间隔。 */
    private var lastReleasedAt: Long? = null

    /** 当前持有申请的调用方编号；没有就是 null。 */
    var owner: Int? = null
        private set

    enum class Phase { IDLE, GAP, REQUESTED, ACTIVE }

    /** 有申请方、正在向系统申请或被托住时为 true。 */
    val busy: Boolean get() = owner != null || phase == Phase.REQUESTED || held

    /** 下一次需要调用 [onTick] 的时刻；不需要时为 null。 */
    val nextWakeAt: Long?
        get() = when {
            phase == Phase.GAP -> gapEndsAt
            // Once the answer has timed out or nobody owns the request, there is nothing left to
            // wake for, so the caller may stop scheduling ticks.
            phase == Phase.REQUESTED && owner != null && !answerOverdue -> answerDeadline
            else -> null
        }

    /** 强制间隔的终点；只在进入 [Phase.GAP] 时写。 */
    private var gapEndsAt = 0L

    /** 申请开始。同一调用方重复申请不做事；已有别的申请方时立即以 BUSY 失败。 */
    fun start(id: Int, now: Long): List<HotspotEffect> = when {
        // A repeated start from the same id is a no-op, so a caller may retry without getting
        // BUSY.
        owner == id -> emptyList()
        owner != null -> listOf(HotspotEffect.Failed(id, HotspotFailure.BUSY))
        else -> when (phase) {
            Phase.IDLE -> begin(id, now)
            Phase.GAP -> {
                // 间隔还没走完，等到期后再申请。
                owner = id
                // Reuses the gapEndsAt set when GAP was entered, so a caller joining late is
                // deferred only for the time that remains.
                listOf(HotspotEffect.Deferred(id, gapEndsAt - now), HotspotEffect.WakeAt(gapEndsAt))
            }
            Phase.REQUESTED -> {
                // 上一次申请太久没有结果，视为作废，重新开始。
                if (now - requestedAt >= staleRequestMillis) begin(id, now)
                else {
                    // 接手正在进行的申请，重新计答复时限。
                    owner = id
                    // Only the deadline is reset, not requestedAt, so repeated takeovers cannot
                    // keep one request alive past staleRequestMillis from its first send.
                    answerDeadline = now + answerTimeoutMillis
                    answerOverdue = false
                    listOf(HotspotEffect.WakeAt(answerDeadline))
                }
            }
            Phase.ACTIVE -> {
                owner = id
                // In ACTIVE with no owner the hotspot is already up and kept by a hold, so the new
                // owner gets Started at once without a new request.
                listOf(HotspotEffect.Started(id))
            }
        }
    }

    /** 申请方放弃；没有人托住时放下热点。 */
    fun stop(id: Int, now: Long): List<HotspotEffect> {
        // Calls from anyone but the current owner are ignored, including a late stop from a caller
        // that already failed with BUSY or NO_ANSWER.
        if (owner != id) return emptyList()
        owner = null
        return when (phase) {
            Phase.IDLE -> emptyList()
            Phase.GAP -> {
                // While held, the phase stays GAP so that the tick at gapEndsAt still sends the
                // request for the hold.
                if (!held) phase = Phase.IDLE
                emptyList()
            }
            // 系统的回答稍后到来，由 onStarted/onFailed 收尾。
            Phase.REQUESTED -> emptyList()
            Phase.ACTIVE -> if (held) emptyList() else {
                release(now)
            }
        }
    }

    /** 托住热点：空闲时按间隔规则向系统申请，之后没有申请方也不放下。 */
    fun hold(now: Long): List<HotspotEffect> {
        held = true
        // If a request is already running or the hotspot is up, only the flag changes; every later
        // release path checks held.
        if (owner != null || phase != Phase.IDLE) return emptyList()
        // Applies the same gap rule as begin, but with no owner there is no Deferred effect to
        // report.
        return if (lastReleasedAt != null && now - lastReleasedAt!! < minGapMillis) {
            phase = Phase.GAP
            gapEndsAt = lastReleasedAt!! + minGapMillis
            listOf(HotspotEffect.WakeAt(gapEndsAt))
        } else request(now)
    }

    /** 不再托住；没有申请方时放下热点或取消等待。 */
    fun unhold(now: Long): List<HotspotEffect> {
        // An unhold without an earlier hold is ignored.
        if (!held) return emptyList()
        held = false
        if (owner != null) return emptyList()
        return when (phase) {
            // In REQUESTED the system answer is still pending; a later onStarted then releases,
            // because nobody owns or holds the hotspot.
            Phase.IDLE, Phase.REQUESTED -> emptyList()
            Phase.GAP -> {
                phase = Phase.IDLE
                emptyList()
            }
            Phase.ACTIVE -> release(now)
        }
    }

    /** 时钟到点：间隔走完就申请，答复超时就让申请方失败。 */
    fun onTick(now: Long): List<HotspotEffect> = when (phase) {
        Phase.GAP -> {
            // Early ticks produce nothing.
            if (now < gapEndsAt) emptyList()
            // 等待期间已经没人需要热点。
            else if (owner == null && !held) {
                phase = Phase.IDLE
                emptyList()
            } else request(now)
        }
        // After the NO_ANSWER failure the phase stays REQUESTED, so a late onStarted or onFailed
        // still settles it: onStarted releases unless held, and onFailed returns to IDLE with no
        // one to notify.
        Phase.REQUESTED -> if (owner != null && !answerOverdue) {
            if (now >= answerDeadline) {
                answerOverdue = true
                val stuck = owner!!
                owner = null
                listOf(HotspotEffect.Failed(stuck, HotspotFailure.NO_ANSWER))
            } else emptyList()
        } else emptyList()
        else -> emptyList()
    }

    /** 系统报告热点已打开。 */
    fun onStarted(now: Long): List<HotspotEffect> {
        // Repeated start reports are ignored once ACTIVE.
        if (phase == Phase.ACTIVE) return emptyList()
        val claimed = owner ?: run {
            // 申请方已经走了：没人托住就直接放下。
            if (!held) return release(now)
            phase = Phase.ACTIVE
            return emptyList()
        }
        phase = Phase.ACTIVE
        return listOf(HotspotEffect.Started(claimed))
    }

    /** 系统报告打开失败。 */
    fun onFailed(now: Long): List<HotspotEffect> {
        // Failure reports outside REQUESTED are dropped.
        if (phase != Phase.REQUESTED) return emptyList()
        return giveUp(now)
    }

    /** 系统拒绝了申请，按失败处理。 */
    fun onRequestRejected(now: Long): List<HotspotEffect> = onFailed(now)

    /** 系统报告热点已关闭。 */
    fun onStopped(now: Long): List<HotspotEffect> = when (phase) {
        // A stop report while the answer is still pending counts as a failed request and is
        // answered with SYSTEM.
        Phase.REQUESTED -> giveUp(now)
        Phase.ACTIVE -> {
            phase = Phase.IDLE
            // Recording the stop time makes the next request wait out minGapMillis as well.
            lastReleasedAt = now
            val stuck = owner
            owner = null
            if (stuck != null) listOf(HotspotEffect.Lost(stuck)) else emptyList()
        }
        else -> emptyList()
    }

    /** 为新的申请方开始：离上次放下不足 [minGapMillis] 就先等待。 */
    private fun begin(id: Int, now: Long): List<HotspotEffect> {
        owner = id
        return if (lastReleasedAt != null && now - lastReleasedAt!! < minGapMillis) {
            phase = Phase.GAP
            gapEndsAt = lastReleasedAt!! + minGapMillis
            // Example with the default 3500 ms gap: a release at 1000 and a start at 2000 give
            // gapEndsAt 4500, so the effects are Deferred(id, 2500) and WakeAt(4500); a start at
            // 4600 would request at once.
            listOf(HotspotEffect.Deferred(id, gapEndsAt - now), HotspotEffect.WakeAt(gapEndsAt))
        } else request(now)
    }

    /** 向系统申请热点，并开始计答复时限。 */
    private fun request(now: Long): List<HotspotEffect> {
        phase = Phase.REQUESTED
        requestedAt = now
        answerDeadline = now + answerTimeoutMillis
        // Clearing the flag lets onTick report NO_ANSWER once for this new request.
        answerOverdue = false
        return listOf(HotspotEffect.Request, HotspotEffect.WakeAt(answerDeadline))
    }

    /** 申请失败：回到空闲，让申请方以 SYSTEM 失败。 */
    private fun giveUp(now: Long): List<HotspotEffect> {
        phase = Phase.IDLE
        // A failed attempt also starts the gap, so an immediate retry is deferred.
        lastReleasedAt = now
        val stuck = owner
        owner = null
        return if (stuck != null) listOf(HotspotEffect.Failed(stuck, HotspotFailure.SYSTEM))
        else emptyList()
    }

    /** 放下热点，并记下时间以便计算下次的间隔。 */
    private fun release(now: Long): List<HotspotEffect> {
        phase = Phase.IDLE
        lastReleasedAt = now
        return listOf(HotspotEffect.Release)
    }

    override fun toString(): String = "HotspotRequestMachine($phase, 主人=${owner ?: "无"})"

    companion object {
        /** 放下热点到下一次申请之间的最小间隔。 */
        const val MIN_GAP_MILLIS = 3500L

        /** 等系统回答申请的时限。 */
        const val ANSWER_TIMEOUT_MILLIS = 10_000L

        /** 申请过了这么久仍无结果，新申请方就不再接手，而是重新申请。 */
        const val STALE_REQUEST_MILLIS = 60_000L
    }
}
