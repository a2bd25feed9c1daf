package io.github.zalroza.openhc.wireless

/**
 * Plans and classifies runtime permissions for wireless projection.
 *
 * Rules:
 * - **S+ (API 31+):** require [BLUETOOTH_CONNECT].
 * - **Wi‑Fi (API 33+):** require [NEARBY_WIFI_DEVICES].
 * - **Below API 33:** require [FINE_LOCATION] instead.
 * - **API 31–32:** the request also includes [COARSE_LOCATION].
 * - **Advertise (API 31+):** [BLUETOOTH_ADVERTISE] when asked for.
 * - **Notifications (API 33+):** [POST_NOTIFICATIONS] when asked for.
 */
object WirelessPermissions {

    /**
     * Plain API-level numbers, so every rule depends only on the sdkInt argument and never on the
     * running device.
     */
    private const val S = 31
    private const val TIRAMISU = 33

    /**
     * Full platform permission names, in the form the system request takes and reports back.
     */
    const val BLUETOOTH_CONNECT = "android.permission.BLUETOOTH_CONNECT"
    const val FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
    const val COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
    const val NEARBY_WIFI_DEVICES = "android.permission.NEARBY_WIFI_DEVICES"
    const val BLUETOOTH_ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE"
    const val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    /**
     * Wireless permissions that must be granted for the given device API level.
     *
     * Wi‑Fi needs [NEARBY_WIFI_DEVICES] on Android 13+ and [FINE_LOCATION] below 33.
     */
    fun required(sdkInt: Int): List<String> = buildList(2) {
        // For example, 30 gives [FINE_LOCATION], 31 gives [BLUETOOTH_CONNECT, FINE_LOCATION], and
        // 33 gives [BLUETOOTH_CONNECT, NEARBY_WIFI_DEVICES].
        if (sdkInt >= S) add(BLUETOOTH_CONNECT)
        if (sdkInt >= TIRAMISU) add(NEARBY_WIFI_DEVICES) else add(FINE_LOCATION)
    }

    /** Subset of [required] not granted by [granted]. */
    fun missing(sdkInt: Int, granted: (String) -> Boolean): List<String> =
        required(sdkInt).filterNot(granted)

    /** Advertise-only: Bluetooth advertise permission on S+ (API 31). */
    fun advertise(sdkInt: Int): List<String> =
        if (sdkInt >= S) listOf(BLUETOOTH_ADVERTISE) else emptyList()

    /**
     * The exact set to ask the system for now: [required], plus
     * [COARSE_LOCATION] on API 31–32, plus the optional extras below.
     */
    fun toRequest(
        sdkInt: Int,
        /** Also ask for notifications (Android 13+). */
        askNotifications: Boolean,
        /** Also ask for the Bluetooth advertise permission. */
        advertise: Boolean = false,
    ): List<String> = buildList {
        addAll(required(sdkInt))
        // The range covers 31 and 32 only. Coarse location is asked for but never required;
        // afterRequest reads it only to set approximateOnly.
        if (sdkInt in S until TIRAMISU) add(COARSE_LOCATION)
        // The name is qualified because the Boolean parameter advertise shadows this function
        // inside the builder.
        if (advertise) addAll(this@WirelessPermissions.advertise(sdkInt))
        // Below 33 the flag is ignored, so callers may pass true on any level.
        if (askNotifications && sdkInt >= TIRAMISU) add(POST_NOTIFICATIONS)
    }

    /**
     * Resolve how the request that was sent concluded.
     *
     * Returns `null` when nothing required is missing. The denial is permanent
     * iff some missing permission can no longer be asked for.
     */
    fun afterRequest(
        sdkInt: Int,
        granted: (String) -> Boolean,
        canAskAgain: (String) -> Boolean,
    ): WirelessNotice.PermissionsDenied? {
        val stillMissing = missing(sdkInt, granted)
        // Only required permissions count, so a denied advertise or notification permission alone
        // still returns null.
        if (stillMissing.isEmpty()) return null
        // A single non-askable permission makes the whole denial permanent, even if others can
        // still be requested.
        val permanently = stillMissing.any { !canAskAgain(it) }
        // On API 31–32, fine location missing while coarse was granted
        // means the user chose approximate location.
        val approximateOnly = sdkInt in S until TIRAMISU &&
            FINE_LOCATION in stillMissing &&
            granted(COARSE_LOCATION)
        return WirelessNotice.PermissionsDenied(
            missing = stillMissing,
            permanently = permanently,
            approximateOnly = approximateOnly,
        )
    }
}
