/*
 * Wraps caller-supplied content in a Material 3 tooltip box whose plain tooltip shows the given
 * text. The content itself is drawn unchanged, and the box decides when the tooltip appears.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable

/** Shows [text] in a plain tooltip while the pointer rests on [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HoverTooltip(
    text: String,
    content: @Composable () -> Unit,
) {
    // The position provider and tooltip state are remembered per call site, so each wrapped
    // element keeps its own tooltip state across recompositions.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(text) } },
        state = rememberTooltipState(),
    ) {
        content()
    }
}
