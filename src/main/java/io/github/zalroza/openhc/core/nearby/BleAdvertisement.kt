package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.ByteWriter
import io.github.zalroza.openhc.core.common.hexToBytes
import io.github.zalroza.openhc.core.common.identity.HostIdentity
import java.util.UUID

/**
 * 组装 BLE 广播数据。
 *
 * 一帧传统广播拆成两段：**头部**（[AD_FLAGS] + Service Data AD 头）、
 * **[payload]**（服务数据：版本、能力、车型、子编号、可变序列号及可选字段）。
 */
object BleAdvertisement {

    const val VERSION = 0x01

    /** 广播中声明的默认能力值。 */
    const val ABILITY_DEFAULT = 0x01

    /** 广播中声明的“使用随机蓝牙地址”能力值。 */
    const val ABILITY_RANDOM_ADDRESS = 0x0F

    /** 不含可选字段时 payload 的字节数。 */
    const val PAYLOAD_LENGTH = 11

    /** payload TLV：3 字节车型。 */
    const val TAG_MODEL_ID = 0x03

    /** payload TLV：1 字节车型子编号。 */
    const val TAG_SUB_MODEL_ID = 0x04

    /** payload TLV：1 字节可变序列号。 */
    const val TAG_SEQUENCE = 0x10

    /** payload TLV：1 字节有符号 TX Power，dBm。 */
    const val TAG_TX_POWER = 0x11

    /** payload 标记：BLE 地址为随机地址。 */
    const val TAG_RANDOM_ADDRESS = 0xFF

    /** 数据类型 0x16 = Service Data - 16-bit UUID。 */
    private const val AD_SERVICE_DATA_16 = 0x16

    /** 数据类型 0x01 = Flags（固定 1 字节值）。 */
    private const val AD_FLAGS = 0x01

    /** flags：0x02 = LE 通用可发现。 */
    private const val FLAGS_GENERAL_DISCOVERABLE = 0x02

    /** 承载服务数据的 Service Data UUID（16 位短 UUID 0xFDEE）。 */
    val SERVICE_DATA_UUID: UUID = UUID.fromString("0000FDEE-0000-1000-8000-00805F9B34FB")

    /**
     * Optional payload fields. Each enabled option adds a 2-byte tag/value pair after the sequence
     * byte.
     */
    class Options(
        val declareRandomAddress: Boolean = false,
        val txPowerDbm: Int? = null,
    ) {
        init {
            // The range fits one signed byte and leaves out -128.
            require(txPowerDbm == null || txPowerDbm in -127..127) { "发射功率要在 -127..127 dBm 之间" }
        }
    }

    /**
     * 本帧服务数据 payload（不含可选字段时 [PAYLOAD_LENGTH] 字节，不含 Service Data AD 头）。
     * `sequence` 为单字节序列号。
     */
    fun payload(host: HostIdentity, sequence: Int, options: Options = Options()): ByteArray {
        require(sequence in 0..255) { "序列号要在 0..255 之间" }
        // 15 is the 11-byte base plus 2 for TX power and 2 for the random-address pair. The 11
        // bytes assume modelId decodes to 3 bytes and subModelId to 1.
        return ByteWriter(15)
            .u8(VERSION)
            .u8(ABILITY_DEFAULT)
            .u8(if (options.declareRandomAddress) ABILITY_RANDOM_ADDRESS else 0x01) // 随机地址标记
            .u8(TAG_MODEL_ID)
            .bytes(hexToBytes(host.modelId))
            .u8(TAG_SUB_MODEL_ID)
            .bytes(hexToBytes(host.subModelId))
            .u8(TAG_SEQUENCE)
            .u8(sequence)
            .also { writer ->
                options.txPowerDbm?.let { writer.u8(TAG_TX_POWER).u8(it and 0xFF) }
            }
            .also { if (options.declareRandomAddress) it.u8(TAG_RANDOM_ADDRESS).u8(1) }
            .toByteArray()
    }

    /** 传统广播数据的字节上限。 */
    const val MAX_LEGACY_DATA = 31

    /**
     * 把 [payload] 补上广播头拼成传统广播数据：
     * `Flags(1 字节值)` + `Service Data - 16-bit(UUID + payload)`。超过传统 31 字节时抛错，不静默截断。
     */
    fun legacyAdvertisingData(payload: ByteArray): ByteArray {
        // The length byte 2 counts the type byte and the single flags value.
        val flags = byteArrayOf(2, AD_FLAGS.toByte(), FLAGS_GENERAL_DISCOVERABLE.toByte())
        // The AD length byte counts everything after itself, so it does not include itself.
        val serviceDataPartLength = 1 + 2 + payload.size // AD 类型 + 服务 UUID + payload
        // That is 3 flags bytes, the length and type bytes, and 2 UUID bytes. An 11-byte payload
        // gives 18 and a 15-byte payload gives 22.
        val totalLength = flags.size + 2 + 2 + payload.size
        require(totalLength <= MAX_LEGACY_DATA) {
            "广播数据 $totalLength 字节，超出传统广播的 $MAX_LEGACY_DATA 字节"
        }
        // 16 位短 UUID，小端写入
        val shortUuid = (SERVICE_DATA_UUID.mostSignificantBits ushr 32).toInt()
        // The upper 32 bits are 0x0000FDEE, so this yields EE FD.
        val uuidBytes = byteArrayOf((shortUuid and 0xFF).toByte(), ((shortUuid and 0xFFFF) ushr 8).toByte())
        return flags +
            byteArrayOf(serviceDataPartLength.toByte(), AD_SERVICE_DATA_16.toByte()) +
            uuidBytes + payload
    }

    /** 序列号递增并在 255 后回绕（单字节）。 */
    fun nextSequence(current: Int): Int = (current + 1) and 0xFF
}
