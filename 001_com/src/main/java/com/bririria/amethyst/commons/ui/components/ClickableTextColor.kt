/*
 * Wraps Text with a colour and a click handler. The clickable modifier is appended after the
 * caller's modifier.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

/** [displayText] in [color], running [onClick] when tapped. */
@Composable
fun ClickableTextColor(
    displayText: String,
    onClick: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // By default there is no line limit and overflowing text is clipped.
    Text(
        text = displayText,
        color = color,
        maxLines = maxLines,
        overflow = overflow,
        modifier = modifier.clickable(onClick = onClick),
    )
}
