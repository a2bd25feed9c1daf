/*
 * Result of QrPinLayout.plan; all three pin fields are zero when the row is hidden.
 */
package io.github.zalroza.openhc.ui

data class QrPinSize(
    val qr: Float,
    val pinBox: Float,
    val pinGap: Float,
    val pinTop: Float,
)
