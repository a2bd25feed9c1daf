package io.github.zalroza.openhc.platform.net

/**
 * NTB 的块级收发。
 */
interface NtbPort {
    /**
     * Ntb16 framing reads offsets from this, and the datagram must already sit at its
     * datagramOffset.
     */
    val outLayout: NtbOutLayout

    /** 出方向块的最大长度. */
    val maxOutBlockLength: Int

    /** 出方向的端点包长. */
    val zlpPacketSize: Int

    val receiveSize: Int

    /** 发送 [buffer] 的前 [length] 字节，成功返回 true. */
    fun send(buffer: ByteArray, length: Int, timeoutMs: Int): Boolean

    /** 收一块到 [buffer]，返回收到的长度. */
    fun receive(buffer: ByteArray, timeoutMs: Int): Int
}
