package io.github.zalroza.openhc.startup

/** Where a boot-time start should go. */
enum class BootRoute {
    /** Open the UI. */
    OPEN_UI,

    /** Open the UI so the driver can confirm the device's identity. */
    UI_FOR_IDENTITY,

    /** Open the UI for the VPN. */
    UI_FOR_VPN,

    /** Open the UI because permissions are missing. */
    UI_FOR_PERMISSIONS,

    /** Stay silent: wired. */
    SILENT_WIRED,

    /** Stay silent: wireless. */
    SILENT_WIRELESS,
    /**
     * The semicolon ends the constant list so that members can follow.
     */
    ;

    val opensUi: Boolean
        get() = when (this) {
            OPEN_UI, UI_FOR_IDENTITY, UI_FOR_VPN, UI_FOR_PERMISSIONS -> true
            SILENT_WIRED, SILENT_WIRELESS -> false
        }
}
