/*
 * These are upper bounds only; a shorter decoded field still passes the length check.
 */
package io.github.zalroza.openhc.core.auth.hichain

/**
 * HiChain JSON 字节字段的长度上限（解码后的字节数），解析时超出即拒绝。
 */
internal object HiChainLimits {
    const val CHALLENGE = 16
    const val SALT = 16
    const val PAKE_EPK = 384
    const val STS_EPK = 32
    const val HMAC = 32
    const val AUTH_ID = 64
    const val EXCHANGE_PUBLIC_KEY = 64
    const val EXCHANGE_CIPHER = 350
    const val AUTH_DATA = 256
}
