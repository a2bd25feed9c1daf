package io.github.zalroza.openhc.settings

import android.content.Context
import androidx.core.content.edit
import io.github.zalroza.openhc.platform.wifi.CarHotspotSettings
import io.github.zalroza.openhc.platform.wifi.WifiBand

class WirelessPreferences(context: Context) {
    /**
     * The application context keeps these preferences from holding on to an Activity passed in by
     * a caller.
     */
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    var wiredOnly: Boolean
        get() = prefs.getBoolean(KEY_WIRED_ONLY, false)
        set(value) = prefs.edit { putBoolean(KEY_WIRED_ONLY, value) }
    var connectOnBluetooth: Boolean
        get() = prefs.getBoolean(KEY_CONNECT_ON_BLUETOOTH, true)
        set(value) = prefs.edit { putBoolean(KEY_CONNECT_ON_BLUETOOTH, value) }
    var wifiDirect: Boolean
        get() = prefs.getBoolean(KEY_WIFI_DIRECT, false)
        set(value) = prefs.edit { putBoolean(KEY_WIFI_DIRECT, value) }

    /** Wi-Fi Direct is used only when it is enabled, the car hotspot is off and the platform supports it. */
    val usesWifiDirect: Boolean get() = wifiDirect && !carHotspot && wifiDirectSupported

    /** Whether the car joins a hotspot with the stored name and password. */
    var carHotspot: Boolean
        get() = prefs.getBoolean(KEY_CAR_HOTSPOT, false)
        set(value) = prefs.edit { putBoolean(KEY_CAR_HOTSPOT, value) }

    var carHotspotName: String
        get() = prefs.getString(KEY_CAR_HOTSPOT_NAME, null).orEmpty()
        set(value) = prefs.edit { putString(KEY_CAR_HOTSPOT_NAME, value) }

    var carHotspotPassword: String
        get() = prefs.getString(KEY_CAR_HOTSPOT_PASSWORD, null).orEmpty()
        set(value) = prefs.edit { putString(KEY_CAR_HOTSPOT_PASSWORD, value) }

    /** Defaults to the 5 GHz band. */
    var carHotspotFiveGhz: Boolean
        get() = prefs.getBoolean(KEY_CAR_HOTSPOT_5G, true)
        set(value) = prefs.edit { putBoolean(KEY_CAR_HOTSPOT_5G, value) }

    /** Null when the car hotspot is off or its name or password is empty. */
    fun carHotspotSettings(): CarHotspotSettings? {
        if (!carHotspot) return null
        val name = carHotspotName
        val password = carHotspotPassword
        // A hotspot that is switched on but has a blank name or password still yields null.
        if (name.isEmpty() || password.isEmpty()) return null
        return CarHotspotSettings(name, password, if (carHotspotFiveGhz) WifiBand.GHZ_5 else WifiBand.GHZ_2)
    }

    /** Stored as a comma-separated list, oldest first; blank entries are skipped. */
    val knownPhoneList: List<String>
        get() = prefs.getString(KEY_KNOWN_PHONES, null)?.split(',')
            ?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * The set loses the order of the list. Use knownPhoneList when recency matters.
     */
    val knownPhones: Set<String> get() = knownPhoneList.toSet()

    /** The most recently remembered phone. */
    val lastPhone: String? get() = knownPhoneList.lastOrNull()

    /**
     * Remember a phone as the most recent one, keeping at most [MAX_KNOWN_PHONES].
     * Returns true if the phone was not known before.
     */
    @Synchronized
    fun rememberPhone(address: String): Boolean {
        // The address is trimmed and upper-cased first, so the same address in any letter case
        // matches a single entry.
        val phone = address.trim().uppercase()
        val known = knownPhoneList
        // Removing the phone and adding it again moves a known phone to the end, where lastPhone
        // reads it. takeLast then drops the oldest entries. For example, with [A,B,C,D,E],
        // remembering B gives [A,C,D,E,B], and remembering F gives [B,C,D,E,F].
        val phones = (known - phone + phone).takeLast(MAX_KNOWN_PHONES)
        prefs.edit { putString(KEY_KNOWN_PHONES, phones.joinToString(",")) }
        // This tests the list read before the write, so re-remembering a known phone returns false
        // even though it moves to the end.
        return phone !in known
    }

    var autoReconnect: Boolean
        get() = prefs.getBoolean(KEY_AUTO_RECONNECT, true)
        set(value) = prefs.edit { putBoolean(KEY_AUTO_RECONNECT, value) }

    /** Debug beacon: republish interval in seconds, clamped to 0..[MAX_REPUBLISH_SECONDS]. */
    var republishSeconds: Int
        get() = prefs.getInt(KEY_REPUBLISH_SECONDS, DEFAULT_REPUBLISH_SECONDS).coerceIn(0, MAX_REPUBLISH_SECONDS)
        set(value) = prefs.edit { putInt(KEY_REPUBLISH_SECONDS, value.coerceIn(0, MAX_REPUBLISH_SECONDS)) }

    var declareRandomAddress: Boolean
        get() = prefs.getBoolean(KEY_RANDOM_ADDRESS, false)
        set(value) = prefs.edit { putBoolean(KEY_RANDOM_ADDRESS, value) }

    var gattServer: Boolean
        get() = prefs.getBoolean(KEY_GATT, true)
        set(value) = prefs.edit { putBoolean(KEY_GATT, value) }

    companion object {
        /**
         * These strings are the stored keys. Renaming one loses values users have already saved.
         */
        private const val FILE = "openhc-wireless"
        private const val KEY_WIRED_ONLY = "wired_only"
        private const val KEY_CONNECT_ON_BLUETOOTH = "connect_on_bluetooth"
        private const val KEY_WIFI_DIRECT = "wifi_direct"
        private const val KEY_CAR_HOTSPOT = "car_hotspot"
        private const val KEY_CAR_HOTSPOT_NAME = "car_hotspot_name"
        private const val KEY_CAR_HOTSPOT_PASSWORD = "car_hotspot_password"
        private const val KEY_CAR_HOTSPOT_5G = "car_hotspot_5g"
        private const val KEY_KNOWN_PHONES = "known_phones"
        private const val KEY_AUTO_RECONNECT = "auto_reconnect"
        private const val KEY_REPUBLISH_SECONDS = "debug_beacon_republish_seconds"
        private const val KEY_RANDOM_ADDRESS = "debug_beacon_random_address"
        private const val KEY_GATT = "debug_beacon_gatt"

        /** Republish intervals, in seconds, to choose from. */
        val REPUBLISH_CHOICES = intArrayOf(0, 30, 120, 600)
        /**
         * The default is one of REPUBLISH_CHOICES.
         */
        const val DEFAULT_REPUBLISH_SECONDS = 120
        const val MAX_REPUBLISH_SECONDS = 3600
        const val MAX_KNOWN_PHONES = 5

        /**
         * This is constant true here, so usesWifiDirect depends only on the two stored flags.
         */
        val wifiDirectSupported: Boolean
            get() = true
    }
}
