/*
 * A Bluetooth address with a label for its source and a usability flag that defaults to true.
 */
package io.github.zalroza.openhc.connection

internal data class BluetoothAddressCandidate(
    val address: String,
    val source: String,
    val usable: Boolean = true,
)
