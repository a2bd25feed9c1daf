/*
 * Turns exported identity JSON text into typed objects. parse reads the JSON tree, checks the
 * format number, then takes the nested host, nearbyKeys and authService objects and builds
 * HostIdentity, NearbyKeyMaterial and AuthServiceIdentity from their fields. The private extension
 * helpers do the type checks, so JSON syntax errors and wrong or missing fields all surface as
 * IllegalArgumentException. envelopeVersion is read from inside authService but is stored at the
 * top level, where init checks it.
 */
package io.github.zalroza.openhc.core.common.identity

import io.github.zalroza.openhc.core.common.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * `openhc-identity.json`：用户本地导出的身份资产。
 *
 * 解析用 `kotlinx.serialization` 的树模型手动取字段，不定义 `@Serializable` data class。
 */
class IdentityAssets(
    val host: HostIdentity,
    val nearbyKeys: NearbyKeyMaterial,
    val authService: AuthServiceIdentity,
    val authEnvelopeVersion: String,
) {
    init {
        // This runs for direct construction as well as for parse, and rejects both empty and
        // whitespace-only versions.
        require(authEnvelopeVersion.isNotBlank()) { "envelopeVersion 不能为空" }
    }

    companion object {
        const val ASSET_FILE_NAME = "openhc-identity.json"

        const val FORMAT = 1

        /** 把身份资产 JSON 文本解析成强类型；非法输入抛 [IllegalArgumentException]。 */
        fun parse(json: String): IdentityAssets {
            val root = try {
                Json.parseToJsonElement(json)
            } catch (error: Exception) {
                throw IllegalArgumentException("身份资产不是合法 JSON", error)
            }
            val obj = root.asObject("根节点")
            // A missing, non-primitive or non-integer format yields null, which fails the
            // comparison, so an absent format and format 2 are both rejected.
            require(obj["format"].asIntOrNull() == FORMAT) { "身份资产 format 必须是 $FORMAT" }
            val host = obj.child("host")
            val nearbyKeys = obj.child("nearbyKeys")
            val authService = obj.child("authService")
            // Fields are read in argument order, so the first missing or malformed field is the
            // one reported. Only modelId and subModelId are upper-cased (for example, "a1b"
            // becomes "A1B"); the other strings are kept verbatim.
            return IdentityAssets(
                host = HostIdentity(
                    modelId = host.string("modelId").uppercase(),
                    subModelId = host.string("subModelId").uppercase(),
                    brand = host.string("brand"),
                    deviceName = host.string("deviceName"),
                ),
                nearbyKeys = NearbyKeyMaterial(
                    rootKey = nearbyKeys.base64("rootKey"),
                    constA = nearbyKeys.base64("constA"),
                    constB = nearbyKeys.base64("constB"),
                ),
                authService = AuthServiceIdentity(
                    packageName = authService.string("packageName"),
                    serviceType = authService.string("serviceType"),
                ),
                authEnvelopeVersion = authService.string("envelopeVersion"),
            )
        }

        /**
         * The safe cast gives null for arrays, primitives and JsonNull, and each of these becomes
         * the same "must be an object" error.
         */
        private fun JsonElement.asObject(name: String): JsonObject =
            this as? JsonObject ?: throw IllegalArgumentException("$name 必须是 JSON 对象")

        /**
         * An absent key and a present key that is not an object give different messages.
         */
        private fun JsonObject.child(key: String): JsonObject =
            requireNotNull(this[key]) { "缺少 $key" }.asObject(key)

        private fun JsonObject.string(key: String): String {
            // Numbers, booleans and JsonNull are also JsonPrimitive, so this cast alone does not
            // prove the value is a string.
            val value = this[key] as? JsonPrimitive
                ?: throw IllegalArgumentException("$key 必须是字符串")
            // The isString check rejects unquoted values such as 5, true or null.
            if (!value.isString) throw IllegalArgumentException("$key 必须是字符串")
            return value.content
        }

        /**
         * An IllegalArgumentException from decoding is rethrown with the key name, and the
         * original exception is kept as the cause.
         */
        private fun JsonObject.base64(key: String): ByteArray = try {
            Base64.decode(string(key))
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("$key 不是合法 Base64", error)
        }

        private fun JsonElement?.asIntOrNull(): Int? =
            (this as? JsonPrimitive)?.intOrNull
    }
}
