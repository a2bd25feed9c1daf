package io.github.zalroza.openhc.core.hisight

/**
 * 一帧 H.264 access unit：[data] 里 [offset] 起 [length] 字节。
 *
 * 回调复用同一个对象，[AccessUnitSink.onAccessUnit] 返回后内容会被下一帧覆盖，要留就拷走。
 */
class AccessUnit {
    var data: ByteArray = EMPTY
    var offset: Int = 0
    var length: Int = 0
    var rtpTimestamp: Long = 0L

    /** 90 kHz 时钟的显示时间戳。 */
    var pts90k: Long = 0L
    var firstSequence: Int = 0
    var lastSequence: Int = 0

    /** 本帧之前的序号缺口；没有为 null。 */
    var gapBefore: VideoGap? = null

    /** [pts90k] 换算成微秒。 */
    val presentationTimeUs: Long get() = pts90k * 100 / 9

    private companion object {
        val EMPTY = ByteArray(0)
    }
}
