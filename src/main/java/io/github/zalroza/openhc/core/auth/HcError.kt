/*
 * Maps each authentication result code to an enum constant that carries its integer value, and
 * turns a raw integer back into its constant. The values run without gaps from 0x00 for OK up to
 * 0x38.
 */
package io.github.zalroza.openhc.core.auth

/**
 * 认证结果码及其数值。
 */
enum class HcError(val code: Int) {
    OK(0x00),
    INPUT_ERROR(0x01),
    INNER_ERROR(0x02),
    STATE_ERROR(0x03),
    SERVICE_CONFIRM_ERROR(0x04),
    UNKNOW_MESSAGE(0x05),
    NO_MESSAGE_TO_SEND(0x06),
    REPEATED_REFERENCE(0x07),
    NEED_DEPEND(0x08),
    BUILD_OBJECT_FAILED(0x09),
    BUILD_SEND_DATA_FAILED(0x0A),
    MALLOC_FAILED(0x0B),
    VERSION_UNSUPPORT(0x0C),
    LARGE_PRIME_NUMBER_LEN_UNSUPPORT(0x0D),
    CAL_BIGNUM_EXP_FAILED(0x0E),
    INTERNAL_ERROR(0x0F),
    IMPORT_AUTH_DATA_FAILED(0x10),
    VERIFY_PROOF_FAILED(0x11),
    GENERATE_PROOF_FAILED(0x12),
    GENERATE_SESSION_KEY_FAILED(0x13),
    ST_KEY_PAIR_FAILED(0x14),
    COMPUTE_STS_SHARED_SECRET_FAILED(0x15),
    COMPUTE_HKDF_FAILED(0x16),
    PAKE_SESSION_KEY_ERROR(0x17),
    PAKE_OBJECT_ERROR(0x18),
    STS_OBJECT_ERROR(0x19),
    DECRYPT_FAILED(0x1A),
    ENCRYPT_FAILED(0x1B),
    SIGN_TOO_SHORT(0x1C),
    VERIFY_EXCHANGE_FAILED(0x1D),
    SIGN_EXCHANGE_FAILED(0x1E),
    SAVE_LTPK_FAILED(0x1F),
    DELETE_LTPK_FAILED(0x20),
    GET_LTPK_FAILED(0x21),
    GEN_ALIAS_FAILED(0x22),
    GEN_SERVICE_ID_FAILED(0x23),
    GEN_RANDOM_FAILED(0x24),
    UNSUPPORT(0x25),
    MESSAGE_INCONSISTENCY(0x26),
    OPERATION_CODE_ERROR(0x27),
    MEMCPY_ERROR(0x28),
    PROTOCOL_STATE_ERROR(0x29),
    PROTOCOL_SET_STATE_ERROR(0x2A),
    PROTOCOL_TIMEOUT_ERROR(0x2B),
    PROTOCOL_SHARED_SECRET_FAIL(0x2C),
    PROTOCOL_HKDF_FAIL(0x2D),
    PROTOCOL_SHA_FAIL(0x2E),
    PROTOCOL_RAND_FAIL(0x2F),
    PROTOCOL_ENCRYPT_FAIL(0x30),
    PROTOCOL_DECRYPT_FAIL(0x31),
    PROTOCOL_VERIFY_DATA_FAIL(0x32),
    PROTOCOL_KEY_ALG_FAIL(0x33),
    PROTOCOL_RESULT_ERROR(0x34),
    KEK_NOT_EXIST(0x35),
    DEK_NOT_EXIST(0x36),
    TEMP_KEY_GEN_FAILED(0x37),
    /**
     * The semicolon ends the list of constants. The enum needs it because a companion object
     * follows.
     */
    INPUT_PTR_NULL(0x38);

    companion object {
        /**
         * Scans entries in declaration order and returns the first constant whose code matches.
         * For example, 0x11 yields VERIFY_PROOF_FAILED, while any value outside 0x00..0x38, such
         * as 0x39 or -1, yields null instead of throwing.
         */
        fun fromCode(code: Int): HcError? = entries.find { it.code == code }
    }
}
