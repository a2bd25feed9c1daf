package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.ByteWriter

/**
 * Every defaulted value shares this one array, so it must never be written to.
 */
val EMPTY_BYTES = ByteArray(0)

/**
 * 写入**一层** TLV：[tag] + [value] 长度 + [value]。
 *
 * 只管一层；要把多段 TLV 拼在一起就在同一个 [ByteWriter] 上连着调。
 */
fun ByteWriter.tlv(tag: Int, value: ByteArray = EMPTY_BYTES): ByteWriter {
    // An empty value writes only the tag and a zero length.
    return ea(tag).ea(value.size).bytes(value)
}

/** 单层 TLV 编成一块独立字节。 */
fun encodeTlv(tag: Int, value: ByteArray = EMPTY_BYTES): ByteArray =
    ByteWriter(value.size + 8).tlv(tag, value).toByteArray()
