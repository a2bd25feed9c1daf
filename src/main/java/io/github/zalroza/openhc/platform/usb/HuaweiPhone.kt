package io.github.zalroza.openhc.platform.usb

/**
 * 华为 / 荣耀手机的 USB 模式分类。纯逻辑、无 IO。
 */
object HuaweiPhone {
  /** 华为。 */
  const val VENDOR_HUAWEI: Int = 4817

  /** 荣耀。 */
  const val VENDOR_HONOR: Int = 13211

  /** CDC communication interface class。 */
  const val CLASS_COMM: Int = 2

  /** CDC data interface class。 */
  const val CLASS_CDC_DATA: Int = 10

  /** NCM communication interface subclass。 */
  const val SUBCLASS_NCM: Int = 0x0D

  /** 普通模式 PID。 */
  val NORMAL_PRODUCT_IDS: Set<Int> = setOf(0x107D, 0x107E, 0x107F)

  /** USB 调试模式 PID。 */
  const val PRODUCT_USB_DEBUGGING: Int = 0x5000

  fun isHuaweiVendor(vendorId: Int): Boolean =
    vendorId == VENDOR_HUAWEI || vendorId == VENDOR_HONOR

  /** 是否同时具有 NCM 通信接口与 CDC 数据接口。 */
  fun hasNcmInterfaces(device: UsbDeviceDescription): Boolean {
    // Both interfaces are required; a matching control interface without a CDC data interface
    // gives false.
    device.interfaces.firstOrNull {
      it.interfaceClass == CLASS_COMM && it.interfaceSubclass == SUBCLASS_NCM
    } ?: return false
    return device.interfaces.any { it.interfaceClass == CLASS_CDC_DATA }
  }

  /** 依据接口与 VID/PID 给出该设备的模式分类；非华为返回 [PhoneUsbMode.NOT_A_PHONE]。 */
  fun classify(device: UsbDeviceDescription): PhoneUsbMode {
    // Vendor is checked first, so other vendors never reach the interface or PID checks.
    if (!isHuaweiVendor(device.vendorId)) {
      return PhoneUsbMode.NOT_A_PHONE
    }
    // NCM interfaces take precedence over the PID, so an NCM-capable device is NCM whatever its
    // product ID.
    if (hasNcmInterfaces(device)) {
      return PhoneUsbMode.NCM
    }
    if (device.productId in NORMAL_PRODUCT_IDS) {
      return PhoneUsbMode.NORMAL
    }
    if (device.productId == PRODUCT_USB_DEBUGGING) {
      return PhoneUsbMode.USB_DEBUGGING
    }
    // A Huawei or Honor vendor with no NCM interfaces and an unlisted PID lands here.
    return PhoneUsbMode.UNSUPPORTED
  }
}
