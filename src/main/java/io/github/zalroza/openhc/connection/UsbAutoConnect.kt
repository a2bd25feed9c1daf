/*
 * Toggles USB auto-connect by flipping the package manager's enabled state of an activity alias,
 * and reads that state back. setEnabled writes the state, logs the outcome, then bumps a counter
 * in a StateFlow so observers can re-query isEnabled; the count itself carries no on/off value.
 * Both reading and writing resolve the same component name, derived from MainActivity's package.
 */
package io.github.zalroza.openhc.connection

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import io.github.zalroza.openhc.MainActivity
import io.github.zalroza.openhc.platform.log.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * "插 USB 自动连"的开关入口：开 = 启用与 MainActivity 同包的 activity-alias
 * （.UsbAttachAlias）；关 = 恢复其默认启用状态。
 */
object UsbAutoConnect {
    private const val ALIAS_SIMPLE_NAME = ".UsbAttachAlias"
    private const val TAG = "OpenHC-Connection"

    /** 开关变更流：每次 setEnabled 后计数加一。 */
    private val mutableChanges = MutableStateFlow(0)
    val changes: StateFlow<Int> = mutableChanges.asStateFlow()

    fun isEnabled(context: Context): Boolean = try {
        // Only an explicit ENABLED counts as on; DEFAULT counts as off even if the manifest
        // enables the alias.
        context.packageManager.getComponentEnabledSetting(component(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    } catch (e: RuntimeException) {
        // A RuntimeException from the package manager reads as off.
        false
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        try {
            context.packageManager.setComponentEnabledSetting(
                component(context),
                if (enabled) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                },
                PackageManager.DONT_KILL_APP,
            )
            Log.i(
                TAG,
                "插线时不再弹窗：" + if (enabled) "开（USB 过滤器已启用）" else "关（USB 过滤器已停用）",
            )
        } catch (e: RuntimeException) {
            Log.e(TAG, "切换 USB 过滤器失败", e)
        }
        // 无论成败都通知一次
        mutableChanges.update { it + 1 }
    }

    private fun component(context: Context): ComponentName {
        val pkg = context.packageName
        // The class name is built from MainActivity's package, e.g.
        // io.github.zalroza.openhc.UsbAttachAlias.
        val cls = MainActivity::class.java.name.substringBeforeLast('.') + ALIAS_SIMPLE_NAME
        return ComponentName(pkg, cls)
    }
}
