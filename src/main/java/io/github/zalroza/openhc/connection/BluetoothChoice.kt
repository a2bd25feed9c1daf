/*
 * Pairs the chosen Bluetooth address, null when none qualified, with its source.
 */
package io.github.zalroza.openhc.connection

data class BluetoothChoice(
    val address: String?,
    val source: BluetoothSource
)
