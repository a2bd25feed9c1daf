package io.github.zalroza.openhc.platform.bluetooth

/**
 * 经典蓝牙 RFCOMM 的一条连接 —— 角色无关:守本机等对面的是 [RfcommServer],
 * 向对面拨出去的是 [RfcommClient]。连上之后都是同一条 socket 上的双工链路,
 * 上层只通过这个接口收发和关闭。
 */
interface RfcommEndpoint {

    /** 拉起后台线程,之后靠回调说话。只能调一次 */
    fun start()

    /** 入队一帧,由写线程串行发出。连接已关则直接丢弃 */
    fun write(bytes: ByteArray)

    /**
     * 只撤掉等着连的那一头,不掐已经连上的那条(没在监听 = no-op)。
     */
    fun closeListener()

    /** 撤掉连接。幂等;已关过再调 = no-op */
    fun closeConnection()
}
