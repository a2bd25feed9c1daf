/*
 * Holds the integer codes for the authentication operation types, visible only inside this module;
 * 0x07 has no constant.
 */
package io.github.zalroza.openhc.core.auth

/**
 * 认证操作类型的取值。
 */
internal object HcOperation {
    const val NO_OPERATION = 0x00
    const val BIND = 0x01
    const val AUTHENTICATE = 0x02
    const val ADD_AUTHINFO = 0x03
    const val REMOVE_AUTHINFO = 0x04
    const val UNBIND = 0x05
    const val AUTH_KEY_AGREEMENT = 0x06
    const val SEC_CLONE_OP = 0x08
}
