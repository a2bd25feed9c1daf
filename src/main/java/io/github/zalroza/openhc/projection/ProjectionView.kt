/*
 * Hosts a SurfaceView sized to the video viewport and turns raw touches into projection touches
 * through TouchMapper. The surface lifecycle flows through updateSurface to one SurfaceListener at
 * a time. attachDecoder and setSurfaceListener both swap that listener, and the new listener gets
 * the current surface at once if one exists. Layout computes the viewport and passes it to the
 * touch mapper. Losing focus or leaving the window releases touches still held down, and system
 * bars are hidden or restored to follow immersive and attachment.
 */
package io.github.zalroza.openhc.projection

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.Window
import android.widget.FrameLayout
import io.github.zalroza.openhc.core.hisight.HiSightInput
import io.github.zalroza.openhc.platform.media.DisplayRefreshRate
import io.github.zalroza.openhc.platform.media.TouchMapper
import io.github.zalroza.openhc.platform.media.VideoDecoder
import io.github.zalroza.openhc.platform.media.VideoViewport
import io.github.zalroza.openhc.platform.media.onMotionEvent

/**
 * 承载解码输出的 [SurfaceView]，再加上把触摸经视口换算为投屏触摸的换算层。
 */
class ProjectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val surfaceView = SurfaceView(context)
    /**
     * Converts the slop from dp to pixels; at a density of 3 it becomes 72 px.
     */
    private val touchMapper = TouchMapper(EDGE_SLOP_DP * resources.displayMetrics.density)

    private var surface: Surface? = null
    private var attachedDecoder: VideoDecoder? = null
    private var surfaceListener: SurfaceListener? = null

    private var videoWidth = 0
    private var videoHeight = 0

    var fullScreen = true

    /** true 时由本视图隐藏系统栏。 */
    var immersive: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // While detached only the flag changes; onAttachedToWindow applies it later.
            if (isAttachedToWindow) if (value) hideSystemBars() else restoreSystemBars()
        }

    /** 投屏输入（触摸）回调。 */
    var onInput: ((HiSightInput) -> Unit)? = null

    init {
        setBackgroundColor(Color.BLACK)
        // 投屏期间保持屏幕常亮。
        keepScreenOn = true
        addView(surfaceView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        surfaceView.holder.addCallback(
            object : SurfaceHolder.Callback {
                // surfaceChanged may report the same Surface again; updateSurface ignores it by
                // identity.
                override fun surfaceCreated(holder: SurfaceHolder) = updateSurface(holder.surface)
                override fun surfaceChanged(holder: SurfaceHolder, f: Int, w: Int, h: Int) {
                    updateSurface(holder.surface)
                }
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    updateSurface(null)
                }
            },
        )
    }

    /**
     * 把解码器附到视图 surface；surface 出现时先下发显示时序，再把 surface 交给解码器。
     */
    fun attachDecoder(decoder: VideoDecoder?) {
        // Compared by identity, so attaching the same decoder again does not cycle its surface.
        if (decoder === attachedDecoder) return
        // For a non-null surface, display timing is set before the surface is handed over. On
        // detach the decoder only receives setSurface(null).
        replaceSurfaceListener(
            decoder?.let { d ->
                SurfaceListener { surface ->
                    if (surface != null) d.setDisplayTiming(DisplayRefreshRate.timingOf(display))
                    d.setSurface(surface)
                }
            },
        )
        attachedDecoder = decoder
    }

    /**
     * 直接设置表面监听器，并解除已附的解码器。
     */
    fun setSurfaceListener(listener: SurfaceListener?) {
        // Clearing this means a later attachDecoder with the old decoder is not skipped as a
        // duplicate.
        attachedDecoder = null
        replaceSurfaceListener(listener)
    }

    /**
     * 设置解码后的视频尺寸，驱动视口换算；非主线程调用时 post 到主线程。
     */
    fun setVideoSize(width: Int, height: Int) {
        // Re-posts itself, so the size check and layout request always run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post { setVideoSize(width, height) }
            return
        }
        // An unchanged size skips the relayout.
        if (width == videoWidth && height == videoHeight) return
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 按视口精确量出 SurfaceView；视频尺寸未知时保持默认测量。
        val viewport = viewportFor(measuredWidth, measuredHeight)
        if (viewport != null) {
            // Only the child is measured to the exact viewport size; this view keeps the size from
            // super.onMeasure.
            surfaceView.measure(
                MeasureSpec.makeMeasureSpec(viewport.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewport.height, MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // 与 onMeasure 共用 viewportFor，量测与排版一致。
        val viewport = viewportFor(right - left, bottom - top)
        // With no viewport the SurfaceView keeps the full-size layout from super.onLayout.
        if (viewport != null) surfaceView.layout(viewport.left, viewport.top, viewport.right, viewport.bottom)
        // 把视口同步给触摸映射。
        deliver(touchMapper.setViewport(viewport))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Always returns true to claim the whole gesture, so later move and up events also arrive
        // here.
        deliver(touchMapper.onMotionEvent(event))
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (immersive) hideSystemBars()
    }

    override fun onDetachedFromWindow() {
        // 离窗时抬起所有仍按下的触摸。
        releaseTouches()
        // Touches are released before the bars are restored and before super detaches.
        restoreSystemBars()
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            if (immersive) hideSystemBars()
        } else {
            // 失焦时抬起所有仍按下的触摸。
            releaseTouches()
        }
    }

    /**
     * With no callback set, the mapped touches are dropped.
     */
    private fun deliver(touches: List<HiSightInput.Touch>) {
        val sink = onInput ?: return
        touches.forEach(sink)
    }

    /**
     * 重置触摸映射的追踪状态。
     */
    fun resetTouches() {
        touchMapper.reset()
    }

    /**
     * 为每个仍按下的投屏触摸发送抬起。
     */
    private fun releaseTouches() {
        deliver(touchMapper.cancel())
    }

    // Idempotent; fires only on an actual surface change.
    private fun updateSurface(newSurface: Surface?) {
        // Skips same-surface repeats, so listeners only hear real transitions, including the
        // transition to null on destroy.
        if (newSurface === surface) return
        surface = newSurface
        surfaceListener?.onSurfaceChanged(newSurface)
    }

    private fun replaceSurfaceListener(listener: SurfaceListener?) {
        val previous = surfaceListener
        if (listener === previous) return
        // Detach the previous listener with null.
        previous?.onSurfaceChanged(null)
        surfaceListener = listener
        // With no surface yet, the new listener waits for surfaceCreated.
        val current = surface ?: return
        listener?.onSurfaceChanged(current)
    }

    /**
     * 当前视频在视图内的视口；视图或视频尺寸未知时为 null。
     */
    private fun viewportFor(width: Int, height: Int): VideoViewport? {
        // Before the first layout, or before the video size is known, width or videoWidth is 0,
        // which gives null.
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) return null
        return VideoViewport(width, height, videoWidth, videoHeight)
    }

    private var barsHidden = false

    private fun hideSystemBars() {
        val window = hostWindow() ?: return
        SystemBars.hide(window, this, fullScreen)
        // The flag is set only when a host window was found, so restore runs only after a real
        // hide.
        barsHidden = true
    }

    private fun restoreSystemBars() {
        if (!barsHidden) return
        barsHidden = false
        // The flag is cleared even if the window is no longer reachable.
        SystemBars.show(hostWindow() ?: return, this)
    }

    private fun hostWindow(): Window? {
        var ctx: Context? = context
        // Walks the ContextWrapper chain to find the hosting Activity; a context with no Activity
        // gives null.
        while (ctx is ContextWrapper) {
            if (ctx is Activity) return ctx.window
            ctx = ctx.baseContext
        }
        return null
    }

    /** 表面变更回调；表面消失时传 null。 */
    fun interface SurfaceListener {
        fun onSurfaceChanged(surface: Surface?)
    }

    private companion object {
        const val EDGE_SLOP_DP = 24f
    }
}
