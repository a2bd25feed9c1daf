package io.github.zalroza.openhc.platform.usb

/** 把 [android.hardware.usb.UsbDevice] 展平后的纯数据视图。 */
data class UsbDeviceDescription(
    val vendorId: Int,
    val productId: Int,
    /** 设备级 bDeviceClass。 */
    val deviceClass: Int,
    val interfaces: List<UsbInterfaceDescription>,
)
