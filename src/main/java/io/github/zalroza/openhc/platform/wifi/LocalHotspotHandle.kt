package io.github.zalroza.openhc.platform.wifi

/** 本机热点的开关。 */
interface LocalHotspotHandle {
    /** 开始申请热点；结果经 [LocalHotspotEvents] 通知。 */
    fun start()
    /**
     * Counterpart of start; no event is documented for its result.
     */
    fun stop()
}
