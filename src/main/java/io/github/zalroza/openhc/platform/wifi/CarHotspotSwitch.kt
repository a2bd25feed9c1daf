package io.github.zalroza.openhc.platform.wifi

/**
 * 替车主打开车机自带热点的开关。
 */
interface CarHotspotSwitch {
    /**
     * 打开热点。
     *
     * 返回 null 表示没出错；走不通时返回原因，[CarHotspot] 只记一笔就继续找开着的热点网卡，
     * 真没找到时失败信息里会带着这条原因。
     */
    fun open(): String?

    /** 收尾；[CarHotspot.stop] 时调用。 */
    fun close()
}
