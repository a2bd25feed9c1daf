package io.github.zalroza.openhc.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Process-wide active palette. [dark] selects which of each token the app renders. */
object Palette {
    /**
     * Compose state, so every composable that reads a token getter recomposes when this flips.
     */
    var dark by mutableStateOf(true)

    /**
     * Arguments are 0xAARRGGBB; getters call this on every read, so tokens always follow the
     * current value of dark.
     */
    private fun pick(d: Long, l: Long): Color = Color(if (dark) d else l)

    // Surfaces
    val background: Color get() = pick(0xFF0D1117, 0xFFF2F4F7)
    val card: Color get() = pick(0xFF161B22, 0xFFFFFFFF)
    val cardBorder: Color get() = pick(0x00000000, 0xFFE3E7ED) // hairline; transparent on dark
    val text: Color get() = pick(0xFFF0F3F7, 0xFF0F172A)
    val text2: Color get() = pick(0xFFC9D1DC, 0xFF334155)
    val muted: Color get() = pick(0xFFA0A9B8, 0xFF556070)

    // Brand
    val accent: Color get() = pick(0xFF7FB0FF, 0xFF1D4ED8)
    /**
     * Same blue at two alphas: 0x29 is about 16% opacity on dark, 0x1A about 10% on light.
     */
    val tint: Color get() = Color(if (dark) 0x292563EB else 0x1A2563EB)
    val warn: Color get() = pick(0xFFF4B740, 0xFF9A6200)
    /**
     * Dark uses a translucent warn colour that blends with what is underneath; light uses an
     * opaque fill.
     */
    val warnBackground: Color get() = if (dark) Color(0x1AF4B740) else Color(0xFFFFF6E0)
    val warnBorder: Color get() = if (dark) Color(0x59F4B740) else Color(0xFFF2C76B)
    val positive: Color get() = pick(0xFF3DD68C, 0xFF16A34A)
    val on: Color get() = Color(0xFF2563EB)
    val onAccent: Color get() = Color.White
    /** The primary pill's gradient, left to right; white text stays readable on both themes. */
    val primaryStart: Color get() = Color(0xFF3B82F6)
    val primaryEnd: Color get() = Color(0xFF2563EB)
    /** Fill of a secondary pill, dark enough for its white text. */
    val secondary: Color get() = pick(0xFF334155, 0xFF64748B)
    val switchOff: Color get() = pick(0xFF3A4352, 0xFFCBD2DC)

    // Functional
    val button: Color get() = pick(0xFF262E3B, 0xFFE8ECF1)
    val buttonText: Color get() = pick(0xFFF0F3F7, 0xFF0F172A)
    val segmentBackground: Color get() = pick(0xFF0D1117, 0xFFEEF1F5)
    val divider: Color get() = pick(0xFF232A35, 0xFFE8ECF1)
    val pinBox: Color get() = pick(0xFF262E3B, 0xFFE8ECF1)
    val pinText: Color get() = pick(0xFFF0F3F7, 0xFF0F172A)
    val raised: Color get() = pick(0xFF1E2530, 0xFFFFFFFF)
    val navSelected: Color get() = pick(0xFF1E2530, 0xFFDCE7FD)
    val navSelectedText: Color get() = pick(0xFFFFFFFF, 0xFF1E3A8A)

    // Constant across themes
    val sun: Color get() = Color(0xFFD97706)
    val moon: Color get() = Color(0xFFFFD27A)
}
