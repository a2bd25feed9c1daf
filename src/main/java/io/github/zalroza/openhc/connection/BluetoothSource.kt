/*
 * Records where a BluetoothChoice address came from, or that none was usable.
 */
package io.github.zalroza.openhc.connection

enum class BluetoothSource {
    SYSTEM_PROPERTY,
    MANUAL,
    UNAVAILABLE
}
