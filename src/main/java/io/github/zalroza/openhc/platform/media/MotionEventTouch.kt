/*
 * Converts an Android MotionEvent into TouchMapper actions, feeds pointer ids and coordinates to
 * TouchMapper.onEvent, and returns the touches it produces. A MOVE with history is fed as one MOVE
 * per historical sample plus one for the current sample, and the results are concatenated. Actions
 * other than these six yield an empty list.
 */
package io.github.zalroza.openhc.platform.media

import android.view.MotionEvent
import io.github.zalroza.openhc.core.hisight.HiSightInput

/**
 * Android 侧的 [MotionEvent] → [TouchMapper.onEvent]。
 *
 * 用 actionMasked 而不是 action：多指时指针下标编在 action 的高位，不掩掉就走不进
 * POINTER_DOWN/POINTER_UP 那两个分支。
 */
fun TouchMapper.onMotionEvent(event: MotionEvent): List<HiSightInput.Touch> {
    val action = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> TouchMapper.Action.DOWN
        MotionEvent.ACTION_POINTER_DOWN -> TouchMapper.Action.POINTER_DOWN
        MotionEvent.ACTION_MOVE -> TouchMapper.Action.MOVE
        MotionEvent.ACTION_POINTER_UP -> TouchMapper.Action.POINTER_UP
        MotionEvent.ACTION_UP -> TouchMapper.Action.UP
        MotionEvent.ACTION_CANCEL -> TouchMapper.Action.CANCEL
        // 其他动作（悬停、滚轮等）不是触摸，不交给 mapper。
        else -> return emptyList()
    }
    val n = event.pointerCount
    // The pointer ids are collected once and reused for every historical sample of this event.
    val ids = IntArray(n) { event.getPointerId(it) }
    val xs = FloatArray(n)
    val ys = FloatArray(n)
    // 只有 MOVE 带历史报点：逐个交出去，手势才完整。
    if (action == TouchMapper.Action.MOVE && event.historySize > 0) {
        // 每个历史采样点按一次 MOVE 喂进去，没有单独的动作指针（-1）。
        val out = ArrayList<HiSightInput.Touch>()
        for (h in 0 until event.historySize) {
            for (i in 0 until n) {
                xs[i] = event.getHistoricalX(i, h)
                ys[i] = event.getHistoricalY(i, h)
            }
            // The same xs and ys arrays are refilled for each sample, so each call sees only the
            // current values.
            out += onEvent(action, -1, n, ids, xs, ys)
        }
        // 历史之后再交当前采样点。
        for (i in 0 until n) { xs[i] = event.getX(i); ys[i] = event.getY(i) }
        out += onEvent(action, -1, n, ids, xs, ys)
        return out
    }
    for (i in 0 until n) { xs[i] = event.getX(i); ys[i] = event.getY(i) }
    // For a second finger going down with ids [0, 1], actionIndex is 1, so pointer id 1 is passed
    // as the acting pointer.
    return onEvent(action, event.getPointerId(event.actionIndex), n, ids, xs, ys)
}
