package io.github.zalroza.openhc.core.dmsdp.audio

/** 音频流的监听器；各回调默认什么都不做。 */
interface AudioStreamListener {
    /**
     * 原始音频载荷回调：[data] 里 [offset] 起的 [length] 字节。
     * 不要在这里做阻塞或重活。
     */
    fun onAudioRawData(stream: AudioStreamInfo, data: ByteArray, offset: Int, length: Int) {}

    /**
     * 一帧音频。
     */
    fun onAudioPacket(packet: AudioPacket) {}

    /** 流状态变了。 */
    fun onAudioEvent(event: AudioEvent) {}

    companion object {
        /** 什么都不干的监听器，默认值用这个。 */
        val NONE: AudioStreamListener = object : AudioStreamListener {}
    }
}
