/*
 * Holds the GATT table the local side registers for nearby transport: a main and a legacy Service,
 * each listing Characteristic entries with property bits, access flags and an optional initial
 * CCCD value. Short UUIDs are built by uuid16, which places a 16-bit value onto the Bluetooth base
 * UUID, while the main service UUID comes from NearbySession. characteristic searches every
 * service in SERVICES order and returns the first UUID match, and short turns a table UUID back
 * into its four-hex-digit form for logs. BASE must stay above every property that calls uuid16,
 * because object properties are initialised in declaration order and BASE would otherwise still be
 * null.
 */
package io.github.zalroza.openhc.core.nearby

import java.util.Locale
import java.util.UUID

/**
 * 远程邻近传输（nearby / Bluetooth）的 GATT 服务与特征 UUID 表。
 */
object NearbyGatt {

    /** 蓝牙基 UUID `00000000-0000-1000-8000-00805F9B34FB`。 */
    private val BASE: UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB")

    // ---------------------------------------------------------------------
    //服务 UUID
    // ---------------------------------------------------------------------

    /** 主传输通道服务。 */
    val SERVICE: UUID = NearbySession.BLUETOOTH_SERVICE_UUID

    /** 旧版通道服务。 */
    val LEGACY_SERVICE: UUID = uuid16(0x046a)

    // ---------------------------------------------------------------------
    //特征 UUID
    // ---------------------------------------------------------------------

    /** 主通道上的帧交换特征。 */
    val EXCHANGE: UUID = uuid16(0x2A00)

    /** 主通道上的通知特征。 */
    val NOTIFICATION: UUID = uuid16(0x2A01)

    /** Synergy 接收特征（仅可写）。 */
    val SYNERGY_RECEIVE: UUID = uuid16(0x2A02)

    /** Synergy 通知特征。 */
    val SYNERGY_NOTIFY: UUID = uuid16(0x2A03)

    /** 旧版通道上的交换特征。 */
    val LEGACY_EXCHANGE: UUID = uuid16(0x046C)

    /**
     * 客户端特征配置描述符（CCCD），写两字节值以打开 / 关闭通知。
     */
    val CLIENT_CONFIG: UUID = uuid16(0x2902)

    // ---------------------------------------------------------------------
    //特征属性位
    // ---------------------------------------------------------------------

    const val PROPERTY_READ = 0x02
    /**
     * Bits combine with or: EXCHANGE gets 0x02 or 0x08 = 0x0A, and both notify characteristics get
     * 0x10 or 0x20 = 0x30.
     */
    const val PROPERTY_WRITE = 0x08
    const val PROPERTY_NOTIFY = 0x10
    const val PROPERTY_INDICATE = 0x20

    // ---------------------------------------------------------------------
    //GATT 服务表单元
    // ---------------------------------------------------------------------

    /**
     * 描述一个特征：UUID、属性位、可读写性以及 CCCD 初始值。
     *
     * [clientConfig] 是 CCCD（`0x2902`）的初始值；没有 CCCD 时为 `null`。传入与读出时都做拷贝。
     */
    class Characteristic(
        val uuid: UUID,
        val properties: Int,
        val readable: Boolean,
        val writable: Boolean,
        clientConfig: ByteArray?
    ) {
        /**
         * Copied on entry, so later writes to the caller's array do not reach the stored value.
         */
        private val config: ByteArray? = clientConfig?.copyOf()

        /**
         * Copied again on each read, so a caller that edits the returned bytes cannot change the
         * stored initial value.
         */
        val clientConfig: ByteArray? get() = config?.copyOf()

        /**
         * Tests the stored field directly, avoiding the copy that clientConfig would make.
         */
        val hasClientConfig: Boolean get() = config != null

        override fun toString(): String = "Characteristic(${short(uuid)})"
    }

    /** 一个服务与它下面的特征。 */
    class Service(val uuid: UUID, val characteristics: List<Characteristic>) {
        /**
         * Prints the short UUID form and only the characteristic count, not each entry.
         */
        override fun toString(): String = "Service(${short(uuid)}, ${characteristics.size} 个特征)"
    }

    // ---------------------------------------------------------------------
    //CCCD 值
    // ---------------------------------------------------------------------

    /** CCCD 值：通知已打开。每次返回新数组。 */
    val NOTIFICATIONS_ENABLED: ByteArray get() = byteArrayOf(0x01.toByte(), 0x00.toByte())

    /** CCCD 值：通知已关闭。每次返回新数组。 */
    val NOTIFICATIONS_DISABLED: ByteArray get() = byteArrayOf(0x00.toByte(), 0x00.toByte())

    /** 本端忙时旧通道回写的 ASCII 字节 "busy"。 */
    val LEGACY_BUSY: ByteArray get() = "busy".toByteArray(Charsets.US_ASCII)

    // ---------------------------------------------------------------------
    //服务表
    // ---------------------------------------------------------------------

    /**
     * 本端注册的全部服务：
     *
     * - [SERVICE]：[EXCHANGE]、[NOTIFICATION]、[SYNERGY_RECEIVE]、[SYNERGY_NOTIFY]。
     * - [LEGACY_SERVICE]：[LEGACY_EXCHANGE]。
     */
    val SERVICES: List<Service> = listOf(
        Service(
            SERVICE,
            listOf(
                Characteristic(
                    uuid = EXCHANGE,
                    properties = PROPERTY_READ or PROPERTY_WRITE,
                    readable = true,
                    writable = true,
                    clientConfig = null
                ),
                Characteristic(
                    uuid = NOTIFICATION,
                    // NOTIFY | INDICATE，CCCD 初始为 NOTIFICATIONS_ENABLED。
                    properties = PROPERTY_NOTIFY or PROPERTY_INDICATE,
                    readable = true,
                    writable = true,
                    clientConfig = NOTIFICATIONS_ENABLED
                ),
                Characteristic(
                    uuid = SYNERGY_RECEIVE,
                    properties = PROPERTY_WRITE,
                    readable = false,
                    writable = true,
                    clientConfig = null
                ),
                Characteristic(
                    uuid = SYNERGY_NOTIFY,
                    properties = PROPERTY_NOTIFY or PROPERTY_INDICATE,
                    readable = true,
                    writable = true,
                    clientConfig = NOTIFICATIONS_DISABLED
                )
            )
        ),
        Service(
            LEGACY_SERVICE,
            listOf(
                Characteristic(
                    uuid = LEGACY_EXCHANGE,
                    properties = PROPERTY_READ or PROPERTY_WRITE,
                    readable = true,
                    writable = true,
                    clientConfig = null
                )
            )
        )
    )

    /** 按 UUID 反查特征描述；UUID 不在表上返回 `null`。 */
    fun characteristic(uuid: UUID): Characteristic? =
        SERVICES.asSequence().flatMap { it.characteristics.asSequence() }.firstOrNull { it.uuid == uuid }

    /** 把 128 位 UUID 缩成短标识（日志显示）；不在蓝牙基 UUID 上时返回完整字符串。 */
    fun short(uuid: UUID): String {
        // The 16-bit short value sits in bits 32 to 47 of the most significant half: for
        // 00002902-0000-1000-8000-00805F9B34FB, shifting right by 32 gives 0x2902, and the mask
        // keeps it.
        val tail = (uuid.mostSignificantBits ushr 32).toInt() and 0xffff
        // Rebuilding and comparing rejects UUIDs that are not on the base:
        // 12345678-0000-1000-8000-00805F9B34FB yields tail 0x5678, but uuid16(0x5678) differs in
        // the top bits, so the full string is returned.
        return if (uuid == uuid16(tail)) "%04X".format(Locale.ROOT, tail) else uuid.toString()
    }

    /** 把 16 位短 UUID 放到蓝牙基 UUID 上，构造完整 UUID。 */
    fun uuid16(value: Int): UUID {
        // Rejects negative values and values above 0xFFFF, which would spill outside the 16 bits
        // reserved in the base UUID.
        require(value in 0..0xffff) { "16 位 UUID 越界: $value" }
        // The or works because the base's most significant half, 0x0000000000001000, is zero in
        // bits 32 to 47; value 0x2A00 gives 00002A00-0000-1000-8000-00805F9B34FB.
        return UUID(BASE.mostSignificantBits or (value.toLong() shl 32), BASE.leastSignificantBits)
    }
}
