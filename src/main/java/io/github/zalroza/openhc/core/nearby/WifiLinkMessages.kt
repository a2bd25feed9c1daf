package io.github.zalroza.openhc.core.nearby

/**
 * WiFi 链路消息（外层类型 33）：1 要对端 WiFi 地址，2 对端地址，3 连接信息，5/6 断开请求与应答。
 */
object WifiLinkMessages {
    /** TLV 2 的值：对端 WiFi MAC 文本（剥掉尾部 0 字节）；空值表示对端忙，返回 null。 */
    fun parsePeerMac(value: ByteArray): String? =
        ChannelManagement.textOf(value).trim().ifEmpty { null }
}
