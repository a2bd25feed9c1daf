package io.github.zalroza.openhc.platform.net.stack

import io.github.zalroza.openhc.platform.net.tcp.TcpHeader

/** RST 应答中对端段所占的序列号长度:SYN 占 1。 */
internal fun payloadLengthForReset(header: TcpHeader): Int = if (header.syn) 1 else 0
