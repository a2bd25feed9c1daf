package io.github.zalroza.openhc.platform.usb

/**
 * 按出现顺序推出接口的 alternate setting：同一个 ifNum 多次出现按出现顺序记 alt 0、1、2……
 */
object AlternateSettings {

    /**
     * @return 与 [interfaceIds] 一一对应的 alternate setting：ifNum 第 k 次出现取 k（从 0 起）。
     *         例：[0, 1, 2, 0] -> [0, 0, 0, 1]。不去重。
     */
    fun derive(interfaceIds: List<Int>): List<Int> {
        val counts = HashMap<Int, Int>()
        return interfaceIds.map { ifNum ->
            val seen = counts[ifNum] ?: 0
            // Counts are kept per ifNum, so interleaved ids are still numbered in the order they
            // appear.
            counts[ifNum] = seen + 1
            seen
        }
    }
}
