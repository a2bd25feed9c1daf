package io.github.zalroza.openhc.core.auth.hichain

/**
 * HiChain key-agreement protocol constants.
 */
internal object KeyAgreementConst {
    const val PRIME_LENGTH = 384

    /** HKDF output length. */
    const val HKDF_SECRET_LENGTH = 32

    const val PAKE_SESSION_KEY_LENGTH = 16

    /** AES-GCM nonce length. */
    const val GCM_NONCE_LENGTH = 12

    const val CHALLENGE_LENGTH = 16

    const val SALT_LENGTH = 16

    const val PAKE_ESK_LENGTH = 32

    const val PAKE_HMAC_KEY_LENGTH = 32

    const val STS_SESSION_KEY_LENGTH = 16

    /** Maximum exchange plaintext length. */
    const val EXCHANGE_PLAIN_MAX = 300

    /** Maximum STS plaintext length. */
    const val STS_PLAIN_MAX = 256

    // HKDF info strings and GCM AAD, as ASCII bytes.
    val SPEKE_BASE_INFO = "hichain_speke_base_info".toByteArray(Charsets.US_ASCII)
    /**
     * Both sides must use these exact bytes. A single changed byte gives different derived keys or
     * makes GCM authentication fail.
     */
    val SPEKE_SESSION_KEY_INFO = "hichain_speke_sessionkey_info".toByteArray(Charsets.US_ASCII)
    val RETURN_KEY_INFO = "hichain_return_key".toByteArray(Charsets.US_ASCII)
    val STS_AUTH_INFO = "hichain_auth_info".toByteArray(Charsets.US_ASCII)
    val EXCHANGE_REQUEST_AAD = "hichain_exchange_request".toByteArray(Charsets.US_ASCII)
    val EXCHANGE_RESPONSE_AAD = "hichain_exchange_response".toByteArray(Charsets.US_ASCII)
}
