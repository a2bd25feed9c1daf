/*
 * Draws a stroked outline from SVG-style path data, scaling its 24-unit square to the view's
 * smaller side. Setting pathData drops the cached Path, so onDraw parses the new string on first
 * use; setting tint only redraws. The four-argument constructor also fixes the view to a square
 * pixel size.
 */
package io.github.zalroza.openhc.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.PathParser
import kotlin.math.min

/** Tiny vector view that strokes a glyph path. */
class IconView(context: Context) : View(context) {

    var pathData: String = ""
        set(value) {
            field = value
            // Clearing the cache here is what makes onDraw parse the new data.
            path = null
            invalidate()
        }
    private var path: Path? = null

    var tint: Int = Palette.text
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }

    constructor(context: Context, pathData: String, tint: Int, sizePx: Int) : this(context) {
        this.pathData = pathData
        this.tint = tint
        layoutParams = ViewGroup.LayoutParams(sizePx, sizePx)
    }

    override fun onDraw(canvas: Canvas) {
        if (pathData.isEmpty()) return
        // A string that fails to parse is not cached, so each draw tries again and draws nothing.
        val p = path ?: runCatching { PathParser.createPathFromPathData(pathData) }.getOrNull()
            ?.also { path = it } ?: return
        // Example: a 48px view gives a scale of 2, so the 2-unit stroke draws 4px wide.
        val scale = min(width, height).toFloat() / GLYPH_CANVAS
        // The scale is zero before layout, while width and height are still 0.
        if (scale <= 0f) return
        paint.color = tint
        paint.strokeWidth = GLYPH_STROKE
        canvas.save()
        canvas.scale(scale, scale)
        canvas.drawPath(p, paint)
        canvas.restore()
    }

    private companion object {
        const val GLYPH_CANVAS = 24f   // 24×24 design space of the glyph paths
        const val GLYPH_STROKE = 2f
    }
}
