/*
 * Renders a shell command as a rounded, tinted inset row with a colored "$ " prompt, the text in
 * monospace, and a copy icon button. The visible text comes from display, which defaults to
 * command, but the button writes command to the clipboard. A click launches a coroutine that sets
 * the clipboard text first and then shows a notice with the localized copied message.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.copied_to_clipboard
import com.bririria.amethyst.commons.resources.copy_to_clipboard
import com.bririria.amethyst.commons.ui.components.util.setText
import com.bririria.amethyst.commons.ui.loadStringRes

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

private val InsetShape = RoundedCornerShape(12.dp)

/**
 * Merged onto bodySmall instead of replacing it, so only the font family changes and the size
 * still comes from the theme.
 */
private val Mono = TextStyle(fontFamily = FontFamily.Monospace)

/**
 * Inset display of a shell command with a copy button.
 */
@Composable
fun CommandLine(
    command: String,
    modifier: Modifier = Modifier,
    display: String = command,
) {
    // Captured here because composition locals can only be read during composition, not inside the
    // onClick lambda.
    val clipboard = LocalClipboard.current
    val notice = rememberShortNotice()
    // onClick is not a coroutine, so the copy and notice steps run in this scope, which is tied to
    // this composable's lifetime.
    val scope = rememberCoroutineScope()
    // Clip comes before background so the tint is drawn inside the rounded shape. Padding only at
    // the start lets the icon button reach the right edge.
    Row(
        modifier
            .fillMaxWidth()
            .clip(InsetShape)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.72f))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The prompt and command share the same style and 10 dp vertical padding, so their first
        // lines line up in the Top-aligned row.
        Text(
            "$ ",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall.merge(Mono),
            modifier = Modifier.padding(vertical = 10.dp),
        )
        // weight(1f) gives the command the width left after the prompt and button. Past three
        // lines it is cut with an ellipsis.
        Text(
            text = display,
            style = MaterialTheme.typography.bodySmall.merge(Mono),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(vertical = 10.dp),
        )
        // Centered vertically, unlike the text, so it stays mid-row when the command wraps to two
        // or three lines.
        IconButton(
            onClick = {
                scope.launch {
                    // copies the full command, not the possibly shortened display text
                    clipboard.setText(command)
                    notice.show(Res.string.copied_to_clipboard.loadStringRes())
                }
            },
            modifier = Modifier.align(Alignment.CenterVertically),
        ) {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = stringResource(Res.string.copy_to_clipboard),
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
