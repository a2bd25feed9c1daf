package io.github.zalroza.openhc.platform.bluetooth

/**
 * [RfcommServer] 的事件回调,构造时注入。
 *
 * 回调在内部线程上打,上层自己切线程。
 */
interface RfcommEvents {

    /**
     * 开始监听了。[channel] 是监听 socket 所在的 RFCOMM 通道号。
     */
    fun onListening(channel: Int)

    /**
     * 监听失败(开监听失败、没权限或等连接时出错)。
     */
    fun onListenFailed(message: String)

    /**
     * Called at most once. remoteAddress is an empty string when the device address cannot be
     * read.
     */
    fun onAccepted(remoteAddress: String)

    /**
     * 对面关了这条 socket,属于正常结束,不算出错。
     */
    fun onClosed()

    /** 连上之后读或写出错。和 [onClosed] 区开 */
    fun onConnectionError(message: String)

    fun onData(data: ByteArray)
}
