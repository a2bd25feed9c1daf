/*
 * Builds outgoing HiChain messages as JSON strings by fixed templates: a message code plus a
 * payload object. Every byte field is written as hex. No escaping is applied, because each
 * interpolated value is hex, an integer or a constant. VERSION_FIELDS is shared by the PAKE and
 * AUTH round-1 responses. authStartResponse writes the caller's selfAuthId under the key
 * peerAuthId. inform keeps only the low 16 bits of the error code, so -1 becomes 65535.
 */
package io.github.zalroza.openhc.core.auth.hichain

import io.github.zalroza.openhc.core.common.toHex

/**
 * HiChain 应答消息 JSON 组装。
 *
 * 消息体里字节字段统一写成十六进制。
 */
internal object HiChainBuild {

    // 版本号按字符串写出，当前版本和最低版本都取 CURRENT。
    private val VERSION_FIELDS =
        "\"version\":{\"currentVersion\":\"${KeyAgreementVersion.CURRENT}\",\"minVersion\":\"${KeyAgreementVersion.CURRENT}\"}"

    /**
     * Every byte field in the templates below passes through this helper.
     */
    private fun hex(bytes: ByteArray): String = bytes.toHex(true)

    // ---- PAKE ----

    /** PAKE ROUND 1 应答，包含版本、挑战值、盐值和 epk。 */
    fun pakeResponse(challenge: ByteArray, salt: ByteArray, epk: ByteArray): String =
        "{\"message\":${HiChainCode.PAKE_RESPONSE}," +
            "\"payload\":{$VERSION_FIELDS," +
            "\"challenge\":\"${hex(challenge)}\"," +
            "\"salt\":\"${hex(salt)}\"," +
            "\"epk\":\"${hex(epk)}\"}}"

    /** PAKE ROUND 2 应答，包含密钥确认值 kcfData。 */
    fun pakeServerConfirm(kcf: ByteArray): String =
        "{\"message\":${HiChainCode.PAKE_SERVER_CONFIRM_RESPONSE}," +
            "\"payload\":{\"kcfData\":\"${hex(kcf)}\"}}"

    // ---- 密钥交换 ----

    /** [cipher] 是 encryptPayload 的输出，写入 exAuthInfo。 */
    fun exchangeResponse(cipher: ByteArray): String =
        "{\"message\":${HiChainCode.EXCHANGE_RESPONSE}," +
            "\"payload\":{\"exAuthInfo\":\"${hex(cipher)}\"}}"

    // ---- 绑定身份验证（STS）----

    /** AUTH ROUND 1 应答。 */
    fun authStartResponse(
        authData: ByteArray,
        challenge: ByteArray,
        epk: ByteArray,
        salt: ByteArray,
        selfAuthId: ByteArray,
        peerUserType: Int,
    ): String =
        "{\"authForm\":0,\"message\":${HiChainCode.AUTH_START_RESPONSE}," +
            "\"payload\":{\"authData\":\"${hex(authData)}\"," +
            "\"challenge\":\"${hex(challenge)}\"," +
            "\"epk\":\"${hex(epk)}\"," +
            "\"salt\":\"${hex(salt)}\"," +
            "$VERSION_FIELDS," +
            // peerUserType 以字符串形式写出。
            "\"peerAuthId\":\"${hex(selfAuthId)}\"," +
            "\"peerUserType\":\"$peerUserType\"}}"

    /**
     * AUTH ROUND 2 应答，携带 authReturn。
     */
    fun authAckResponse(authReturn: ByteArray): String =
        "{\"authForm\":0,\"message\":${HiChainCode.AUTH_ACK_RESPONSE}," +
            "\"payload\":{\"authReturn\":\"${hex(authReturn)}\"}}"

    /** exAuthInfo 里用到的认证信息对象 {authId, authPk}。 */
    fun exchangeAuthInfo(authId: ByteArray, publicKey: ByteArray): String =
        "{\"authId\":\"${hex(authId)}\", \"authPk\":\"${hex(publicKey)}\"}"

    /** 错误通知，errorCode 只取低 16 位。 */
    fun inform(errorCode: Int): String =
        "{\"message\":${HiChainCode.INFORM_MESSAGE}, \"payload\":{\"errorCode\":${errorCode and 0xFFFF}}}"
}
