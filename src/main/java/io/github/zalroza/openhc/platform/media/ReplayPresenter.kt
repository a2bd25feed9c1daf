/*
 * Holds at most one output index at a time. Every new output first releases the held index
 * unrendered, so a held REPLAY frame can only be rendered through onIdle.
 */
package io.github.zalroza.openhc.platform.media

/**
 * 回放帧的呈现门：回放区间里的帧（[ReplayTracker.REPLAY]）可见时先压着不出；
 * 下一帧到来时压着的那帧不渲染就释放，只有空闲时最后压着的那帧按可见性渲染。
 * 其余帧立即释放，可见且不是 REPLAY 时渲染。
 *
 * [release] 收到 (index, render)。
 */
class ReplayPresenter(private val release: (index: Int, render: Boolean) -> Unit) {

    val holding: Boolean get() = held != NONE

    private var held = NONE

    /** 收到一帧输出，kind 是 [ReplayTracker.classify] 的分类；压下了返回 true。 */
    fun onOutput(index: Int, kind: Int, visible: Boolean): Boolean {
        // This runs before any decision about the new frame, so a held index is released exactly
        // once even when the new frame is FRESH.
        releaseHeld(render = false)
        return if (kind == ReplayTracker.REPLAY && visible) {
            held = index
            true
        } else {
            release(index, visible && kind != ReplayTracker.REPLAY)
            false
        }
    }

    /** 空闲时把压着的那帧按可见性放出去。 */
    fun onIdle(visible: Boolean) = releaseHeld(visible)

    /** 忘掉压着的那帧，不调用 [release]。 */
    fun drop() {
        held = NONE
    }

    /** 0 是合法 buffer 索引，持有与否一律看 NONE。 */
    private fun releaseHeld(render: Boolean) {
        val pending = held
        if (pending == NONE) return
        held = NONE
        release(pending, render)
    }

    private companion object {
        const val NONE = -1
    }
}
