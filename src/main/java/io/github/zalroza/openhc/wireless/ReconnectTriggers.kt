/*
 * Decides whether to auto-dial a phone on two events, a Bluetooth connection and the UI being
 * shown, each gated by a per-phone cooldown. Every address is trimmed and uppercased before any
 * lookup, so padded or lowercase inputs match stored entries. The decision methods do not start
 * the cooldown; the caller must call commitDial when it actually dials, which records the time and
 * marks the phone as dialed for this connection. onSessionEnded, onBluetoothDisconnected and a
 * Dial from onBluetoothConnected later set or clear that mark, while onUiShown only reads state.
 */
package io.github.zalroza.openhc.wireless

/**
 * 自动拨号的触发判定。
 *
 * 两条触发边沿,都要过冷却时间:
 *  - 蓝牙连接:手机在无线连成功过的记录里,立即尝试。
 *  - 界面打开:对最近那台无线连成功过的手机尝试。
 */
class ReconnectTriggers(
    private val cooldownMillis: Long = DEFAULT_COOLDOWN_MILLIS,
) {
    sealed class Decision {
        data class Dial(val address: String) : Decision()
        data class Skip(val reason: String) : Decision()
    }

    /**
     * Keyed by normalized address and never pruned, so the cooldown always runs from the latest
     * commitDial for that phone.
     */
    private val lastDialAt = HashMap<String, Long>()

    /** 本次蓝牙连接里已经拨过的手机(蓝牙断开时清除)。 */
    private val dialedThisConnection = HashSet<String>()

    fun onBluetoothConnected(
        address: String,
        knownPhones: Set<String>,
        nowMillis: Long,
    ): Decision {
        val normalized = normalize(address)
        // Each known entry is normalized before comparing, so an empty set always gives Skip.
        if (knownPhones.none { normalize(it) == normalized }) {
            return Decision.Skip("不是用无线连成功过的手机")
        }
        // The cooldown is checked before the mark is cleared. A skip inside the cooldown therefore
        // keeps the mark, e.g. commitDial at 0 and a connect at 30_000 gives a skip saying 30
        // seconds.
        cooldownSkip(normalized, nowMillis)?.let { return Decision.Skip(it + "（多半是车机拨号让它连上的）") }
        // A new Bluetooth connection clears the per-connection mark, so later UI openings may dial
        // again.
        dialedThisConnection.remove(normalized)
        return Decision.Dial(normalized)
    }

    fun onBluetoothDisconnected(address: String) {
        dialedThisConnection.remove(normalize(address))
    }

    /**
     * 界面打开:对最近那台无线连成功过的手机拨号。
     * 这次蓝牙连接里已经拨过 → 等手机蓝牙重新连上车机时再拨。
     */
    fun onUiShown(
        lastPhone: String?,
        knownPhones: Set<String>,
        nowMillis: Long,
    ): Decision {
        val normalized = lastPhone?.let(::normalize)
            ?: return Decision.Skip("还没有用无线连成功过的手机")
        if (knownPhones.none { normalize(it) == normalized }) {
            return Decision.Skip("最近那台手机不在记录里")
        }
        // This check comes before the cooldown, so it keeps skipping after the cooldown expires,
        // until a reconnect or a projected session clears the mark.
        if (normalized in dialedThisConnection) {
            return Decision.Skip("这次蓝牙连接里已经拨过，手机蓝牙重新连上车机时再拨")
        }
        cooldownSkip(normalized, nowMillis)?.let { return Decision.Skip(it) }
        return Decision.Dial(normalized)
    }

    /** 决定真正触发了一轮时调用,启动冷却。 */
    fun commitDial(address: String, nowMillis: Long) {
        val normalized = normalize(address)
        lastDialAt[normalized] = nowMillis
        dialedThisConnection.add(normalized)
    }

    /**
     * 会话走到终态后收敛"本次连接是否拨过":
     *  - 用户手动停掉 → 记为已拨过,等手机蓝牙重连。
     *  - 投屏过 → 清除,允许再拨。
     *  - 未投屏就结束 → 保持原状。
     */
    fun onSessionEnded(address: String, projected: Boolean, stoppedByUser: Boolean) {
        val normalized = normalize(address)
        // stoppedByUser is tested first, so it wins even when projected is also true.
        when {
            stoppedByUser -> dialedThisConnection.add(normalized)
            projected -> dialedThisConnection.remove(normalized)
            else -> Unit
        }
    }

    /**
     * Returns null when there is no prior dial or elapsed >= cooldown. Seconds are truncated, e.g.
     * 59_999 ms reads as 59. A negative elapsed also counts as inside the cooldown.
     */
    private fun cooldownSkip(normalized: String, nowMillis: Long): String? {
        val last = lastDialAt[normalized] ?: return null
        val elapsed = nowMillis - last
        if (elapsed >= cooldownMillis) return null
        return "${elapsed / 1000} 秒前刚拨过这台手机"
    }

    private fun normalize(address: String): String = address.trim().uppercase()

    companion object {
        const val DEFAULT_COOLDOWN_MILLIS = 60_000L
    }
}
