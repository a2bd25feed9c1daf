/*
 * Holds the module-internal result codes carried in authentication messages; each end code sits
 * one above its processing code, as 0x05 above 0x04.
 */
package io.github.zalroza.openhc.core.auth

/**
 * 认证消息中的结果码取值。
 */
internal object HcResult {
    const val END_SUCCESS = 0x0000_0000
    const val END_FAILED = 0x0000_0001
    const val KEY_AGREEMENT_END = 0x0000_0003
    const val KEY_AGREEMENT_PROCESSING = 0x0000_0002
    const val OPERATION_END = 0x0000_0005
    const val OPERATION_PROCESSING = 0x0000_0004
}
