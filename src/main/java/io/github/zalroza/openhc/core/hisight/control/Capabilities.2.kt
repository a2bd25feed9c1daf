package io.github.zalroza.openhc.core.hisight.control

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * Only these four names may appear as key=value parts; anything else fails the whole header.
 */
private val TRANSPORT_FIELDS = setOf("server_port", "remotectl_port", "rtcp_port", "client_port")

/** 解析 SETUP 应答 Transport 头。 */
internal fun parseTransport(value: String): TransportPorts {
    val parts = value.split(";")
    // split always yields at least one element, so parts[0] exists even for an empty header.
    if (parts[0] != "RTP/AVP/UDP" && parts[0] != "RTP/AVP/TCP") {
        throw MalformedMessageException("SETUP 应答的 Transport 前缀不符")
    }
    val fields = HashMap<String, Int>()
    for (i in 1 until parts.size) {
        val part = parts[i]
        // unicast is the only bare token allowed; every other part needs '='.
        if (part == "unicast") continue
        val eq = part.indexOf('=')
        val name = if (eq >= 0) part.substring(0, eq) else part
        if (eq < 0 || name !in TRANSPORT_FIELDS || name in fields) {
            throw MalformedMessageException("SETUP 应答的 Transport 含未知或重复字段")
        }
        val raw = part.substring(eq + 1)
        // -1 is accepted only for rtcp_port and remotectl_port and means not provided; other ports
        // must parse as 0..65535.
        val value = if (raw == "-1" && (name == "rtcp_port" || name == "remotectl_port")) {
            -1
        } else {
            val number = RtspParser.decimal(raw, 5)
            if (number < 0 || number > 65535) {
                throw MalformedMessageException("SETUP 应答的 Transport 端口不是有效整数")
            }
            number.toInt()
        }
        fields[name] = value
    }
    // A missing server_port becomes 0, so absence and an explicit 0 are both rejected.
    val server = fields["server_port"] ?: 0
    if (server !in 1..65535) {
        throw MalformedMessageException("SETUP 应答缺少有效的视频端口")
    }
    val remoteControlPort = fields["remotectl_port"] ?: -1
    if (remoteControlPort != -1 && remoteControlPort !in 1..65535) {
        throw MalformedMessageException("SETUP 应答的回控端口必须是 -1 或有效端口")
    }
    return TransportPorts(server, remoteControlPort)
}
