package io.github.zalroza.openhc.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** The app's type scale. Functions of `compact` give the smaller size on short screens. */
object UiType {
    fun title(compact: Boolean) = style(if (compact) 20.sp else 24.sp, FontWeight.SemiBold)
    fun action(compact: Boolean) = style(if (compact) 14.sp else 15.sp, FontWeight.Medium)
    fun groupTitle(compact: Boolean) = style(if (compact) 13.sp else 14.sp, FontWeight.SemiBold)
    fun value(compact: Boolean) = style(if (compact) 15.sp else 16.sp, FontWeight.Medium)
    fun option(compact: Boolean) = style(if (compact) 13.sp else 14.sp)
    fun chevron(compact: Boolean) = style(if (compact) 18.sp else 20.sp)
    fun rowTitle(compact: Boolean) = style(if (compact) 15.sp else 16.sp, FontWeight.Medium)
    fun rowDesc(compact: Boolean) = style(if (compact) 12.sp else 13.sp)
    fun rowNote(compact: Boolean) = style(if (compact) 12.sp else 13.sp, FontWeight.Medium)
    fun rowSummary(compact: Boolean) = style(if (compact) 13.sp else 14.sp)
    fun cardTitle(compact: Boolean) = style(if (compact) 20.sp else 24.sp, FontWeight.SemiBold)
    fun cardText(compact: Boolean) = style(if (compact) 15.sp else 17.sp)
    fun nav(compact: Boolean) = style(if (compact) 15.sp else 16.sp)
    fun footer(compact: Boolean) = style(if (compact) 11.sp else 12.sp)

    val topButton = style(15.sp, FontWeight.Medium)
    val pill = style(16.sp, FontWeight.Medium)
    val status = style(17.sp, FontWeight.SemiBold)
    val hint = style(14.sp)

    private fun style(size: TextUnit, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontSize = size, fontWeight = weight, lineHeight = size * 1.35f)
}
