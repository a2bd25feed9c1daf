/*
 * Draws a custom on/off pill switch. When checked it shows a filled track with a white thumb at
 * the right; when not, an outlined track with a filled thumb at the left. A tap flips isChecked
 * and then calls the single stored listener with the new value. Setting isChecked from code only
 * redraws and does not call the listener.
 */
package io.github.zalroza.openhc.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/** Vector on/off switch — a pill with its thumb on the left or right. */
class PillSwitchView(context: Context) : View(context) {
    var isChecked = false
        set(value) { field = value; invalidate() }

    private var listener: ((Boolean) -> Unit)? = null

    init {
        isClickable = true
        isFocusable = true
        // Toggle on tap and notify the listener.
        setOnClickListener {
            isChecked = !isChecked
            listener?.invoke(isChecked)
        }
    }

    fun setOnCheckedChange(l: (Boolean) -> Unit) { listener = l }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Always measures 48×28dp, whatever measure specs the parent passes.
        setMeasuredDimension(dp(context, 48f), dp(context, 28f))
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat(); val w = width.toFloat(); val r = h / 2f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        if (isChecked) {
            p.color = Palette.on
            canvas.drawRoundRect(rectF(0f, 0f, w, h), r, r, p)
            p.color = Color.WHITE
            // The thumb sits 3dp inside the track edge when on, and 4dp when off.
            canvas.drawCircle(w - r, r, r - dp(context, 3f), p)
        } else {
            p.style = Paint.Style.STROKE
            p.strokeWidth = dp(context, 1.5f).toFloat()
            p.color = Palette.switchOff
            // Insetting by half the stroke width keeps the whole outline inside the view bounds.
            val inset = p.strokeWidth / 2f
            canvas.drawRoundRect(rectF(inset, inset, w - inset, h - inset), r, r, p)
            p.style = Paint.Style.FILL
            p.color = Palette.switchOff
            canvas.drawCircle(r, r, r - dp(context, 4f), p)
        }
    }
}
