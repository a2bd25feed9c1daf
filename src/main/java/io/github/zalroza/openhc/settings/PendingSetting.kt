package io.github.zalroza.openhc.settings

/**
 * Settings whose edits during a session only take effect on the next
 * session.
 *
 * [wirelessOnly] settings matter only while a wireless session is
 * active. [offIsImmediate] settings take effect at once when turned
 * OFF.
 */
enum class PendingSetting(
    val wirelessOnly: Boolean = false,
    val offIsImmediate: Boolean = false,
) {
    FPS,
    UI_SCALE,
    CLARITY,
    FULL_SCREEN,
    MEDIA_KEYS,
    BLUETOOTH_ADDRESS,
    AUDIO_ENABLED,
    AUDIO_DELAY,
    NAVIGATION_STREAM,
    MEDIA_STREAM,
    /**
     * Entries with wirelessOnly are ignored by ReconnectReminder.changed unless a wireless session
     * is active.
     */
    WIRELESS_MODE(wirelessOnly = true),
    CAR_HOTSPOT_NAME(wirelessOnly = true),
    CAR_HOTSPOT_PASSWORD(wirelessOnly = true),
    CAR_HOTSPOT_BAND(wirelessOnly = true),
    CAR_HOTSPOT_AUTO(wirelessOnly = true),
    /**
     * ReconnectReminder skips this entry when its new value is "false", so only turning it on is
     * reported.
     */
    SCAN_PAUSE(wirelessOnly = true, offIsImmediate = true),
}
