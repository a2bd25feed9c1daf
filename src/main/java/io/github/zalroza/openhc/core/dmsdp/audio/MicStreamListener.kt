/*
 * The default method ignores every event, so NONE is a working no-op listener.
 */
package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 麦克风流的事件回调。
 */
interface MicStreamListener {
    /** 收到一个麦克风事件；默认什么也不做。 */
    fun onMicEvent(event: MicEvent) {}

    companion object {
        /** 什么也不做的空监听器。 */
        @JvmField
        val NONE: MicStreamListener = object : MicStreamListener {}
    }
}
