/*
 * Separates what a wireless session emits: Common wraps a SessionOutput for the socket loop, and
 * everything else goes to the platform.
 */
package io.github.zalroza.openhc.core.session

/**
 * 无线会话对外的输出：[Common] 交给收发循环，其余（如 [WirelessEvent]）交给平台。
 */
sealed interface WirelessOutput {
    /** 包装一条交给收发循环的 [SessionOutput]。 */
    class Common(val output: SessionOutput) : WirelessOutput {
        override fun toString() = output.toString()
    }
}
