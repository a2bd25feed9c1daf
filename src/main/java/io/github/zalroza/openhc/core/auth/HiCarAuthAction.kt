/*
 * A sealed hierarchy of the actions the engine hands to its caller after each step, so a when over
 * it can be exhaustive. The toString overrides print sizes and modes in place of the key bytes,
 * payloads and PIN, which keeps those values out of logs.
 */
package io.github.zalroza.openhc.core.auth

/**
 * 引擎每一步交给调用方执行的动作。
 */
sealed class HiCarAuthAction {

    /** 把 [bytes] 写入链路。 */
    class Send(val bytes: ByteArray) : HiCarAuthAction() {
        override fun toString() = "Send(${bytes.size} 字节)"
    }

    /** 认证成功，会话密钥在手。 */
    class Succeeded(
        val sessionKey: ByteArray,
        val peerAuthId: String,
        /** 本次走的哪条路。见 [AuthMode]。 */
        val mode: AuthMode,
        /** 手机版本，可能为 null。 */
        val phoneVersion: String? = null,
    ) : HiCarAuthAction() {
        override fun toString() = "Succeeded(mode=$mode, sessionKey=${sessionKey.size} 字节)"
    }

    /**
     * Wraps an AuthFailure, and its printed form comes from that value's own toString.
     */
    class Failed(val failure: AuthFailure) : HiCarAuthAction() {
        override fun toString() = "Failed($failure)"
    }

    /** 握手已得到答复。 */
    class HandshakeAnswered(
        val peerAuthId: String,
        val mode: AuthMode,
        val pinCode: String?,
    ) : HiCarAuthAction() {
        override fun toString() = "HandshakeAnswered(mode=$mode)"
    }

    /** 值得打日志但不需要真的做点什么的动作。 */
    class Note(val text: String) : HiCarAuthAction() {
        override fun toString() = "Note($text)"
    }
}
