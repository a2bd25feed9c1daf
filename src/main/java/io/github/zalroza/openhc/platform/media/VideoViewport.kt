/*
 * Fits a video inside a view with its aspect ratio kept and the picture centered. The constructor
 * fixes the displayed size and offset once, and every later mapping divides by that same rounded
 * size: point distance and view-to-video pixel conversion.
 */
package io.github.zalroza.openhc.platform.media

import kotlin.math.floor
import kotlin.math.sqrt

/**
 * 影像视口：画面在视图内按比例居中放置时，视图坐标与影像坐标之间的换算。
 *
 * 显示尺寸由一条取整公式算出，所有换算都跟着它走。
 */
data class VideoViewport(
    val viewWidth: Int,
    val viewHeight: Int,
    val videoWidth: Int,
    val videoHeight: Int,
) {
    val width: Int
    val height: Int
    val left: Int
    val top: Int

    val right: Int get() = left + width
    val bottom: Int get() = top + height

    init {
        require(viewWidth > 0 && viewHeight > 0 && videoWidth > 0 && videoHeight > 0) {
            "尺寸必须是正数"
        }
        // 跨乘比较不会溢出；相等时取宽满铺，切换无跳变。
        if (videoWidth.toLong() * viewHeight >= viewWidth.toLong() * videoHeight) {
            width = viewWidth
            height = roundDiv(viewWidth.toLong() * videoHeight, videoWidth.toLong()).coerceIn(1, viewHeight)
        } else {
            height = viewHeight
            width = roundDiv(viewHeight.toLong() * videoWidth, videoHeight.toLong()).coerceIn(1, viewWidth)
        }
        left = (viewWidth - width) / 2
        top = (viewHeight - height) / 2
    }

    /**
     * 点到画面矩形的距离，在画面上是 0。
     */
    fun distanceOutside(x: Float, y: Float): Float {
        val dx = maxOf(left - x, 0f, x - right)
        val dy = maxOf(top - y, 0f, y - bottom)
        if (dx == 0f) return dy
        if (dy == 0f) return dx
        return sqrt(dx * dx + dy * dy)
    }

    /** 取整用向下取整，结果夹在影像范围内。 */
    fun videoX(x: Float): Int =
        toPixel((x - left) * videoWidth / width, videoWidth)

    fun videoY(y: Float): Int =
        toPixel((y - top) * videoHeight / height, videoHeight)

    /**
     * NaN maps to 0. Flooring and then clamping turns a view edge such as x == right, where raw ==
     * videoWidth, into videoWidth - 1.
     */
    private fun toPixel(raw: Float, size: Int): Int =
        if (raw.isNaN()) 0 else floor(raw).toInt().coerceIn(0, size - 1)

    /**
     * Rounds a non-negative quotient half up as (2a + b) / 2b, so 562.5 becomes 563.
     */
    private fun roundDiv(a: Long, b: Long): Int = ((a * 2 + b) / (b * 2)).toInt()
}
