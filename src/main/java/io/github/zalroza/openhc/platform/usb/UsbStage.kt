/*
 * Names the stage a USB connection is in.
 */
package io.github.zalroza.openhc.platform.usb

/** USB 连接所处的阶段。 */
enum class UsbStage {
    PHONE,
    USB_NETWORK,
}
