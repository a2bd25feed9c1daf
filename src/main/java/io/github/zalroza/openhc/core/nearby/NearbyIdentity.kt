/*
 * Fixes a device's nearby identity once, at construction. Model and sub-model are decoded from the
 * host's hex text. The Bluetooth address is parsed, or replaced by a fallback when it is null.
 * `deviceId` and its text forms are derived from those values. Kotlin initializes properties in
 * declaration order, so `deviceId` must stay below `modelId`, `subModelId` and `bluetoothAddress`.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.hexToBytes
import io.github.zalroza.openhc.core.common.identity.BluetoothAddress
import io.github.zalroza.openhc.core.common.identity.DeviceId
import io.github.zalroza.openhc.core.common.identity.HostIdentity
import io.github.zalroza.openhc.core.common.toHex

/**
 * nearby 直连用的设备身份——一次性定下 `deviceId`/地址/型号侧的全部输入。
 *
 * `deviceId` 由型号、子型号与 6 字节蓝牙地址经 [DeviceId.derive] 派生；
 * 取不到蓝牙地址时用 `02:00:00:00:00:00` 占位。
 */
public class NearbyIdentity(
    host: HostIdentity,
    /** 蓝牙地址文本；取不到时传 null。 */
    bluetoothAddress: String?,
) {

    /** 型号（hex 文本解出的字节）。 */
    val modelId: ByteArray = host.modelId.hexToBytes()

    /** 子型号（hex 文本解出的首字节，无符号）。 */
    val subModelId: Int = host.subModelId.hexToBytes()[0].toInt() and 0xFF

    /** 6 字节蓝牙地址。 */
    val bluetoothAddress: ByteArray =
        if (bluetoothAddress == null) UNAVAILABLE_ADDRESS.copyOf() else BluetoothAddress.parse(bluetoothAddress)

    /** 读数用的形态字串。 */
    val bluetoothAddressText: String = BluetoothAddress.format(this.bluetoothAddress)

    /** 由型号、子型号与蓝牙地址派生的 device_id。 */
    val deviceId: ByteArray = DeviceId.derive(modelId, subModelId, this.bluetoothAddress)

    /** [deviceId] 的小写 hex。 */
    val deviceIdHex: String = deviceId.toHex(true)

    /** 日志口径：只露 [deviceIdHex] 前 4 个字符。 */
    override fun toString(): String = "NearbyIdentity(deviceId=${deviceIdHex.take(4)}…，内容不全显示)"

    /**
     * The fallback array is only read through `copyOf`, so instances never share or modify it.
     */
    private companion object {
        /** 取不到蓝牙地址时的占位地址。 */
        val UNAVAILABLE_ADDRESS: ByteArray = byteArrayOf(2, 0, 0, 0, 0, 0)
    }
}
