/*
 * Fills the available space with a centred title and an optional grey subtitle, as a placeholder
 * for an empty list.
 */
package com.bririria.amethyst.commons.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.ui.theme.grayText

/** Fills the screen with a centred [title], and a [subtitle] below it, where a list has nothing to show. */
@Composable
fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) {
    // spacedBy with CenterVertically keeps 8 dp between the lines while centring the group. The 32
    // dp padding keeps long text off the edges.
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // Without a subtitle, only the title is drawn, still centred.
        if (subtitle != null) {
            // The subtitle takes its grey from the theme's grayText colour and is centred like the
            // title.
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.grayText,
                textAlign = TextAlign.Center,
            )
        }
    }
}
