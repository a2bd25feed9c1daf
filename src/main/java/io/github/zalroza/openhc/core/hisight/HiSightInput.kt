package io.github.zalroza.openhc.core.hisight

/** 车机发给手机的一次输入：触摸、按键或文字，由 UIBC 编码后走远控连接。 */
sealed class HiSightInput {

    /** 一次触摸：[points] 是视频坐标（[width]×[height]）里的触点。 */
    class Touch(val action: Action, val points: List<Point>, val width: Int, val height: Int) : HiSightInput() {
        enum class Action { DOWN, UP, MOVE }

        override fun toString(): String = "Touch($action, ${points.size} 点, ${width}x$height)"
    }

    /** 一次按键；[metaState] 是按下时的修饰键状态。 */
    class Key(val action: Action, val keyCode: Int, val metaState: Long) : HiSightInput() {
        enum class Action { DOWN, UP }

        override fun toString(): String = "Key($action, $keyCode)"
    }

    /** 一段文字输入。 */
    class Text(val text: String) : HiSightInput() {
        override fun toString(): String = "Text(${text.length} 字)"
    }

    /** 一个触点：编号与视频坐标。 */
    data class Point(val id: Int, val x: Int, val y: Int)
}
