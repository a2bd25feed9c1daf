/*
 * Turns Bluetooth address text into a checked canonical form and picks an address from a system
 * property value or a manual entry, reporting which source won. Every path goes through normalize.
 * It accepts twelve bare hex digits or any text BluetoothAddress.parse accepts, formats the parsed
 * bytes, and rejects the three addresses listed in INVALID. A rejected or unparsable value counts
 * as missing, so the next source is tried.
 */
package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.common.identity.BluetoothAddress

object BluetoothAddressPolicy {
    val SYSTEM_PROPERTY_KEYS: List<String> = listOf("persist.sys.bt_addr", "persist.vehicle.bt.mac_addr")

    /**
     * Returns the first entry that normalizes, skipping nulls and rejected text, or null when none
     * does.
     */
    fun firstValid(values: List<String?>): String? =
        values.firstNotNullOfOrNull(::normalize)

    /**
     * The manual entry wins here; an invalid manual value falls through to the system property,
     * then to UNAVAILABLE.
     */
    fun choose(systemProperty: String?, manual: String?): BluetoothChoice {
        val manualAddress = normalize(manual)
        if (manualAddress != null) return BluetoothChoice(manualAddress, BluetoothSource.MANUAL)
        val systemAddress = normalize(systemProperty)
        return if (systemAddress != null) BluetoothChoice(systemAddress, BluetoothSource.SYSTEM_PROPERTY)
        else BluetoothChoice(null, BluetoothSource.UNAVAILABLE)
    }

    /** 无线模式跟 [choose] 相反：系统 property 优先，读不到时才退回手填。 */
    fun chooseForWireless(systemProperty: String?, manual: String?): BluetoothChoice {
        val systemAddress = normalize(systemProperty)
        if (systemAddress != null) return BluetoothChoice(systemAddress, BluetoothSource.SYSTEM_PROPERTY)
        val manualAddress = normalize(manual)
        return if (manualAddress != null) BluetoothChoice(manualAddress, BluetoothSource.MANUAL)
        else BluetoothChoice(null, BluetoothSource.UNAVAILABLE)
    }

    /** 是否 locally-administered（第一字节第二低位为 1）。 */
    fun isLocallyAdministered(address: String): Boolean =
        BluetoothAddress.parse(address)[0].toInt() and 0x02 != 0

    fun normalize(text: String?): String? {
        val raw = text?.trim() ?: return null
        // Twelve bare hex digits such as 001A7DDA7113 become 00:1A:7D:DA:71:13 before parsing; any
        // other text goes to the parser as is.
        val canonical = if (raw.length == 12 && raw.all { it.isAsciiHex() }) raw.chunked(2).joinToString(":") else raw
        val bytes = try {
            BluetoothAddress.parse(canonical)
        } catch (e: IllegalArgumentException) {
            // A parse failure means the text is not an address, so the caller gets null instead of
            // an exception.
            return null
        }
        val formatted = BluetoothAddress.format(bytes)
        return formatted.takeUnless { it in INVALID }
    }

    private fun Char.isAsciiHex(): Boolean = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    private val INVALID = setOf("00:00:00:00:00:00", "FF:FF:FF:FF:FF:FF", "02:00:00:00:00:00")
}
