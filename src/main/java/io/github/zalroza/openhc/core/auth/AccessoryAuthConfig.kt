/*
 * Holds the fixed identities and the optional per-connection code used for authentication. Bad
 * values are rejected at construction, so any instance has passed these checks. The code is stored
 * as ASCII bytes, handed out only as a copy, and left out of toString.
 */
package io.github.zalroza.openhc.core.auth

import io.github.zalroza.openhc.core.common.identity.AuthServiceIdentity

/**
 * 验证参数。两部分：
 *
 * - [service]/[selfAuthId]/[peerAuthId] —— 固定身份。
 * - [pin] —— 按次连接码，可为空。
 */
class AccessoryAuthConfig(
    val service: AuthServiceIdentity,
    /** 本机身份。 */
    val selfAuthId: String,
    /** 对端身份。 */
    val peerAuthId: String,
    /** 按次连接码；为空表示不使用连接码。 */
    pin: String?,
) {
    /**
     * Set before the init block runs, from the still-unchecked pin; a pin that fails validation
     * still makes construction throw.
     */
    private val pinBytes: ByteArray? = pin?.toByteArray(Charsets.US_ASCII)

    init {
        requireAuthId(selfAuthId, "selfAuthId")
        requireAuthId(peerAuthId, "peerAuthId")
        // 限制 service 两个字段的 UTF-8 字节长度。
        require(service.packageName.toByteArray(Charsets.UTF_8).size <= MAX_SERVICE_FIELD_BYTES) { "packageName 过长" }
        require(service.serviceType.toByteArray(Charsets.UTF_8).size <= MAX_SERVICE_FIELD_BYTES) { "serviceType 过长" }
        // A null pin is accepted, but an empty string is rejected, so hasPin being true implies at
        // least one byte.
        pin?.let { p ->
            require(p.length in 1..MAX_PIN_BYTES && p.all { it.code in 0x20..0x7E }) { "连接码必须是 1～$MAX_PIN_BYTES 个可打印 ASCII 字符" }
        }
    }

    val hasPin: Boolean get() = pinBytes != null

    /** 返回连接码字节的副本；仅模块内可见。 */
    internal fun getPin(): ByteArray? = pinBytes?.copyOf()

    override fun toString(): String = "AccessoryAuthConfig(hasPin=$hasPin)"

    companion object {
        const val MAX_AUTH_ID_BYTES = 64
        const val MAX_PIN_BYTES = 16
        const val MAX_SERVICE_FIELD_BYTES = 256

        /** authId 必须是 1～64 个可打印 ASCII 字符。 */
        internal fun requireAuthId(id: String, name: String) {
            // Checks length in chars, which equals bytes because only 0x20..0x7E are allowed.
            require(id.length in 1..MAX_AUTH_ID_BYTES && id.all { it.code in 0x20..0x7E }) {
                "$name 必须是 1～64 个可打印 ASCII 字符"
            }
        }
    }
}
