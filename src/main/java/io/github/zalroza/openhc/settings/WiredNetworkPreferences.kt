/*
 * Stores the wired routing mode in a private SharedPreferences file. A value that was never set
 * reads back as AUTO.
 */
package io.github.zalroza.openhc.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** 有線ネットワーク経路の選択を保存する。 */
class WiredNetworkPreferences(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * There is no caching: each read goes to prefs and is passed through fromStorage.
     */
    var mode: WiredNetworkMode
        get() = WiredNetworkMode.fromStorage(prefs.getString(KEY_MODE, null))
        set(value) {
            // The edit block applies the change asynchronously. Later reads see the new value at
            // once, before it reaches disk.
            prefs.edit { putString(KEY_MODE, value.storageValue) }
        }

    private companion object {
        const val FILE = "openhc-wired-network"
        const val KEY_MODE = "wired_network_mode"
    }
}
