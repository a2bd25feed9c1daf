/*
 * Pairs each nearby link type with a fixed channel number.
 */
package io.github.zalroza.openhc.core.nearby

/** nearby 连接所用的链路及其通道号。 */
public enum class NearbyLink(public val channel: Int) {
    USB(6),
    BLUETOOTH(2),
    WIFI(3),
}
