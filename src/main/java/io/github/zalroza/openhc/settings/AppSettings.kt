package io.github.zalroza.openhc.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.github.zalroza.openhc.connection.DisplayPlan

/**
 * User preferences, persisted in one SharedPreferences file, so every reader and writer
 * agrees on the file + keys.
 */
class AppSettings(context: Context) {

    /**
     * applicationContext keeps a passed Activity from being held by this object.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Requested FPS cap, or 0 for "native / unlimited". Default 0. */
    var fps: Int
        get() = prefs.getInt(KEY_FPS, 0).coerceAtLeast(0)
        set(value) = prefs.edit { putInt(KEY_FPS, value.coerceAtLeast(0)) }

    /**
     * Display size as an integer percent, one of [DisplayPlan.UI_SCALE_CHOICES]; any other stored
     * value reads as 100. 100 = native fit.
     */
    var uiScalePercent: Int
        get() = prefs.getInt(KEY_UI_SCALE, DisplayPlan.DEFAULT_UI_SCALE).takeIf { it in DisplayPlan.UI_SCALE_CHOICES } ?: DisplayPlan.DEFAULT_UI_SCALE
        set(value) = prefs.edit { putInt(KEY_UI_SCALE, value) }

    /** Manually set head-unit Bluetooth address, or null when none (blank values are removed). */
    var manualBluetoothAddress: String?
        get() = prefs.getString(KEY_MANUAL_BT, null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit { if (value.isNullOrBlank()) remove(KEY_MANUAL_BT) else putString(KEY_MANUAL_BT, value.trim()) }

    /** Whether the user has accepted the USB-attach consent dialog. */
    var usbAttachAccepted: Boolean
        get() = prefs.getBoolean(KEY_USB_ATTACH_ACCEPTED, false)
        set(value) = prefs.edit { putBoolean(KEY_USB_ATTACH_ACCEPTED, value) }

    /** Full-screen display mode. Default on. */
    var fullScreen: Boolean
        get() = prefs.getBoolean(KEY_FULL_SCREEN, true)
        set(value) = prefs.edit { putBoolean(KEY_FULL_SCREEN, value) }

    /** OpenHC UI theme. Default dark. */
    var darkTheme: Boolean
        get() = prefs.getBoolean(KEY_DARK_THEME, true)
        set(value) = prefs.edit { putBoolean(KEY_DARK_THEME, value) }

    /** Whether [DiagnosticLog] writes its file. Default on. */
    var diagnosticLogEnabled: Boolean
        get() = prefs.getBoolean(KEY_DIAGNOSTIC_LOG, true)
        set(value) = prefs.edit { putBoolean(KEY_DIAGNOSTIC_LOG, value) }

    /** True once we've asked for POST_NOTIFICATIONS. */
    var notificationPermissionAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATION_ASKED, false)
        set(value) = prefs.edit { putBoolean(KEY_NOTIFICATION_ASKED, value) }

    /**
     * These strings are the stored format: renaming FILE or a key orphans saved values, which then
     * read back as their defaults.
     */
    private companion object {
        /**
         * Each preference class uses its own file, so keys only need to be unique within this one.
         */
        const val FILE = "openhc-settings"
        /**
         * Negative values are clamped to 0 on both write and read, so they mean "native /
         * unlimited".
         */
        const val KEY_FPS = "fps"
        /**
         * Any value is written as given; the getter turns one outside UI_SCALE_CHOICES into 100.
         */
        const val KEY_UI_SCALE = "ui_scale_percent"
        /**
         * Stored trimmed; a null or blank write removes the key rather than storing "".
         */
        const val KEY_MANUAL_BT = "manual_bluetooth_address"
        const val KEY_USB_ATTACH_ACCEPTED = "usb_attach_accepted"
        const val KEY_FULL_SCREEN = "full_screen"
        const val KEY_DARK_THEME = "dark_theme"
        const val KEY_NOTIFICATION_ASKED = "notification_permission_asked"
        const val KEY_DIAGNOSTIC_LOG = "diagnostic_log_enabled"
    }
}
