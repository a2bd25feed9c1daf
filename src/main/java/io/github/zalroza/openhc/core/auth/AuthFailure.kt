/*
 * Separates why authentication stopped: a peer error code, a local HcError, a failed trust check,
 * an unsupported connection type, or a closed connection. Each toString prints the case name and
 * its fields, with HcError shown as name=code.
 */
package io.github.zalroza.openhc.core.auth

/**
 * 验证过程的失败来源。
 */
sealed class AuthFailure {
    /** 对端报告的错误码。 */
    class Peer(val errorCode: Int) : AuthFailure() {
        override fun toString(): String = "Peer($errorCode)"
    }

    /** 本地解析/校验错误；包含对应 [HcError]。 */
    class Local(val error: HcError) : AuthFailure() {
        override fun toString(): String = "Local(${error.name}=${error.code})"
    }

    /** 信任判定未通过。 */
    object NotTrusted : AuthFailure() {
        override fun toString(): String = "NotTrusted"
    }

    /** 不支持的连接类型。 */
    object UnsupportedConnection : AuthFailure() {
        override fun toString(): String = "UnsupportedConnection"
    }

    /** 连接关闭；[incompleteMessage] 表示关闭时仍有未完成的消息。 */
    class ConnectionClosed(val incompleteMessage: Boolean) : AuthFailure() {
        override fun toString(): String = "ConnectionClosed(incompleteMessage=$incompleteMessage)"
    }
}
