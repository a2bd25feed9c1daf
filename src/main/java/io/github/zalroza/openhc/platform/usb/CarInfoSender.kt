/*
 * Opens a USB connection to the device, runs one control transfer with the caller's payload, and
 * closes the connection in every path. A failed or throwing open yields OPEN_FAILED (-2); an
 * exception during the transfer yields -1.
 */
package io.github.zalroza.openhc.platform.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

/**
 * 基于 [UsbDeviceConnection] 的 USB 控制传输实现。
 */
object CarInfoSender {

  /** 打开设备失败（返回 null 或抛出异常）时的返回值。 */
  const val OPEN_FAILED: Int = -2

  /**
   * 经 [usbManager] 打开 [device]，发送 [request]，再关闭连接。
   *
   * 返回控制传输实际传出的字节数，与 `controlTransfer` 同语义；打开失败/传输异常 < 0。
   */
  fun send(
    usbManager: UsbManager,
    device: UsbDevice,
    request: UsbControlRequest,
    payload: ByteArray,
  ): Int {
    val connection =
      try {
        usbManager.openDevice(device)
      } catch (_: RuntimeException) {
        null
      }
    if (connection == null) {
      return OPEN_FAILED
    }
    return try {
      connection.controlTransfer(
        request.requestType,
        request.request,
        request.value,
        request.index,
        payload,
        payload.size,
        request.timeoutMs,
      )
    } catch (_: RuntimeException) {
      -1
    } finally {
      // Runs after success, a negative result or a caught exception, so every connection that
      // opened is released before returning.
      connection.close()
    }
  }
}
