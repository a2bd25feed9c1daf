/*
 * Computes CRC-16 over a byte range using a table built once when the object initializes, so
 * compute does one lookup per byte instead of eight shift steps.
 */
package io.github.zalroza.openhc.core.common.codec

/**
 * CRC-16/ARC（poly 0xA001 反射、init 0x0000、无 xorout）。
 */
object Crc16Arc {
    private val TABLE = IntArray(256).also { table ->
        for (n in 0..255) {
            var crc = n
            repeat(8) {
                // One reflected step: shift right, and XOR in the polynomial when the dropped low
                // bit was set.
                crc = if ((crc and 1) != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
            table[n] = crc
        }
    }

    /** 对 [data] 的 [offset, offset+[length]) 范围累加 CRC。 */
    fun compute(data: ByteArray, offset: Int = 0, length: Int = data.size - offset): Int {
        require(offset >= 0 && length >= 0 && offset <= data.size - length) { "范围非法" }
        var crc = 0
        for (i in offset until offset + length) {
            crc = (crc ushr 8) xor TABLE[(crc xor data[i].toInt()) and 0xFF]
        }
        return crc
    }
}
