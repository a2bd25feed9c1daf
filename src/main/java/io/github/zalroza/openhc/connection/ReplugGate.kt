package io.github.zalroza.openhc.connection

/**
 * 插拔门 + 离场计时 的一体封装。
 *
 *   gate.arm(now, phonePresent)            // 起门 + 记入场状态
 *   gate.onPresence(present, now)
 *   gate.phoneAway                          // 手机是否已离场（需 isArmed）
 *   gate.isOpen(now)                        // 门是否开着（需 isArmed）
 *   gate.disarm()                           // 停止：门与计时都归零
 *
 * 没 arm 时 phoneAway=false、isOpen=true。
 */
class ReplugGate(val absentMillis: Long) {
    private var armed = false

    init {
        // Validated once at construction, so isOpen never has to handle a zero or negative
        // threshold.
        require(absentMillis > 0L) { "absentMillis 必须为正" }
    }

    private val absence = AbsenceTimer()

    val isArmed: Boolean get() = armed

    /** 手机已离场？未 arm 时恒 false。 */
    val phoneAway: Boolean get() = armed && absence.away

    /** 启动门开着？未 arm 时恒 true。 */
    fun isOpen(nowMillis: Long): Boolean =
        !armed || (absence.away && absence.awayFor(nowMillis) >= absentMillis)

    /** 开始一轮后调用：起门 + 用当前状态置入场/离场计时。 */
    fun arm(nowMillis: Long, phonePresent: Boolean) {
        armed = true
        // Reset before update so the absence clock starts from this arm, not from an earlier
        // round.
        absence.reset()
        absence.update(phonePresent, nowMillis)
    }

    /** 手机接入状态变化。 */
    fun onPresence(phonePresent: Boolean, nowMillis: Long) {
        // Presence changes before arm are dropped; arm takes the current state instead.
        if (armed) absence.update(phonePresent, nowMillis)
    }

    /** 这一轮结束：门与计时归零。 */
    fun disarm() {
        armed = false
        absence.reset()
    }
}
