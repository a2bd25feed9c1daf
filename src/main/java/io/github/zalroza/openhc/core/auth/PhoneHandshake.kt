package io.github.zalroza.openhc.core.auth

import kotlinx.serialization.json.JsonObject

/**
 * 对端手机在握手时上送的信息。
 *
 * - [deviceId]：手机的设备标识；
 * - [hasPin]：手机那边是不是已经设过密码；
 * - [usbConnection]：这条连接是不是通过 USB 口连上的；
 * - [version]：系统版本，可能缺省。
 */
class PhoneHandshake(
    val deviceId: String,
    val hasPin: Boolean,
    /** 这条是不是通过 USB 口连进来的。 */
    val usbConnection: Boolean,
    val version: String?,
    val data: JsonObject,
) {
    /**
     * Leaves out deviceId, version and data, so printing a handshake does not show them.
     */
    override fun toString(): String = "PhoneHandshake(hasPin=$hasPin, usb=$usbConnection)"
}
