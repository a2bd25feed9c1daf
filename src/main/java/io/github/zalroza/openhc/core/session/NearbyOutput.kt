/*
 * Closed set of replies the nearby dispatch can give for one input, so callers can match on the
 * subtype to send bytes, hand off a socket, or track the handshake.
 */
package io.github.zalroza.openhc.core.session

/**
 * 分发层对单次近场喂入给出的回应 —— 或者发去对端，或者委托给外部的 socket 工厂，抑或报告握手状态。
 */
sealed class NearbyOutput {

    class Send(val bytes: ByteArray) : NearbyOutput()

    /**
     * toString leaves out handle, so logs show only the business id, channel and tag.
     */
    class SocketRequest(val businessId: Int, val channel: Int, val tag: String, val handle: Any?) : NearbyOutput() {
        override fun toString(): String = "SocketRequest(业务=$businessId, 通道=$channel, 标签=$tag)"
    }

    /** 握手完成。[encrypted] 表示会话是否加密。 */
    class HandshakeCompleted(val encrypted: Boolean) : NearbyOutput()

    /** 分发层的握手计时器触发。 */
    object HandshakeTimedOut : NearbyOutput()

    class Note(val text: String) : NearbyOutput()
}
