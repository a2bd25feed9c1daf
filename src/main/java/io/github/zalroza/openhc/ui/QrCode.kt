/*
 * Shows a string as a QR code in Compose. The text is encoded by QrCodes.encode, turned into an
 * ARGB bitmap with one pixel per module, and drawn scaled to fit on a white background.
 */
package io.github.zalroza.openhc.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import com.google.zxing.common.BitMatrix
import io.github.zalroza.openhc.R

private const val BLACK = 0xFF000000.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

@Composable
fun QrCodeImage(content: String, modifier: Modifier = Modifier) {
    // Keyed on content, so the string is encoded again only when it changes, not on every
    // recomposition.
    val image = remember(content) { QrCodes.encode(content).toImageBitmap() }
    // FilterQuality.None keeps module edges hard when the small bitmap is scaled up.
    Image(
        image,
        contentDescription = stringResource(R.string.wireless_qr_description),
        modifier = modifier.background(Color.White),
        contentScale = ContentScale.Fit,
        filterQuality = FilterQuality.None,
    )
}

private fun BitMatrix.toImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    // Pixels are filled row by row: index i is column i % width and row i / width, so with width
    // 21, i = 45 gives x 3, y 2.
    for (i in pixels.indices) {
        val x = i % width
        val y = i / width
        pixels[i] = if (get(x, y)) BLACK else WHITE
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
