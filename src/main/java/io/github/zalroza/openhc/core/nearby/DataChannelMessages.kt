/*
 * Reads and builds data-channel negotiation messages. parseRequest and parseResult read a leading
 * EA channel number, then take the first TLV 3 from the rest; in a request that TLV is the
 * capability string, which parseCapability walks as EA-tag plus bitmap pairs using readBitmap.
 * acceptPayload, refusePayload and requestValue build messages with ByteWriter, and writeBitmap is
 * the inverse of readBitmap. No state is kept between calls.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.ByteReader
import io.github.zalroza.openhc.core.common.ByteWriter
import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * 数据通道协商消息：解析对端的请求与结果，组装接受、拒绝回应和请求值。
 *
 * 能力串是一串"EA 标签 + 位图"对，按标签解析到 [WifiCapability] 的命名字段，其余标签原样
 * 留在映射里；解析失败处的位置和原文一并透传。
 */
internal object DataChannelMessages {
    const val CMD_REQUEST = 1
    const val CMD_RESPONSE = 2
    const val CMD_RESULT = 7

    // 位图最多占用的字节数。
    private const val MAX_BITMAP_BYTES = 9

    const val RESULT_OK = 1

    // 能力串里的标签。
    const val TAG_GROUP_OWNER = 1
    const val TAG_GROUP_CLIENT = 2
    const val TAG_DETAIL = 3

    const val TAG_CONNECTED_FREQUENCY = 0x07

    const val TAG_2G = 3
    const val TAG_5G = 4
    // 对端宣称能用的信道位图。
    const val TAG_CHANNEL_BITMAP = 0x05
    const val TAG_DUAL_BAND = 0x06

    /** 解析协商请求：数据通道号 EA，后跟 TLV，其中 TLV 3 是能力串。 */
    fun parseRequest(value: ByteArray): Request {
        val reader = ByteReader(value)
        val dataChannel = reader.ea()
        // Only the first TLV tagged 3 is used; later ones are ignored, and its absence throws.
        val detail = Tlv.parseAll(reader.rest()).firstOrNull { it.tag == TAG_DETAIL }
            ?: throw MalformedMessageException("数据通道协商请求里没有能力串（TLV 3）")
        return Request(dataChannel, parseCapability(detail.valueView()))
    }

    /**
     * 解析能力串。某项读不下去时停下，记下该项起始位置，并附上整段原文。
     */
    fun parseCapability(bytes: ByteArray): WifiCapability {
        val reader = ByteReader(bytes)
        val tags = LinkedHashMap<Int, Long>()
        var channelBitmap: Long? = null
        var trailingAt: Int? = null
        // A repeated tag overwrites the earlier bitmap. On a malformed pair the loop stops and
        // records where that pair began, so fields parsed before it survive.
        while (reader.remaining > 0) {
            val position = reader.position
            try {
                val tag = reader.ea()
                val bitmap = readBitmap(reader)
                if (tag == TAG_CHANNEL_BITMAP) {
                    channelBitmap = bitmap
                } else {
                    tags[tag] = bitmap
                }
            } catch (e: MalformedMessageException) {
                trailingAt = position
                break
            }
        }

        // Each named tag is removed from the map as it is read, so the map passed on holds only
        // tags without a named field. A flag is true when its bitmap is non-zero and null when the
        // tag never appeared.
        fun flag(tag: Int): Boolean? = tags.remove(tag)?.let { it != 0L }

        val connectedFrequency = tags.remove(TAG_CONNECTED_FREQUENCY)
        val groupOwner = flag(TAG_GROUP_OWNER)
        val groupClient = flag(TAG_GROUP_CLIENT)
        val band2g = flag(TAG_2G)
        val band5g = flag(TAG_5G)
        val dualBand = flag(TAG_DUAL_BAND)
        // 超出 Int 范围的频点不可信，按缺失处理。
        val frequencyMhz = connectedFrequency?.takeIf { it <= Int.MAX_VALUE }?.toInt()
        // The whole original byte string is attached only when parsing stopped early.
        val raw = if (trailingAt != null) bytes else null
        return WifiCapability(
            groupOwner, groupClient, band2g, band5g, channelBitmap, dualBand,
            frequencyMhz, tags, trailingAt, raw,
        )
    }

    /** 接受回应：通道号、结果 OK，TLV 3 里是角色 `u8` 和频点 EA。 */
    fun acceptPayload(dataChannel: Int, role: Int, frequencyMhz: Int): ByteArray {
        require(role in 0..255) { "角色是 1 字节: $role" }
        // Role is one byte and frequency an EA, the same layout parseResult reads back.
        val detail = ByteWriter(6).u8(role).ea(frequencyMhz).toByteArray()
        return encodeTlv(
            CMD_RESPONSE,
            ByteWriter(12).ea(dataChannel).ea(RESULT_OK).tlv(TAG_DETAIL, detail).toByteArray(),
        )
    }

    /** 拒绝回应：通道号和拒绝原因码。 */
    fun refusePayload(dataChannel: Int, refusal: DataChannelRefusal): ByteArray =
        encodeTlv(CMD_RESPONSE, ByteWriter(8).ea(dataChannel).ea(refusal.code).toByteArray())

    /** 解析协商结果；没有 TLV 3 时角色和频点为空。 */
    fun parseResult(value: ByteArray): Result {
        val reader = ByteReader(value)
        val dataChannel = reader.ea()
        val result = reader.ea()
        val detail = Tlv.parseAll(reader.rest()).firstOrNull { it.tag == TAG_DETAIL }
            ?: return Result(dataChannel, result, null, null)
        val detailReader = ByteReader(detail.valueView())
        val role = detailReader.u8()
        val frequencyMhz = detailReader.ea()
        // Leftover bytes after role and frequency are treated as malformed rather than ignored.
        if (detailReader.remaining > 0) {
            throw MalformedMessageException("协商结果的 TLV 3 末尾多出 ${detailReader.remaining} 字节")
        }
        return Result(dataChannel, result, role, frequencyMhz)
    }

    /** 请求值：通道号 EA，后跟 TLV 3 能力串。 */
    fun requestValue(dataChannel: Int, capability: ByteArray): ByteArray =
        ByteWriter(capability.size + 8).ea(dataChannel).tlv(TAG_DETAIL, capability).toByteArray()

    /** 读位图：每字节低 7 位，低位在前；最高位置 1 表示结束。 */
    fun readBitmap(r: ByteReader): Long {
        var bitmap = 0L
        for (i in 0 until MAX_BITMAP_BYTES) {
            val b = r.u8()
            // Each byte adds seven bits at the next higher position: 05 81 gives 5 + (1 shl 7) =
            // 133. Nine bytes carry 63 bits, which fits a non-negative Long.
            bitmap = bitmap or ((b and 0x7F).toLong() shl (i * 7))
            if (b and 0x80 != 0) return bitmap
        }
        throw MalformedMessageException("信道位图连续 9 字节都没有终止位")
    }

    /** 写位图，格式同 [readBitmap]。 */
    fun writeBitmap(w: ByteWriter, bitmap: Long): ByteWriter {
        require(bitmap >= 0L) { "位图不能为负" }
        var rest = bitmap
        while (true) {
            val low = (rest and 0x7F).toInt()
            rest = rest ushr 7
            // The last byte carries the 0x80 end mark, so 133 is written as 05 81 and zero as the
            // single byte 80.
            if (rest == 0L) return w.u8(low or 0x80)
            w.u8(low)
        }
    }

    class Request(val dataChannel: Int, val capability: WifiCapability)

    class Result(val dataChannel: Int, val result: Int, val role: Int?, val frequencyMhz: Int?)
}
