/*
 * Stores the feature switch and the pending flag in a private SharedPreferences file, with both
 * defaulting to false. enabled is written through the default asynchronous edit, while pending is
 * committed, so the flag is on disk before ScanPause runs the helper command.
 */
package io.github.zalroza.openhc.wifi

import android.content.Context
import androidx.core.content.edit

class ScanPausePreferences(context: Context) : PendingJournal {
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit { putBoolean(KEY_ENABLED, value) }

    override var pending: Boolean
        get() = prefs.getBoolean(KEY_PENDING, false)
        set(value) {
            // 同步写盘。
            prefs.edit(commit = true) { putBoolean(KEY_PENDING, value) }
        }

    private companion object {
        const val FILE = "openhc-scan-pause"
        const val KEY_ENABLED = "enabled"
        const val KEY_PENDING = "pending"
    }
}
