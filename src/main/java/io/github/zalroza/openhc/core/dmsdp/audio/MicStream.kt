package io.github.zalroza.openhc.core.dmsdp.audio

/**
 * 把头列表拼成一行，每个值最多取 200 个字符。
 */
fun describeHeaders(headers: List<Pair<String, String>>): String = headers.joinToString("；") { (key, value) ->
    "$key: ${value.take(200)}"
}
