package io.github.zalroza.openhc.core.dmsdp.audio

/** 解包结果：数据还不够 / 数据无效。 */
const val NEED_MORE = -1
const val INVALID = -2

/** 大端读取。 */
fun be16(data: ByteArray, at: Int) = (data[at].toInt() and 0xFF shl 8) or (data[at + 1].toInt() and 0xFF)

/**
 * The result is a Long, so a set top bit stays positive: FF FF FF FF gives 4294967295.
 */
fun be32(data: ByteArray, at: Int) = (data[at].toLong() and 0xFF shl 24) or (data[at + 1].toLong() and 0xFF shl 16) or
        (data[at + 2].toLong() and 0xFF shl 8) or (data[at + 3].toLong() and 0xFF)
