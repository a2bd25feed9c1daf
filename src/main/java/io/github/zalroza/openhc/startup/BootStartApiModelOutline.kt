/*
 * Wraps Android calls gated by API level: builds an audio focus request, casts an object to a
 * hotspot callback, and sets a window's display cutout mode.
 */
package io.github.zalroza.openhc.startup

import android.media.AudioFocusRequest
import android.net.wifi.WifiManager
import android.view.WindowManager
import androidx.annotation.RequiresApi

object AudioFocusRequestBuilder {
    @RequiresApi(value = 26)
    fun builder(focusGain: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(focusGain)
    }
}

@RequiresApi(value = 26)
fun LocalOnlyHotspotCallback(callback: Any?): WifiManager.LocalOnlyHotspotCallback {
    // Throws ClassCastException when callback is null or another type, since the target type is
    // non-null.
    return callback as WifiManager.LocalOnlyHotspotCallback
}

@RequiresApi(value = 28)
fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
    params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
}

fun noOp() {
}
