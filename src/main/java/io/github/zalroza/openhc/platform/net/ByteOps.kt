/*
 * Helpers that read and write unsigned big- and little-endian fields in a ByteArray, building
 * wider values from single bytes; out-of-range indexes fail through the array's own indexing.
 */
package io.github.zalroza.openhc.platform.net

/** 无符号单字节。 */
fun ByteArray.u8(at: Int): Int = this[at].toInt() and 0xFF

/** 大端（网络字节序）16 位无符号。 */
fun ByteArray.u16be(at: Int): Int = (u8(at) shl 8) or u8(at + 1)

/** 小端 16 位无符号。 */
fun ByteArray.u16le(at: Int): Int = u8(at) or (u8(at + 1) shl 8)

/** 小端 32 位无符号，用 [Long] 装，免得最高位变成符号位。 */
fun ByteArray.u32le(at: Int): Long = u16le(at).toLong() or (u16le(at + 2).toLong() shl 16)

/**
 * Writes the low 16 bits, high byte first; toByte drops any bits above 16.
 */
fun ByteArray.putU16be(at: Int, value: Int) {
    this[at] = (value ushr 8).toByte()
    this[at + 1] = value.toByte()
}

/** 小端 16 位。 */
fun ByteArray.putU16le(at: Int, value: Int) {
    this[at] = value.toByte()
    this[at + 1] = (value ushr 8).toByte()
}

fun ByteArray.putU32le(at: Int, value: Int) {
    // ushr keeps the sign bit as data, so -1 writes ff ff ff ff.
    putU16le(at, value and 0xFFFF)
    putU16le(at + 2, value ushr 16)
}

/** 两段内存是否逐字节相等（比较 MAC 等定长字段）。 */
fun regionEquals(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, length: Int): Boolean {
    for (i in 0 until length) if (a[aOffset + i] != b[bOffset + i]) return false
    return true
}

/** [data] 自 [offset] 起的 [length] 字节是否全为零（探测包等判定用）。 */
fun isAllZero(data: ByteArray, offset: Int, length: Int): Boolean {
    for (i in 0 until length) if (data[offset + i] != 0.toByte()) return false
    return true
}
