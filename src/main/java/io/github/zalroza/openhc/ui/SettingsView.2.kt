/*
 * Builds the settings screen as a ScrollView whose single vertical root is emptied and refilled on
 * every render. render() measures the screen in dp and picks one of two layouts: a single column
 * with every category stacked, or a wide layout with a left navigation rail and only the selected
 * category on the right. It also stores a closure that repeats the same call. Every option handler
 * writes its preference object and then calls that closure, so labels, hints and selection states
 * are always recomputed from storage rather than patched in place. BLE pairing may pause for a
 * runtime permission request and resumes when the host calls onPermissionResult().
 */
package io.github.zalroza.openhc.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import io.github.zalroza.openhc.OpenHcApp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.compat.Compat
import io.github.zalroza.openhc.connection.BluetoothAddressCandidate
import io.github.zalroza.openhc.connection.BluetoothAddressPolicy
import io.github.zalroza.openhc.connection.BluetoothSource
import io.github.zalroza.openhc.connection.DisplayPlan
import io.github.zalroza.openhc.connection.UsbAutoConnect
import io.github.zalroza.openhc.connection.VideoClarity
import io.github.zalroza.openhc.platform.bluetooth.BleBeacon
import io.github.zalroza.openhc.platform.bluetooth.BluetoothStatus
import io.github.zalroza.openhc.platform.bluetooth.RfcommListeners
import io.github.zalroza.openhc.platform.compat.DiagLog
import io.github.zalroza.openhc.platform.media.AudioPreview
import io.github.zalroza.openhc.platform.media.AudioStreamChoice
import io.github.zalroza.openhc.platform.media.AudioUsage
import io.github.zalroza.openhc.platform.media.DecoderCatalog
import io.github.zalroza.openhc.platform.net.VpnConsent
import io.github.zalroza.openhc.settings.AppLog
import io.github.zalroza.openhc.settings.AppSettings
import io.github.zalroza.openhc.settings.AudioPreferences
import io.github.zalroza.openhc.settings.AutoConnectMode
import io.github.zalroza.openhc.settings.ClarityPreferences
import io.github.zalroza.openhc.settings.DiagnosticLog
import io.github.zalroza.openhc.settings.LogExport
import io.github.zalroza.openhc.settings.MediaKeyPreferences
import io.github.zalroza.openhc.settings.PcmPhoneRecord
import io.github.zalroza.openhc.settings.VideoPreferences
import io.github.zalroza.openhc.settings.WiredNetworkMode
import io.github.zalroza.openhc.settings.WiredNetworkPreferences
import io.github.zalroza.openhc.settings.WirelessNetworkPreferences
import io.github.zalroza.openhc.settings.WirelessPreferences
import io.github.zalroza.openhc.startup.BootOutcome
import io.github.zalroza.openhc.startup.BootRecord
import io.github.zalroza.openhc.startup.BootStart
import io.github.zalroza.openhc.startup.BootStartPolicy
import io.github.zalroza.openhc.wireless.LePairingFailure
import io.github.zalroza.openhc.wireless.LePairingRules
import io.github.zalroza.openhc.wireless.LePairingSession
import io.github.zalroza.openhc.wireless.LePairingStage
import io.github.zalroza.openhc.wireless.LePairingStatus
import io.github.zalroza.openhc.wireless.PairedPhones
import io.github.zalroza.openhc.wireless.PhoneLabel

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 设置页面。
 *
 * 窄屏：单列分组卡片，“调整会立即应用”提示放在顶栏下方；宽屏（去掉两侧边距后 ≥ 700dp）：
 * 左侧导航列 + 右侧内容，提示移入顶栏。
 */
class SettingsView(context: Context) : ScrollView(context) {

    /**
     * Replaced on every render. The top-bar back button reads this field at click time, so it
     * always runs the most recent callback.
     */
    private var onBackAction: () -> Unit = {}
    /**
     * Receives a normalized or already saved phone address from the reconnect dialog. It is a
     * no-op until render supplies a callback.
     */
    private var reconnectPhoneAction: (String) -> Unit = {}
    /**
     * The only direct child of this ScrollView. render empties it before adding anything, so
     * repeated renders never stack duplicate content.
     */
    private val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /** 当前大项分类（左侧导航选中态）。 */
    private var selectedCategory = SettingsCategory.PICTURE

    /**
     * The background is set here and again in render, so each render re-reads Palette.background.
     * isFillViewport lets the root stretch to the full viewport when the content is shorter than
     * the screen.
     */
    init {
        setBackgroundColor(Palette.background)
        isFillViewport = true
        addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** 渲染整页；记下本次入参，选项变更后经 [rebuild] 原样重绘。 */
    fun render(
        settings: AppSettings,
        systemBluetoothAddress: String?,
        onReadCandidates: () -> List<BluetoothAddressCandidate>,
        onBack: () -> Unit,
        onReconnectPhone: (String) -> Unit = {},
        onToggleTheme: (Boolean) -> Unit = {},
    ) {
        // The callbacks are stored before any view is built, so buttons created below reach them
        // through the fields.
        onBackAction = onBack
        reconnectPhoneAction = onReconnectPhone
        // Screen size in dp is pixels divided by density. For example, 1920 px wide at density 1.5
        // gives 1280 dp.
        val widthDp = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val heightDp = context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density
        // Screens shorter than 560 dp get compact spacing and type sizes. topBar reads compactPage
        // directly instead of taking it as a parameter.
        compactPage = heightDp < 560f
        val compact = compactPage
        // Side padding is 32 dp when the width is at least 600 dp, otherwise 16 dp. The same dp
        // value is reused in the rail-mode test below.
        val sidePadDp = if (widthDp >= 600f) 32f else 16f
        val sidePad = dp(context, sidePadDp)
        // 去掉两侧边距后仍 ≥ 700dp 才走左导航布局。
        railMode = widthDp - 2 * sidePadDp >= 700f
        // This closure calls render with exactly these arguments. rebuild() and every group's
        // rebuild parameter run it, so a repaint keeps the same callbacks but reads fresh
        // preference values.
        val function = {
            render(settings, systemBluetoothAddress, onReadCandidates, onBack, onReconnectPhone, onToggleTheme)
        }
        renderFn = function
        // Clearing before re-adding makes a repeated render replace the page instead of appending
        // to it.
        root.removeAllViews()
        setBackgroundColor(Palette.background)
        root.setPadding(sidePad, 0, sidePad, 0)
        // The top bar carries the apply hint only in rail mode. The single-column layout adds the
        // hint as its own row below instead.
        root.addView(
            topBar(railMode, onToggleTheme),
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, if (compact) 10f else 18f)
            },
        )
        // Rail mode hands the rest of the page to railLayout and returns early, which skips the
        // stacked categories and the separate hint row.
        if (railMode) {
            root.addView(
                railLayout(settings, systemBluetoothAddress, onReadCandidates, function, compact),
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(context, if (compact) 12f else 20f)
                },
            )
            return
        }
        // In the narrow layout the apply hint sits under the top bar, because topBar was told not
        // to show it.
        val apply = textView(
            context,
            context.getString(R.string.settings_apply_hint),
            UiType.footer(compact),
            Palette.muted,
        )
        root.addView(
            apply,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 8f)
            },
        )
        val groups = column(context)
        // All categories are stacked in enum order. Only the first has no top margin, so the stack
        // starts directly under the hint.
        SettingsCategory.entries.forEachIndexed { i, category ->
            groups.addView(
                categoryContent(category, settings, systemBluetoothAddress, onReadCandidates, function, compact),
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    if (i > 0) topMargin = dp(context, if (compact) 12f else 20f)
                },
            )
        }
        // The version footer closes the single-column page, with extra bottom margin so it clears
        // the screen edge when scrolled to the end.
        groups.addView(
            footer(compact),
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 20f)
                bottomMargin = dp(context, 16f)
            },
        )
        // The whole group column sits 12 dp below the hint row.
        root.addView(
            groups,
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 12f)
            },
        )
    }

    /** 用上次 render() 的入参原样重绘的闭包。 */
    private var renderFn: (() -> Unit)? = null
    /** 当前 render 是否走宽屏“左导航 + 右内容”布局。 */
    private var railMode = false

    /**
     * Does nothing before the first render, because renderFn stays null until then. navItem's
     * click handler uses this method, while the group builders receive the same closure as a
     * parameter.
     */
    private fun rebuild() {
        renderFn?.invoke()
    }

    /** 宽屏模式：左侧滚动导航列 + 右侧内容（随选中项切换 + 底部版本脚注）。 */
    private fun railLayout(
        settings: AppSettings,
        systemBluetoothAddress: String?,
        onReadCandidates: () -> List<BluetoothAddressCandidate>,
        rebuild: () -> Unit,
        compact: Boolean,
    ): View {
        // A horizontal row of two separate ScrollViews, so the navigation column and the content
        // column scroll independently.
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val nav = column(context).apply {
            // Right padding on the nav column forms the gap between the rail and the content.
            setPadding(0, 0, dp(context, if (compact) 16f else 24f), 0)
        }
        // One item per category, in enum order. Only the item equal to selectedCategory is drawn
        // highlighted.
        for (category in SettingsCategory.entries) {
            nav.addView(
                navItem(category, category == selectedCategory, compact),
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(context, 4f)
                },
            )
        }
        // The rail has a fixed width of 180 dp when compact, otherwise 220 dp.
        row.addView(
            ScrollView(context).apply { addView(nav) },
            LinearLayout.LayoutParams(dp(context, if (compact) 180f else 220f), LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        val right = column(context)
        // Only the selected category is built. Switching categories therefore costs a full rebuild
        // through navItem's click handler.
        right.addView(categoryContent(selectedCategory, settings, systemBluetoothAddress, onReadCandidates, rebuild, compact))
        // 提示已在顶栏，这里只留版本脚注。
        right.addView(
            footer(compact),
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 20f)
                bottomMargin = dp(context, 16f)
            },
        )
        // Width 0 with weight 1 gives the content column all horizontal space left after the
        // fixed-width rail.
        row.addView(
            ScrollView(context).apply { addView(right) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        return row
    }

    /** 左侧导航项：图标 + 字标，选中时换底色与字色。 */
    private fun navItem(category: SettingsCategory, selected: Boolean, compact: Boolean): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Unselected items have a transparent background, so only the selected one shows a
            // rounded highlight.
            background = roundedBackground(context, if (selected) Palette.navSelected else Color.TRANSPARENT, 14f)
            val vertical = dp(context, if (compact) 12f else 15f)
            setPadding(dp(context, 16f), vertical, dp(context, 16f), vertical)
            isClickable = true
            isFocusable = true
            // A click records the category and rebuilds the page. selectedCategory lives only in
            // this instance, so a newly created SettingsView starts again at PICTURE.
            setOnClickListener {
                selectedCategory = category
                rebuild()
            }
            // The icon tint follows the selection: accent when selected, muted otherwise.
            addView(
                IconView(context, category.glyph, if (selected) Palette.accent else Palette.muted, dp(context, 22f)),
                LinearLayout.LayoutParams(dp(context, 22f), dp(context, 22f)).apply { rightMargin = dp(context, 12f) },
            )
            // The label takes the remaining width with weight 1 and is limited to one line, so
            // long labels cannot push the item wider than the rail.
            addView(
                textView(
                    context,
                    context.getString(category.label),
                    UiType.nav(compact),
                    if (selected) Palette.navSelectedText else Palette.text2,
                    selected,
                ).apply {
                    maxLines = 1
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
        }

    /** 某大项的内容（各自一组卡片）。 */
    private fun categoryContent(
        category: SettingsCategory,
        settings: AppSettings,
        systemBluetoothAddress: String?,
        onReadCandidates: () -> List<BluetoothAddressCandidate>,
        rebuild: () -> Unit,
        compact: Boolean,
    ): View = when (category) {
        // The when is exhaustive over SettingsCategory, so adding a category forces a new branch
        // here. AUDIO, KEYS and DIAGNOSTICS read their own preference objects, so they receive
        // fewer arguments.
        SettingsCategory.PICTURE -> pictureGroup(settings, rebuild, compact)
        SettingsCategory.CONNECTION -> connectionGroup(settings, systemBluetoothAddress, onReadCandidates, rebuild, compact)
        SettingsCategory.STARTUP -> bootGroup(settings, rebuild, compact)
        SettingsCategory.AUDIO -> audioGroup(rebuild, compact)
        SettingsCategory.KEYS -> mediaKeyGroup(rebuild)
        SettingsCategory.DIAGNOSTICS -> diagnosticGroup()
    }

    /** 顶栏：返回 + 标题；[showHint] 为真时右侧带“调整会立即应用”提示。 */
    private fun topBar(showHint: Boolean, onToggleTheme: (Boolean) -> Unit): View {
        // onBackAction is read when the button is clicked, not when it is built. A later render's
        // back callback is therefore used.
        val back = topBarButton(context, context.getString(R.string.action_back), "M15 18l-6-6 6-6") {
            onBackAction()
        }
        val title = pageTitle(context, context.getString(R.string.settings_title))
        // The hint is always built but is passed to the top bar only when showHint is true. Its
        // size follows compactPage and it may wrap to two lines.
        val hint = textView(
            context,
            context.getString(R.string.settings_apply_hint),
            UiType.footer(compactPage),
            Palette.muted,
        ).apply {
            gravity = Gravity.RIGHT
            maxLines = 2
        }
        // The fully qualified name calls the package-level topBar function instead of this member
        // of the same name. The apply block then gives the second child of the first child a 16 dp
        // left margin. The as? casts leave the layout unchanged if that structure differs.
        return io.github.zalroza.openhc.ui.topBar(
            context,
            listOf(back, title),
            if (showHint) listOf(hint) else emptyList(),
            onToggleTheme,
        ).apply {
            (getChildAt(0) as? LinearLayout)?.getChildAt(1)?.let {
                (it.layoutParams as? LinearLayout.LayoutParams)?.leftMargin = dp(context, 16f)
            }
        }
    }

    /** 固定尺寸留白。 */
    private fun spacer(heightDp: Int, horizontal: Boolean = false): View = View(context).apply {
        // The unused axis is 1 px, so the spacer takes space in one direction only. When
        // horizontal is true, heightDp is used as the width.
        layoutParams = if (horizontal) LinearLayout.LayoutParams(dp(context, heightDp.toFloat()), 1)
        else LinearLayout.LayoutParams(1, dp(context, heightDp.toFloat()))
    }

    /** 底部脚注：版本 + 一句说明。 */
    private fun footer(compact: Boolean): View = textView(
        context,
        context.getString(R.string.home_version, "0.3.6-android4") + "\n" +
            context.getString(R.string.home_tagline),
        if (compact) 11f else 12f,
        Palette.muted,
    ).apply { gravity = Gravity.CENTER_HORIZONTAL }

    /** 画面设置（fps/解码/清晰度/UI 缩放/全屏），改完就地重绘。 */
    private fun pictureGroup(settings: AppSettings, rebuild: () -> Unit, compact: Boolean): View {
        // Each row writes its preference and rebuilds, so the hints that depend on other values
        // are regenerated. The fps hint depends on the decode mode, for example.
        val rows = mutableListOf<View>()
        // A 0 is put ahead of the fixed rates as the Auto choice, so selecting index 0 stores fps
        // 0.
        val fpsChoices = listOf(0) + DisplayPlan.FPS_CHOICES
        val fpsLabels = fpsChoices.map {
            if (it == 0) context.getString(R.string.settings_choice_auto)
            else context.getString(R.string.settings_fps_fixed, it)
        }
        // softwareDecode is read once here, and both the fps hint and the decode-mode hint use it.
        // Changing the decode mode only updates them after the rebuild.
        val video = VideoPreferences(context)
        val softwareDecode = video.softwareDecode
        // indexOf returns -1 for a stored value that is not in the list. coerceAtLeast(0) then
        // highlights Auto instead of nothing. The software note is added to the fps hint only
        // while software decoding is active.
        rows.add(choiceRow(
            context.getString(R.string.settings_fps),
            fpsLabels,
            fpsChoices.indexOf(settings.fps).coerceAtLeast(0),
            context.getString(R.string.settings_fps_hint) +
                if (softwareDecode) " " + context.getString(R.string.settings_fps_software_hint) else "",
        ) { settings.fps = fpsChoices[it]; rebuild() })
        // The segment order follows DecoderCatalog.Mode.entries. Every mode other than AUTO gets
        // the software label.
        val modes = DecoderCatalog.Mode.entries
        rows.add(choiceRow(
            context.getString(R.string.settings_decode_mode),
            modes.map { context.getString(if (it == DecoderCatalog.Mode.AUTO) R.string.settings_decode_mode_auto else R.string.settings_decode_mode_software) },
            modes.indexOf(video.decodeMode).coerceAtLeast(0),
            context.getString(if (softwareDecode) R.string.settings_decode_mode_hint_software else R.string.settings_decode_mode_hint_auto),
        ) { video.decodeMode = modes[it]; rebuild() })
        // The short names go on the segments, and the full label of the stored clarity is shown as
        // the description.
        val clarity = ClarityPreferences(context)
        val clarityChoices = VideoClarity.entries
        rows.add(choiceRow(
            context.getString(R.string.settings_clarity),
            clarityChoices.map { context.getString(clarityShort(it)) },
            clarityChoices.indexOf(clarity.clarity).coerceAtLeast(0),
            clarityLabel(clarity.clarity),
        ) { clarity.clarity = clarityChoices[it]; rebuild() })
        // A stored scale that is not in UI_SCALE_CHOICES falls back to highlighting the first
        // choice.
        val scaleChoices = DisplayPlan.UI_SCALE_CHOICES
        rows.add(choiceRow(
            context.getString(R.string.settings_ui_scale),
            scaleChoices.map { context.getString(R.string.settings_ui_scale_value, it) },
            scaleChoices.indexOf(settings.uiScalePercent).coerceAtLeast(0),
            context.getString(R.string.settings_ui_scale_hint),
        ) { settings.uiScalePercent = scaleChoices[it]; rebuild() })
        // The full-screen switch writes settings.fullScreen, then rebuilds.
        rows.add(switchRow(
            context,
            context.getString(R.string.settings_full_screen),
            context.getString(R.string.settings_full_screen_hint),
            settings.fullScreen,
        ) { settings.fullScreen = it; rebuild() })
        // The last argument is true only in the single-column layout. Every group passes !railMode
        // the same way.
        return settingsGroup(context, context.getString(R.string.settings_group_picture), rows, !railMode)
    }

    /** 清晰度短标签（单选行选项名）。 */
    private fun clarityShort(clarity: VideoClarity): Int = when (clarity) {
        // The branches cover every VideoClarity value, so a new value forces a branch here and in
        // clarityLabel.
        VideoClarity.STANDARD -> R.string.settings_clarity_standard_short
        VideoClarity.HIGH -> R.string.settings_clarity_high_short
        VideoClarity.HIGHEST -> R.string.settings_clarity_highest_short
    }

    /** 清晰度完整说明（选项下方一行，高档位带码率 Mbps）。 */
    private fun clarityLabel(clarity: VideoClarity): String {
        // A null bitrate counts as 0. Integer division truncates, so 8_500_000 gives 8. STANDARD
        // does not use the value.
        val mbps = (clarity.bitrate ?: 0) / 1_000_000
        return when (clarity) {
            VideoClarity.STANDARD -> context.getString(R.string.settings_clarity_standard)
            VideoClarity.HIGH -> context.getString(R.string.settings_clarity_high, mbps)
            VideoClarity.HIGHEST -> context.getString(R.string.settings_clarity_highest, mbps)
        }
    }

    /** 单选行：标题 + 可选说明 + 分段选择器。 */
    private fun choiceRow(
        title: String,
        options: List<String>,
        selected: Int,
        description: String?,
        onSelect: (Int) -> Unit,
    ): View = column(context).apply {
        // The title is 15 sp. The muted description is added only when it is not null, and the
        // segmented selector always comes last, 8 dp below.
        addView(textView(context, title, 15f))
        if (description != null) {
            addView(textView(context, description, 13f, Palette.muted).apply {
                setPadding(0, dp(context, 3f), 0, 0)
            })
        }
        // The selected index goes to segmented unchanged. The onSelect callback receives the
        // tapped index, which callers map back through their own choice list.
        addView(
            segmented(context, options, selected, onSelect),
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 8f)
            },
        )
        // rowPadding gives every choice row the same padding as the other row types.
        rowPadding(this, context)
    }

    /** 媒体键开关。 */
    private fun mediaKeyGroup(rebuild: () -> Unit): View {
        // A single switch backed by MediaKeyPreferences. It rebuilds after writing like the other
        // groups.
        val prefs = MediaKeyPreferences(context)
        return settingsGroup(
            context, context.getString(R.string.settings_media_keys),
            listOf(
                switchRow(
                    context,
                    context.getString(R.string.settings_media_keys_enabled),
                    context.getString(R.string.settings_media_keys_hint),
                    prefs.enabled,
                ) { prefs.enabled = it; rebuild() },
            ),
            !railMode,
        )
    }

    /**
     * The connection rows appear in a fixed order: wired-only, quick connect, Bluetooth address,
     * reconnect phone, BLE pairing, USB auto-connect, restore Wi-Fi, wired mode and wireless mode.
     */
    private fun connectionGroup(
        settings: AppSettings,
        systemBluetoothAddress: String?,
        onReadCandidates: () -> List<BluetoothAddressCandidate>,
        rebuild: () -> Unit,
        compact: Boolean,
    ): View {
        // A single WirelessPreferences instance serves the wired-only and quick-connect switches
        // and is also handed to wirelessModeRow.
        val wireless = WirelessPreferences(context)
        val rows = mutableListOf<View>()
        // 仅有线：切换后通知无线控制器。
        rows.add(switchRow(
            context,
            context.getString(R.string.settings_wireless_wired_only),
            context.getString(R.string.settings_wireless_wired_only_hint),
            wireless.wiredOnly,
        ) {
            // The preference is written before the wireless controller is told about the change.
            // The notification is skipped when the application object is not an OpenHcApp.
            wireless.wiredOnly = it
            (context.applicationContext as? OpenHcApp)?.wireless?.onWiredOnlyChanged()
            rebuild()
        })
        rows.add(switchRow(
            context,
            context.getString(R.string.settings_wireless_quick_connect),
            context.getString(R.string.settings_wireless_quick_connect_hint),
            wireless.quickConnect,
        ) { wireless.quickConnect = it; rebuild() })
        // This row uses settings for the manual address and onReadCandidates for the Read button.
        rows.add(bluetoothAddressRow(settings, systemBluetoothAddress, onReadCandidates, rebuild))
        rows.add(reconnectPhoneRow())
        // BLE 配对：点按钮才打开配对对话框（必要时先申请权限）。
        rows.add(settingsRow(
            context,
            context.getString(R.string.settings_le_pair),
            context.getString(R.string.settings_le_pair_hint),
            actionButton(context, context.getString(R.string.settings_le_pair_value)) { openLePairingDialog() },
        ))
        // USB 自动连接：说明随当前开关状态变化。
        rows.add(switchRow(
            context,
            context.getString(R.string.settings_usb_auto),
            context.getString(
                if (UsbAutoConnect.isEnabled(context)) R.string.settings_usb_auto_hint_on
                else R.string.settings_usb_auto_hint_off,
            ),
            UsbAutoConnect.isEnabled(context),
        ) {
            // The hint text above is chosen from the current state, so the rebuild is what
            // switches it between the on and off wording.
            UsbAutoConnect.setEnabled(context, it)
            rebuild()
        })
        // Restore-Wi-Fi-on-exit is kept in its own WirelessNetworkPreferences object, separate
        // from WirelessPreferences.
        val wirelessNet = WirelessNetworkPreferences(context)
        rows.add(switchRow(
            context,
            context.getString(R.string.settings_wireless_restore),
            context.getString(R.string.settings_wireless_restore_hint),
            wirelessNet.restoreWifiOnExit,
        ) { wirelessNet.restoreWifiOnExit = it; rebuild() })
        rows.add(wiredModeRow(rebuild))
        rows.add(wirelessModeRow(wireless, rebuild))
        return settingsGroup(context, context.getString(R.string.settings_group_connection), rows, !railMode)
    }

    /** 有线链路模式：自动 / 系统隧道 / 用户态栈，卡片式选择。 */
    private fun wiredModeRow(rebuild: () -> Unit): View {
        // The tapped index is mapped back through modes[it], so the card order below must match
        // the order of WiredNetworkMode.entries.
        val wired = WiredNetworkPreferences(context)
        val modes = WiredNetworkMode.entries
        val modeLabels = listOf(
            context.getString(R.string.settings_wired_mode_auto),
            context.getString(R.string.settings_wired_mode_tun),
            context.getString(R.string.settings_wired_mode_user_stack),
        )
        // An unknown stored mode gives -1, which is coerced to the first card.
        val selected = modes.indexOf(wired.mode).coerceAtLeast(0)
        // 自动档的说明里带出当前实际会落到的模式（有 VPN 授权 = 系统隧道，否则用户态栈）。
        val granted = VpnConsent.isGranted(context)
        // The auto card's note names the tunnel or the user-space stack, depending on
        // VpnConsent.isGranted at render time.
        val autoNote = context.getString(
            R.string.settings_wired_mode_note_auto,
            context.getString(if (granted) R.string.settings_wired_mode_tun else R.string.settings_wired_mode_user_stack),
        )
        // Each CardOption pairs a title with a note. The third argument is the hint shown for the
        // whole row.
        return cardChoiceRow(
            context,
            context.getString(R.string.settings_wired_mode),
            listOf(
                CardOption(context.getString(R.string.settings_wired_mode_auto), autoNote),
                CardOption(context.getString(R.string.settings_wired_mode_tun), context.getString(R.string.settings_wired_mode_note_tun)),
                CardOption(context.getString(R.string.settings_wired_mode_user_stack), context.getString(R.string.settings_wired_mode_note_user_stack)),
            ),
            selected,
            context.getString(R.string.settings_wired_mode_hint),
        ) { wired.mode = modes[it]; rebuild() }
    }

    /**
     * 无线网络模式：热点 / 直连 / 车机热点，卡片式；直连选中时带说明，
     * 车机热点选中时带凭据输入（见 [carHotspotFields]）。
     */
    private fun wirelessModeRow(wireless: WirelessPreferences, rebuild: () -> Unit): View {
        // carHotspot is checked first, so if both flags were set the car hotspot card (index 2)
        // would be shown as selected.
        val mode = when {
            wireless.carHotspot -> 2
            wireless.wifiDirect -> 1
            else -> 0
        }
        // Cards 1 and 2 carry an extra tag string as their third CardOption argument.
        return cardChoiceRow(
            context,
            context.getString(R.string.settings_wireless_mode),
            listOf(
                CardOption(
                    context.getString(R.string.settings_wireless_mode_hotspot),
                    context.getString(R.string.settings_wireless_mode_hotspot_text),
                ),
                CardOption(
                    context.getString(R.string.settings_wireless_mode_direct),
                    context.getString(R.string.settings_wireless_mode_direct_text),
                    context.getString(R.string.settings_tag_experimental),
                ),
                CardOption(
                    context.getString(R.string.settings_wireless_mode_car),
                    context.getString(R.string.settings_wireless_mode_car_text),
                    context.getString(R.string.settings_tag_experimental),
                ),
            ),
            mode,
            context.getString(R.string.settings_wireless_mode_hint),
            { index ->
                when (index) {
                    // Only the selected card's detail is built. Direct mode shows a note, car
                    // hotspot shows the credential fields, and hotspot mode shows nothing.
                    1 -> detailNote(context, context.getString(R.string.settings_wireless_mode_direct_note))
                    2 -> carHotspotFields(wireless, rebuild)
                    else -> null
                }
            },
        ) {
            // Both flags are recomputed from the index. Choosing 0 clears both, and this row never
            // leaves both true at once.
            wireless.wifiDirect = it == 1
            wireless.carHotspot = it == 2
            rebuild()
        }
    }

    /** 车机热点模式的详情：说明 + 热点名称/密码输入 + 5G 开关。 */
    private fun carHotspotFields(wireless: WirelessPreferences, rebuild: () -> Unit): View =
        column(context).apply {
            // The note comes first, then the name and password fields, then the save button and
            // the 5 GHz switch.
            addView(detailNote(context, context.getString(R.string.settings_wireless_mode_car_note)))
            // Both fields are prefilled from the stored values. A rebuild recreates them, which
            // discards any unsaved typing.
            val ssid = EditText(context).apply {
                hint = context.getString(R.string.settings_car_hotspot_name)
                setText(wireless.carHotspotName)
                inputType = InputType.TYPE_CLASS_TEXT
                setSingleLine(true)
                setTextColor(Palette.text)
                setHintTextColor(Palette.muted)
            }
            val password = EditText(context).apply {
                hint = context.getString(R.string.settings_car_hotspot_password)
                setText(wireless.carHotspotPassword)
                // The password variation masks the characters as they are typed.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setSingleLine(true)
                setTextColor(Palette.text)
                setHintTextColor(Palette.muted)
            }
            // The fields get 14 dp side margins, and the password field sits 6 dp below the name.
            addView(ssid, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(context, 14f); rightMargin = dp(context, 14f) })
            addView(password, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(context, 14f); rightMargin = dp(context, 14f); topMargin = dp(context, 6f) })
            addView(
                row(context).apply {
                    // The name is trimmed and the password is not. If either is empty, a toast is
                    // shown and nothing is stored.
                    addView(actionButton(context, context.getString(R.string.settings_car_hotspot_save)) {
                            val name = ssid.text.toString().trim()
                            val pass = password.text.toString()
                            if (name.isEmpty() || pass.isEmpty()) {
                                Toast.makeText(context, R.string.settings_car_hotspot_save, Toast.LENGTH_SHORT).show()
                            } else {
                                // Name and password are stored together, and rebuild then redraws
                                // the fields from the saved values.
                                wireless.carHotspotName = name
                                wireless.carHotspotPassword = pass
                                Toast.makeText(context, R.string.settings_car_hotspot_saved, Toast.LENGTH_SHORT).show()
                                rebuild()
                            }
                        })
                },
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(context, 14f); topMargin = dp(context, 8f) },
            )
            // The 5 GHz switch writes its preference directly and does not call rebuild.
            addView(
                switchRow(
                    context,
                    context.getString(R.string.settings_car_hotspot_5g), null,
                    wireless.carHotspotFiveGhz,
                ) { wireless.carHotspotFiveGhz = it },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 6f) },
            )
        }

    /**
     * 蓝牙地址行：当前生效值标注来源（系统属性/手录），手录框 + 保存/清除/读取按钮。
     * 保存前校格式（BluetoothAddressPolicy.normalize），坏格式不落盘。
     */
    private fun bluetoothAddressRow(
        settings: AppSettings,
        systemBluetoothAddress: String?,
        onReadCandidates: () -> List<BluetoothAddressCandidate>,
        rebuild: () -> Unit,
    ): View {
        // BluetoothAddressPolicy.choose takes the system address and the manual one and returns
        // both the address in effect and its source.
        val manual = settings.manualBluetoothAddress
        val source = BluetoothAddressPolicy.choose(systemBluetoothAddress, manual)
        // The address may be null. The row then shows the missing-value text in the warning
        // colour.
        val address = source.address
        return column(context).apply {
            addView(
                row(context).apply {
                    addView(column(context).apply {
                        addView(textView(context, context.getString(R.string.settings_bt), 15f))
                        addView(
                            textView(
                                context,
                                address ?: context.getString(R.string.settings_bt_value_missing),
                                14f,
                                if (address == null) Palette.warn else Palette.text,
                            ).apply { setPadding(0, dp(context, 2f), 0, 0) })
                    }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                },
            )
            // The source note names where the address in effect came from. The when covers every
            // BluetoothSource value.
            val sourceNote = when (source.source) {
                BluetoothSource.SYSTEM_PROPERTY -> context.getString(R.string.settings_bt_current_property, address ?: "")
                BluetoothSource.MANUAL -> context.getString(R.string.settings_bt_current_manual, address ?: "")
                BluetoothSource.UNAVAILABLE -> context.getString(R.string.settings_bt_current_unavailable)
            }
            addView(
                textView(context, sourceNote + "\n" + context.getString(R.string.settings_bt_hint), 12f, Palette.muted)
                    .apply { setPadding(0, dp(context, 4f), 0, 0) },
            )
            // The input is prefilled with the manual address. 17 characters is the length of six
            // colon-separated hex pairs such as AA:BB:CC:DD:EE:FF, and the cap-characters flag
            // asks the keyboard for upper case.
            val input = EditText(context).apply {
                hint = context.getString(R.string.settings_bt_manual_label)
                setText(manual ?: "")
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(17))
                setSingleLine(true)
                setTextColor(Palette.text)
                setHintTextColor(Palette.muted)
            }
            addView(input, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 8f) })
            addView(
                row(context).apply {
                    addView(
                        actionButton(context, context.getString(R.string.action_save)) {
                            // normalize returns null for text it rejects. A toast is shown in that
                            // case and nothing is stored.
                            val normalized = BluetoothAddressPolicy.normalize(input.text.toString())
                            if (normalized == null) {
                                Toast.makeText(context, R.string.settings_bt_invalid, Toast.LENGTH_SHORT).show()
                            } else {
                                // Only the normalized form is stored. The rebuild redraws the
                                // effective address and its source note from it.
                                settings.manualBluetoothAddress = normalized
                                rebuild()
                            }
                        },
                    )
                    addView(
                        actionButton(context, context.getString(R.string.action_clear)) {
                            // Clearing stores null, so the next render's choose call sees no
                            // manual value.
                            settings.manualBluetoothAddress = null
                            rebuild()
                        },
                        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                            .apply { leftMargin = dp(context, 12f) },
                    )
                    addView(
                        actionButton(context, context.getString(R.string.action_read_bt_address)) {
                            // onReadCandidates runs on the calling thread when the button is
                            // clicked. An empty result shows a long toast, and no dialog opens.
                            val candidates = onReadCandidates()
                            if (candidates.isEmpty()) {
                                Toast.makeText(context, R.string.settings_bt_read_not_found, Toast.LENGTH_LONG).show()
                            } else {
                                // showCandidates only fills the input field. The user still has to
                                // press Save to store the address.
                                showCandidates(candidates, input)
                            }
                        },
                        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                            .apply { leftMargin = dp(context, 12f) },
                    )
                },
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 8f) },
            )
            rowPadding(this, context)
        }
    }

    /** 接续手机行：点按钮打开点名接续选单。 */
    private fun reconnectPhoneRow(): View = settingsRow(
        context,
        context.getString(R.string.settings_reconnect_phone),
        context.getString(R.string.settings_reconnect_phone_hint),
        actionButton(context, context.getString(R.string.settings_reconnect_phone_value)) {
            // The dialog is built fresh on every click, so it always reflects the current list of
            // paired phones.
            showReconnectPhoneDialog()
        },
    )

    /** 点名接续的选单：点一台已保存的手机即连，或手动输入地址兜底。 */
    private fun showReconnectPhoneDialog() {
        // The layout is a hint, a scrolling list of saved phones, a manual-entry label and the
        // address input, placed in an AlertDialog.
        val layout = column(context)
        layout.addView(textView(context, context.getString(R.string.settings_reconnect_phone_dialog_hint), 13f, Palette.muted))
        // dialog is null until the dialog is created. dial reads it when a row is clicked, which
        // is after the assignment below.
        var dialog: AlertDialog? = null
        // 先关掉选单再发起接续。
        fun dial(address: String) {
            dialog?.dismiss()
            dialFromDialog(address)
        }
        // PairedPhones.list is read once, each time the dialog opens.
        val phones = PairedPhones.list(context)
        val list = column(context)
        // With no saved phones, a single warning line replaces the list, and manual entry remains
        // the only way to reconnect.
        if (phones.isEmpty()) {
            list.addView(
                textView(context, context.getString(R.string.settings_reconnect_phone_none), 13f, Palette.warn).apply {
                    setPadding(0, dp(context, 8f), 0, 0)
                },
            )
        } else {
            // Each row shows the name over the address, and a tap dials that stored address
            // without any validation.
            for (phone in phones) {
                list.addView(
                    textView(context, "${phone.name}\n${phone.address}", 14f).apply {
                        setPadding(dp(context, 4f), dp(context, 9f), dp(context, 4f), dp(context, 9f))
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { dial(phone.address) }
                    },
                )
            }
        }
        // Each phone is given 56 dp, plus 8 dp, up to a cap of 220 dp. For example, 2 phones give
        // 120 dp, while 4 phones would need 232 dp and are capped at 220 dp, so the list scrolls.
        val listHeight = if (phones.isEmpty()) {
            LinearLayout.LayoutParams.WRAP_CONTENT
        } else {
            minOf(dp(context, 220f), dp(context, 56f) * phones.size + dp(context, 8f))
        }
        layout.addView(ScrollView(context).apply {
            addView(list)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight)
        })
        layout.addView(
            textView(context, context.getString(R.string.settings_reconnect_phone_manual), 13f, Palette.muted).apply {
                setPadding(0, dp(context, 10f), 0, dp(context, 4f))
            },
        )
        // The manual input has the same 17-character cap and upper-case keyboard as the address
        // row, but starts empty.
        val input = EditText(context).apply {
            hint = context.getString(R.string.settings_bt_manual_label)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(17))
            setSingleLine(true)
            setTextColor(Palette.text)
            setHintTextColor(Palette.muted)
        }
        layout.addView(input)
        val builder = AlertDialog.Builder(context).setTitle(R.string.settings_reconnect_phone)
        layout.setPadding(dp(context, 16f), dp(context, 8f), dp(context, 16f), dp(context, 8f))
        // The positive button is created with a null listener, and its real handler is installed
        // once the dialog is shown.
        val created = builder.setView(layout)
            .setPositiveButton(R.string.settings_reconnect_phone_value, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Assigned after create() so that the dial closure can dismiss this dialog.
        dialog = created
        // 确定键自己处理点击：地址格式不对时提示并保留对话框。
        created.setOnShowListener {
            // getButton only returns a button after the dialog is shown, which is why the handler
            // is set in onShow. Replacing the click listener skips the automatic dismiss, so
            // invalid input leaves the dialog open.
            created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val normalized = BluetoothAddressPolicy.normalize(input.text.toString())
                if (normalized == null) {
                    Toast.makeText(context, R.string.settings_bt_invalid, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // dial dismisses the dialog first, then passes the normalized address on.
                dial(normalized)
            }
        }
        created.show()
    }

    /** 提示正在接续哪台手机，再交给外部接续回调。 */
    private fun dialFromDialog(address: String) {
        // PhoneLabel.of turns the address into the label shown in the toast. The reconnect
        // callback is invoked right after the toast is shown.
        Toast.makeText(
            context,
            context.getString(
                R.string.settings_reconnect_phone_dialing,
                PhoneLabel.of(context, address),
            ),
            Toast.LENGTH_LONG,
        ).show()
        reconnectPhoneAction(address)
    }

    /** 列出读取到的候选地址供核对，确定后把第一个可用的填进输入框。 */
    private fun showCandidates(candidates: List<BluetoothAddressCandidate>, input: EditText) {
        // Builds one line per candidate, with a different string for unusable ones. Each line
        // shows the address and its source.
        val message = candidates.joinToString("\n") { candidate ->
            context.getString(
                if (candidate.usable) R.string.settings_bt_candidate
                else R.string.settings_bt_candidate_unusable,
                candidate.address,
                candidate.source,
            )
        }
        // OK fills the input with the first usable candidate. If none is usable, the input is left
        // unchanged. Nothing is saved here.
        AlertDialog.Builder(context)
            .setTitle(R.string.settings_bt_read_verify)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                candidates.firstOrNull { it.usable }?.let { input.setText(it.address) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** 开机自启：开关、自动接续模式、静默启动、浮层授权、自启动设置入口与上次启动记录。 */
    private fun bootGroup(settings: AppSettings, rebuild: () -> Unit, compact: Boolean): View {
        // Boot state is read once per render, and each switch rebuilds after writing so the rows
        // that depend on it are redrawn.
        val rows = mutableListOf<View>()
        // bootOn is captured before the switches are built. It also decides whether the last boot
        // record is shown at the bottom.
        val bootOn = BootStart.isEnabled(context)
        val silent = BootStart.isSilent(context)
        val wireless = WirelessPreferences(context)
        // BootStart.setEnabled stores the change and the page is rebuilt.
        rows.add(switchRow(
            context,
            context.getString(R.string.settings_boot),
            context.getString(R.string.settings_boot_hint),
            bootOn,
        ) { BootStart.setEnabled(context, it); rebuild() })
        // The auto-connect card row shares the WirelessPreferences instance created above.
        rows.add(autoConnectModeRow(wireless, rebuild))
        // The silent-start switch writes through BootStart.setSilent, then rebuilds.
        rows.add(switchRow(
            context,
            context.getString(R.string.settings_boot_silent),
            context.getString(R.string.settings_boot_silent_hint),
            silent,
        ) { BootStart.setSilent(context, it); rebuild() })
        // 浮层授权：按 Android 版本判断是否需要，需要但未授权时给出设置入口。
        if (BootStartPolicy.overlayRequired(Build.VERSION.SDK_INT)) {
            // With the permission granted, only a short confirmation line is shown and no button
            // is added.
            if (BootStart.canDrawOverlays(context)) {
                rows.add(rowDescription(
                    context,
                    context.getString(R.string.settings_boot_overlay_granted),
                ))
            } else {
                rows.add(
                    settingsRow(
                        context,
                        context.getString(R.string.settings_boot_overlay_missing),
                        null,
                        actionButton(context, context.getString(R.string.settings_boot_open_app_settings)) {
                            // The overlay permission page is tried first, then the app details
                            // page.
                            openFirstAvailable(
                                listOf(BootStart.overlaySettingsIntent(context), BootStart.appDetailsIntent(context)))
                        },
                    ),
                )
            }
        } else {
            // On versions that do not need the overlay permission, the note includes
            // Build.VERSION.RELEASE.
            rows.add(rowDescription(
                context,
                context.getString(R.string.settings_boot_overlay_not_needed, Build.VERSION.RELEASE),
            ))
        }
        // 有比亚迪自启动设置页时优先打开，否则退到系统应用详情。
        BootStart.bydAutostartIntent(context)?.let { intent ->
            rows.add(settingsRow(
                context,
                context.getString(R.string.settings_boot_byd_title),
                context.getString(R.string.settings_boot_byd_note),
                actionButton(context, context.getString(R.string.settings_boot_open_byd)) {
                    // The intent from bydAutostartIntent is tried first, with the app details page
                    // as the second choice.
                    openFirstAvailable(listOf(intent, BootStart.appDetailsIntent(context)))
                },
            ))
        } ?: rows.add(settingsRow(
            context,
            context.getString(R.string.settings_boot_autostart_title),
            context.getString(R.string.settings_boot_autostart_note),
            actionButton(context, context.getString(R.string.settings_boot_open_app_settings)) {
                // When bydAutostartIntent returns null, this generic row opens only the app
                // details page.
                openFirstAvailable(listOf(BootStart.appDetailsIntent(context)))
            },
        ))
        // 上次开机结果：自启开着且有记录时显示。
        BootStart.lastRecord(context)?.takeIf { bootOn }?.let { record ->
            rows.add(rowDescription(context, lastBootText(record)))
        }
        // The boot group is titled with settings_boot_title and, like the others, passes
        // !railMode.
        return settingsGroup(context, context.getString(R.string.settings_boot_title), rows, !railMode)
    }

    /** 启动后自动接续模式：自动 / 客户端 / 信标 / 关闭，卡片式；自动档说明按本机是否支持 BLE 信标而定。 */
    private fun autoConnectModeRow(wireless: WirelessPreferences, rebuild: () -> Unit): View {
        // The selected card index maps through AutoConnectMode.entries, so the card order must
        // match that enum.
        val modes = AutoConnectMode.entries
        val selected = modes.indexOf(wireless.autoConnectMode).coerceAtLeast(0)
        val adapter = BluetoothStatus.adapter(context)
        // The auto card's note depends on whether BleBeacon reports Available for the current
        // adapter.
        val bleAvailable = BleBeacon.support(adapter) is BleBeacon.Support.Available
        val autoText = context.getString(
            if (bleAvailable) R.string.settings_auto_mode_auto_ble else R.string.settings_auto_mode_auto_client,
        )
        // Card order: auto, client, beacon, off.
        return cardChoiceRow(
            context,
            context.getString(R.string.settings_auto_mode),
            listOf(
                CardOption(context.getString(R.string.settings_auto_mode_auto), autoText),
                CardOption(context.getString(R.string.settings_auto_mode_client), context.getString(R.string.settings_auto_mode_client_text)),
                CardOption(context.getString(R.string.settings_auto_mode_beacon), context.getString(R.string.settings_auto_mode_beacon_text)),
                CardOption(context.getString(R.string.settings_auto_mode_off), context.getString(R.string.settings_auto_mode_off_text)),
            ),
            selected,
            context.getString(R.string.settings_auto_mode_hint),
            { index ->
                when (modes[index]) {
                    // The detail builder switches on the enum value rather than the raw index. OFF
                    // has no detail, so nothing is shown under it.
                    AutoConnectMode.CLIENT -> detailNote(context, context.getString(R.string.settings_auto_mode_client_note))
                    AutoConnectMode.BEACON -> detailNote(context, context.getString(R.string.settings_auto_mode_beacon_note))
                    AutoConnectMode.AUTO -> detailNote(context, context.getString(R.string.settings_auto_mode_auto_note))
                    AutoConnectMode.OFF -> null
                }
            },
        ) {
            // The mode is stored before the wireless controller is notified. The notification is
            // skipped if the application is not an OpenHcApp.
            wireless.autoConnectMode = modes[it]
            (context.applicationContext as? OpenHcApp)?.wireless?.onAutoConnectChanged()
            rebuild()
        }
    }

    /**
     * Joins the timestamp, the kind of boot and the outcome into one line using
     * settings_boot_last.
     */
    private fun lastBootText(record: BootRecord): String {
        // atMillis is formatted as a short date and time in the default locale.
        val time = DateFormat
            .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(record.atMillis))
        // When isFreshBoot rejects the record, the text shows whole minutes since boot, truncated.
        // For example, 185000 ms shows as 3.
        val replay = if (BootStartPolicy.isFreshBoot(record.sinceBootMillis)) {
            context.getString(R.string.settings_boot_fresh)
        } else {
            context.getString(R.string.settings_boot_resent, record.sinceBootMillis / 60000)
        }
        // Every BootOutcome maps to its own string. The when is exhaustive, so a new outcome needs
        // a branch here.
        val outcome = context.getString(
            when (record.outcome) {
                BootOutcome.PENDING -> R.string.settings_boot_outcome_pending
                BootOutcome.OPENED -> R.string.settings_boot_outcome_opened
                BootOutcome.COVERED -> R.string.settings_boot_outcome_covered
                BootOutcome.BLOCKED_NO_OVERLAY -> R.string.settings_boot_outcome_no_overlay
                BootOutcome.NOT_SHOWN -> R.string.settings_boot_outcome_not_shown
                BootOutcome.FAILED -> R.string.settings_boot_outcome_failed
                BootOutcome.SILENT_WIRED -> R.string.settings_boot_outcome_silent_wired
                BootOutcome.SILENT_WIRELESS -> R.string.settings_boot_outcome_silent_wireless
                BootOutcome.SILENT_STANDBY -> R.string.settings_boot_outcome_silent_standby
            },
        )
        return context.getString(R.string.settings_boot_last, time, replay, outcome)
    }

    /**
     * 依次尝试 [intents]，首个能打开的生效；全部失败则提示找不到设置页。
     * 非 Activity 上下文补 NEW_TASK 再打开。
     */
    private fun openFirstAvailable(intents: List<Intent>) {
        // Tries the intents in order and stops at the first one that starts.
        for (intent in intents) {
            try {
                // The flag is added to the caller's Intent object itself. Starting an activity
                // from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                // Returning here means later intents in the list are never tried once one
                // succeeds.
                return
            } catch (_: ActivityNotFoundException) {
                // 该入口不存在，试下一个。
            } catch (_: SecurityException) {
                // 组件不允许外部打开，试下一个。
            }
        }
        // Reached only when every intent threw one of the two caught exceptions. An empty list
        // also reaches it straight away.
        Toast.makeText(context, R.string.settings_boot_no_settings_page, Toast.LENGTH_LONG).show()
    }

    /**
     * Every row reads and writes one AudioPreferences instance, and rebuilds after a change.
     */
    private fun audioGroup(rebuild: () -> Unit, compact: Boolean): View {
        val prefs = AudioPreferences(context)
        val rows = mutableListOf<View>()
        // The master audio switch rebuilds after writing prefs.enabled.
        rows.add(switchRow(
            context,
            context.getString(R.string.settings_audio_enabled),
            context.getString(R.string.settings_audio_hint),
            prefs.enabled,
        ) { prefs.enabled = it; rebuild() })
        // 音频延迟档位：0 显示为“最小”，其余显示为加多少毫秒。
        val delayChoices = AudioPreferences.DELAY_CHOICES
        // A delay of 0 is labelled as the minimum, and other values as a plus in milliseconds. A
        // stored value not in DELAY_CHOICES highlights the first segment.
        rows.add(choiceRow(
            context.getString(R.string.settings_audio_delay),
            delayChoices.map {
                if (it == 0) context.getString(R.string.settings_audio_delay_min)
                else context.getString(R.string.settings_audio_delay_plus, it)
            },
            delayChoices.indexOf(prefs.delayMillis).coerceAtLeast(0),
            context.getString(R.string.settings_audio_delay_hint),
        ) { prefs.delayMillis = delayChoices[it]; rebuild() })
        // 导航与媒体各一行声道选择，0 = 自动，可行内试听。
        val lowLatency = prefs.lowLatency
        // The navigation and media rows share the lowLatency flag read above. Each writes its own
        // stream preference.
        rows.add(streamRow(
            title = context.getString(R.string.settings_audio_navigation_stream),
            description = context.getString(R.string.settings_audio_navigation_stream_hint),
            usage = AudioUsage.NAVIGATION,
            selected = prefs.navigationStream,
            lowLatency = lowLatency,
        ) { prefs.navigationStream = it; rebuild() })
        rows.add(streamRow(
            title = context.getString(R.string.settings_audio_media_stream),
            description = context.getString(R.string.settings_audio_media_stream_hint),
            usage = AudioUsage.MEDIA,
            selected = prefs.mediaStream,
            lowLatency = lowLatency,
        ) { prefs.mediaStream = it; rebuild() })
        // 已记为需回退的手机，每台一行，可单独重置。
        val fallbackRecords = prefs.pcmFallbacks().records.filter { it.useAac }
        // Only records with useAac set are listed. With none, a single description line is shown.
        if (fallbackRecords.isEmpty()) {
            rows.add(rowDescription(context, context.getString(R.string.settings_audio_fallback_none)))
        } else {
            fallbackRecords.forEach { record ->
                rows.add(
                    settingsRow(
                        context,
                        context.getString(R.string.settings_audio_fallback_title),
                        fallbackText(record),
                        actionButton(context, context.getString(R.string.settings_audio_fallback_reset)) {
                            /**
                             * Forgetting by key and rebuilding removes this phone's row.
                             */
                            prefs.forgetPcmFallback(record.key)
                            rebuild()
                        },
                    ),
                )
            }
        }
        return settingsGroup(context, context.getString(R.string.settings_audio), rows, !railMode)
    }

    /**
     * Formats one fallback phone line for the audio group.
     */
    private fun fallbackText(record: PcmPhoneRecord): String {
        // An unnamed record uses a fixed placeholder. Only the first 6 characters of the key are
        // shown, a missing lastFailure becomes an empty string, and the date has no time part.
        val name = record.name ?: context.getString(R.string.settings_audio_fallback_unnamed)
        val date = DateFormat.getDateInstance(DateFormat.SHORT)
            .format(Date(record.updatedAtMillis))
        return context.getString(
            R.string.settings_audio_fallback_item,
            name,
            record.key.take(6),
            record.lastFailure ?: "",
            date,
        )
    }

    /**
     * 单类声道卡片：标题 + 描述 + 行内“试听”，下方一行声道号选择（自动 / 1–20）。
     * 试听结果显示在标题行下方。
     */
    private fun streamRow(
        title: String,
        description: String,
        usage: AudioUsage,
        selected: Int,
        lowLatency: Boolean,
        onSelect: (Int) -> Unit,
    ): View {
        // Hidden until the first preview result arrives. The text view is created outside the row
        // so the preview callback can reach it.
        val previewResult = textView(context, "", 12f, Palette.muted).apply { visibility = View.GONE }
        return column(context).apply {
            addView(
                row(context).apply {
                    addView(
                        column(context).apply {
                            addView(textView(context, title, 15f))
                            addView(textView(context, description, 12f, Palette.muted).apply {
                                setPadding(0, dp(context, 2f), 0, 0)
                            })
                        },
                        LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
                    )
                    addView(
                        actionButton(context, context.getString(R.string.settings_audio_preview)) {
                            // selected is the value captured when the row was built. Choosing a
                            // new stream rebuilds the row, so preview always plays the stored
                            // choice.
                            AudioPreview.play(usage, selected, lowLatency) { result ->
                                AppLog.i(
                                    "OpenHC-Audio",
                                    "试听" + usage.label + "：声道 " + AudioStreamChoice.label(result.stream),
                                )
                                // The callback may arrive on any thread, so the view update is
                                // posted to the main looper.
                                Handler(Looper.getMainLooper()).post {
                                    previewResult.text = previewText(result)
                                    previewResult.visibility = View.VISIBLE
                                }
                            }
                        },
                        LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                            leftMargin = dp(context, 12f)
                        },
                    )
                },
            )
            addView(previewResult)
            // A horizontally scrolling strip of 21 chips: Auto for 0, then 1 to 20.
            addView(
                HorizontalScrollView(context).apply {
                    isHorizontalScrollBarEnabled = false
                    background = roundedBackground(context, Palette.segmentBackground, 8f)
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            setPadding(dp(context, 3f), dp(context, 3f), dp(context, 3f), dp(context, 3f))
                            (listOf(0) + (1..20)).forEach { index ->
                                val active = index == selected
                                // Chip 0 uses the Auto string, and the others show their number.
                                val label = if (index == 0) {
                                    context.getString(R.string.settings_audio_stream_auto)
                                } else {
                                    index.toString()
                                }
                                addView(
                                    textView(context, label, 13f, if (active) Palette.text else Palette.muted, active).apply {
                                        gravity = Gravity.CENTER
                                        setPadding(dp(context, 14f), dp(context, 7f), dp(context, 14f), dp(context, 7f))
                                        // Only the active chip gets the highlighted background and
                                        // bold text.
                                        if (active) background = roundedBackground(context, Palette.on, 6f)
                                        isClickable = true
                                        // The chip index is passed straight to onSelect, so 0
                                        // stores Auto.
                                        setOnClickListener { onSelect(index) }
                                    },
                                    LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                                        rightMargin = dp(context, 2f)
                                    },
                                )
                            }
                        },
                    )
                },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 8f) },
            )
            rowPadding(this, context)
        }
    }

    /**
     * The checks run in order: an error wins, then a rejected stream, then stream 0 as Auto, and
     * otherwise the stream number is shown.
     */
    private fun previewText(result: AudioPreview.Result): String = when {
        result.error != null -> context.getString(R.string.settings_audio_preview_failed, result.error)
        result.streamRejected ->
            context.getString(R.string.settings_audio_preview_rejected, result.stream)
        result.stream == 0 ->
            context.getString(R.string.settings_audio_preview_auto)
        else -> context.getString(R.string.settings_audio_preview_stream, result.stream)
    }

    /**
     * Six rows: the log switch, open, export, save-as, share, Bluetooth self-test and clear.
     */
    private fun diagnosticGroup(): View = settingsGroup(
        context,
        context.getString(R.string.settings_group_diagnostic),
        listOf(
            switchRow(
                context,
                context.getString(R.string.settings_log_enabled),
                context.getString(R.string.settings_log_enabled_hint),
                DiagnosticLog.isEnabled,
            ) {
                // The switch keeps three values in step: the DiagnosticLog flag, the DiagLog flag
                // and the stored setting, all written before the rebuild.
                DiagnosticLog.isEnabled = it
                DiagLog.isEnabled = it
                AppSettings(context).diagnosticLogEnabled = it
                rebuild()
            },
            settingsRow(
                context,
                context.getString(R.string.settings_log_open),
                context.getString(R.string.settings_log_summary),
                actionButton(context, context.getString(R.string.settings_log_open)) { openDiagnosticLog() },
            ),
            settingsRow(
                context,
                context.getString(R.string.settings_log_export),
                context.getString(R.string.settings_log_export_summary),
                actionButton(context, context.getString(R.string.settings_log_export)) { exportDiagnosticLog() },
            ),
            // 另存为：能用系统目录选择器时用它，否则说明改为回退方案。
            settingsRow(
                context,
                context.getString(R.string.settings_log_save_as),
                if (LogExport.canSaveToChosenFolder(context))
                    context.getString(R.string.settings_log_save_as_summary)
                else
                    context.getString(R.string.settings_log_save_as_fallback_summary),
                actionButton(context, context.getString(R.string.settings_log_save_as)) { saveLogToChosenFolder() },
            ),
            settingsRow(
                context,
                context.getString(R.string.log_share),
                context.getString(R.string.log_share_subject),
                actionButton(context, context.getString(R.string.log_share)) { LogExport.share(context) },
            ),
            settingsRow(
                context,
                context.getString(R.string.settings_bluetooth_test),
                context.getString(R.string.settings_bluetooth_test_summary),
                actionButton(context, context.getString(R.string.settings_bluetooth_test)) {
                    // The self-test runs on a background thread, so the click handler returns at
                    // once.
                    runBluetoothTest()
                },
            ),
            settingsRow(
                context,
                context.getString(R.string.settings_log_clear),
                context.getString(R.string.settings_log_clear_summary),
                actionButton(context, context.getString(R.string.settings_log_clear)) { clearDiagnosticLog() },
            ),
        ),
        !railMode,
    )

    /** 清空诊断日志，并提示清掉了多少 KB（原本为空时另行提示）。 */
    private fun clearDiagnosticLog() {
        // The size is read before clearing. A missing file counts as 0 bytes.
        val beforeBytes = DiagnosticLog.file()?.length() ?: 0L
        DiagnosticLog.clear()
        // Sizes are reported in whole KB by integer division. For example, 1500 bytes shows as 1,
        // and 900 bytes shows as 0 while still using the cleared message.
        val message = if (beforeBytes <= 0L) {
            context.getString(R.string.settings_log_clear_empty)
        } else {
            context.getString(R.string.settings_log_cleared, beforeBytes / 1024)
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /** 蓝牙自检：在子线程跑，结果记入日志并在主线程弹窗展示。 */
    private fun runBluetoothTest() {
        // The handler is bound to the main looper, so the dialog can be shown from the worker
        // thread's result.
        val main = Handler(Looper.getMainLooper())
        Toast.makeText(context, R.string.settings_bluetooth_test_running, Toast.LENGTH_SHORT).show()
        // A named plain thread runs RfcommListeners.selfTest away from the UI thread.
        Thread({
            // Any Exception is turned into text, so a failure still produces a dialog and a log
            // line.
            val result = try {
                RfcommListeners.selfTest(context)
            } catch (e: Exception) {
                "自检出错：${e.javaClass.simpleName}：${e.message}"
            }
            // The result is logged before the dialog is posted, so it is recorded even if the
            // dialog never shows.
            DiagnosticLog.log("OpenHC-Wireless", "蓝牙自检：$result")
            // The dialog is posted to the main thread because it cannot be built on the worker.
            main.post {
                AlertDialog.Builder(context)
                    .setTitle(R.string.settings_bluetooth_test)
                    .setMessage(result)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }, "OpenHC-BluetoothTest").start()
    }

    /** 导出诊断日志到默认目录，结果用 Toast 提示。 */
    private fun exportDiagnosticLog() {
        // The result string from saveToLegacyDir is shown as is, in a long toast.
        val result = LogExport.saveToLegacyDir(context)
        Toast.makeText(context, result, Toast.LENGTH_LONG).show()
    }

    /** 用系统目录选择器保存；打不开选择器时改为从可写存储卷里挑。 */
    private fun saveLogToChosenFolder() {
        // The fallback runs when the context is not an Activity or when launchSave returns false.
        val activity = context as? Activity
        if (activity != null && LogExport.launchSave(activity)) return
        chooseFolderAndSave()
    }

    /** 列出可写存储卷让用户挑一个保存；没有可选卷时提示不可用。 */
    private fun chooseFolderAndSave() {
        // An empty volume list shows a toast and returns, so no empty dialog is shown.
        val volumes = LogExport.writableVolumes(context)
        if (volumes.isEmpty()) {
            Toast.makeText(context, R.string.settings_log_save_as_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // Each entry shows the volume label above its absolute path.
        val labels = volumes.map { "${it.label}\n${it.dir.absolutePath}" }.toTypedArray()
        // which indexes volumes in the same order as labels.
        AlertDialog.Builder(context)
            .setTitle(R.string.settings_log_save_as)
            .setItems(labels) { _, which ->
                Toast.makeText(context, LogExport.saveToVolume(context, volumes[which]), Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Shows the log in a scrollable monospace dialog, with an Export shortcut as the neutral
     * button.
     */
    private fun openDiagnosticLog() {
        // If reading fails, the exception message, or else its class name, is shown in place of
        // the log.
        val content = try {
            DiagnosticLog.read()
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
        val body = ScrollView(context).apply {
            setPadding(dp(context, 12f), dp(context, 8f), dp(context, 12f), dp(context, 8f))
            addView(
                textView(context, content, 11f, Palette.text).apply {
                    // Monospace text that can be selected, so log lines keep their alignment and
                    // can be copied.
                    typeface = Typeface.MONOSPACE
                    setTextIsSelectable(true)
                },
            )
        }
        // The message shows where the log is stored, and the body holds its contents.
        AlertDialog.Builder(context)
            .setTitle(R.string.settings_log_open)
            .setMessage(context.getString(R.string.settings_log_path, DiagnosticLog.location()))
            .setView(body)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.log_export) { _, _ -> exportDiagnosticLog() }
            .show()
    }

    /** BLE 配对入口：缺权限且在 Activity 里时先申请，授权回调后再开对话框。 */
    private fun openLePairingDialog() {
        // The required permissions depend on SDK_INT, and only those not yet granted are
        // requested.
        val missing = LePairingRules.requiredPermissions(Build.VERSION.SDK_INT)
            .filter { !Compat.granted(context, it) }
        val activity = context as? Activity
        // A permission request needs an Activity. Without one the dialog opens straight away, even
        // if permissions are missing.
        if (missing.isNotEmpty() && activity != null) {
            Compat.requestPermissions(activity, missing.toTypedArray(), REQ_LE_PAIRING)
            // The flag makes onPermissionResult open the dialog once the host passes the result
            // back.
            pendingLePairing = true
            return
        }
        showLePairingDialog()
    }

    /**
     * BLE 配对对话框：展示 [LePairingSession] 的阶段（准备 → 广播中 → 配对中 → 完成/失败）。
     * 取消 / 关闭对话框即停。
     */
    fun showLePairingDialog() {
        // Each call creates a new LePairingSession. It is closed through the buttons or when the
        // dialog is dismissed.
        val session = LePairingSession(context)
        val message = textView(context, context.getString(R.string.le_pair_preparing), 15f)
        // setCancelable(false) stops Back and outside taps from closing the dialog, so only the
        // two buttons close it. A button tap calls close and then the dismiss listener calls close
        // again.
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.le_pair_title)
            .setView(ScrollView(context).apply {
                setPadding(dp(context, 16f), dp(context, 8f), dp(context, 16f), dp(context, 8f))
                addView(message)
            })
            .setNegativeButton(R.string.le_pair_cancel) { _, _ -> session.close("对话框关了") }
            .setPositiveButton(R.string.le_pair_done) { _, _ -> session.close("对话框关了") }
            .setCancelable(false)
            .create()
        // Collection runs on the main dispatcher, so message.text can be set directly from each
        // status.
        val collector = CoroutineScope(Dispatchers.Main).launch {
            session.status.collect { status -> message.text = pairingMessage(status) }
        }
        dialog.setOnDismissListener {
            collector.cancel()
            session.close("对话框关了")
        }
        // The session starts before the dialog is shown. The collector launched above picks up its
        // status changes.
        session.start()
        dialog.show()
    }

    /** 把阶段机的状态映射成给人看的文案。 */
    private fun pairingMessage(status: LePairingStatus): String {
        // The reason fallback is used only by the GATT and generic advertising failure texts.
        val reason = status.detail ?: context.getString(R.string.le_pair_reason_unknown)
        return when (status.stage) {
            LePairingStage.PREPARING -> context.getString(R.string.le_pair_preparing)
            // The advertising and bond-failed texts insert the fixed name OpenHC-Pair.
            LePairingStage.ADVERTISING -> context.getString(R.string.le_pair_advertising, "OpenHC-Pair")
            LePairingStage.BONDING -> context.getString(R.string.le_pair_bonding)
            LePairingStage.PAIRED -> context.getString(R.string.le_pair_paired)
            LePairingStage.BOND_FAILED -> context.getString(R.string.le_pair_bond_failed, "OpenHC-Pair")
            LePairingStage.EXPIRED -> context.getString(R.string.le_pair_expired)
            // A FAILED status with no failure value is shown with the generic advertising text.
            LePairingStage.FAILED -> when (status.failure) {
                LePairingFailure.NO_BLUETOOTH -> context.getString(R.string.le_pair_failed_no_bluetooth)
                LePairingFailure.BLUETOOTH_OFF -> context.getString(R.string.le_pair_failed_bluetooth_off)
                LePairingFailure.PERMISSIONS -> context.getString(R.string.le_pair_failed_permissions)
                LePairingFailure.NAME_UNKNOWN -> context.getString(R.string.le_pair_failed_name_unknown, "OpenHC-Pair")
                LePairingFailure.NAME_NOT_SAVED -> context.getString(R.string.le_pair_failed_name_not_saved)
                LePairingFailure.RENAME_REFUSED -> context.getString(R.string.le_pair_failed_rename)
                LePairingFailure.GATT -> context.getString(R.string.le_pair_failed_gatt, reason)
                LePairingFailure.ADVERTISING_UNSUPPORTED -> context.getString(R.string.le_pair_failed_unsupported)
                LePairingFailure.ADVERTISING_BUSY -> context.getString(R.string.le_pair_failed_busy)
                LePairingFailure.ADVERTISING, null -> context.getString(R.string.le_pair_failed_advertising, reason)
            }
        }
    }

    /** 权限回调：之前因申请权限而挂起的配对，此时打开对话框。 */
    fun onPermissionResult() {
        // The flag is cleared first, so a repeated callback does not open a second dialog. The
        // dialog opens whether or not the permissions were granted.
        if (pendingLePairing) {
            pendingLePairing = false
            showLePairingDialog()
        }
    }

    /**
     * Set only by openLePairingDialog when it has sent a permission request.
     */
    private var pendingLePairing = false
    companion object {
        /**
         * The request code passed to Compat.requestPermissions. It is public, so code outside this
         * class can compare against it.
         */
        const val REQ_LE_PAIRING = 2001
    }

}
