/*
 * Builds the audio settings screen section from values held in AudioPreferences, and writes every
 * change straight back to them. AudioSettingsSection reads each setting once into Compose state,
 * and each callback updates both that state and the preference, so the screen and storage stay in
 * step. StreamRow adds a try-listen button that calls AudioPreview.play and turns the result into
 * a note through previewNote. Results are handed back to the main looper before any state changes.
 * StreamChips draws the selectable stream numbers, and FallbackRow lists one remembered fallback
 * record with a reset action.
 */
package io.github.zalroza.openhc.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.platform.log.Log
import io.github.zalroza.openhc.platform.media.AudioPreview
import io.github.zalroza.openhc.platform.media.AudioStreamChoice
import io.github.zalroza.openhc.platform.media.AudioUsage
import io.github.zalroza.openhc.settings.AudioPreferences
import io.github.zalroza.openhc.settings.PcmPhoneRecord
import java.text.DateFormat
import java.util.Date

/**
 * Audio settings group: the audio switch, a delay choice, and a stream pick for navigation and for
 * media — each with a chip row of numbered choices and a try-listen button — followed by the
 * remembered PCM fallbacks, each with a reset. Read and written straight from [AudioPreferences].
 */
private const val PREVIEW_TAG = "OpenHC-Audio"

/** Width of one stream choice chip. */
private val CHIP_WIDTH = 52.dp

@Composable
fun AudioSettingsSection() {
    val context = LocalContext.current
    // Keyed on the context, so a new context builds a fresh AudioPreferences instead of reusing
    // one bound to the old context.
    val prefs = remember(context) { AudioPreferences(context) }
    // These states are seeded from the preferences only on first composition; afterwards they
    // change only through the callbacks below, which also write the preference.
    var enabled by remember { mutableStateOf(prefs.enabled) }
    var delay by remember { mutableIntStateOf(prefs.delayMillis) }
    var navigation by remember { mutableIntStateOf(prefs.navigationStream) }
    var media by remember { mutableIntStateOf(prefs.mediaStream) }
    // Only the fallback records that use AAC are listed.
    var pcmFallbacks by remember { mutableStateOf(prefs.pcmFallbacks().records.filter { it.useAac }) }

    SettingsGroup(stringResource(R.string.settings_audio)) {
        SwitchRow(
            title = stringResource(R.string.settings_audio_enabled),
            checked = enabled,
            hint = stringResource(R.string.settings_audio_hint),
            summary = stringResource(R.string.settings_audio_enabled_summary),
        ) { enabled = it; prefs.enabled = it }

        // If the stored delay is not one of DELAY_CHOICES, indexOf returns -1 and that -1 is
        // passed to ChoiceRow as the selection.
        val delayChoices = AudioPreferences.DELAY_CHOICES
        // A choice of 0 gets its own minimum label; any other value is formatted into the plus
        // label with its millisecond count.
        ChoiceRow(
            title = stringResource(R.string.settings_audio_delay),
            options = delayChoices.map { ms ->
                if (ms == 0) stringResource(R.string.settings_audio_delay_min)
                else stringResource(R.string.settings_audio_delay_plus, ms)
            },
            selected = delayChoices.indexOf(delay),
            hint = stringResource(R.string.settings_audio_delay_hint),
            summary = stringResource(R.string.settings_audio_delay_summary),
        ) { index -> delay = delayChoices[index]; prefs.delayMillis = delayChoices[index] }

        StreamRow(
            title = stringResource(R.string.settings_audio_navigation_stream),
            summary = stringResource(R.string.settings_audio_navigation_stream_summary),
            description = stringResource(R.string.settings_audio_navigation_stream_hint),
            usage = AudioUsage.NAVIGATION,
            selected = navigation,
            lowLatency = prefs.lowLatency,
        ) { navigation = it; prefs.navigationStream = it }

        StreamRow(
            title = stringResource(R.string.settings_audio_media_stream),
            summary = stringResource(R.string.settings_audio_media_stream_summary),
            description = stringResource(R.string.settings_audio_media_stream_hint),
            usage = AudioUsage.MEDIA,
            selected = media,
            lowLatency = prefs.lowLatency,
        ) { media = it; prefs.mediaStream = it }

        GroupRow {
            RowHeader(
                title = stringResource(R.string.settings_audio_fallback_title),
                hint = stringResource(R.string.settings_audio_fallback_help),
            )
            if (pcmFallbacks.isEmpty()) {
                RowDescription(
                    stringResource(R.string.settings_audio_fallback_none),
                    Modifier.padding(top = 2.dp),
                )
            } else {
                pcmFallbacks.forEach { record ->
                    FallbackRow(record) {
                        /**
                         * After the record is removed, the list is read again from the preferences
                         * with the same AAC filter. Assigning it to the state recomposes the
                         * group, so the row disappears, and the empty message shows once none are
                         * left.
                         */
                        prefs.forgetPcmFallback(record.key)
                        pcmFallbacks = prefs.pcmFallbacks().records.filter { it.useAac }
                    }
                }
            }
        }
    }
}

@Composable
private fun FallbackRow(record: PcmPhoneRecord, onReset: () -> Unit) {
    // A record with no name shows the localized unnamed label instead.
    val name = record.name ?: stringResource(R.string.settings_audio_fallback_unnamed)
    // Formats updatedAtMillis as a short date in the default locale, rebuilt on each composition.
    val date = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(record.updatedAtMillis))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first six characters of the key are shown, or the whole key if it is shorter. A
        // null lastFailure becomes an empty string in the formatted text.
        RowDescription(
            stringResource(
                R.string.settings_audio_fallback_item,
                name,
                record.key.take(6),
                record.lastFailure.orEmpty(),
                date,
            ),
            modifier = Modifier.weight(1f),
            color = Palette.text,
        )
        Spacer(Modifier.width(12.dp))
        ActionButton(stringResource(R.string.settings_audio_fallback_reset), onClick = onReset)
    }
}

/** A stream pick for [usage]: header with any preview note, a try-listen button, and the chip row. */
@Composable
private fun StreamRow(
    title: String,
    summary: String,
    description: String,
    usage: AudioUsage,
    selected: Int,
    lowLatency: Boolean,
    onSelect: (Int) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so one main-thread handler serves every preview started from this row.
    val main = remember { Handler(Looper.getMainLooper()) }
    var previewing by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<PreviewNote?>(null) }
    // Compact layouts use 8 dp between the header row and the chips; otherwise 10 dp.
    GroupRow(spacing = if (LocalCompact.current) 8.dp else 10.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                RowHeader(title = title, summary = summary, hint = description)
                note?.let { RowNote(it.text, it.warn) }
            }
            Spacer(Modifier.width(12.dp))
            // While a preview runs, the label switches to the playing text and the button is
            // disabled, so only one preview per row is in flight. Each click clears the old note
            // and plays the currently selected stream with the stored low-latency flag.
            ActionButton(
                stringResource(
                    if (previewing) R.string.settings_audio_preview_playing
                    else R.string.settings_audio_preview,
                ),
                onClick = {
                    previewing = true
                    note = null
                    AudioPreview.play(usage, selected, lowLatency) { result ->
                        Log.i(
                            PREVIEW_TAG,
                            "试听${usage.label}：声道 ${AudioStreamChoice.label(result.stream)}，" +
                                result.route.ifEmpty { "按用途建" }.let {
                                    // The log line carries the route, or a fixed fallback text
                                    // when the route is empty, with the error text appended only
                                    // when the result has one.
                                    result.error?.let { e -> "$it；放不出来：$e" } ?: it
                                },
                        )
                        // The result may arrive off the main thread; state is updated on it.
                        main.post {
                            // Clearing the flag re-enables the button, and the note is rebuilt
                            // from this result.
                            previewing = false
                            note = previewNote(context, result)
                        }
                    }
                },
                enabled = !previewing,
            )
        }
        // Picking a chip drops any note from an earlier preview, since that note described a
        // different stream, and then forwards the pick to the caller.
        StreamChips(selected) { note = null; onSelect(it) }
    }
}

/**
 * The checks run in order, so an error outranks a rejection. A result with both an error and
 * streamRejected shows the failed note. Only these first two cases mark the note as a warning.
 */
private fun previewNote(context: Context, result: AudioPreview.Result): PreviewNote = when {
    result.error != null -> PreviewNote(
        context.getString(R.string.settings_audio_preview_failed, result.error),
        true,
    )
    result.streamRejected -> PreviewNote(
        context.getString(R.string.settings_audio_preview_rejected, result.stream),
        true,
    )
    // AUTO gets its own plain note; any other stream number is formatted into the stream note.
    result.stream == AudioStreamChoice.AUTO -> PreviewNote(context.getString(R.string.settings_audio_preview_auto), false)
    else -> PreviewNote(context.getString(R.string.settings_audio_preview_stream, result.stream), false)
}

/** The 1–20 numbered choices as one horizontally-scrolling row, 0 ("auto") leading. */
@Composable
private fun StreamChips(selected: Int, onSelect: (Int) -> Unit) {
    val compact = LocalCompact.current
    // Only a window of the 21 is composed at a time; the row starts scrolled near the pick.
    val options = remember { listOf(AudioStreamChoice.AUTO) + (AudioStreamChoice.MIN..AudioStreamChoice.MAX) }
    // The first visible item is the selection's index minus two, floored at 0. A pick at index 5
    // opens with index 3 first, so two chips lead it. An unknown pick gives -1, then -3, then 0.
    // The state is remembered, so this applies only when the row is first composed.
    val state = rememberLazyListState(
        (options.indexOf(selected) - 2).coerceAtLeast(0),
    )
    val auto = stringResource(R.string.settings_audio_stream_auto)
    LazyRow(
        state = state,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Palette.segmentBackground)
            .padding(3.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        items(options) { option ->
            val isSelected = option == selected
            // Each chip is selectable with the radio-button role inside the selectable group,
            // which lets accessibility services treat the row as a single choice. The selected
            // chip gets the accent background.
            Box(
                modifier = Modifier
                    .width(CHIP_WIDTH)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isSelected) Palette.on else Color.Transparent)
                    .selectable(isSelected, role = Role.RadioButton) { onSelect(option) }
                    .padding(vertical = if (compact) 5.dp else 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                // AUTO shows the localized auto label, and every other option shows its number.
                // Bold text and the accent text color mark the selection.
                Text(
                    text = if (option == AudioStreamChoice.AUTO) auto else option.toString(),
                    color = if (isSelected) Palette.onAccent else Palette.text2,
                    maxLines = 1,
                    style = UiType.option(compact).copy(
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}
