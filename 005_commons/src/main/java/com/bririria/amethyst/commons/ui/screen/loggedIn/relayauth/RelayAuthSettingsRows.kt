/*
 * Two small building blocks for the relay auth settings list. One is a section title in the
 * primary color; the other is a full-width card with gray text, used when a section is empty.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.relayauth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.ui.theme.grayText

/** The title above one section (sessions, blocked, recent) of the relay auth settings list. */
@Composable
internal fun GroupHeader(text: String) {
    // The primary color and small title style set the header apart from the rows below it.
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** Stands in a section of the relay auth settings list that has no rows, saying so in [text]. */
@Composable
internal fun EmptyCard(text: String) {
    // Full width, so the placeholder spans the list like the rows it stands in for. The 16dp
    // padding sits inside the card.
    Card(Modifier.fillMaxWidth()) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.grayText,
            modifier = Modifier.padding(16.dp),
        )
    }
}
