/*
 * Picks, from a parsed device description, what a CDC-NCM link needs. This is the first NCM
 * communication interface, plus the first CDC data interface that has both bulk IN and bulk OUT
 * endpoints. It also picks the endpoint-less data interface with the same id, if there is one, and
 * the control interface's interrupt IN endpoint, if there is one. select returns null when either
 * of the required interfaces is missing.
 */
package io.github.zalroza.openhc.platform.usb

/** 从设备描述中选出 CDC-NCM 所需的接口与端点。 */
data class NcmInterfaces(
  val control: UsbInterfaceDescription,
  val dataIdle: UsbInterfaceDescription?,
  val dataActive: UsbInterfaceDescription,
  val bulkIn: UsbEndpointDescription,
  val bulkOut: UsbEndpointDescription,
  val notification: UsbEndpointDescription?,
) {
  companion object {
    fun select(device: UsbDeviceDescription): NcmInterfaces? {
      val control =
        device.interfaces.firstOrNull { it.interfaceClass == HuaweiPhone.CLASS_COMM && it.interfaceSubclass == HuaweiPhone.SUBCLASS_NCM }
          ?: return null
      // This interface has to carry both bulk directions, so the first() calls below that read its
      // endpoints cannot throw.
      val dataActive =
        device.interfaces.firstOrNull { iface ->
          iface.interfaceClass == HuaweiPhone.CLASS_CDC_DATA &&
            iface.endpoints.any { it.isBulk && it.isIn } &&
            iface.endpoints.any { it.isBulk && !it.isIn }
        } ?: return null
      // 与活动数据接口同号、无端点的备用设置
      val dataIdle =
        device.interfaces.firstOrNull { iface ->
          iface.interfaceClass == HuaweiPhone.CLASS_CDC_DATA &&
            iface.id == dataActive.id &&
            iface.endpoints.isEmpty()
        }

      val bulkIn = dataActive.endpoints.first { it.isBulk && it.isIn }
      val bulkOut = dataActive.endpoints.first { it.isBulk && !it.isIn }
      // Notification is optional. A control interface with no interrupt IN endpoint still gives a
      // result, with this set to null.
      val notification = control.endpoints.firstOrNull { it.isInterrupt && it.isIn }

      return NcmInterfaces(
        control = control,
        dataIdle = dataIdle,
        dataActive = dataActive,
        bulkIn = bulkIn,
        bulkOut = bulkOut,
        notification = notification,
      )
    }
  }
}
