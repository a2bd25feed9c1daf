/*
 * Two checks over a parsed message: whether any header name repeats ignoring case, and whether the
 * declared Content-Length equals the stored body size.
 */
@file:JvmName("DmsdpMessageKt")

package io.github.zalroza.openhc.core.dmsdp

/**
 * 是否有两个控制头名称（忽略大小写）相同。
 */
fun DmsdpMessage.hasDuplicateHeaders(): Boolean {
    val seen = HashSet<String>()
    // Names are lowercased before insertion, so "Content-Length" and "content-length" collide and
    // the first repeat returns true.
    for ((k, _) in headers) if (!seen.add(k.lowercase())) return true
    return false
}

/**
 * 内容长度头与实际内容长度一致。省略长度头视作长度为 0。
 */
fun DmsdpMessage.contentLengthMatches(): Boolean {
    val value = header("Content-Length") ?: return bodySize == 0
    // 要求纯 ASCII 数字，前导 "+" 与非数字一律判失配。长度限至 9 位，不会超出 Int。
    if (!value.isAsciiDecimal() || value.length > 9) return false
    return value.toInt() == bodySize
}
