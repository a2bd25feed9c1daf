/*
 * Turns a screen description and the user's choices into DisplaySettings: frame size, frame rate,
 * logical DPI, density and key-frame interval. resolve first validates its input, then makes the
 * frame size even. It scales the DPI by how much the frame shrinks against the screen and by the
 * UI scale percent. Finally it derives the key-frame interval from the chosen rate.
 */
package io.github.zalroza.openhc.connection

import io.github.zalroza.openhc.core.session.DisplaySettings
import kotlin.math.roundToInt

/**
 * 档位 → 串流参数的纯逻辑解析。[ResolutionChoice.Auto] 等于屏幕真实分辨率;
 * 固定档按与屏幕的缩放比换算逻辑 DPI。
 */
object DisplayPlan {
    /**
     * Density is DPI divided by this baseline, so 240 dpi gives 1.5.
     */
    private const val BASE_DPI: Double = 160.0
    private const val MIN_DPI: Int = 60

    /** 界面大小百分比档位。 */
    val UI_SCALE_CHOICES: List<Int> = listOf(100, 85, 75, 65)
    const val DEFAULT_UI_SCALE: Int = 100

    val PRESETS: List<ResolutionChoice.Fixed> = listOf(
        ResolutionChoice.Fixed(1920, 1080),
        ResolutionChoice.Fixed(1280, 720),
        ResolutionChoice.Fixed(1024, 600),
    )

    /** 常见刷新档位；设置为 0 时使用屏幕自动帧率。 */
    val FPS_CHOICES: List<Int> = listOf(30, 60)

    /** 关键帧间隔目标时长 (秒)。 */
    const val KEY_FRAME_SECONDS: Int = 2

    /** 关键帧间隔下限 (帧)。 */
    const val MIN_GOP: Int = 30

    /** 关键帧间隔上限 (帧)。 */
    const val MAX_GOP: Int = 600

    fun resolve(
        screen: ScreenSpec,
        resolution: ResolutionChoice,
        fpsSetting: Int,
        uiScalePercent: Int = DEFAULT_UI_SCALE,
    ): DisplaySettings {
        // Throws IllegalArgumentException for any non-positive screen value or for a UI scale
        // outside 1 to 100.
        require(screen.width > 0 && screen.height > 0 && screen.densityDpi > 0 && screen.autoFps > 0) {
            "屏幕参数非法: $screen"
        }
        require(uiScalePercent in 1..DEFAULT_UI_SCALE) {
            "界面大小只能是 1～${DEFAULT_UI_SCALE}%: $uiScalePercent"
        }
        val (rawWidth, rawHeight) = when (resolution) {
            ResolutionChoice.Auto -> screen.width to screen.height
            is ResolutionChoice.Fixed -> resolution.width to resolution.height
        }
        val frameWidth = even(rawWidth)
        val frameHeight = even(rawHeight)
        // The smaller axis ratio wins, so a 2400×1080 screen streaming 1920×1080 gives min(1.25,
        // 1.0) = 1.0.
        val downscale = minOf(
            screen.width.toDouble() / frameWidth,
            screen.height.toDouble() / frameHeight,
        )
        // Example: 480 dpi with downscale 2.0 and a UI scale of 75 gives 480/2×0.75 = 180. Results
        // below 60 are raised to MIN_DPI.
        val logicalDensity = maxOf(
            MIN_DPI,
            (screen.densityDpi / downscale * uiScalePercent / 100.0).roundToInt(),
        )
        // A zero or negative setting selects the screen's autoFps.
        val frameRate = if (fpsSetting <= 0) screen.autoFps else fpsSetting
        return DisplaySettings(
            width = frameWidth,
            height = frameHeight,
            fps = frameRate,
            dpi = logicalDensity,
            density = logicalDensity / BASE_DPI,
            gop = keyFrameInterval(frameRate),
        )
    }

    /**
     * 关键帧间隔 = 帧率 × [KEY_FRAME_SECONDS], 限制在 [MIN_GOP] 与 [MAX_GOP] 之间
     * (60fps→120、30fps→60)。
     */
    fun keyFrameInterval(fps: Int): Int {
        require(fps > 0) { "帧率必须是正数" }
        // Multiplying as Long keeps a huge fps from overflowing before the clamp, and 10 fps gives
        // 20, which is raised to 30.
        return (fps.toLong() * KEY_FRAME_SECONDS).coerceIn(MIN_GOP.toLong(), MAX_GOP.toLong()).toInt()
    }

    /**
     * Clears bit 0 and never returns less than 2, so 1081 becomes 1080.
     */
    private fun even(value: Int): Int = maxOf(2, value and 1.inv())
}
