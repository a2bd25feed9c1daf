package io.github.zalroza.openhc.platform.net

/**
 * TUN 的数据包收发.
 */
interface PacketTunnel {
    /** 阻塞读下一个数据包。返回包长，或 -1 = 被唤醒或出错. */
    fun read(buffer: ByteArray, offset: Int, maxLength: Int): Int

    /** 写入一个数据包。整包写出才返回 true. */
    fun write(buffer: ByteArray, offset: Int, length: Int): Boolean

    /** 让阻塞中的 read 返回；之后读写都不再进行. */
    fun wakeup()
}
