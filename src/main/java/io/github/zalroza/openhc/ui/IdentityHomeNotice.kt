/*
 * Turns the identity loader's result into home-screen output: a warning card when the identity is
 * missing or invalid, a footer line naming the host model once it loads, and a way to strip
 * identity notices from the connection state.
 */
package io.github.zalroza.openhc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.zalroza.openhc.R
import io.github.zalroza.openhc.IdentityLoader
import io.github.zalroza.openhc.connection.ConnectionUiState
import io.github.zalroza.openhc.connection.Notice

/**
 * Alpha for the warning card's fill. At 0.16 the card gets a faint amber wash, and the title drawn
 * in full Palette.warn stays readable on it.
 */
private const val PROMPT_TINT = 0.16f

/**
 * Shows a warning card explaining why the identity bundle can't be used;
 * renders nothing once the identity is loaded.
 */
@Composable
fun IdentityHomeNotice(result: IdentityLoader.Result, modifier: Modifier = Modifier) {
    if (result is IdentityLoader.Result.Loaded) return
    // The when over the sealed result must still list the Loaded case to stay exhaustive, even
    // though the check above has already returned for it; Invalid fills its reason into the
    // string's format argument.
    val message = when (result) {
        IdentityLoader.Result.Missing -> stringResource(R.string.home_identity_missing)
        is IdentityLoader.Result.Invalid -> stringResource(R.string.home_identity_invalid, result.reason)
        is IdentityLoader.Result.Loaded -> return
    }
    // The card fill uses the warning color at low alpha, while the title below keeps it at full
    // strength.
    CardBox(modifier = modifier.fillMaxWidth(), color = Palette.warn.copy(alpha = PROMPT_TINT)) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.home_identity_title),
                color = Palette.warn,
                style = UiType.status,
            )
            Text(
                text = message,
                modifier = Modifier.padding(top = 4.dp),
                color = Palette.text,
                style = UiType.hint,
            )
        }
    }
}

@Composable
fun identityFooterLine(identity: IdentityLoader.Result): String? =
    (identity as? IdentityLoader.Result.Loaded)?.let {
        // Missing or Invalid results yield null, so a caller can leave the footer out entirely.
        stringResource(R.string.home_identity_model, it.assets.host.fullModel)
    }

/**
 * Clears only identity notices and keeps any other notice; when nothing is cleared, the same
 * instance is returned rather than a copy.
 */
fun ConnectionUiState.withoutIdentityNotice(): ConnectionUiState = when (notice) {
    Notice.IdentityMissing, is Notice.IdentityInvalid -> copy(notice = null)
    else -> this
}
