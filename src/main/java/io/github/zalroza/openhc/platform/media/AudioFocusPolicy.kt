/*
 * A pure audio-focus state machine: each public method takes an event (sound start or stop, phone
 * request or abandon, system focus result or change, call or assistant state), updates one Slot
 * per AudioUsage, and returns the Command list the caller must execute in order. Almost every
 * entry point ends in update(), which ends an expired assistant duck and emits Abandon for slots
 * whose releaseAt deadline has passed. The only exceptions are release() and a focusChanged call
 * that is ignored or swallowed. Time only advances through the nowMillis arguments, so the caller
 * should call onTick around nextDeadlineMillis. request() records the focus changes this app will
 * cause in its own other held slots, and focusChanged swallows those.
 */
package io.github.zalroza.openhc.platform.media

import android.media.AudioManager

/**
 * 音频焦点的决策与账本。
 *
 * 设计要点：
 * - 本类是纯状态机：从不调系统 API，只吃事件（"声音开了/停了"、"焦点变了"、"通话变了"）、
 *   吐指令（"申请焦点"、"放弃焦点"、"通知手机"、"把某类声音调到多响"）。
 * - 按用途（[AudioUsage]）各持一份焦点，互不影响。
 */
class AudioFocusPolicy(
    /**
     * 系统是否自己处理压低。`true` 时被要求压低也保持正常音量，交给系统压音；`false` 时由本类
     * 在音量指令里压低。
     */
    private val systemDucks: Boolean,
) {

    /** 焦点级别。 */
    enum class Gain(
        val label: String,
        /** 申请方的强势程度，用来判断新申请是否比已持有的更强。 */
        val strength: Int,
    ) {
        /**
         * TRANSIENT and TRANSIENT_EXCLUSIVE share strength 2, so switching between them never
         * counts as a stronger request in phoneRequested.
         */
        GAIN("长期", 3),
        TRANSIENT("短暂", 2),

        /** 短暂但要独占。 */
        TRANSIENT_EXCLUSIVE("短暂，独占", 2),

        TRANSIENT_MAY_DUCK("短暂，压低别人", 1),
        ;

        companion object {
            /** 把手机发来的 AudioManager 焦点类型换成 [Gain]，认不出的返回 null。 */
            fun ofPhoneFocusType(focusType: Int?): Gain? = when (focusType) {
                // A null or unlisted focus type falls to the else branch and yields null.
                AudioManager.AUDIOFOCUS_GAIN -> GAIN
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> TRANSIENT
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> TRANSIENT_MAY_DUCK
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> TRANSIENT_EXCLUSIVE
                else -> null
            }
        }
    }

    /** 发出去的音量档。 */
    enum class Level(val volume: Float, val label: String) {
        NORMAL(1f, "正常"),
        /**
         * With systemDucks false, a DUCKED level becomes a volume of 0.3.
         */
        DUCKED(0.3f, "压低"),
        MUTED(0f, "静音"),
    }

    /** 手机关心的焦点变化。 */
    enum class PhoneChange(val label: String) {
        GAINED("车机这边拿回焦点，手机可以接着放"),

        LOST("被车机别的应用长期占用，手机应当停下"),

        LOST_TRANSIENT("被车机别的应用暂时占用，手机应当暂停"),

        DUCK("车机别的应用要短暂出声，手机可以压低"),
    }

    /** 一次焦点事件。 */
    enum class Change {
        GAIN,
        LOSS,
        LOSS_TRANSIENT,
        LOSS_TRANSIENT_CAN_DUCK,
    }

    /** 车机当前的通话状态。 */
    enum class CallPhase(val label: String) {
        IDLE("没有通话"),
        RINGING("来电"),
        ACTIVE("通话中"),
    }

    /** 要执行的一条指令。 */
    sealed class Command {

        /** 申请焦点。 */
        data class Request(val usage: AudioUsage, val gain: Gain) : Command() {
            override fun toString() = "申请${usage.label}焦点（${gain.label}）"
        }

        /** 放弃焦点。 */
        data class Abandon(val usage: AudioUsage) : Command() {
            override fun toString() = "放弃${usage.label}焦点"
        }

        /**
         * Built only by apply(), and only when the effective level differs from the one last sent.
         */
        data class Volume(val usage: AudioUsage, val level: Level) : Command() {
            override fun toString() = "${usage.label}音量：${level.label}"
        }

        /** 通知手机焦点变化。 */
        data class NotifyPhone(val change: PhoneChange) : Command() {
            override fun toString() = "告诉手机：${change.label}"
        }
    }

    /** 一类声音的焦点状态。 */
    private class Slot(val usage: AudioUsage) {
        var state = State.IDLE
        var gain: Gain? = null

        /**
         * 焦点本身要求的音量档。实际发出去的记在 [applied]：通话和语音助手会盖掉媒声的这一档。
         */
        var focusLevel = Level.NORMAL

        /** 上一次发出去的音量档，相同就不再重复发。 */
        var applied = Level.NORMAL

        /** 最近一次申请焦点的时刻；没有停播时刻时作为放弃倒计时的起点。 */
        var requestedAt = 0L
        /**
         * While true, MEDIA gets no release deadline, and the other usages use
         * TRANSIENT_WAIT_MILLIS instead of TRANSIENT_HOLD_MILLIS after they stop.
         */
        var phoneWants = false

        /** 手机放弃焦点的时刻，放弃倒计时从这里算。 */
        var phoneAbandonedAt: Long? = null

        /** 这类声音当前正在响几路？最后一路停了才记停播时刻。 */
        var sounding = 0

        /** 通话期间钉住，不按倒计时放弃。 */
        var pinned = false

        /** 最后一路停播的时刻。 */
        var soundStoppedAt: Long? = null

        /** 本应用自己的申请预计会给这类声音带来的焦点变化次数，收到时直接吞掉。 */
        var selfPauses = 0
        /**
         * selfLosses counts expected LOSS, selfPauses LOSS_TRANSIENT and selfDucks
         * LOSS_TRANSIENT_CAN_DUCK; expectSelfChanges never lets them go below zero.
         */
        var selfLosses = 0
        var selfDucks = 0

        fun clearSelf() {
            selfPauses = 0
            selfLosses = 0
            selfDucks = 0
        }
    }

    private enum class State {
        /** 没焦点。 */
        IDLE,

        /** 持有焦点。 */
        HELD,

        /** 申请被延后，等系统通知。 */
        DELAYED,

        /** 被暂时拿走了。 */
        LOST_TRANSIENT,

        /** 被要求压低。 */
        DUCKED,

        /** 被长期拿走了，要再响只能重新申请——不是接着放。 */
        LOST,
        ;

        /** 这几种状态下仍算占着焦点。 */
        val active: Boolean
            get() = this == HELD || this == DELAYED || this == LOST_TRANSIENT || this == DUCKED
    }

    /**
     * Holds one Slot for every AudioUsage entry, so getValue in slot() always finds a key.
     */
    private val slots = AudioUsage.entries.associateWith(::Slot)

    /** 当前通话状态；通话期间媒声静音。 */
    private var callPhase = CallPhase.IDLE

    /** 语音助手压低媒声的截止时刻；null 表示没在压。 */
    private var assistantUntil: Long? = null

    /** 手机是否发过焦点申请或放弃。 */
    private var phoneEverSent = false

    /** 是否已告诉过手机失去焦点；拿回时据此决定要不要通知。 */
    private var phoneToldLoss = false

    private fun slot(usage: AudioUsage): Slot = slots.getValue(usage)

    /** 某类声音此刻是否占着焦点。 */
    fun holds(usage: AudioUsage): Boolean = slot(usage).state.let {
        // Checks the same four states as State.active.
        it == State.HELD || it == State.DELAYED || it == State.LOST_TRANSIENT || it == State.DUCKED
    }

    /**
     * 手机要申请焦点。[gain] 为 null 时按用途取默认级别；已持有时只有更强的申请才重新申请。
     */
    fun phoneRequested(usage: AudioUsage, nowMillis: Long, gain: Gain? = null): List<Command> {
        phoneEverSent = true
        val slot = slot(usage)
        slot.phoneWants = true
        slot.phoneAbandonedAt = null
        val wanted = gain ?: gainOf(usage)
        val out = mutableListOf<Command>()
        // For example, a HELD slot with TRANSIENT_MAY_DUCK (1) and a phone request for TRANSIENT
        // (2) requests again, but TRANSIENT_EXCLUSIVE over TRANSIENT (2 vs 2) does not. Only HELD
        // counts, not DUCKED or DELAYED.
        val holdRaised = slot.state == State.HELD && slot.gain?.let { wanted.strength > it.strength } == true
        // IDLE and LOST slots always request again; LOST can only recover this way.
        if (slot.state !in setOf(State.HELD, State.DELAYED, State.LOST_TRANSIENT, State.DUCKED) || holdRaised) {
            request(slot, wanted, nowMillis, out)
        }
        // Runs even when nothing was requested, so deadlines already due are flushed in the same
        // call.
        update(nowMillis, out)
        return out
    }

    /** 手机放弃焦点。 */
    fun phoneAbandoned(usage: AudioUsage, nowMillis: Long): List<Command> {
        phoneEverSent = true
        val slot = slot(usage)
        slot.phoneWants = false
        // Starts the release countdown. For example, MEDIA abandoned at 10000 gets Abandon on the
        // first update at 11500 or later, unless the phone asks again first.
        slot.phoneAbandonedAt = nowMillis

        val out = mutableListOf<Command>()
        update(nowMillis, out)
        return out
    }

    /** 手机放弃全部焦点。 */
    fun phoneAbandonedAll(nowMillis: Long): List<Command> {
        phoneEverSent = true
        for (slot in slots.values) {
            slot.phoneWants = false
            slot.phoneAbandonedAt = nowMillis
        }
        // Same as phoneAbandoned, but for every slot at once, and one update covers them all.
        return mutableListOf<Command>().apply { update(nowMillis, this) }
    }

    fun soundStarted(usage: AudioUsage, nowMillis: Long): List<Command> {
        val slot = slot(usage)
        slot.sounding += 1
        // A stop time from earlier must not count while the usage sounds again.
        slot.soundStoppedAt = null

        val out = mutableListOf<Command>()
        // 已有焦点就只计数不重复申请。手机来过之后，媒声焦点由手机的申请驱动，本地出声不再申请。
        if (!slot.state.active && (usage != AudioUsage.MEDIA || !phoneEverSent)) {
            request(slot, gainOf(usage), nowMillis, out)
        }
        update(nowMillis, out)
        return out
    }

    fun soundStopped(usage: AudioUsage, nowMillis: Long): List<Command> {
        val slot = slot(usage)
        // The guard keeps an unmatched stop from driving the count negative, but such a stop still
        // refreshes soundStoppedAt.
        if (slot.sounding > 0) slot.sounding -= 1
        if (slot.sounding == 0) slot.soundStoppedAt = nowMillis

        val out = mutableListOf<Command>()
        update(nowMillis, out)
        return out
    }

    /** 系统对焦点申请的回应。 */
    fun requestResult(usage: AudioUsage, result: Result, nowMillis: Long): List<Command> {
        val slot = slot(usage)
        val out = mutableListOf<Command>()
        // request() sets HELD before the system answers, so a result that arrives after the slot
        // was lost, delayed or released is ignored.
        if (slot.state != State.HELD) return out

        when (result) {
            Result.GRANTED -> {
                // GRANTED leaves the state HELD and only restores volume, plus the phone's GAINED
                // for MEDIA.
                setLevel(slot, Level.NORMAL, out)
                if (usage == AudioUsage.MEDIA) notifyPhoneGained(out)
            }
            Result.DELAYED -> {
                // 申请被延后：先静音，并让手机暂停。
                slot.state = State.DELAYED
                setLevel(slot, Level.MUTED, out)
                if (usage == AudioUsage.MEDIA) notifyPhone(PhoneChange.LOST_TRANSIENT, out)
            }
            Result.FAILED -> {
                slot.state = State.LOST
                setLevel(slot, Level.MUTED, out)
                if (usage == AudioUsage.MEDIA) notifyPhone(PhoneChange.LOST_TRANSIENT, out)
                // 申请没成，它预计给别的声音带来的焦点变化也不会来了。
                expectSelfChanges(slot, slot.gain, -1)
            }
        }
        update(nowMillis, out)
        return out
    }

    /** 系统焦点变化。没持有焦点时忽略；本应用自己申请引起的变化直接吞掉。 */
    fun focusChanged(usage: AudioUsage, change: Change, nowMillis: Long): List<Command> {
        val slot = slot(usage)
        val out = mutableListOf<Command>()
        // A swallowed or ignored change returns an empty list without running update.
        if (!slot.state.active || consumeSelfChange(slot, change)) return out

        val isMedia = usage == AudioUsage.MEDIA
        when (change) {
            Change.GAIN -> {
                slot.state = State.HELD
                // Regaining focus, like LOSS, drops all self-change counters; transient losses and
                // ducks keep them.
                slot.clearSelf()
                setLevel(slot, Level.NORMAL, out)
                if (isMedia) notifyPhoneGained(out)
            }
            Change.LOSS -> {
                slot.state = State.LOST
                slot.clearSelf()
                setLevel(slot, Level.MUTED, out)
                // LOST is not active, so releaseAt yields null and update will not abandon this
                // usage a second time.
                out.add(Command.Abandon(usage))
                if (isMedia) notifyPhone(PhoneChange.LOST, out)
            }
            Change.LOSS_TRANSIENT -> {
                slot.state = State.LOST_TRANSIENT
                setLevel(slot, Level.MUTED, out)
                if (isMedia) notifyPhone(PhoneChange.LOST_TRANSIENT, out)
            }
            Change.LOSS_TRANSIENT_CAN_DUCK -> {
                slot.state = State.DUCKED
                // 系统自己压低时这边保持正常音量。
                setLevel(slot, if (systemDucks) Level.NORMAL else Level.DUCKED, out)
                if (isMedia) notifyPhone(PhoneChange.DUCK, out)
            }
        }

        update(nowMillis, out)
        return out
    }

    /** 通话状态变化。通话期间钉住通话焦点，结束后按倒计时放弃。 */
    fun callStateChanged(phase: CallPhase, nowMillis: Long): List<Command> {
        val out = mutableListOf<Command>()
        // Repeating the same phase skips all of this and only runs update.
        if (phase != callPhase) {
            callPhase = phase
            val slot = slot(AudioUsage.CALL)
            // After the call ends, a silent CALL slot times out from soundStoppedAt or requestedAt
            // plus 500. For example, a request at 0 with no stop recorded, ending at 20000, is
            // abandoned in this same call. While still sounding, the limit is 20000 + 3000.
            if (phase == CallPhase.IDLE) {
                slot.pinned = false
                slot.phoneWants = false
                slot.phoneAbandonedAt = nowMillis
            } else {
                slot.pinned = true
                // RINGING to ACTIVE does not request again, because the slot is already active.
                if (!slot.state.active) request(slot, Gain.TRANSIENT, nowMillis, out)
            }
            // 进出通话都要重算媒声音量。
            applyAll(out)
        }
        update(nowMillis, out)
        return out
    }

    /**
     * 语音助手进入/离开说话状态。说话期间压低媒声，最长 [ASSISTANT_STATE_MAX_MILLIS]。
     */
    fun assistantStateChanged(active: Boolean, nowMillis: Long): List<Command> {
        // For example, active at 1000 gives a limit of 31000; the first update at 31000 or later
        // clears it and restores media volume.
        assistantUntil = if (active) nowMillis + ASSISTANT_STATE_MAX_MILLIS else null

        val out = mutableListOf<Command>()
        applyAll(out)
        update(nowMillis, out)
        return out
    }

    /**
     * Changes nothing on its own; it only lets update apply deadlines that have passed since the
     * last event.
     */
    fun onTick(nowMillis: Long): List<Command> {
        val out = mutableListOf<Command>()
        update(nowMillis, out)
        return out
    }

    /** 下一个到期时刻（放弃焦点或语音助手超时）；没有则为 null。 */
    val nextDeadlineMillis: Long?
        get() = (slots.values.mapNotNull { releaseAt(it) } + listOfNotNull(assistantUntil)).minOrNull()

    /** 数据链断开：放掉通话之外的焦点，钉住的通话焦点保留。 */
    fun dataSessionEnded(): List<Command> = release(keepCall = true)

    /** 全部释放，通话焦点也放掉。 */
    fun releaseAll(): List<Command> = release(keepCall = false)

    /**
     * sounding and soundStoppedAt are cleared for every slot, including a kept pinned call, before
     * the pinned check.
     */
    private fun release(keepCall: Boolean): List<Command> {
        val out = mutableListOf<Command>()
        if (!keepCall) {
            callPhase = CallPhase.IDLE
            assistantUntil = null
        }
        for (slot in slots.values) {
            slot.sounding = 0
            slot.soundStoppedAt = null
            // A pinned call keeps its state, gain and self counters; callPhase is also kept, so
            // media stays muted.
            if (keepCall && slot.pinned) continue
            if (slot.state.active) out.add(Command.Abandon(slot.usage))
            slot.state = State.IDLE
            slot.gain = null
            slot.pinned = false
            slot.phoneWants = false
            slot.phoneAbandonedAt = null
            // Goes through apply, so MEDIA stays muted here while a kept call is active.
            setLevel(slot, Level.NORMAL, out)
        }
        applyAll(out)
        phoneToldLoss = false
        // With phoneEverSent cleared, local media sound may request focus again and times out by
        // its own stop time.
        phoneEverSent = false
        // 仍占着焦点的（钉住的通话）保留记账。
        for (slot in slots.values) if (!slot.state.active) slot.clearSelf()
        return out
    }

    // -------- 申请 / 应用 --------

    private fun request(slot: Slot, gain: Gain, nowMillis: Long, out: MutableList<Command>) {
        // Runs before the requester becomes HELD; the requester is skipped anyway, and only other
        // HELD slots are counted.
        expectSelfChanges(slot, gain, +1)
        slot.state = State.HELD
        slot.gain = gain
        slot.requestedAt = nowMillis
        // With the stop time cleared, releaseAt counts from requestedAt until the sound stops
        // again.
        slot.soundStoppedAt = null
        // 放弃来自本次申请之前，作废。
        slot.phoneAbandonedAt = null
        out.add(Command.Request(slot.usage, gain))
    }

    /** 语音助手超时后恢复音量，并放弃到期的焦点。 */
    private fun update(nowMillis: Long, out: MutableList<Command>) {
        // The assistant limit is checked first, so volumes are restored before any abandon in the
        // same pass.
        val until = assistantUntil
        if (until != null && nowMillis >= until) {
            assistantUntil = null
            applyAll(out)
        }
        for (slot in slots.values) {
            val releaseAt = releaseAt(slot) ?: continue
            // Resetting phoneToldLoss for MEDIA means a later grant sends no GAINED to the phone.
            if (nowMillis >= releaseAt) {
                out.add(Command.Abandon(slot.usage))
                slot.state = State.IDLE
                slot.gain = null
                slot.phoneAbandonedAt = null
                slot.clearSelf()
                setLevel(slot, Level.NORMAL, out)
                if (slot.usage == AudioUsage.MEDIA) phoneToldLoss = false
            }
        }
    }

    /** 某类声音应当放弃焦点的时刻；null 表示不按时放弃。 */
    private fun releaseAt(slot: Slot): Long? {
        // IDLE, LOST and pinned slots never time out.
        if (!slot.state.active || slot.pinned) return null
        if (slot.usage == AudioUsage.MEDIA) {
            if (slot.phoneWants) return null
            slot.phoneAbandonedAt?.let { return it + MEDIA_RELEASE_MILLIS }
            // 手机没来过时，媒声按本地停播倒计时。
            if (!phoneEverSent && slot.sounding <= 0) {
                slot.soundStoppedAt?.let { return it + MEDIA_IDLE_MILLIS }
            }
            return null
        }
        // A sounding non-media slot is only forced out after the phone abandons, 3000 ms later.
        if (slot.sounding > 0) {
            return slot.phoneAbandonedAt?.let { it + TRANSIENT_FORCE_MILLIS }
        }
        // For example, NAVIGATION requested at 1000 and stopped at 4000 is abandoned at 4500, or
        // at 9000 while phoneWants is true.
        val start = slot.soundStoppedAt ?: slot.requestedAt
        return start + if (slot.phoneWants) TRANSIENT_WAIT_MILLIS else TRANSIENT_HOLD_MILLIS
    }

    private fun setLevel(slot: Slot, level: Level, out: MutableList<Command>) {
        slot.focusLevel = level
        apply(slot, out)
    }

    /** 媒声在通话期间静音，语音助手说话时压低。 */
    private fun apply(slot: Slot, out: MutableList<Command>) {
        var level = slot.focusLevel
        if (slot.usage == AudioUsage.MEDIA) {
            // A call mutes media whatever its focus level. The assistant only lowers NORMAL to
            // DUCKED, so a MUTED level stays muted.
            if (callPhase != CallPhase.IDLE) {
                level = Level.MUTED
            } else if (assistantUntil != null && level == Level.NORMAL) {
                level = Level.DUCKED
            }
        }
        // Comparing with applied suppresses duplicates, so applyAll adds commands only for slots
        // whose effective level changed.
        if (slot.applied == level) return
        slot.applied = level
        out.add(Command.Volume(slot.usage, level))
    }

    private fun applyAll(out: MutableList<Command>) {
        for (slot in slots.values) apply(slot, out)
    }

    private fun notifyPhone(change: PhoneChange, out: MutableList<Command>) {
        // Any change, DUCK included, counts as a loss, so the next grant sends GAINED.
        phoneToldLoss = true
        out.add(Command.NotifyPhone(change))
    }

    private fun notifyPhoneGained(out: MutableList<Command>) {
        if (!phoneToldLoss) return
        phoneToldLoss = false
        // 只有告诉过手机失去焦点，才通知拿回。
        out.add(Command.NotifyPhone(PhoneChange.GAINED))
    }

    /** 记下本次申请会让其他已持有焦点的声音收到什么变化。 */
    private fun expectSelfChanges(requester: Slot, gain: Gain?, delta: Int) {
        for (slot in slots.values) {
            // Slots that are DUCKED, DELAYED or transiently lost get no counter, so a later change
            // of that kind is handled as real.
            if (slot === requester || slot.state != State.HELD) continue
            when (gain) {
                null -> Unit
                // With delta -1 (a failed request) the counter stops at zero instead of going
                // negative.
                Gain.GAIN -> slot.selfLosses = (slot.selfLosses + delta).coerceAtLeast(0)
                Gain.TRANSIENT, Gain.TRANSIENT_EXCLUSIVE -> slot.selfPauses = (slot.selfPauses + delta).coerceAtLeast(0)
                Gain.TRANSIENT_MAY_DUCK -> slot.selfDucks = (slot.selfDucks + delta).coerceAtLeast(0)
            }
        }
    }

    /**
     * Uses up at most one expected change per call; GAIN is never swallowed.
     */
    private fun consumeSelfChange(slot: Slot, change: Change): Boolean {
        when (change) {
            Change.GAIN -> Unit
            Change.LOSS -> {
                if (slot.selfLosses > 0) {
                    slot.selfLosses--
                    return true
                }
            }
            Change.LOSS_TRANSIENT -> {
                if (slot.selfPauses > 0) {
                    slot.selfPauses--
                    return true
                }
            }
            Change.LOSS_TRANSIENT_CAN_DUCK -> {
                if (slot.selfDucks > 0) {
                    slot.selfDucks--
                    return true
                }
            }
        }
        return false
    }

    companion object {

        /** 短暂焦点停播后多久放弃。 */
        const val TRANSIENT_HOLD_MILLIS = 500L

        /** 手机没来过时，媒声停播后多久放弃。 */
        const val MEDIA_IDLE_MILLIS = 5_000L

        /** 手机还想要时，短暂焦点停播后多久放弃。 */
        const val TRANSIENT_WAIT_MILLIS = 5_000L

        /** 手机放弃后，仍在响的短暂焦点多久强制放弃。 */
        const val TRANSIENT_FORCE_MILLIS = 3_000L

        /** 手机放弃后多久放掉媒声焦点。 */
        const val MEDIA_RELEASE_MILLIS = 1_500L

        /** 语音助手压低媒声的最长时间。 */
        const val ASSISTANT_STATE_MAX_MILLIS = 30_000L

        /** 按用途取默认焦点级别。 */
        fun gainOf(usage: AudioUsage): Gain = when (usage) {
            // CALL takes TRANSIENT here, the same level callStateChanged requests.
            AudioUsage.MEDIA -> Gain.GAIN
            AudioUsage.NAVIGATION, AudioUsage.ASSISTANT -> Gain.TRANSIENT_MAY_DUCK
            AudioUsage.CALL, AudioUsage.RINGTONE -> Gain.TRANSIENT
        }
    }

    /** 焦点申请结果。 */
    enum class Result { GRANTED, DELAYED, FAILED }
}
