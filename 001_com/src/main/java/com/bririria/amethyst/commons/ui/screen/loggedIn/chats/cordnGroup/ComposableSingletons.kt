/*
 * Defines each icon, label and title row of the Cordn group chat screen as a @Composable lambda
 * held in a top-level val. Each val is initialized once, so every caller gets the same lambda
 * instance and no new lambda is built per recomposition. The blocks share no state. Their text
 * comes from stringRes lookups and their colors and text styles from MaterialTheme at composition
 * time, so they follow the current locale and theme.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.cancel
import com.bririria.amethyst.commons.resources.cordn_action_unpin
import com.bririria.amethyst.commons.resources.cordn_group_info
import com.bririria.amethyst.commons.resources.cordn_pinned_next
import com.bririria.amethyst.commons.resources.cordn_pinned_previous
import com.bririria.amethyst.commons.resources.cordn_pinned_show_all
import com.bririria.amethyst.commons.resources.cordn_pinned_title
import com.bririria.amethyst.commons.resources.cordn_voice_record
import com.bririria.amethyst.commons.resources.cordn_voice_stop
import com.bririria.amethyst.commons.resources.back
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.ui.theme.placeholderText

/*
 * Stateless composable lambdas for the Cordn group chat screen: toolbar
 * icons, pinned-message banner controls and text button labels.
 */

internal val closeIconLambda: @Composable () -> Unit =
    @Composable {
        // The close icon has no size modifier, so it keeps the Icon's default size. Its
        // accessibility label reuses the generic cancel string.
        Icon(
            symbol = MaterialSymbols.close,
            contentDescription = stringRes(Res.string.cancel),
        )
    }

/**
 * The previous, next and show-all controls for pinned messages all use 18 dp icons, smaller than
 * the unsized toolbar icons below. The AutoMirrored symbols flip horizontally in right-to-left
 * layouts.
 */
internal val previousIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.keyboardArrowLeft,
            contentDescription = stringRes(Res.string.cordn_pinned_previous),
            modifier = Modifier.size(18.dp),
        )
    }

internal val nextIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.keyboardArrowRight,
            contentDescription = stringRes(Res.string.cordn_pinned_next),
            modifier = Modifier.size(18.dp),
        )
    }

internal val showAllIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.list,
            contentDescription = stringRes(Res.string.cordn_pinned_show_all),
            modifier = Modifier.size(18.dp),
        )
    }

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, so this can be passed
 * straight in as button content. The body never uses the scope.
 */
internal val cancelTextButtonLambda: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringRes(Res.string.cancel))
    }

internal val pinnedTitleRowLambda: @Composable () -> Unit =
    @Composable {
        // Vertical centering keeps the 18 dp pin icon aligned with the title text. The text's 8 dp
        // start padding is the only spacing between them.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The null description marks the pin as decorative, so accessibility services read
            // only the title text beside it.
            Icon(
                symbol = MaterialSymbols.pushPin,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = stringRes(Res.string.cordn_pinned_title),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }

internal val unpinTextLambda: @Composable RowScope.() -> Unit =
    @Composable {
        // This uses the labelSmall style, the same style as cancelTextLabelLambda.
        Text(
            text = stringRes(Res.string.cordn_action_unpin),
            style = MaterialTheme.typography.labelSmall,
        )
    }

/**
 * This differs from cancelTextButtonLambda only by the labelSmall style. That one inherits
 * whatever text style its container provides.
 */
internal val cancelTextLabelLambda: @Composable RowScope.() -> Unit =
    @Composable {
        Text(
            text = stringRes(Res.string.cancel),
            style = MaterialTheme.typography.labelSmall,
        )
    }

internal val backIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.AutoMirrored.arrowBack,
            contentDescription = stringRes(Res.string.back),
        )
    }

internal val groupInfoIconLambda: @Composable () -> Unit =
    @Composable {
        Icon(
            symbol = MaterialSymbols.groupAdd,
            contentDescription = stringRes(Res.string.cordn_group_info),
        )
    }

internal val voiceRecordIconLambda: @Composable () -> Unit =
    @Composable {
        // This shows the same mic symbol, label and tint as the idle state of recordingIconLambda.
        Icon(
            symbol = MaterialSymbols.mic,
            contentDescription = stringRes(Res.string.cordn_voice_record),
            tint = MaterialTheme.colorScheme.placeholderText,
        )
    }

/**
 * The output depends only on the first argument. For example, true gives the stop symbol, the stop
 * label and the error tint, while false gives the mic, the record label and the placeholder tint.
 */
internal val recordingIconLambda: @Composable (Boolean, Int, () -> Unit) -> Unit =
    { isRecording, _, _ ->
        val icon = if (isRecording) MaterialSymbols.stop else MaterialSymbols.mic
        val label =
            stringRes(
                if (isRecording) Res.string.cordn_voice_stop else Res.string.cordn_voice_record,
            )
        val tint =
            if (isRecording) {
                // The error color marks an active recording.
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.placeholderText
            }
        Icon(symbol = icon, contentDescription = label, tint = tint)
    }
