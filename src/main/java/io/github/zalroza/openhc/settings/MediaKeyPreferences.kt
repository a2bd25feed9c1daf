/*
 * Keeps a single media-key on/off flag in a private SharedPreferences file of its own; reads
 * return true until false has been stored.
 */
package io.github.zalroza.openhc.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** Persisted media-key preference. Default enabled. */
class MediaKeyPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * The edit block applies asynchronously by default, so the setter returns before the write
     * reaches disk.
     */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_ENABLED, value) }

    private companion object {
        const val FILE = "openhc-media-keys"
        const val KEY_ENABLED = "enabled"
    }
}
