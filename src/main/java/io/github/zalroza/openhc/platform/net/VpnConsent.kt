/*
 * Checks and requests the user's VPN permission through VpnService.prepare. A null intent means
 * Granted, an intent means NeedsUserConsent carrying it, and a RuntimeException means Unavailable.
 * request starts that intent for a result when consent is still needed.
 */
package io.github.zalroza.openhc.platform.net

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.VpnService

/**
 * VPN 授权的检查与申请。VpnService.prepare 抛出的 RuntimeException 记为 [Status.Unavailable]。
 */
object VpnConsent {
    /** 授权状态。 */
    sealed class Status {
        object Granted : Status()

        class NeedsUserConsent(val intent: Intent) : Status()

        class Unavailable(val reason: String) : Status()
    }

    fun check(context: Context): Status = try {
        // prepare returns null once this app already holds VPN consent.
        val intent = VpnService.prepare(context)
        if (intent == null) {
            Status.Granted
        } else {
            Status.NeedsUserConsent(intent)
        }
    } catch (e: RuntimeException) {
        Status.Unavailable("${e.javaClass.simpleName}: ${e.message}")
    }

    /**
     * NeedsUserConsent and Unavailable both count as not granted.
     */
    fun isGranted(context: Context): Boolean = check(context) is Status.Granted

    /** 需要授权时启动系统授权页；系统没有这个页面时返回 [Status.Unavailable]。 */
    fun request(activity: Activity, requestCode: Int): Status {
        val status = check(activity)
        if (status is Status.NeedsUserConsent) {
            try {
                // The user's answer comes back through the activity's result callback under
                // requestCode. The returned status stays NeedsUserConsent.
                activity.startActivityForResult(status.intent, requestCode)
            } catch (e: ActivityNotFoundException) {
                return Status.Unavailable("系统里没有 VPN 授权页")
            }
        }
        return status
    }
}
