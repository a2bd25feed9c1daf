/*
 * Reads the payload object of each incoming HiChain message into typed request objects, and checks
 * the payloads of outgoing responses. Each required field goes through a require helper. A lookup
 * that returns null is turned into MalformedMessageException by malformed(), so no partial result
 * is ever returned. Decoded byte lengths are capped by HiChainLimits. Fields are checked in source
 * order, so the first bad field decides the throw.
 */
package io.github.zalroza.openhc.core.auth.hichain

import io.github.zalroza.openhc.core.common.MalformedMessageException
import kotlinx.serialization.json.JsonObject

/**
 * HiChain 各消息的 payload 字段解析。字段缺失、格式不对或超长一律按
 * [MalformedMessageException] 处理。
 */
internal object HiChainParse {

    /**
     * The Nothing return type lets callers use it on the right side of ?: and in if branches.
     */
    private fun malformed(): Nothing = throw MalformedMessageException("认证消息字段缺失或格式不对")

    /** 按长度 + 编码校验的字节必填字段。 */
    private fun JsonObject.requireHex(name: String, maxLength: Int) =
        hexValue(name, maxLength) ?: malformed()

    /** 必填的操作码整数字段，-1 视为未指定。 */
    private fun JsonObject.requireOperationCode(): Int {
        // A missing or non-integer value and the value -1 are all malformed; 0 is accepted.
        val value = intValue("operationCode") ?: malformed()
        if (value == -1) {
            malformed()
        }
        return value
    }

    /** 必填版本协商字段：currentVersion 与 minVersion。 */
    private fun JsonObject.requireVersion(): Pair<KeyAgreementVersion, KeyAgreementVersion> {
        val version = objectValue("version") ?: malformed()
        // Both version strings must be present, and they are parsed in the order current, then
        // min.
        val current = version.stringValue("currentVersion") ?: malformed()
        val min = version.stringValue("minVersion") ?: malformed()
        return KeyAgreementVersion.parse(current) to KeyAgreementVersion.parse(min)
    }

    private fun JsonObject.requireExchangeCipher(): ByteArray {
        val encoded = stringValue("exAuthInfo") ?: malformed()
        val cipher = decodeHex(encoded, HiChainLimits.EXCHANGE_CIPHER) ?: malformed()
        // The length cap only bounds from above, so an empty decoded cipher is rejected here.
        if (cipher.isEmpty()) malformed()
        return cipher
    }

    fun pakeRequest(payload: JsonObject): PakeStartRequest {
        val operationCode = payload.requireOperationCode()
        val (version, minVersion) = payload.requireVersion()
        return PakeStartRequest(version, minVersion, operationCode)
    }

    fun pakeClientConfirm(payload: JsonObject): PakeEndRequest {
        // The caps are 16 for challenge, 32 for kcfData and 384 for epk. The constructor takes
        // them in the order challenge, epk, kcfData.
        val challenge = payload.requireHex("challenge", HiChainLimits.CHALLENGE)
        val kcfData = payload.requireHex("kcfData", HiChainLimits.HMAC)
        val peerEpk = payload.requireHex("epk", HiChainLimits.PAKE_EPK)
        return PakeEndRequest(challenge, peerEpk, kcfData)
    }

    fun exchange(payload: JsonObject): ExchangeMessage = ExchangeMessage(payload.requireExchangeCipher())

    fun authStartRequest(payload: JsonObject): StsStartRequest {
        val operationCode = payload.requireOperationCode()
        val challenge = payload.requireHex("challenge", HiChainLimits.CHALLENGE)
        // The STS epk cap is 32 bytes, far smaller than the 384-byte PAKE epk cap.
        val peerEpk = payload.requireHex("epk", HiChainLimits.STS_EPK)
        val (version, minVersion) = payload.requireVersion()
        return StsStartRequest(version, minVersion, operationCode, challenge, peerEpk)
    }

    fun authAckRequest(payload: JsonObject): StsEndRequest = StsEndRequest(payload.requireHex("authData", HiChainLimits.AUTH_DATA))

    /** 校验出站应答字段格式 + 长度 */
    @Suppress("CyclomaticComplexMethod")
    fun validateResponse(code: Int, payload: JsonObject) {
        // The decoded values are discarded; only a throw matters. Any other code, including
        // INFORM_MESSAGE and the auth-info responses, counts as malformed.
        when (code) {
            HiChainCode.PAKE_RESPONSE -> {
                payload.requireHex("challenge", HiChainLimits.CHALLENGE)
                payload.requireHex("salt", HiChainLimits.SALT)
                payload.requireHex("epk", HiChainLimits.PAKE_EPK)
                payload.requireVersion()
            }
            HiChainCode.PAKE_SERVER_CONFIRM_RESPONSE -> payload.requireHex("kcfData", HiChainLimits.HMAC)
            HiChainCode.EXCHANGE_RESPONSE -> payload.requireExchangeCipher()
            // peerAuthId and peerUserType are not checked for this response.
            HiChainCode.AUTH_START_RESPONSE -> {
                payload.requireHex("authData", HiChainLimits.AUTH_DATA)
                payload.requireHex("challenge", HiChainLimits.CHALLENGE)
                payload.requireHex("salt", HiChainLimits.SALT)
                payload.requireHex("epk", HiChainLimits.STS_EPK)
                payload.requireVersion()
            }
            // authReturn shares the AUTH_DATA cap of 256 bytes.
            HiChainCode.AUTH_ACK_RESPONSE ->
                payload.requireHex("authReturn", HiChainLimits.AUTH_DATA)
            else -> malformed()
        }
    }

    /** exAuthInfo 里的 authId + authPk。 */
    fun exchangeAuthInfo(payload: JsonObject): Pair<ByteArray, ByteArray> =
        payload.requireHex("authId", HiChainLimits.AUTH_ID) to
            payload.requireHex("authPk", HiChainLimits.EXCHANGE_PUBLIC_KEY)
}
