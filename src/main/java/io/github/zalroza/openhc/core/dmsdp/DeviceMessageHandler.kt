/*
 * Decodes device-module commands from the peer, answers those that need a wire response through
 * reply, and reports each decoded command through emit. handle reads an EA-encoded command code,
 * treats the remaining bytes as the body and dispatches on the code. JSON bodies pass through
 * parseObject, and onDeviceInfo or parseService check the required fields before anything is
 * emitted. Outgoing messages are built by command from an EA code plus JSON from
 * localDeviceObject, or from serviceObject applied to localServices. The handler keeps the peer's
 * device ID and whether local device info has been sent, so its state spans all calls made on one
 * instance.
 */
package io.github.zalroza.openhc.core.dmsdp

import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.JsonCodec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Handles DMSDP device-module commands: device info (101), service info (102),
 * service status (103), service request (104) and disconnect type (105).
 * emit() reports what the peer sent; reply() carries the wire responses.
 */
class DeviceMessageHandler(
    private val config: DmsdpConfig,
    // Profile advertised in the speaker service.
    private val speakerProfile: () -> String = { config.speaker?.audioProfile ?: "" },
) {
    // Set after the first 101 reply, so local device info is sent at most once per instance,
    // however many 101s arrive.
    private var localInfoSent = false
    // Device ID taken from the first accepted 101; every later 101 must carry the same value.
    private var peerDeviceId: String? = null

    // Service fields already checked by parseService: a numeric type, a non-empty id and the whole
    // object for the event.
    private class ParsedService(val type: Long, val id: String, val json: JsonObject)

    @Throws(MalformedMessageException::class)
    fun handle(data: ByteArray, reply: (ByteArray) -> Unit, emit: (DmsdpEvent) -> Unit) {
        /**
         * An empty array is rejected before decoding, so the EA decoder always has a first byte to
         * read.
         */
        if (data.isEmpty()) throw MalformedMessageException("设备命令为空")
        /**
         * decodeComplete yields the command value and next, the offset just past its encoding;
         * every byte after that offset is the body.
         */
        val command = Ea.decodeComplete(data, 0, "设备命令")
        val body = data.copyOfRange(command.next, data.size)
        when (command.value) {
            CMD_DEVICE_INFO -> onDeviceInfo(body, reply, emit)
            CMD_SERVICE_INFO -> parseService(body).run {
                emit(DmsdpEvent.PeerServiceInfo(type, id, json))
            }
            CMD_SERVICE_STATUS -> {
                // The first four bytes are the action and the rest must hold the service JSON, so
                // a body of exactly four bytes is as invalid as a shorter one.
                if (body.size <= Int.SIZE_BYTES)
                    throw MalformedMessageException("服务状态 103 缺少动作或服务 JSON")
                val action = body.readS32Be(0)
                parseService(body.copyOfRange(4, body.size)).also {
                    // Status messages also need deviceName; this runs after parseService, so type
                    // and id errors are reported first.
                    if (!it.json.containsKey("deviceName"))
                        throw MalformedMessageException("服务状态 103 缺少 deviceName")
                    emit(DmsdpEvent.ServiceStatusChanged(action, it.type, it.id, it.json))
                }
            }
            CMD_SERVICE_REQUEST -> {
                if (body.size != Int.SIZE_BYTES)
                    throw MalformedMessageException("服务请求 104 必须是 4 字节掩码")
                // readS32Be gives a signed Int; widening and masking keeps all 32 bits unsigned,
                // so bytes FF FF FF FF become 4294967295 rather than -1.
                val mask = body.readS32Be(0).toLong() and 0xffff_ffffL // wire is uint32
                val accepted = mutableListOf<String>()
                for (service in localServices()) {
                    // The infix and binds tighter than !=, so a service matches when its type
                    // shares any bit with the mask; with mask 0x6, type 2 is answered and type 1
                    // is not. Each match gets its own 102 reply, in localServices order.
                    if (service.serviceType.toLong() and mask != 0L) {
                        reply(command(CMD_SERVICE_INFO, serviceObject(service)))
                        accepted += service.serviceId
                    }
                }
                // Emitted after all replies, listing the ids that were answered; the list is empty
                // when nothing matched.
                emit(DmsdpEvent.ServicesRequested(mask, accepted))
            }
            CMD_DISCONNECT_TYPE -> {
                if (body.size != Int.SIZE_BYTES)
                    throw MalformedMessageException("断开类型 105 必须是 4 字节整数")
                emit(DmsdpEvent.DisconnectTypeNotified(body.readS32Be(0)))
            }
            else -> emit(DmsdpEvent.UnsupportedDeviceCommand(MODULE_DEVICE, command.value, body))
        }
    }

    @Throws(MalformedMessageException::class)
    private fun onDeviceInfo(
        body: ByteArray,
        reply: (ByteArray) -> Unit,
        emit: (DmsdpEvent) -> Unit,
    ) {
        val json = parseObject(body, "设备信息 101")
        val phoneId = requireIdentity(json, "deviceId")
        // deviceType must be a non-string JSON number that fits a Long: 4 passes, while "4" and
        // 4.5 both throw.
        val deviceType = (json["deviceType"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.longOrNull
            ?: throw MalformedMessageException("设备信息 101 缺少整数 deviceType")
        // properties is optional, but when present it must be an object.
        json["properties"]?.let {
            if (it !is JsonObject) throw MalformedMessageException("设备信息 101 的 properties 不是对象")
        }
        // The peer's device ID must not change within one connection.
        val knownPeer = peerDeviceId
        // This check runs before peerDeviceId or localInfoSent change, so a rejected 101 leaves
        // the state as it was.
        if (knownPeer != null && knownPeer != phoneId)
            throw MalformedMessageException("同一连接里手机的设备 ID 变了")
        peerDeviceId = phoneId
        // Our own 101 goes out only in answer to the first valid peer 101, and before that
        // message's event is emitted.
        if (!localInfoSent) {
            reply(command(CMD_DEVICE_INFO, localDeviceObject()))
            localInfoSent = true
        }
        emit(DmsdpEvent.PeerDeviceInfo(phoneId, deviceType, json))
    }

    /** Local device-info (101) body, built from config. */
    fun localDeviceObject(): JsonObject = buildJsonObject {
        put("deviceId", config.deviceId)
        put("deviceName", config.host.deviceName)
        put("deviceType", DEVICE_TYPE_CAR)
        put("bluetoothMac", config.bluetoothMac)
        put("btName", config.host.deviceName)
        put("localIp", config.localIp)
        put("remoteIp", config.phoneIp)
        put("port", -1)
        put("businessId", BUSINESS_ID)
        // properties always carries 2003; the display keys appear only when config.display is set.
        put("properties", buildJsonObject {
            config.display?.let { d ->
                put("1005", d.videoWidth)
                put("1006", d.videoHeight)
                put("1012", d.width)
                put("1013", d.height)
                put("1011", d.dpi)
                put("1015", d.fps)
                put("1014", d.codec)
                // GOP and bitrate are only sent when configured.
                d.gop?.let { put("1016", it) }
                d.bitrate?.let { put("1017", it) }
            }
            put("2003", config.host.fullModel)
        })
    }

    /** Locally advertised services: display1, speaker1 and mic1 when configured,
     *  followed by config.additionalServices as-is. */
    fun localServices(): List<DmsdpConfig.Service> = buildList {
        // The order here is the order of the 104 replies: display, speaker, mic, then the
        // additional services.
        config.display?.let { d ->
            add(DmsdpConfig.Service(DmsdpConfig.SERVICE_TYPE_DISPLAY, "display1", buildJsonObject {
                put("4001", d.density)
                put("1009", d.width)
                put("1010", d.height)
            }))
        }
        config.speaker?.let {
            add(DmsdpConfig.Service(DmsdpConfig.SERVICE_TYPE_SPEAKER, "speaker1", buildJsonObject {
                // Speaker and mic carry the same three empty entries. The speaker always adds 2102
                // from speakerProfile(), while mic adds 2102 only when a profile is set.
                put("2005", "")
                put("2004", "")
                put("2003", "")
                put("2102", speakerProfile())
            }))
        }
        config.mic?.let { mic ->
            add(DmsdpConfig.Service(DmsdpConfig.SERVICE_TYPE_MIC, "mic1", buildJsonObject {
                put("2005", "")
                put("2004", "")
                put("2003", "")
                mic.profile?.let { put("2102", it.json) }
            }))
        }
        addAll(config.additionalServices)
    }

    // Builds a 102 body: our deviceId and deviceName plus the service's own type, id, properties
    // and status.
    fun serviceObject(service: DmsdpConfig.Service): JsonObject = buildJsonObject {
        put("deviceId", config.deviceId)
        put("deviceName", config.host.deviceName)
        put("serviceType", service.serviceType)
        put("serviceId", service.serviceId)
        put("properties", service.properties)
        put("status", service.status)
    }

    @Throws(MalformedMessageException::class)
    private fun parseService(body: ByteArray): ParsedService {
        // These checks are shared by incoming 102 and 103. deviceId must be a non-empty string,
        // but only serviceId is kept.
        val json = parseObject(body, "服务 JSON")
        requireIdentity(json, "deviceId")
        val id = requireIdentity(json, "serviceId")
        val type = (json["serviceType"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.longOrNull
            ?: throw MalformedMessageException("服务 JSON 缺少整数 serviceType")
        // properties and status may be absent; if present, each must be an object.
        listOf("properties", "status").forEach {
            json[it]?.let { value ->
                if (value !is JsonObject)
                    throw MalformedMessageException("服务 JSON 的 $it 不是对象")
            }
        }
        return ParsedService(type, id, json)
    }

    companion object {
        const val BUSINESS_ID = 1
        const val MODULE_DEVICE = 3L

        /**
         * Has the same value as CMD_DEVICE_INFO; it is matched only in parseDisplayPort, on
         * display messages.
         */
        const val CMD_DISPLAY_PORT = 101
        const val CMD_DEVICE_INFO = 101
        const val CMD_SERVICE_INFO = 102
        const val CMD_SERVICE_STATUS = 103
        const val CMD_SERVICE_REQUEST = 104
        const val CMD_DISCONNECT_TYPE = 105

        const val TYPE_DEVICE_DATA = -1
        const val DEVICE_TYPE_CAR = 4
        const val MODULE_DISPLAY = 5L

        /** Display event: command 101 followed by an EA-encoded port. */
        @Throws(MalformedMessageException::class)
        fun parseDisplayPort(data: ByteArray): Int? {
            if (data.isEmpty()) throw MalformedMessageException("显示消息为空")
            val command = Ea.decodeComplete(data, 0, "显示命令")
            // A display message with any other command is not an error; the caller gets null.
            if (command.value != CMD_DISPLAY_PORT) return null
            val port = Ea.decodeComplete(data, command.next, "显示端口")
            // The port must use every remaining byte and lie in 1..65535; a trailing byte after
            // the port, or port 0, throws.
            if (port.next != data.size || port.value !in 1..65535)
                throw MalformedMessageException("显示端口 EA 有多余数据或超出范围")
            return port.value
        }

        /** JSON body of any command; callers handle module semantics separately. */
        @Throws(MalformedMessageException::class)
        fun parseObject(body: ByteArray, what: String): JsonObject =
            JsonCodec.parseObject(body.strictUtf8(what = what), what)

        /** Mandatory identity fields must be non-empty strings. */
        @Throws(MalformedMessageException::class)
        private fun requireIdentity(json: JsonObject, field: String): String =
            (json[field] as? JsonPrimitive)
                ?.takeIf { it.isString && it.content.isNotEmpty() }
                ?.content
                ?: throw MalformedMessageException("JSON 缺少有效的 $field")

        /** An EA-encoded command code followed directly by UTF-8 JSON. */
        fun command(command: Int, json: JsonObject): ByteArray =
            Ea.encode(command) + JsonCodec.encodeToUtf8(json)
    }
}
