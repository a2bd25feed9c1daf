/*
 * Builds and reads the fixed 91-byte carInfo block: the constructor validates and copies every
 * field, encode writes a 19-byte header followed by six tag-length-value fields, and parse checks
 * that layout before handing the values back to the constructor, which validates them again. Both
 * directions share the tag and size constants in the companion, so changing a field size means
 * updating the size constant, FIELD_SIZES and LENGTH together. Parse accepts the six fields in any
 * order, while encode always writes them in tag order.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.ByteReader
import io.github.zalroza.openhc.core.common.ByteWriter
import io.github.zalroza.openhc.core.common.MalformedMessageException
import io.github.zalroza.openhc.core.common.codec.Ipv4Text

/**
 * 车机 carInfo —— hwnearby 自定义信息区，定长 91 字节。
 *
 * 布局：
 * ```
 * 0..7    ASCII "hwnearby"
 * 8..9    u16le 91
 * 10..18  固定字头 01 00 00 01 01 00 00 01 01
 * 19..    TLV，全部 u8 tag + u8 byteLength + value：
 *           01 03 <modelId 3B>
 *           02 01 <subModelId 1B>
 *           03 20 <deviceId 32B>
 *           04 06 <bluetoothAddress 6B>
 *           06 0E <hostIp ASCII, exactly 14B>
 *           07 04 <port u32le>
 * ```
 *
 * host IP 文本字段**固定 14 字节、不补齐**；本类只接受正好 14 个字符的规范 IPv4 文本。
 */
class CarInfo(
    modelId: ByteArray,
    val subModelId: Int,
    deviceId: ByteArray,
    bluetoothAddress: ByteArray,
    val hostIp: String,
    val port: Int,
) {
    /**
     * The arrays are copied on the way in and again in each getter below, so a caller changing its
     * own array later cannot alter what encode writes.
     */
    private val model = modelId.copyOf()
    private val id = deviceId.copyOf()
    private val bt = bluetoothAddress.copyOf()

    val modelId: ByteArray get() = model.copyOf()
    val deviceId: ByteArray get() = id.copyOf()
    val bluetoothAddress: ByteArray get() = bt.copyOf()

    /**
     * Each size check matches one fixed TLV length, which is what keeps encode at exactly 91
     * bytes.
     */
    init {
        require(model.size == MODEL_ID_SIZE) { "车型编号应为 $MODEL_ID_SIZE 字节" }
        require(subModelId in 0..0xFF) { "子编号应为 1 字节" }
        require(id.size == DEVICE_ID_SIZE) { "deviceId 应为 $DEVICE_ID_SIZE 字节" }
        require(bt.size == BLUETOOTH_SIZE) { "蓝牙地址应为 $BLUETOOTH_SIZE 字节" }
        requireValidHostIp(hostIp)
        requireValidPort(port)
    }

    fun encode(): ByteArray {
        // 91 is 8 magic + 2 length + 9 fixed bytes = 19, plus TLVs of 5, 3, 34, 8, 16 and 6 bytes
        // (tag byte, length byte, value) = 72.
        val writer = ByteWriter(LENGTH) // 19 字节固定头 + 72 字节 TLV = 91
            .bytes(MAGIC).u16Le(LENGTH).bytes(FIXED_HEADER)
        writer.field(TAG_MODEL_ID, model)
        writer.field(TAG_SUB_MODEL_ID, byteArrayOf(subModelId.toByte()))
        writer.field(TAG_DEVICE_ID, id)
        writer.field(TAG_BLUETOOTH, bt)
        // hostIp 已校验为正好 14 个 ASCII 字符，不补齐。
        writer.field(TAG_HOST_IP, hostIp.toByteArray(Charsets.US_ASCII))
        // The port is already limited to 1..65535, so writing it as an unsigned 32-bit
        // little-endian value loses nothing; 8080 becomes 90 1F 00 00.
        writer.field(TAG_PORT, ByteWriter(4).u32Le(port.toLong()).toByteArray())
        val carInfo = writer.toByteArray()
        // Guards the sum above, so a size constant changed without updating LENGTH fails here
        // instead of producing a block that parse would reject.
        check(carInfo.size == LENGTH) {
            "carInfo 长度应为 $LENGTH，实际 ${carInfo.size}"
        }
        return carInfo
    }

    /** 不泄露标识类字段，只显寻址信息。 */
    override fun toString(): String = "CarInfo($hostIp:$port，标识类字段不显示)"

    companion object {
        const val LENGTH = 91
        const val MODEL_ID_SIZE = 3
        const val DEVICE_ID_SIZE = 32
        const val BLUETOOTH_SIZE = 6

        /** host IP 文本字段的定长字节数（不补齐）。 */
        const val HOST_IP_LENGTH = 14

        private val MAGIC = "hwnearby".toByteArray(Charsets.US_ASCII)
        private val FIXED_HEADER = byteArrayOf(0x01, 0x00, 0x00, 0x01, 0x01, 0x00, 0x00, 0x01, 0x01)

        // 六个 TLV 都按固定长度解析。
        const val TAG_MODEL_ID = 0x01
        const val TAG_SUB_MODEL_ID = 0x02
        const val TAG_DEVICE_ID = 0x03
        const val TAG_BLUETOOTH = 0x04
        const val TAG_HOST_IP = 0x06
        const val TAG_PORT = 0x07

        /**
         * Parse uses this map as the set of allowed tags, as the exact length each tag must
         * declare, and through its keys as the list of required tags.
         */
        private val FIELD_SIZES =
            mapOf(
                TAG_MODEL_ID to MODEL_ID_SIZE,
                TAG_SUB_MODEL_ID to 1,
                TAG_DEVICE_ID to DEVICE_ID_SIZE,
                TAG_BLUETOOTH to BLUETOOTH_SIZE,
                TAG_HOST_IP to HOST_IP_LENGTH,
                TAG_PORT to 4,
            )

        private fun ByteWriter.field(
            tag: Int,
            value: ByteArray,
        ) {
            u8(tag).u8(value.size).bytes(value)
        }

        /** 由本机身份组装 carInfo。 */
        fun create(
            identity: NearbyIdentity,
            hostIp: String,
            port: Int,
        ): CarInfo =
            CarInfo(
                modelId = identity.modelId,
                subModelId = identity.subModelId,
                deviceId = identity.deviceId,
                bluetoothAddress = identity.bluetoothAddress,
                hostIp = hostIp,
                port = port,
            )

        /**
         * Checks run from cheapest to most detailed: total size, magic, declared length, fixed
         * header, then the TLV walk, throwing MalformedMessageException at the first mismatch.
         */
        fun parse(data: ByteArray): CarInfo {
            if (data.size != LENGTH) {
                throw MalformedMessageException("carInfo 应为 $LENGTH 字节，实际 ${data.size}")
            }
            val reader = ByteReader(data)
            if (!reader.bytes(MAGIC.size).contentEquals(MAGIC)) {
                throw MalformedMessageException("carInfo 魔数不对")
            }
            val declaredLength = reader.u16Le()
            if (declaredLength != LENGTH) {
                throw MalformedMessageException("carInfo 总长字段为 $declaredLength，应为 $LENGTH")
            }
            if (!reader.bytes(FIXED_HEADER.size).contentEquals(FIXED_HEADER)) {
                throw MalformedMessageException("carInfo 固定头与已知布局不符")
            }
            val fields = mutableMapOf<Int, ByteArray>()
            while (reader.remaining > 0) {
                val tag = reader.u8()
                val length = reader.u8()
                val expectedLength = FIELD_SIZES[tag] ?: throw MalformedMessageException("carInfo 出现未知 tag $tag")
                if (length != expectedLength) {
                    throw MalformedMessageException("carInfo tag $tag 长度应为 $expectedLength，实际 $length")
                }
                // put returns the earlier value when a tag repeats, so a non-null result marks a
                // duplicate.
                if (fields.put(tag, reader.bytes(length)) != null) {
                    throw MalformedMessageException("carInfo tag $tag 重复")
                }
            }
            for (tag in FIELD_SIZES.keys) {
                if (tag !in fields) throw MalformedMessageException("carInfo 缺少 tag $tag")
            }

            val hostIpBytes = fields.getValue(TAG_HOST_IP)
            // Only printable ASCII 0x20..0x7E is accepted, so a control byte or high byte is
            // reported here instead of being decoded into replacement characters.
            if (!hostIpBytes.all { it in 0x20..0x7E }) {
                throw MalformedMessageException("carInfo 的 IP 文本不是 ASCII")
            }
            val hostIp = hostIpBytes.toString(Charsets.US_ASCII)
            val port = ByteReader(fields.getValue(TAG_PORT)).u32Le()
            if (!Ipv4Text.isCanonical(hostIp)) {
                throw MalformedMessageException("carInfo 的 IP 文本不是 IPv4 点分十进制")
            }
            // IP and port are checked here as well as in the constructor so bad input surfaces as
            // MalformedMessageException, not IllegalArgumentException, and the range check runs
            // before toInt converts the port.
            if (port !in 1..0xFFFF) {
                throw MalformedMessageException("carInfo 的端口越界: $port")
            }

            // Bytes are signed in Kotlin, so the mask matters: a stored 0xC8 would otherwise
            // become -56 and fail the constructor's 0..0xFF check.
            return CarInfo(
                modelId = fields.getValue(TAG_MODEL_ID),
                subModelId = fields.getValue(TAG_SUB_MODEL_ID)[0].toInt() and 0xFF,
                deviceId = fields.getValue(TAG_DEVICE_ID),
                bluetoothAddress = fields.getValue(TAG_BLUETOOTH),
                hostIp = hostIp,
                port = port.toInt(),
            )
        }

        /**
         * 校验 host IP 文本：必须正好 [HOST_IP_LENGTH] 个字符且为规范的 IPv4 点分十进制，不满足即抛错。
         */
        fun requireValidHostIp(ip: String) {
            require(ip.length == HOST_IP_LENGTH) {
                "车机 IP 文本必须正好 $HOST_IP_LENGTH 个字符（carInfo 里这个字段定长、不补齐，例如 " +
                    "192.168.66.100～192.168.66.253），实际 ${ip.length} 个字符: \"$ip\""
            }
            require(Ipv4Text.isCanonical(ip)) {
                "车机 IP 不是规范的 IPv4 点分十进制（每段 0～255、不带前导 0）: \"$ip\""
            }
        }

        /** 校验端口落在 TCP 有效范围。 */
        fun requireValidPort(port: Int) {
            require(port in 1..0xFFFF) { "端口必须在 1～65535 之间，实际 $port" }
        }
    }
}
