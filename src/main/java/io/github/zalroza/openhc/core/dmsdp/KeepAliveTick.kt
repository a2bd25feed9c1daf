/*
 * The three outcomes TcpKeepAlive.tick returns for each poll.
 */
package io.github.zalroza.openhc.core.dmsdp

enum class KeepAliveTick {
    /** 这一拍什么也不做。 */
    NONE,

    /** 发出一条心跳请求。 */
    SEND,

    /** 已达到最大丢失次数：链路按死处理，看门狗就此解除。 */
    TIMEOUT,
}
