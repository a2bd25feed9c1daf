package io.github.zalroza.openhc.core.hisight.control

/** SETUP 响应里的两个端口。 */
class TransportPorts(val serverPort: Int, val remoteControlPort: Int)
