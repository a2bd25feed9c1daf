package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.ByteReader
import io.github.zalroza.openhc.core.common.ByteWriter
import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * 建 socket 请求/应答的报文编解码。
 *
 * 请求 value 的字段依次是：channel、businessId、tag（长度 + 内容）、protocol，
 * 末尾可选 uuid（长度 + 内容）。应答在这些字段前面多出 status 和 port。
 *
 * 应答由 [responsePayload] 包成 type 为 [OUTER_TYPE_RESOURCE] 的一层 TLV。
 */
object SocketMessages {

    /** 建 socket 应答外层 TLV 的类型号。 */
    const val OUTER_TYPE_RESOURCE = 4

    /** 建 socket 请求的 cmd。 */
    const val CMD_CREATE_REQUEST = 3

    /** 建 socket 应答的 cmd。 */
    const val CMD_CREATE_RESPONSE = 4

    /** protocol 字段的 TCP 取值。 */
    const val PROTOCOL_TCP = 1

    /** 外层 TLV 类型号：消息。 */
    const val OUTER_TYPE_MESSAGE = 2

    /** 建 socket 应答 status 的取值。 */
    const val STATUS_ACCEPTED = 0
    const val STATUS_REJECTED = 1

    /** 请求里已经摊平的字段。 */
    class Request(
        val channel: Int,
        val businessId: Int,
        val tag: ByteArray,
        val protocol: Int,
        val uuid: ByteArray?,
    )

    /** 应答里已经摊平的字段；uuid 可缺省。 */
    class Response(
        val status: Int,
        val port: Int,
        val channel: Int,
        val businessId: Int,
        val tag: ByteArray,
        val protocol: Int,
        val uuid: ByteArray? = null,
    )

    /** 解析建 socket 请求；protocol 之后还有数据时读作 uuid。 */
    fun parseRequest(value: ByteArray): Request {
        val r = ByteReader(value)
        val channel = r.ea()
        val businessId = r.ea()
        val tag = r.bytes(lengthField(r, "标签"))
        val protocol = r.ea()
        /**
         * Any bytes left after protocol are read as a length-prefixed uuid. An encoded empty uuid
         * therefore parses back as an empty array, not null.
         */
        val uuid = if (r.remaining > 0) r.bytes(lengthField(r, "uuid")) else null
        /**
         * Only one optional field is allowed, so anything after the uuid is rejected rather than
         * ignored.
         */
        if (r.remaining > 0) throw MalformedMessageException("建 socket 请求末尾多出 ${r.remaining} 字节")
        return Request(channel, businessId, tag, protocol, uuid)
    }

    /** 编码建 socket 请求的 value。 */
    fun encodeRequest(req: Request): ByteArray {
        val w = ByteWriter()
            .ea(req.channel)
            .ea(req.businessId)
            .ea(req.tag.size).bytes(req.tag)
            .ea(req.protocol)
        // A null uuid writes nothing, which the parser reads as "no uuid". An empty array still
        // writes its length.
        req.uuid?.let { w.ea(it.size).bytes(it) }
        return w.toByteArray()
    }

    /**
     * 组建 socket 应答的外层 TLV 字节（type=[OUTER_TYPE_RESOURCE] + 长度 + 应答体）。
     * [port] 须在 0..65535 之间。
     */
    fun responsePayload(
        status: Int,
        port: Int,
        channel: Int,
        businessId: Int,
        tag: ByteArray,
        protocol: Int,
        uuid: ByteArray? = null,
    ): ByteArray {
        // Only port is range-checked here. The other fields are written exactly as given.
        require(port in 0..65535) { "端口越界: $port" }
        val networkBody = ByteWriter(24 + tag.size + (uuid?.size ?: 0))
            .ea(status)
            .ea(port)
            .ea(channel)
            .ea(businessId)
            .ea(tag.size).bytes(tag)
            .ea(protocol)
        uuid?.let { networkBody.ea(it.size).bytes(it) }
        return encodeTlv(OUTER_TYPE_RESOURCE, networkBody.toByteArray())
    }

    /** 解析建 socket 应答（外层 TLV 的 value）；protocol 之后还有数据时读作 uuid。 */
    fun parseResponse(value: ByteArray): Response {
        val r = ByteReader(value)
        val status = r.ea()
        val port = r.ea()
        val channel = r.ea()
        val businessId = r.ea()
        val tag = r.bytes(lengthField(r, "标签"))
        val protocol = r.ea()
        // Same optional-uuid rule as in parseRequest. This takes the TLV value, without the outer
        // type and length that responsePayload adds.
        val uuid = if (r.remaining > 0) r.bytes(lengthField(r, "uuid")) else null
        if (r.remaining > 0) throw MalformedMessageException("建 socket 应答末尾多出 ${r.remaining} 字节")
        return Response(status, port, channel, businessId, tag, protocol, uuid)
    }

    private fun lengthField(r: ByteReader, name: String): Int {
        val len = r.ea()
        // Checking before reading makes a truncated or oversized length fail with an error that
        // names the field.
        if (len > r.remaining) {
            throw MalformedMessageException("$name 声明 $len 字节，只剩 ${r.remaining} 字节")
        }
        return len
    }
}
