package io.github.zalroza.openhc.core.hisight

/** 投屏结束的原因。 */
enum class HiSightEndReason {
    /** 本机主动结束。 */
    LOCAL_SHUTDOWN,

    /** 手机发来结束。 */
    PEER_TEARDOWN,

    /** 控制连接断了。 */
    CONTROL_CLOSED,

    /** 视频连接断了。 */
    VIDEO_CLOSED,

    /** 远控连接断了。 */
    REMOTE_CONTROL_CLOSED,
}
