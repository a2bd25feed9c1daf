/*
 * Mirrors the wireless connection preferences as Compose observable state, so the settings UI
 * recomposes on change. Each change method writes the new value to the state field and to
 * WirelessPreferences together, which keeps them in step as long as only these methods mutate
 * them. Changes to wired-only and connect-on-Bluetooth also notify the app's wireless controller.
 */
package io.github.zalroza.openhc.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.wireless.WirelessController

/** 无线连接设置的临时 UI state。持久值保存在 WirelessPreferences 中。 */
class WirelessSettingsState(context: Context) {
        private val prefs = WirelessPreferences(context)
        /**
         * Null when the application context is not an OpenHcApp; the `?.` calls below then skip
         * the notification and only the preferences are written.
         */
        private val controller = (context.applicationContext as? OpenHcApp)?.wireless

        /**
         * Initial values are read from prefs once, at construction; preference changes made
         * elsewhere afterwards do not show up here.
         */
        var wiredOnly by mutableStateOf(prefs.wiredOnly)
                private set

        var connectOnBluetooth by mutableStateOf(prefs.connectOnBluetooth)
                private set

        var wifiDirect by mutableStateOf(prefs.wifiDirect)
                private set

        var carHotspot by mutableStateOf(prefs.carHotspot)
                private set

        var carHotspotName by mutableStateOf(prefs.carHotspotName)
                private set

        var carHotspotPassword by mutableStateOf(prefs.carHotspotPassword)
                private set

        var carHotspotFiveGhz by mutableStateOf(prefs.carHotspotFiveGhz)
                private set

        fun changeWiredOnly(value: Boolean) {
                wiredOnly = value
                prefs.wiredOnly = value
                controller?.onWiredOnlyChanged()
        }

        /** 0=关 1=Wi-Fi Direct 2=车机热点 */
        fun changeWirelessMode(mode: Int) {
                // One mode int sets two booleans, so they can never both be true from here: mode 2
                // gives wifiDirect=false, carHotspot=true, and 0 or any unknown value clears both.
                // Unlike wiredOnly, this change does not notify the controller.
                wifiDirect = mode == 1
                carHotspot = mode == 2
                prefs.wifiDirect = wifiDirect
                prefs.carHotspot = carHotspot
        }

        fun changeCarHotspotName(value: String) {
                carHotspotName = value
                prefs.carHotspotName = value
        }

        fun changeCarHotspotPassword(value: String) {
                carHotspotPassword = value
                prefs.carHotspotPassword = value
        }

        fun changeCarHotspotFiveGhz(value: Boolean) {
                carHotspotFiveGhz = value
                prefs.carHotspotFiveGhz = value
        }

        fun changeConnectOnBluetooth(value: Boolean) {
                connectOnBluetooth = value
                prefs.connectOnBluetooth = value
                controller?.onConnectOnBluetoothChanged()
        }
}
