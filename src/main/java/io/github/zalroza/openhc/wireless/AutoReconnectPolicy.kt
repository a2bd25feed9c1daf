package io.github.zalroza.openhc.wireless

/**
 * The wireless link's reconnect policy, as a pure state machine.
 *
 * It never touches the platform directly: callers pass a `Conditions`
 * snapshot to `hold` and an `Outcome` to `afterAttempt`, and get back a hold
 * reason or a retry delay.
 */
class AutoReconnectPolicy(
    private val backoffMillis: LongArray = DEFAULT_BACKOFF_MILLIS,
) {
    init {
        // afterAttempt reads first() and last(), which throw on an empty array; a zero or negative
        // entry would mean an immediate retry.
        require(backoffMillis.isNotEmpty() && backoffMillis.all { it > 0L }) { "退避时间要大于 0" }
    }

    /** What the service observed, snapshotted before `hold`. */
    class Conditions(
        val enabled: Boolean,
        val wiredOnly: Boolean = false,
        val wiredActive: Boolean,
        val identityLoaded: Boolean,
        val pairedPhones: Int,
        val bluetoothOn: Boolean,
        val hotspotSupported: Boolean,
        val permissionsGranted: Boolean,
        val advertisingSupported: Boolean,
        val bluetoothAddressKnown: Boolean,
    )

    /** How a hotspot attempt ended -- the input to `afterAttempt`. */
    enum class Outcome {
        /** The user stopped it: pause until the user starts again. */
        USER_STOP,
        /** Yielded: re-check after `YIELD_RECHECK_MILLIS`. */
        YIELDED,
        /** The hotspot must be cycled: retry after `RESTART_DELAY_MILLIS`. */
        RESTART,
        /** The attempt ended without a phone session. */
        ENDED_WITHOUT_PHONE,
        /** The attempt ended after a phone session. */
        ENDED_AFTER_PHONE,
    }

    /** Auto-reconnect has been paused by the user. */
    var pausedByUser: Boolean = false
        private set
    /** Consecutive runs that ended without a phone session. */
    var consecutiveFailures: Int = 0
        private set

    /**
     * Why auto-reconnect is not expected to run, or `null` when the current
     * `Conditions` allow it. A Bluetooth trigger overrides a disabled setting.
     */
    fun hold(c: Conditions, bluetoothTrigger: Boolean = false): AutoHold? = when {
        // Checks run in order and the first match wins. Wired-only outranks a Bluetooth trigger,
        // and the trigger bypasses only DISABLED, not a user pause.
        c.wiredOnly -> AutoHold.WIRED_ONLY
        !c.enabled && !bluetoothTrigger -> AutoHold.DISABLED
        pausedByUser -> AutoHold.PAUSED_BY_USER
        c.wiredActive -> AutoHold.WIRED_ACTIVE
        !c.hotspotSupported -> AutoHold.HOTSPOT_UNSUPPORTED
        !c.identityLoaded -> AutoHold.IDENTITY_MISSING
        // Zero or a negative count both hold.
        c.pairedPhones <= 0 -> AutoHold.NO_PAIRED_PHONE
        !c.bluetoothOn -> AutoHold.BLUETOOTH_OFF
        !c.permissionsGranted -> AutoHold.PERMISSIONS_MISSING
        !c.advertisingSupported -> AutoHold.ADVERTISING_UNSUPPORTED
        // Reached only when every earlier check passed.
        c.bluetoothAddressKnown -> null
        else -> AutoHold.BLUETOOTH_ADDRESS_MISSING
    }

    /**
     * The delay before retrying, in millis, or `null` for "do not retry".
     *
     * The failure counter resets after a phone session, or when a run without
     * a phone lasted at least as long as the longest backoff.
     */
    fun afterAttempt(
        outcome: Outcome,
        durationMillis: Long = 0,
    ): Long? = when (outcome) {
        // Stays paused until onUserStart, onSettingChanged or onBluetoothTrigger clears it.
        Outcome.USER_STOP -> {
            pausedByUser = true
            null
        }
        // YIELDED and RESTART leave consecutiveFailures untouched.
        Outcome.YIELDED -> YIELD_RECHECK_MILLIS
        Outcome.RESTART -> RESTART_DELAY_MILLIS
        Outcome.ENDED_WITHOUT_PHONE -> {
            // A run at least as long as the longest backoff (60 s by default) starts a fresh
            // sequence, so its retry uses the first delay.
            if (durationMillis >= backoffMillis.last()) {
                consecutiveFailures = 0
            }
            // The counter is incremented before indexing and the index is capped at the last
            // entry. With defaults, failures 1 to 5 wait 2, 5, 15, 30 and 60 s; the sixth and
            // later stay at 60 s.
            backoffMillis[
                (++consecutiveFailures).coerceAtMost(backoffMillis.size) - 1
            ]
        }
        Outcome.ENDED_AFTER_PHONE -> {
            // After a phone session, retry at the shortest delay.
            consecutiveFailures = 0
            backoffMillis.first()
        }
    }

    /** The user pressed Connect: re-arm. */
    fun onUserStart() { pausedByUser = false; consecutiveFailures = 0 }
    /** A wireless setting changed: re-arm. */
    fun onSettingChanged() { pausedByUser = false; consecutiveFailures = 0 }
    /** A paired phone's Bluetooth link came up: re-arm. */
    fun onBluetoothTrigger() {
        pausedByUser = false
        consecutiveFailures = 0
    }

    companion object {
        /** Escalating retry delays after runs that ended without a phone. */
        val DEFAULT_BACKOFF_MILLIS = longArrayOf(
            2_000L, 5_000L, 15_000L, 30_000L, 60_000L,
        )

        /** Whether the wireless session blocks the wired link: it does while
         *  active and not waiting for a reconnect. */
        fun blocksWired(state: WirelessUiState): Boolean {
            // While waiting for a reconnect, the wired link is not blocked.
            return state.active && !state.waitingForReconnect
        }

        /** The delay honoured after `RESTART`. */
        const val RESTART_DELAY_MILLIS = 1_000L

        /** Re-check period honoured after `YIELDED`. */
        const val YIELD_RECHECK_MILLIS = 5_000L
    }
}
