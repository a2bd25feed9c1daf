package io.github.zalroza.openhc.connection

/** 启动决策结果。 */
enum class StartDecision {
    /** 忽略本次触发。 */
    IGNORE,

    /** 真正开始连接。 */
    START,

    /** 门没开：等用户拔线再插。 */
    WAIT_FOR_REPLUG,
}
