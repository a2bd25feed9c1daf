package io.github.zalroza.openhc.core.dmsdp.audio

/** 扬声器安排：报给手机的编码方案和多声道分流，按对端手机定。 */
class SpeakerPlan(
    val codec: AudioCodec,
    val multiBus: Boolean,
    /** 对端手机；还不认识时为 null。 */
    val phone: PhoneRef?,
    /** 配置是 PCM，但这台手机列在 AAC 名单里，改用 AAC。 */
    val aacFallback: Boolean,
) {
    override fun toString(): String =
        "扬声器按 ${codec.label} 声明，多声道分流${if (multiBus) "开" else "关"}" +
            (phone?.let { "，$it" } ?: "") +
            (if (aacFallback) "（这台手机在 AAC 名单里，PCM 退回 AAC）" else "")
}
