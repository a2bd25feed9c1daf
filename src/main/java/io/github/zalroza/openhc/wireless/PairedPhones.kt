package io.github.zalroza.openhc.wireless

import android.bluetooth.BluetoothDevice
import android.content.Context
import io.github.zalroza.openhc.platform.bluetooth.BluetoothStatus
import java.util.Locale

/**
 * Bonded phones read straight from the adapter. Addresses are uppercased so they match the keys
 * used by nameOf and ReconnectTriggers.
 */
object PairedPhones {
    /** Snapshot of bonded (paired) phones. Safe against missing permissions/adapter: returns emptyList(). */
    fun list(context: Context): List<PairedPhone> {
        return try {
            val adapter = BluetoothStatus.adapter(context)
            val bonded: Set<BluetoothDevice> = adapter?.bondedDevices ?: emptySet()
            // A device whose address can't be read is dropped. A device whose name can't be read
            // is kept, using its address as the name.
            bonded.mapNotNull { device ->
                val rawAddress = try { device.address } catch (error: SecurityException) { null }
                    ?: return@mapNotNull null
                val rawName = try { device.name } catch (error: SecurityException) { null }
                // Locale.ROOT keeps the case mapping independent of the device language.
                val address = rawAddress.uppercase(Locale.ROOT)
                // Fall back to the address when the device has no usable name.
                val name = if (rawName.isNullOrBlank()) rawAddress.uppercase(Locale.ROOT) else rawName
                PairedPhone(address = address, name = name)
            }.sortedBy { it.name.lowercase(Locale.ROOT) }
        } catch (error: RuntimeException) {
            emptyList()
        }
    }

    /**
     * The non-blank paired name for [address], or null if no bonded device matches.
     * Case-insensitive match on the bonded-device MAC, mirroring [list].
     * Safe against missing permissions/adapter.
     */
    fun nameOf(context: Context, address: String): String? {
        // Normalised the same way as list, so " aa:bb… " matches "AA:BB…".
        val target = address.trim().uppercase(Locale.ROOT)
        return try {
            val adapter = BluetoothStatus.adapter(context) ?: return null
            val bonded = adapter.bondedDevices ?: return null
            bonded.firstNotNullOfOrNull { device ->
                val rawAddress = try { device.address } catch (error: SecurityException) { null }
                // An unreadable address never matches.
                if (rawAddress?.uppercase(Locale.ROOT) != target) return@firstNotNullOfOrNull null
                val rawName = try { device.name } catch (error: SecurityException) { null }
                // Unlike list, a blank or unreadable name gives null here, not the address.
                rawName?.takeIf { it.isNotBlank() }
            }
        } catch (error: RuntimeException) {
            null
        }
    }

}
