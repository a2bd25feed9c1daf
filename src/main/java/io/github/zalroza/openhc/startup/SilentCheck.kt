package io.github.zalroza.openhc.startup

/** 值班员每次看表交出的判决。 */
enum class SilentCheck {
    /** 还没定下来，继续等。 */
    PENDING,
    /** 已在后台等连接，不打开界面。 */
    WAITING,
    /** 无线已就绪待命（或蓝牙到时限仍没开），不打开界面。 */
    STANDBY,
    /** 这台车机用不了无线，改走有线路线。 */
    WIRED_INSTEAD,
    /** 等不起来：改为打开界面。 */
    OPEN_UI,
}
