package io.github.zalroza.openhc.core.nearby

/**
 * 数据通道不同意时的回应事由，[code] 写进拒绝回应。
 */
enum class DataChannelRefusal(val code: Int) {
    /** 该数据通道已被占用。 */
    BUSY(2),

    /** 没有可分配的空闲数据通道。 */
    NO_CHANNEL(0xFF),
}
