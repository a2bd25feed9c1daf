package io.github.zalroza.openhc.core.session

/**
 * 纯 Kotlin 会话核心。平台壳把系统事件转换成下面的输入，再执行返回的输出。
 */
interface SessionLogic {
    /** 下一次应交给 [onTick] 的时间；无计划时为 null。 */
    val nextTickAtMillis: Long?

    /** 会话是否已结束。 */
    val isEnded: Boolean

    /** 开始一次接收会话。 */
    fun start(nowMillis: Long): List<SessionOutput>

    /** 停止当前会话。 */
    fun stop(nowMillis: Long): List<SessionOutput>

    /** 监听 socket 完成绑定后的实际本机端口。 */
    fun onListening(id: Int, port: Int, nowMillis: Long): List<SessionOutput>

    /** 壳层按核心请求建立连接后回报连接成功。 */
    fun onConnected(id: Int, nowMillis: Long): List<SessionOutput>

    /** 壳层回报已接受的连接及其远端地址。 */
    fun onAccepted(
        id: Int,
        remoteHost: String,
        nowMillis: Long,
    ): List<SessionOutput>

    /** 壳层把收到的数据报交给核心。 */
    fun onDatagram(
        id: Int,
        data: ByteArray,
        offset: Int,
        length: Int,
        nowMillis: Long,
    ): List<SessionOutput>

    /** 壳层把收到的流字节交给核心。 */
    fun onData(
        id: Int,
        data: ByteArray,
        offset: Int,
        length: Int,
        nowMillis: Long,
    ): List<SessionOutput>

    /** 到达 [nextTickAtMillis] 时由壳层调用。 */
    fun onTick(nowMillis: Long): List<SessionOutput>

    /** 壳层把 I/O 失败交回核心。 */
    fun onIoError(id: Int, message: String, nowMillis: Long): List<SessionOutput>

    /** 壳层回报连接已关闭。 */
    fun onClosed(id: Int, nowMillis: Long): List<SessionOutput>
}
