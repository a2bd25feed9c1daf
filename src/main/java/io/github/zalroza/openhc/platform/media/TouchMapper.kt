/*
 * Turns snapshots of Android touch events into HiSight touch messages. onEvent, setViewport,
 * cancel and reset all share two pieces of state: the map of tracked fingers and the point set
 * sent last. A finger is accepted on its own down event only when a viewport is set, its id is in
 * 0..31, it lies within edgeSlopPx of the video area and fewer than 10 fingers are already
 * accepted. sendSnapshot emits DOWN for the first accepted set, then MOVE only when the set
 * changes. endGesture closes an open gesture with UP, so a viewport must be set before events for
 * anything to be sent.
 */
package io.github.zalroza.openhc.platform.media

import io.github.zalroza.openhc.core.hisight.HiSightInput

/**
 * 安卓触屏事件流（DOWN/POINTER_DOWN/MOVE/POINTER_UP/UP/CANCEL）→ HiSight 触摸包。
 *
 * 规则：
 *   - 触摸点坐标换算到视频坐标，超出视频区（含 edgeSlopPx 容差）的点丢弃；视频区内最多 10 点。
 *   - DOWN/POINTER_UP 带完整点集（抬起点先移除）：点集非空 → DOWN/MOVE。
 *   - MOVE：点集与上次相同则丢弃，否则 MOVE。
 *   - CANCEL：上次有点 → UP 收起；清空点集。
 *   - 点集为空（全部抬起）：UP。
 *   - 手势结束时的 UP 只携带上次发送点集中的第一个点。
 *
 * 纯逻辑、无 Android 运行时依赖。
 */
class TouchMapper(private val edgeSlopPx: Float = 0f) {

    companion object {
        const val MAX_POINTER_ID = 31
        const val MAX_POINTS = 10
    }

    enum class Action { DOWN, POINTER_DOWN, MOVE, POINTER_UP, UP, CANCEL }
    private class Finger(val id: Int, var x: Float, var y: Float) {
        var accepted: Boolean = false
    }

    /**
     * Keyed by pointer id and kept in insertion order. It also holds fingers that were not
     * accepted, so their positions keep updating, but only accepted fingers are ever sent.
     */
    private val fingers = LinkedHashMap<Int, Finger>()
    /**
     * Holds the points of the last DOWN or MOVE. Null means no gesture is open downstream, which
     * makes MOVE events emit nothing and suppresses the closing UP.
     */
    private var lastSent: List<HiSightInput.Point>? = null
    private var viewport: VideoViewport? = null

    fun setViewport(viewport: VideoViewport?): List<HiSightInput.Touch> {
        // A viewport equal to the current one changes nothing. Otherwise any open gesture is
        // closed with UP under the old viewport before switching, because touch() reads the
        // current viewport size.
        if (viewport == this.viewport) return emptyList()
        val out = mutableListOf<HiSightInput.Touch>()
        endGesture(out)
        this.viewport = viewport
        return out
    }

    /**
     * 喂入一个触屏事件的活动指针快照。ids/xs/ys 只读前 [count] 项。
     * [changedId] 仅对 DOWN/POINTER_DOWN/POINTER_UP/UP 有意义。
     */
    fun onEvent(
        action: Action,
        changedId: Int,
        count: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
    ): List<HiSightInput.Touch> {
        // The count must fit all three arrays; for example, count 3 with ids of size 2 throws
        // IllegalArgumentException.
        require(count in 0..minOf(ids.size, xs.size, ys.size)) { "指针个数非法" }
        val out = mutableListOf<HiSightInput.Touch>()
        when (action) {
            Action.DOWN -> {
                endGesture(out)
                // A primary DOWN closes any stale gesture and starts tracking from an empty map.
                fingers.clear()
                pointerDown(changedId, count, ids, xs, ys, out)
            }
            Action.POINTER_DOWN -> {
                updatePositions(count, ids, xs, ys)
                pointerDown(changedId, count, ids, xs, ys, out)
            }
            Action.MOVE -> {
                updatePositions(count, ids, xs, ys)
                if (lastSent != null) sendSnapshot(out)
            }
            Action.POINTER_UP -> {
                updatePositions(count, ids, xs, ys)
                pointerUp(changedId, out)
            }
            Action.UP -> {
                updatePositions(count, ids, xs, ys)
                pointerUp(changedId, out)
                // After the last finger is removed, endGesture sends UP only if pointerUp left
                // lastSent set.
                endGesture(out)
                fingers.clear()
            }
            Action.CANCEL -> {
                endGesture(out)
                fingers.clear()
            }
        }
        return out
    }

    /** 外部取消整个手势：上次有点则发 UP。 */
    fun cancel(): List<HiSightInput.Touch> {
        val out = mutableListOf<HiSightInput.Touch>()
        endGesture(out)
        return out
    }

    /** 布局重置：丢弃手势状态，不发消息。 */
    fun reset() {
        endGesture(null)
    }

    private fun pointerDown(
        changedId: Int,
        count: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
        out: MutableList<HiSightInput.Touch>,
    ) {
        val index = indexOf(changedId, count, ids)
        if (index < 0) return
        val finger = Finger(changedId, xs[index], ys[index])
        fingers[changedId] = finger
        // Without a viewport, the finger is tracked but never accepted.
        val view = viewport ?: return
        if (changedId !in 0..MAX_POINTER_ID) return
        // With edgeSlopPx 8, a point 5 px outside the video area is accepted, but one 10 px
        // outside is not.
        if (view.distanceOutside(finger.x, finger.y) <= edgeSlopPx && acceptedCount() < MAX_POINTS) {
            finger.accepted = true
            sendSnapshot(out)
        }
    }

    private fun pointerUp(changedId: Int, out: MutableList<HiSightInput.Touch>) {
        val finger = fingers.remove(changedId) ?: return
        if (!finger.accepted || lastSent == null) return
        // If other accepted fingers remain, their set goes out as MOVE. Otherwise the UP carries
        // the lifted finger's last position.
        if (acceptedCount() > 0) {
            sendSnapshot(out)
        } else {
            out += touch(HiSightInput.Touch.Action.UP, points(listOf(finger)))
            lastSent = null
        }
    }

    private fun endGesture(out: MutableList<HiSightInput.Touch>?) {
        val sent = lastSent
        // The UP carries only the first point, which is the lowest id because points() sorts by
        // id. A null out, as passed by reset, drops the message but still clears the state.
        if (sent != null) out?.add(touch(HiSightInput.Touch.Action.UP, listOf(sent[0])))
        lastSent = null
        fingers.values.forEach { it.accepted = false }
    }

    private fun sendSnapshot(out: MutableList<HiSightInput.Touch>) {
        val fresh = points(fingers.values.filter { it.accepted })
        if (fresh.isEmpty()) return
        val sent = lastSent
        when {
            sent == null -> out += touch(HiSightInput.Touch.Action.DOWN, fresh)
            // 与上次相同的点集不重发。
            samePoints(sent, fresh) -> return
            else -> out += touch(HiSightInput.Touch.Action.MOVE, fresh)
        }
        lastSent = fresh
    }

    private fun points(group: List<Finger>): List<HiSightInput.Point> {
        val view = viewport ?: return emptyList()
        // Sorting by id lets samePoints compare two lists position by position.
        return group.sortedBy { it.id }.map { finger ->
            HiSightInput.Point(finger.id, view.videoX(finger.x), view.videoY(finger.y))
        }
    }

    private fun touch(action: HiSightInput.Touch.Action, points: List<HiSightInput.Point>): HiSightInput.Touch {
        // Throws IllegalStateException when no viewport is set.
        val view = viewport ?: error("Required value was null.")
        return HiSightInput.Touch(action, points, view.videoWidth, view.videoHeight)
    }

    private fun updatePositions(count: Int, ids: IntArray, xs: FloatArray, ys: FloatArray) {
        // Ids that are not tracked are skipped. Raw positions are stored here and converted to
        // video coordinates only when points() runs.
        for (index in 0 until count) fingers[ids[index]]?.let {
            it.x = xs[index]
            it.y = ys[index]
        }
    }

    private fun acceptedCount(): Int = fingers.values.count { it.accepted }

    private fun indexOf(id: Int, count: Int, ids: IntArray): Int {
        for (i in 0 until count) if (ids[i] == id) return i
        return -1
    }

    /**
     * Coordinates are compared with exact float equality, so any change in a converted value
     * counts as a new set.
     */
    private fun samePoints(a: List<HiSightInput.Point>, b: List<HiSightInput.Point>): Boolean =
        a.size == b.size && a.indices.all { a[it].id == b[it].id && a[it].x == b[it].x && a[it].y == b[it].y }

}
