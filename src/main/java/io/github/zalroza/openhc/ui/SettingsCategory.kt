package io.github.zalroza.openhc.ui

import io.github.zalroza.openhc.R

/** Groups of the settings screen, each with its title string. */
enum class SettingsCategory(val label: Int) {
    PICTURE(R.string.settings_group_picture),
    CONNECTION(R.string.settings_group_connection),
    /**
     * STARTUP and KEYS reuse title strings from individual settings, so editing those strings
     * renames these groups too.
     */
    STARTUP(R.string.settings_boot_title),
    AUDIO(R.string.settings_audio),
    KEYS(R.string.settings_media_keys),
    DIAGNOSTICS(R.string.settings_group_diagnostics),
}
