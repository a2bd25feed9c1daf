/*
 * Closed set of user-facing events from starting or running a connection: two singletons with
 * fixed toString names, and data classes carrying a reason text or an EndCause.
 */
package io.github.zalroza.openhc.connection

/** 连接启动/运行中需要提示给用户的事件。 */
sealed class Notice {
    object VpnConsentRequired : Notice() {
        /**
         * Fixed name, since an object lacks a data-class toString.
         */
        override fun toString() = "VpnConsentRequired"
    }

    data class VpnUnavailable(val reason: String) : Notice()
    data class StartFailed(val reason: String) : Notice()
    data class Ended(val cause: EndCause) : Notice()

    /** 手机身份缺失。 */
    object IdentityMissing : Notice() {
        override fun toString() = "IdentityMissing"
    }

    data class IdentityInvalid(val reason: String) : Notice()

    /** 证书信任库打不开。 */
    data class TrustStoreUnavailable(val reason: String) : Notice()

    /** 证书信任库已损坏。 */
    data class TrustStoreCorrupt(val reason: String) : Notice()
}
