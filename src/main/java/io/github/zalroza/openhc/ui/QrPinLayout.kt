/*
 * Sizes a QR code and an optional row of PIN digit boxes to fit a width and height. plan first
 * finds the largest box the width allows. It then checks whether the height below the top offset
 * holds both that row and a QR of at least MIN_QR, or FLOOR_QR with MIN_PIN boxes. Otherwise it
 * drops the row and gives the QR the height less margins. pinRow sizes a row alone.
 */
package io.github.zalroza.openhc.ui

object QrPinLayout {
    const val PIN_BOX = 100f
    const val PIN_BOX_COMPACT = 56f
    const val MIN_PIN = 32f
    const val PIN_GAP = 16f
    const val PIN_GAP_RATIO = 0.16f
    const val PIN_TOP = 47f
    const val PIN_TOP_COMPACT = 12f
    const val QR_MARGIN = 8f
    const val MIN_QR = 110f
    const val FLOOR_QR = 72f
    const val MAX_QR = 260f

    fun plan(width: Float, height: Float, digits: Int, compact: Boolean): QrPinSize {
        val w = width.coerceAtLeast(0f)
        val h = height.coerceAtLeast(0f)
        val top = if (compact) PIN_TOP_COMPACT else PIN_TOP
        val rowCap = if (digits <= 0) {
            0f
        } else {
            minOf(if (compact) PIN_BOX_COMPACT else PIN_BOX, rowLimit(w, digits))
        }
        val pin: Float
        var avail: Float
        // No digits, or a width too narrow for MIN_PIN boxes, hides the row.
        if (rowCap < MIN_PIN) {
            pin = 0f
            avail = h - 2 * QR_MARGIN
        } else {
            val budget = h - top
            avail = budget - MIN_PIN - PIN_GAP
            when {
                avail >= MIN_QR -> {
                    // Example: h = 400, not compact, rowCap 100 gives pin max(32, min(100, 227)) =
                    // 100, and avail becomes 353 − 116 = 237.
                    pin = maxOf(MIN_PIN, minOf(rowCap, h - MIN_QR - PIN_GAP - top))
                    avail = budget - pin - PIN_GAP
                }
                avail >= FLOOR_QR -> {
                    pin = MIN_PIN
                }
                else -> {
                    pin = 0f
                    avail = h - 2 * QR_MARGIN
                }
            }
        }
        // A width of 300 with avail 237 gives a QR of 237; the floor of 1 keeps the size positive
        // when no space is left.
        val qr = minOf(MAX_QR, minOf(avail, w)).coerceAtLeast(1f)
        return when {
            pin <= 0f -> QrPinSize(qr, 0f, 0f, 0f)
            else -> QrPinSize(qr, pin, gapFor(pin, w, digits), top)
        }
    }

    fun pinRow(width: Float, digits: Int, maxBox: Float): Pair<Float, Float> {
        val w = width.coerceAtLeast(0f)
        val pin = minOf(maxBox, rowLimit(w, digits)).coerceAtLeast(1f)
        return pin to gapFor(pin, w, digits)
    }

    /**
     * Each box takes about 1.32 times its side, so width 330 with 6 digits allows 330 / 7.92 ≈
     * 41.7.
     */
    private fun rowLimit(width: Float, digits: Int) =
        width / (1.3199999f * maxOf(1, digits))

    /**
     * The full PIN_GAP is used only if the row still fits with MIN_PIN spacing per digit;
     * otherwise the gap shrinks to 16% of the box.
     */
    private fun gapFor(box: Float, width: Float, digits: Int) =
        if (maxOf(1, digits) * (MIN_PIN + box) <= width) PIN_GAP else box * PIN_GAP_RATIO
}
