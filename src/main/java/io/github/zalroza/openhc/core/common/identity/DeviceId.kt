/*
 * Computes a 32-byte device identifier by hashing the uppercase hex text of the model ID, the
 * sub-model ID and the Bluetooth address. hex turns a HostIdentity and an optional address string
 * into the inputs derive expects, then returns the digest as uppercase hex.
 */
package io.github.zalroza.openhc.core.common.identity

import io.github.zalroza.openhc.core.common.hexToBytes
import io.github.zalroza.openhc.core.common.toHex
import java.security.MessageDigest
import java.util.Arrays

/**
 * DeviceID32：
 *
 * ```
 * SHA256(UTF-8(大写十六进制(modelId[3] || subModelId[1] || bluetoothAddress[6])))
 * ```
 *
 * 不可用占位地址 `02:00:00:00:00:00` 不直接参与计算，而以 6 个零字节代替。
 */
object DeviceId {
    const val SIZE = 32

    private val UNAVAILABLE_ADDRESS = byteArrayOf(2, 0, 0, 0, 0, 0)

    fun hex(host: HostIdentity, bluetoothAddress: String?): String {
        // A null address falls back to the placeholder bytes, which derive then replaces with
        // zeros.
        val address = bluetoothAddress?.let(BluetoothAddress::parse) ?: UNAVAILABLE_ADDRESS
        // HostIdentity requires subModelId to be two hex digits, which gives a single byte.
        // Masking it with 0xFF keeps the value in 0..255.
        return toHex(derive(host.modelId.hexToBytes(), host.subModelId.hexToBytes()[0].toInt() and 0xFF, address), true)
    }

    fun derive(modelId: ByteArray, subModelId: Int, bluetoothAddress: ByteArray): ByteArray {
        require(modelId.size == 3) { "车型编号应为 3 字节" }
        require(subModelId in 0..0xFF) { "子编号应为 1 字节" }
        require(bluetoothAddress.size == BluetoothAddress.SIZE) { "蓝牙地址应为 ${BluetoothAddress.SIZE} 字节" }
        // Only the exact placeholder is swapped for zeros; every other address is hashed as given.
        val address =
            if (Arrays.equals(bluetoothAddress, UNAVAILABLE_ADDRESS)) ByteArray(BluetoothAddress.SIZE)
            else bluetoothAddress
        val raw = modelId + byteArrayOf(subModelId.toByte()) + address
        // This hashes the 20-character hex text, not the 10 raw bytes.
        return MessageDigest.getInstance("SHA-256").digest(toHex(raw, true).toByteArray(Charsets.UTF_8))
    }
}
