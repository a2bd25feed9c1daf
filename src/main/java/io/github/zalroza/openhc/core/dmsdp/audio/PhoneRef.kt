package io.github.zalroza.openhc.core.dmsdp.audio

import io.github.zalroza.openhc.core.common.toHex
import java.security.MessageDigest

/**
 * 手机的稳定引用。
 *
 * **key**：deviceId 做 SHA-256 取前 8 字节（16 个 hex），见 [keyOf]。
 */
class PhoneRef(
    /** 手机身份（deviceId）的稳定引用。*/
    val key: String,
    /** 手机自报的名字——只用来给人看。*/
    val name: String?,
    /** 手机的版本；有它时白名单行带上版本号。*/
    val version: String? = null,
) {
    /** key 的前 6 个字符，给人看的简短编号。*/
    val shortKey: String get() = key.take(6)

    /** 在白名单里占的行：有版本时是 key + 分隔符 + 版本，否则就是 key。*/
    val listEntry: String
        get() = version?.let { "$key$VERSION_SEPARATOR$it" } ?: key

    /** 白名单里是不是有它：带同一版本的行，或者只有 key 的行。*/
    fun listedIn(entries: Set<String>): Boolean = entries.contains(listEntry) || entries.contains(key)

    /**
     * Only the 6-character short key appears here, never the name or the full key.
     */
    override fun toString(): String = "手机 编号 $shortKey"

    companion object {
        /** 行格式：key + 这个 + 版本。*/
        const val VERSION_SEPARATOR = "@"

        /** 这行记录的是不是这个 key：对得上 key 本身，或者 key 后面跟着版本分隔符。*/
        fun entryOf(entry: String, key: String): Boolean =
            entry == key || entry.startsWith("$key$VERSION_SEPARATOR")

        /**
         * The same deviceId always yields the same key: 8 digest bytes, 16 lowercase-hex
         * characters. The deviceId itself cannot be read back from it.
         */
        fun keyOf(deviceId: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(deviceId.toByteArray(Charsets.UTF_8))
                .copyOf(8)
                .toHex()
    }
}
