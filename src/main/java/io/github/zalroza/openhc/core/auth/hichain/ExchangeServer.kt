/*
 * Answers the peer's key-exchange request once PAKE has finished, using the session key and both
 * challenges held by pake. It decrypts the request and splits off the trailing Ed25519 signature.
 * It then parses the peer's authId and authPk and verifies the signature over both challenges plus
 * the auth info. It builds our own auth info, signs it with the challenges in reverse order,
 * encrypts it under the response AAD and wraps it as an exchange response message. Every failure
 * is thrown as HcFailure.
 */
package io.github.zalroza.openhc.core.auth.hichain

import io.github.zalroza.openhc.core.auth.HcError
import io.github.zalroza.openhc.core.auth.LocalIdentity
import io.github.zalroza.openhc.core.auth.crypto.Ed25519Keys
import io.github.zalroza.openhc.core.auth.crypto.Sha256
import java.security.SecureRandom

/**
 * 密钥交换应答器（产生 exAuthInfo 的一方）。
 */
internal object ExchangeServer {

    /** 应答结果：要发回去的应答消息 + 对端身份 + 解出的对端公钥。 */
    class Result(
        val response: String,
        val peerAuthId: ByteArray,
        val peerPublicKey: ByteArray,
    )

    /**
     * 处理交换阶段的加密请求，校验对端签名后返回我方的加密身份信息。
     *
     * @throws HcFailure [HcError.DECRYPT_FAILED]、[HcError.SIGN_TOO_SHORT]、[HcError.VERIFY_EXCHANGE_FAILED]
     */
    fun respond(
        pake: PakeServer,
        request: ExchangeMessage,
        identity: LocalIdentity,
        random: SecureRandom,
    ): Result {
        val sessionKey = pake.sessionKey
        /**
         * A null result means decryption failed or the plaintext went past EXCHANGE_PLAIN_MAX;
         * both cases map to DECRYPT_FAILED.
         */
        val inner = decryptPayload(sessionKey, request.cipher, KeyAgreementConst.EXCHANGE_REQUEST_AAD, KeyAgreementConst.EXCHANGE_PLAIN_MAX)
            ?: throw HcFailure(HcError.DECRYPT_FAILED)
        // 末尾 64 字节是 Ed25519 签名。
        if (inner.size <= Ed25519Keys.SIGNATURE_LENGTH) {
            // At least one byte of auth info must come before the signature, so a plaintext of
            // exactly 64 bytes is rejected.
            throw HcFailure(HcError.SIGN_TOO_SHORT)
        }
        /**
         * For example, a 150-byte plaintext splits into bytes 0..85 of auth info and bytes 86..149
         * of signature.
         */
        val authInfoBytes = inner.copyOfRange(0, inner.size - Ed25519Keys.SIGNATURE_LENGTH)
        val peerSign = inner.copyOfRange(inner.size - Ed25519Keys.SIGNATURE_LENGTH, inner.size)

        /**
         * Unparsable auth info is reported as DECRYPT_FAILED, not as its own error code.
         */
        val (peerAuthId, peerPublicKey) = parseAuthInfo(authInfoBytes)
            ?: throw HcFailure(HcError.DECRYPT_FAILED)

        /**
         * The peer signs the SHA-256 digest of its challenge, then ours (each run through
         * padded16), then the raw auth-info bytes exactly as received.
         */
        val signData = pake.peerChallenge.padded16() + pake.selfChallenge.padded16() + authInfoBytes
        /**
         * The key used here is the one just parsed from this same plaintext.
         */
        if (!Ed25519Keys.verify(peerPublicKey, Sha256.digest(signData), peerSign)) {
            throw HcFailure(HcError.VERIFY_EXCHANGE_FAILED)
        }

        val selfAuthInfo =
            HiChainBuild.exchangeAuthInfo(pake.selfId, identity.publicKey).toByteArray(Charsets.US_ASCII)
        // selfSign 的 challenge 顺序是 selfChallenge || peerChallenge，与请求方反过来。
        val selfSignData = pake.selfChallenge.padded16() + pake.peerChallenge.padded16() + selfAuthInfo
        /**
         * The response plaintext mirrors the request layout: auth info followed by the signature,
         * sealed under EXCHANGE_RESPONSE_AAD rather than the request AAD.
         */
        val response = encryptPayload(sessionKey, selfAuthInfo + identity.sign(Sha256.digest(selfSignData)), KeyAgreementConst.EXCHANGE_RESPONSE_AAD, random)
        return Result(
            response = HiChainBuild.exchangeResponse(response),
            peerAuthId = peerAuthId,
            peerPublicKey = peerPublicKey,
        )
    }

    private fun parseAuthInfo(authInfo: ByteArray): Pair<ByteArray, ByteArray>? {
        // The text is cut at the first zero byte. ISO-8859-1 maps each byte to one char, so char
        // indices match byte offsets.
        val text = String(authInfo, 0, authInfo.indexOf(0).let { if (it < 0) authInfo.size else it }, Charsets.ISO_8859_1)
        // 跳过开头的空白和控制字符。
        var start = 0
        // Any char at or below the space code counts as leading whitespace.
        while (start < text.length && text[start] <= ' ') {
            start++
        }
        // A negative end means no complete object was found; anything after the object's end is
        // ignored.
        val end = jsonObjectEnd(text, start)
        if (end < 0) return null
        // Any parse exception, including a MalformedMessageException, becomes null.
        return try {
            HiChainParse.exchangeAuthInfo(parseJsonObject(text.substring(start, end), "交换身份信息"))
        } catch (e: Exception) {
            null
        }
    }
}
