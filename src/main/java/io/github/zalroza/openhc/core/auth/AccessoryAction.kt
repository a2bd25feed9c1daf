/*
 * Describes, as inert values, what the authenticator asks its caller to do: send a message, report
 * progress, finish with a session key, or fail. The toString overrides print only the message
 * length and the key size, so logging an action does not show its content.
 */
package io.github.zalroza.openhc.core.auth

/**
 * 验证器给调用方的指令（无副作用的值对象）。调用方负责执行。
 */
sealed class AccessoryAction {
    /** 下一条要发送的明文 JSON。 */
    class Send(val message: String) : AccessoryAction() {
        override fun toString(): String = "Send(${message.length} 字符)"
    }

    /** 向调用方报告进度结果 [result]。 */
    class Progress(val result: Int) : AccessoryAction() {
        override fun toString(): String = "Progress($result)"
    }

    /** 信任成功；[sessionKey] 为握手期派生的会话密钥。 */
    class Succeeded(val sessionKey: ByteArray) : AccessoryAction() {
        override fun toString(): String = "Succeeded(sessionKey=${sessionKey.size} 字节)"
    }

    /** 握手失败。 */
    class Failed(val failure: AuthFailure) : AccessoryAction() {
        override fun toString(): String = "Failed($failure)"
    }
}
