package io.github.zalroza.openhc.connection

/** 启动连接的触发方式：按钮 / USB 插入。 */
enum class StartTrigger { BUTTON, USB_ATTACH }
