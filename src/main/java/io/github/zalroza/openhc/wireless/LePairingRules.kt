package io.github.zalroza.openhc.wireless

import kotlin.text.Charsets

/**
 * Pure decisions behind wireless pairing: what the adapter must be called, which permissions an
 * advertise needs on this API level, and when a stranded rename has to be undone.
 */
object LePairingRules {

    /** Longest adapter name, in UTF-8 bytes, that fits a legacy advertisement. */
    const val MAX_NAME_BYTES = 22

    /** Name the adapter wears while pairing. */
    const val PAIRING_NAME = "OpenHC-Pair"

    /** BLUETOOTH_CONNECT/BLUETOOTH_ADVERTISE were introduced in Android 12 (API 31). */
    private const val ANDROID_12 = 31

    /**
     * Counts UTF-8 bytes, not characters: "é" takes 2 bytes, so twelve of them make 24 bytes and
     * fail, though the string's length is 12.
     */
    fun fitsLegacyAdvertising(name: String): Boolean =
        name.toByteArray(Charsets.UTF_8).size <= MAX_NAME_BYTES

    /** Runtime permissions an advertise needs on this API level. */
    fun requiredPermissions(sdkInt: Int): List<String> =
        if (sdkInt >= ANDROID_12) listOf("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE") else emptyList()

    /**
     * What to do about the user's adapter name before renaming it.
     *
     * If the adapter already wears the pairing name, an earlier rename was left stranded; the
     * original name may still sit in the saved slot, unless the slot holds the pairing name too.
     */
    fun planName(current: String?, saved: String?): NamePlan {
        if (current.isNullOrEmpty()) return NamePlan.Unknown
        if (current != PAIRING_NAME) return NamePlan.Rename(current)
        // A saved slot holding the pairing name would only "restore" the pairing name, so it
        // counts as Unknown.
        return if (!saved.isNullOrEmpty() && saved != PAIRING_NAME) NamePlan.Reuse(saved)
        else NamePlan.Unknown
    }

    /** What to do with a stranded rename. */
    fun restorePlan(saved: String?, current: String?, bluetoothOn: Boolean): RestorePlan = when {
        saved.isNullOrEmpty() -> RestorePlan.Nothing
        // Ranked above the bluetoothOn check, so a slot holding the pairing name is dropped even
        // while the adapter is off.
        saved == PAIRING_NAME -> RestorePlan.Forget // the pairing name itself; never put it back
        // Checked before comparing current, so an unread name or an adapter that is off keeps the
        // slot instead of falling through to Forget.
        !bluetoothOn || current == null -> RestorePlan.Later
        current == PAIRING_NAME -> RestorePlan.Rename(saved) // adapter still wears the pairing name
        else -> RestorePlan.Forget // adapter was renamed in the meantime
    }

    sealed class NamePlan {
        /** Adapter has its own name; remember it before renaming. */
        data class Rename(val original: String) : NamePlan()
        /** Adapter wears the pairing name; the original comes from the saved slot. */
        data class Reuse(val original: String) : NamePlan()
        /** The original name could not be determined. */
        object Unknown : NamePlan() {
            /**
             * Without this override, an object prints as its class name followed by a hash.
             */
            override fun toString(): String = "Unknown"
        }
    }

    sealed class RestorePlan {
        /** Adapter has moved on (or the slot held the pairing name): drop the saved name. */
        object Forget : RestorePlan() {
            override fun toString(): String = "Forget"
        }
        /** Adapter off or unread: keep the slot and try again later. */
        object Later : RestorePlan() {
            override fun toString(): String = "Later"
        }
        /** Nothing stranded. */
        object Nothing : RestorePlan() {
            override fun toString(): String = "Nothing"
        }
        /** Adapter still wears the pairing name: put this back. */
        data class Rename(val name: String) : RestorePlan()
    }
}
