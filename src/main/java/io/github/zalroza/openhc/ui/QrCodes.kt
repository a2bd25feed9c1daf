/*
 * Encodes a string into a ZXing QR BitMatrix, using medium error correction, UTF-8 text and a
 * quiet margin measured in modules, which is 2 by default.
 */
package io.github.zalroza.openhc.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCodes {
    /**
     * A requested width and height of 0 let ZXing return its natural size, one matrix cell per
     * module plus the margin.
     */
    fun encode(content: String, margin: Int = 2): BitMatrix =
        QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to margin,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            ),
        )
}
