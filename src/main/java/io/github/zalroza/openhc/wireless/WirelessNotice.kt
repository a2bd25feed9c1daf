package io.github.zalroza.openhc.wireless

/** Terminal or condition outcomes surfaced by the wireless controller. */
sealed class WirelessNotice {
    /** Bluetooth / Wi‑Fi permissions were denied for the requested operation. */
    data class PermissionsDenied(
        val missing: List<String>,
        /**
         * Whether the user must change a setting instead of re-requesting.
         * At least one missing permission is no longer askable.
         */
        val permanently: Boolean,
        /**
         * On Android 12 or 12L, fine location is still missing while coarse
         * location was granted.
         */
        val approximateOnly: Boolean = false,
    ) : WirelessNotice()

    /** Hardware, adapter, or app setting blocks wireless start. */
    data object BluetoothOff : WirelessNotice()

    /**
     * Kept apart from BluetoothOff, which covers a hardware, adapter or app setting that blocks
     * start. This case carries no detail.
     */
    data object BluetoothUnsupported : WirelessNotice()

    /** No remembered phone Bluetooth address (pairing required). */
    data object BluetoothAddressMissing : WirelessNotice()

    /** IHU Wi‑Fi hotspot is not supported on this device / Android version. */
    data object HotspotUnsupported : WirelessNotice()

    /** Stable IHU identity preference is missing or invalid. */
    data class IdentityInvalid(val reason: String) : WirelessNotice()

    /**
     * Kept apart from IdentityInvalid. This case has no reason string, so it marks an absent
     * identity rather than a bad one.
     */
    data object IdentityMissing : WirelessNotice()

    /** Trust store could not be read or written. */
    data class TrustStoreUnavailable(val reason: String) : WirelessNotice()

    /** Persisted trust data was corrupt. */
    data class TrustStoreCorrupt(val reason: String) : WirelessNotice()

    /** Wireless session ended with a classified cause. */
    data class Ended(val cause: WirelessEndCause, val direct: Boolean = false) : WirelessNotice()

    /** Wired projection was running when wireless start was attempted. */
    data object WiredActive : WirelessNotice()

    /** Wireless start attempted while only wired connectivity is allowed. */
    data object WiredOnly : WirelessNotice()

    /** Start API rejected before a session object could be created. */
    data class StartFailed(val reason: String) : WirelessNotice()
}
