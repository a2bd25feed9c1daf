package io.github.zalroza.openhc.wireless

/**
 * 「手机从蓝牙连上 → 自动连接」的判断依据。
 */
object BluetoothTrigger {
  /** [android.bluetooth.BluetoothClass.Device.Major.PHONE]。 */
  const val MAJOR_PHONE: Int = 0x0200

  /** 连上来的是手机吗？没有蓝牙类型的一律不算。 */
  fun isPhone(majorDeviceClass: Int?): Boolean = majorDeviceClass == MAJOR_PHONE

  /** 开了蓝牙连上自动连接，且没选「只用有线」时才理会蓝牙事件。 */
  fun listens(connectOnBluetooth: Boolean, wiredOnly: Boolean): Boolean =
    connectOnBluetooth && !wiredOnly
}
