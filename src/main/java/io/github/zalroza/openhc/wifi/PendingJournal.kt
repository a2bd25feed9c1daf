package io.github.zalroza.openhc.wifi

/**
 * 一把布尔日志：记下是否还有一件待收尾的事。
 */
interface PendingJournal {
    /** 是否有一条待收尾的记录尚未兑现。 */
    var pending: Boolean
}
