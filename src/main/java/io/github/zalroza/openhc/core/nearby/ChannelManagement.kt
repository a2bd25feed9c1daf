/*
 * Splits a channel-negotiation payload into one level of TLVs and maps each to an Item by tag,
 * falling back to Unknown for tags it does not recognise. decode runs decodeItem on each TLV.
 * decodeItem hands version values to littleEndianVersion, while Summary and BluetoothAddress keep
 * raw bytes and derive text through textOf on every read. connectIdValue works the other way,
 * building the value of a connect-id TLV, and nothing is kept between calls.
 */
package io.github.zalroza.openhc.core.nearby

import io.github.zalroza.openhc.core.common.MalformedMessageException

/**
 * 通道协商消息：载荷是一串 TLV，每项按标签解成 [Item]。
 *
 * 几条容易踩的坑：
 * * 版本号是**小端**字节序（取 1～4 字节），不是网络序；
 * * 连接标识是 6 位十进制数的 **ASCII 文本**，不是 32 位整数。
 *
 * 这只是**分发器**：每种项目的请求/回应配对和业务含义留给各块。
 */
object ChannelManagement {
    /** 本端的协议版本。 */
    const val LOCAL_VERSION = 2

    // 0 做封壳，1/2 版本，3/4 摘要，5/6 加密开关，7/8 蓝牙地址。
    internal const val OUTER_TYPE = 0
    /**
     * Each pair uses an odd tag for the request and the next even tag for the response; decodeItem
     * sets the request flag by comparing against the odd one.
     */
    internal const val TAG_VERSION_REQUEST = 1
    internal const val TAG_VERSION_RESPONSE = 2
    internal const val TAG_SUMMARY_REQUEST = 3
    internal const val TAG_SUMMARY_RESPONSE = 4
    internal const val TAG_ENCRYPTION_REQUEST = 5
    internal const val TAG_ENCRYPTION_RESPONSE = 6
    internal const val TAG_BLUETOOTH_REQUEST = 7
    internal const val TAG_BLUETOOTH_RESPONSE = 8

    /** 连接标识：值是 6 个 ASCII 数字，用文本组装，不写整数。 */
    internal const val TAG_CONNECT_ID = 15

    /** 连接标识值 = 该 6 位数转成的十进制文本。 */
    const val CONNECT_ID_MIN = 100_000
    /**
     * Both bounds have six digits, so any value in range encodes to exactly six ASCII bytes.
     */
    const val CONNECT_ID_MAX = 999_999 // 含

    /**
     * 一项协商结果（本块不解释业务含义）：已解出的标准值，或 [Unknown] 透传未识别的 TLV。
     */
    sealed class Item {
        /** 版本号（小端取数）；请求/回应共用解码。 */
        class Version(val request: Boolean, val version: Long) : Item()

        /** 短摘要原文；[text] 是剥掉尾部 0 字节后的文本。 */
        class Summary(val request: Boolean, val raw: ByteArray) : Item() {
            val text: String get() = textOf(raw)
        }

        /** 加密开关。 */
        class Encryption(val request: Boolean, val enabled: Boolean) : Item()

        /** 蓝牙地址原文；[text] 是剥掉尾部 0 字节后的文本。 */
        class BluetoothAddress(val request: Boolean, val raw: ByteArray) : Item() {
            val text: String get() = textOf(raw)
        }

        /** 连接标识（[TAG_CONNECT_ID]）原值：十进制数字的 ASCII。 */
        class ConnectId(val raw: ByteArray) : Item()

        /**
         * Keeps the whole TLV, tag included, so unrecognised items pass through unchanged.
         */
        class Unknown(val tlv: Tlv) : Item()
    }

    /** 解包各项 TLV，只取一层。 */
    fun decode(payload: ByteArray): List<Item> =
        Tlv.parseAll(payload).map(::decodeItem)

    /**
     * Byte-array items get copyOf so each Item holds an array of its own; a bad version length or
     * an empty encryption value throws MalformedMessageException and aborts the whole decode.
     */
    private fun decodeItem(t: Tlv): Item {
        val v = t.valueView()
        return when (t.tag) {
            TAG_CONNECT_ID -> Item.ConnectId(v.copyOf())
            TAG_VERSION_REQUEST, TAG_VERSION_RESPONSE -> {
                val request = t.tag == TAG_VERSION_REQUEST
                Item.Version(request, littleEndianVersion(t.tag, v))
            }
            TAG_SUMMARY_REQUEST, TAG_SUMMARY_RESPONSE ->
                Item.Summary(t.tag == TAG_SUMMARY_REQUEST, v.copyOf())
            TAG_ENCRYPTION_REQUEST, TAG_ENCRYPTION_RESPONSE -> {
                if (v.size == 0) throw MalformedMessageException("加密开关 tag ${t.tag} 没有值")
                val request = t.tag == TAG_ENCRYPTION_REQUEST
                // Only the first byte counts: any non-zero value means enabled, and extra bytes
                // are ignored.
                Item.Encryption(request, v[0].toInt() != 0)
            }
            TAG_BLUETOOTH_REQUEST, TAG_BLUETOOTH_RESPONSE -> {
                val request = t.tag == TAG_BLUETOOTH_REQUEST
                Item.BluetoothAddress(request, v.copyOf())
            }
            else -> Item.Unknown(t)
        }
    }

    /** 版本号是小端取数：1～4 字节，高位在后。 */
    private fun littleEndianVersion(tag: Int, v: ByteArray): Long {
        if (v.isEmpty() || v.size > 4) {
            throw MalformedMessageException("版本 tag $tag 应为 1～4 字节，实际 ${v.size} 字节")
        }
        var r = 0L
        // Walks from the last byte to the first, so the last byte ends up highest: bytes 02 01
        // give 0x0102 = 258. With at most four bytes the result stays non-negative.
        for (i in v.indices.reversed()) r = (r shl 8) or (v[i].toLong() and 0xFF)
        return r
    }

    /** 连接标识值：6 位十进制数的 ASCII 文本。 */
    fun connectIdValue(connectId: Int): ByteArray {
        require(connectId in CONNECT_ID_MIN..CONNECT_ID_MAX) {
            "connectId 应为 6 位十进制数: $connectId"
        }
        return connectId.toString().toByteArray(Charsets.US_ASCII)
    }

    /** 文本项：原文剥掉尾部 0 字节后按 UTF-8 解码。 */
    fun textOf(raw: ByteArray): String {
        var z = raw.size
        // Only trailing zeros are dropped: 41 00 00 decodes to "A", while zeros in the middle are
        // kept.
        while (z > 0 && raw[z - 1] == 0.toByte()) z--
        return String(raw, 0, z, Charsets.UTF_8)
    }
}
