package io.github.zalroza.openhc.platform.usb

/** 一个 interface 的描述。 */
data class UsbInterfaceDescription(
    val index: Int,
    val id: Int,
    val alternateSetting: Int,
    val interfaceClass: Int,
    val interfaceSubclass: Int,
    val interfaceProtocol: Int,
    val endpoints: List<UsbEndpointDescription>,
)
