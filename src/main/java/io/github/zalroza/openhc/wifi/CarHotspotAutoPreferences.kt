/*
 * Keeps two independent booleans in a private SharedPreferences file: the auto-switch flag and the
 * pending flag that fulfils PendingJournal. Both read as false until first written.
 */
package io.github.zalroza.openhc.wifi

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * 车机热点自动开关的持久化件。
 *
 * 开关状态与"待收尾"标记是两件不同的事，分开存。待收尾标记用 commit 同步落盘。
 */
class CarHotspotAutoPreferences(context: Context) : PendingJournal {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 自动开关是否开启。默认关。 */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit { putBoolean(KEY_ENABLED, value) }

    override var pending: Boolean
        get() = prefs.getBoolean(KEY_PENDING, false)
        set(value) = prefs.edit(commit = true) { putBoolean(KEY_PENDING, value) }

    private companion object {
        const val FILE = "openhc-car-hotspot-auto"
        const val KEY_ENABLED = "enabled"
        const val KEY_PENDING = "pending"
    }
}
