/*
 * Shows a URL as one underlined line in the theme's primary colour, which opens through the
 * composition's URI handler.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow

/** Shows [url] as a link that opens it in the system browser. */
@Composable
fun ClickableUrl(
    url: String,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    modifier: Modifier = Modifier,
) {
    val uriHandler = LocalUriHandler.current
    // The colour and decoration override the given style's own, while its font settings are kept.
    // Long URLs end in an ellipsis.
    Text(
        text = url,
        style = style.copy(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier.clickable { runCatching { uriHandler.openUri(url) } },
    )
}
