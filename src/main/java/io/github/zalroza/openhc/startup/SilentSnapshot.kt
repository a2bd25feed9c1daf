package io.github.zalroza.openhc.startup

import io.github.zalroza.openhc.wireless.AutoHold

/** 静默路线上值班员每次看表拍下的状态。 */
class SilentSnapshot(
    /** 有线想留在前台，且服务已在前台。 */
    val wiredWaiting: Boolean,
    /** 有线没在连、有提示、也不想留在前台：开始不了。 */
    val wiredBlocked: Boolean,
    /** 无线想留在前台，且服务已在前台。 */
    val wirelessWaiting: Boolean,
    /** 无线的自动等待现状；`null`=还没判断出来。 */
    val wirelessHold: AutoHold?,
)
