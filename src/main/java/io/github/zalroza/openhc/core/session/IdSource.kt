package io.github.zalroza.openhc.core.session

/**
 * 从 1 开始递增的 ID 源。
 */
class IdSource {

    private var next = 1

    /**
     * Post-increment, so the first call returns 1 and the next 2; past Int.MAX_VALUE it wraps to
     * Int.MIN_VALUE.
     */
    fun next(): Int = next++
}
