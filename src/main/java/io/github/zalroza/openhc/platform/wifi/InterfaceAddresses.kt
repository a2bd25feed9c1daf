/*
 * Reads addresses from the device's network interfaces through java.net.NetworkInterface, turning
 * each SocketException or RuntimeException into an empty result or null. ipv4Snapshot groups IPv4
 * addresses by interface name. hardwareAddress and linkLocalMac give two separate MAC readings for
 * one named interface, and crossCheck compares two such readings as text to build a message.
 */
package io.github.zalroza.openhc.platform.wifi

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.SocketException

/** 读取本机网卡上的地址；出错时返回空结果，不抛异常。 */
object InterfaceAddresses {

    /** 已启用、非回环网卡上的 IPv4 地址，按网卡名分组；没有地址的网卡不列出。 */
    fun ipv4Snapshot(): Map<String, Set<String>> {
        val snapshot = HashMap<String, Set<String>>()
        try {
            // getNetworkInterfaces may return null when no interfaces are found, which here
            // becomes an empty loop.
            for (ni in NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()) {
                // 读不出状态的网卡跳过。
                try {
                    // A SocketException here skips only this interface; the outer catch covers
                    // failures of the enumeration itself.
                    if (!ni.isUp || ni.isLoopback) continue
                } catch (_: SocketException) {
                    continue
                }
                val addresses = ni.inetAddresses.toList().asSequence()
                    .filterIsInstance<Inet4Address>()
                    .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isAnyLocalAddress }
                    .mapNotNull { it.hostAddress }
                    .toSet()
                if (addresses.isNotEmpty()) snapshot[ni.name] = addresses
            }
        } catch (_: SocketException) {
        } catch (_: RuntimeException) {
        }
        // If a failure happens mid-loop, the interfaces collected before it are still returned.
        return snapshot
    }

    /** 网卡的硬件地址；读不到时为 null。 */
    fun hardwareAddress(name: String): ByteArray? = try {
        NetworkInterface.getByName(name)?.hardwareAddress
    } catch (_: SocketException) {
        null
    } catch (_: RuntimeException) {
        null
    }

    /** 从网卡的 IPv6 链路本地地址反推 MAC；推不出时为 null。 */
    fun linkLocalMac(name: String): String? = try {
        NetworkInterface.getByName(name)?.inetAddresses?.toList().orEmpty().asSequence()
            .filterIsInstance<Inet6Address>()
            .filter { it.isLinkLocalAddress }
            .firstNotNullOfOrNull { MacText.fromLinkLocal(it.address) }
    } catch (_: SocketException) {
        null
    } catch (_: RuntimeException) {
        null
    }

    /** 比对硬件地址和链路本地地址反推的 MAC，给出说明；任一缺失时为 null。 */
    fun crossCheck(hardware: String?, linkLocal: String?): String? {
        if (hardware == null || linkLocal == null) return null
        // The comparison is exact string equality, so both values must use the same text format.
        return if (hardware == linkLocal) {
            "IPv6 链路本地地址反推的 MAC 和硬件地址一致"
        } else {
            "IPv6 链路本地地址反推的 MAC（${MacText.mask(linkLocal)}）和" +
                "硬件地址（${MacText.mask(hardware)}）不一致"
        }
    }
}
