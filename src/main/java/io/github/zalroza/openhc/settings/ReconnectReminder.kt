package io.github.zalroza.openhc.settings

import io.github.zalroza.openhc.connection.Phase
import io.github.zalroza.openhc.wireless.WirelessPhase

/**
 * Reconnect-reminder policy: detect which pending edits were made
 * while a session that still uses the old values was live.
 */
object ReconnectReminder {

    /** Whether a wired session in [phase] still uses the old values. */
    fun wiredUsesOldSettings(phase: Phase) = when (phase) {
        Phase.IDLE, Phase.STOPPING, Phase.REPLUG_REQUIRED -> false
        else -> true
    }

    /** Wireless gate, like [wiredUsesOldSettings]. */
    fun wirelessUsesOldSettings(phase: WirelessPhase) = when (phase) {
        WirelessPhase.IDLE, WirelessPhase.STOPPING -> false
        else -> true
    }

    /**
     * Which pending settings in [before] and [after] disagree. Empty
     * when no session is active. Wireless-only settings count only
     * while a wireless session is active.
     *
     * [PendingSetting.offIsImmediate] entries are skipped when
     * `after == "false"`.
     */
    fun changed(
        before: Map<PendingSetting, String>,
        after: Map<PendingSetting, String>,
        wiredActive: Boolean,
        wirelessActive: Boolean,
    ): List<PendingSetting> {
        // When neither session is live, no edit waits on a reconnect.
        if (!wiredActive && !wirelessActive) return emptyList()
        // Output follows enum order. A setting missing from both maps is unchanged, and one
        // present in only one map counts as changed. For example, SCAN_PAUSE going "true"→"false"
        // is skipped, while "false"→"true" is listed.
        return PendingSetting.values().filter { setting ->
            before[setting] != after[setting] &&
                !(setting.wirelessOnly && !wirelessActive) &&
                !(setting.offIsImmediate && after[setting] == "false")
        }
    }
}
