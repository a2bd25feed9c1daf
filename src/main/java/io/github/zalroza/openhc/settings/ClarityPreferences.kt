/*
 * Persists one video clarity choice in its own private SharedPreferences file: the setter stores
 * the value's key string, and the getter hands the stored string to VideoClarity.parse, passing
 * null before anything has been saved.
 */
package io.github.zalroza.openhc.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.github.zalroza.openhc.connection.VideoClarity

/** Persisted video clarity. */
class ClarityPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Reads go straight to prefs each time, with no cached copy held in this class.
     */
    var clarity: VideoClarity
        get() = VideoClarity.parse(prefs.getString(KEY_CLARITY, null))
        set(value) = prefs.edit { putString(KEY_CLARITY, value.key) }

    private companion object {
        const val FILE = "openhc-clarity"
        const val KEY_CLARITY = "clarity"
    }
}
