/*
 * Maps a snapshot of settings and Wi-Fi state to a WifiRestoreAction plus a done flag that says
 * whether checking should stop. Checks are spaced by CHECK_DELAYS_MILLIS, and lastCheck marks the
 * final one, where waiting turns into a verdict.
 */
package io.github.zalroza.openhc.wireless

import io.github.zalroza.openhc.wireless.WifiRestoreAction.ASK_USER
import io.github.zalroza.openhc.wireless.WifiRestoreAction.CHECK_LATER
import io.github.zalroza.openhc.wireless.WifiRestoreAction.ENABLE_WIFI
import io.github.zalroza.openhc.wireless.WifiRestoreAction.NONE

object WifiRestorePolicy {

    /**
     * 三次检查的延迟；最后一次检查时才下定论。
     */
    val CHECK_DELAYS_MILLIS = longArrayOf(2_000, 5_000, 9_000)

    /** SDK <= 28 时 app 能自己打开 Wi-Fi。 */
    const val APP_TOGGLE_MAX_SDK = 28

    class Input(
        val settingEnabled: Boolean,
        val wifiTakenDown: Boolean,
        val hotspotBusy: Boolean,
        val wifiEnabledNow: Boolean,
        val sdkInt: Int,
        val userStopped: Boolean,
        val lastCheck: Boolean,
    )

    data class Decision(val action: WifiRestoreAction, val done: Boolean)

    /**
     * Branches are tried in order. For example, SDK 30 with Wi-Fi off gives CHECK_LATER and not
     * done, and on the last check it gives ASK_USER and done.
     */
    fun decide(input: Input): Decision = when {
        !input.settingEnabled || !input.wifiTakenDown ->
            Decision(NONE, done = true)
        // 热点还忙着时不碰 Wi-Fi。
        input.hotspotBusy ->
            Decision(if (input.lastCheck) NONE else CHECK_LATER, done = false)
        /**
         * When the hotspot is busy, done stays false even on the last check, so that branch never
         * ends checking itself.
         */
        input.wifiEnabledNow ->
            Decision(NONE, done = true)
        /**
         * If the user stopped but it is not the last check, the result is ENABLE_WIFI with
         * done=false, so the remaining checks still run.
         */
        input.sdkInt <= APP_TOGGLE_MAX_SDK ->
            if (input.userStopped || input.lastCheck) {
                // 用户停止或最后一次检查时，由 app 直接打开 Wi-Fi。
                Decision(ENABLE_WIFI, done = input.lastCheck)
            } else {
                Decision(CHECK_LATER, done = false)
            }
        else ->
            // app 不能自己打开：最后一次检查时才请用户打开。
            if (input.lastCheck) Decision(ASK_USER, done = true)
            else Decision(CHECK_LATER, done = false)
    }
}
