/*
 * Splits a payload into '$'-framed device-data records and builds single records in the same
 * layout. parseAll walks the payload one record at a time, reading the fixed header and advancing
 * by the data length, and rejects anything that does not end exactly on a record boundary. encode
 * writes one header and copies the data after it. isRecord only tests the first byte, so a payload
 * it accepts can still fail in parseAll.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * Device-data records: each record is
 * 0x24 ('$') + module uint32 BE + type S32BE + length uint16BE + data.
 */
object DeviceRecords {
    /**
     * 1 marker byte + 4 module bytes + 4 type bytes + 2 length bytes.
     */
    const val HEADER_BYTES = 11
    const val MARKER = 36
    /** Largest data block a single record may carry. */
    const val MAX_SEND_DATA = 65_508

    fun isRecord(payload: ByteArray): Boolean =
        payload.isNotEmpty() && payload[0].toInt() == MARKER

    @Throws(MalformedMessageException::class)
    fun parseAll(payload: ByteArray): List<DeviceRecord> {
        val records = ArrayList<DeviceRecord>(1)
        var offset = 0
        while (offset < payload.size) {
            // Each record must start with a full header and the marker, so a short tail after the
            // last record throws instead of being dropped.
            if (payload.size - offset < HEADER_BYTES || payload[offset].toInt() != MARKER)
                throw MalformedMessageException("设备记录头不完整或标记不是 '\$'")
            // Module is read as unsigned: the signed Int is widened and masked to its 32 bits.
            val module = payload.readS32Be(offset + 1).toLong() and 0xffffffffL
            val type = payload.readS32Be(offset + 5)
            // Length is big-endian unsigned 16-bit, so at most 65535.
            val length = ((payload[offset + 9].toInt() and 0xff) shl 8) or
                (payload[offset + 10].toInt() and 0xff)
            val dataStart = offset + HEADER_BYTES
            val dataEnd = dataStart + length
            if (dataEnd > payload.size)
                throw MalformedMessageException("设备记录数据被截断")
            records += DeviceRecord(module, type, payload.copyOfRange(dataStart, dataEnd))
            // For example, a 14-byte payload with length 3 yields one record, and offset 14 ends
            // the loop; an empty payload returns an empty list.
            offset = dataEnd
        }
        return records
    }

    fun encode(module: Long, type: Int, data: ByteArray): ByteArray {
        require(module in 0..0xffffffffL) { "module 超出范围: $module" }
        require(data.isNotEmpty() && data.size <= MAX_SEND_DATA) {
            "设备记录数据长度非法: ${data.size}"
        }
        return ByteArray(HEADER_BYTES + data.size).also { out ->
            out[0] = MARKER.toByte()
            // toInt keeps the low 32 bits, so modules above Int.MAX_VALUE are written with the bit
            // pattern that parseAll reads back as unsigned.
            out.putS32Be(1, module.toInt())
            out.putS32Be(5, type)
            // High byte first, then low byte; MAX_SEND_DATA keeps the size within 16 bits.
            out[9] = (data.size ushr 8).toByte()
            out[10] = data.size.toByte()
            data.copyInto(out, HEADER_BYTES)
        }
    }
}
