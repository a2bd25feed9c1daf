/*
 * Flattens a system UsbDevice into plain data classes listing its interfaces and their endpoints,
 * and leaves the mode decision to HuaweiPhone.classify. phoneMode checks the vendor ID first and
 * flattens only when it matches. summary turns the same flattened view into one readable line.
 * Every call reads the device again, and nothing is cached.
 */
package io.github.zalroza.openhc.platform.usb

import android.hardware.usb.UsbDevice
import java.util.Locale

/**
 * 把系统给的 [UsbDevice]（接口 / endpoint 走 framework 运行时求值的属性）展平成可判的数据，
 * 也算出可读摘要。判定本身交给 [HuaweiPhone.classify]。
 */
object UsbDescriber {

    /** 从一个真实 [UsbDevice] 取出描述。 */
    fun describe(device: UsbDevice): UsbDeviceDescription {
        // Interfaces are read in index order from 0 until interfaceCount, so each description's
        // index equals the position passed to getInterface; a count of zero gives an empty list.
        val interfaces = buildList {
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                // An interface's endpoints are gathered before that interface is added, so every
                // UsbInterfaceDescription carries its own complete endpoint list.
                val endpoints = buildList {
                    for (e in 0 until usbInterface.endpointCount) {
                        val ep = usbInterface.getEndpoint(e)
                        add(
                            UsbEndpointDescription(
                                index = e,
                                address = ep.address,
                                type = ep.type,
                                maxPacketSize = ep.maxPacketSize,
                            )
                        )
                    }
                }
                add(
                    UsbInterfaceDescription(
                        index = i,
                        id = usbInterface.id,
                        alternateSetting = usbInterface.alternateSetting,
                        interfaceClass = usbInterface.interfaceClass,
                        interfaceSubclass = usbInterface.interfaceSubclass,
                        interfaceProtocol = usbInterface.interfaceProtocol,
                        endpoints = endpoints,
                    )
                )
            }
        }

        return UsbDeviceDescription(
            vendorId = device.vendorId,
            productId = device.productId,
            deviceClass = device.deviceClass,
            interfaces = interfaces,
        )
    }

    /** 直接对系统 [UsbDevice] 判起始模式（[HuaweiPhone.classify] 的便捷包装）。 */
    fun phoneMode(device: UsbDevice): PhoneUsbMode {
        // 非华为设备不必展平接口就能否决。
        return if (!HuaweiPhone.isHuaweiVendor(device.vendorId)) {
            PhoneUsbMode.NOT_A_PHONE
        } else {
            // Only devices with a Huawei vendor ID reach the full describe walk and classify.
            HuaweiPhone.classify(describe(device))
        }
    }

    /** 人可读摘要。 */
    fun summary(device: UsbDevice): String {
        val description = describe(device)
        // Each interface becomes its class and subclass in decimal, such as "8/6", joined by
        // single spaces.
        val ifaces = description.interfaces.joinToString(separator = " ") {
            "${it.interfaceClass}/${it.interfaceSubclass}"
        }
        // Locale.ROOT keeps the output independent of the device locale; %04x zero-pads to four
        // hex digits, so a vendor ID of 255 prints as 00ff.
        return "%04x:%04x 类 %d 接口 [%s]".format(
            Locale.ROOT,
            description.vendorId,
            description.productId,
            description.deviceClass,
            ifaces,
        )
    }
}
