/*
 * Holds HiChain message codes. Each response code is its request code plus 0x8000; for example,
 * AUTH_START_REQUEST 0x11 pairs with 0x8011. INFORM_MESSAGE 0x8080 has no request pair.
 */
package io.github.zalroza.openhc.core.auth.hichain

/**
 * HiChain 协商协议的消息码。应答消息码是请求码加 0x8000。
 */
internal object HiChainCode {
    const val PAKE_REQUEST = 1
    const val PAKE_RESPONSE = 0x8001
    const val PAKE_CLIENT_CONFIRM = 2
    const val PAKE_SERVER_CONFIRM_RESPONSE = 0x8002
    const val EXCHANGE_REQUEST = 3
    const val EXCHANGE_RESPONSE = 0x8003

    const val AUTH_START_REQUEST = 17 // 0x11
    const val AUTH_START_RESPONSE = 0x8011
    const val AUTH_ACK_REQUEST = 18
    const val AUTH_ACK_RESPONSE = 0x8012

    /**
     * 35 is 0x23, which matches ADD_AUTHINFO_RESPONSE 0x8023.
     */
    const val ADD_AUTHINFO_REQUEST = 35

    const val ADD_AUTHINFO_RESPONSE = 0x8023

    /**
     * 51 is 0x33, which matches REMOVE_AUTHINFO_RESPONSE 0x8033.
     */
    const val REMOVE_AUTHINFO_REQUEST = 51

    const val REMOVE_AUTHINFO_RESPONSE = 0x8033

    const val INFORM_MESSAGE = 0x8080

    const val SEC_CLONE_START_REQUEST = 65  // 0x41
    const val SEC_CLONE_START_RESPONSE = 0x8041
    const val SEC_CLONE_ACK_REQUEST = 66    // 0x42
    const val SEC_CLONE_ACK_RESPONSE = 0x8042
}
