/*
 * Draws the three text parts of a settings entry's card from its meta: the title, the description
 * in a muted color, and an optional footnote in smaller muted text.
 */
package com.bririria.amethyst.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bririria.amethyst.desktop.ui.settings.SettingsEntry

/** The entry's title, the always-visible part of its card. */
@Composable
fun SettingsEntryHeader(entry: SettingsEntry) {
    Text(entry.meta.title, style = MaterialTheme.typography.titleMedium)
}

/** The entry's description, above its controls. */
@Composable
fun SettingsEntryBody(entry: SettingsEntry) {
    Text(entry.meta.description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The entry's footnote under its controls, when it has one. */
@Composable
fun SettingsEntryFooter(entry: SettingsEntry) {
    // A null footnote draws nothing, so no empty line is left.
    entry.meta.footnote?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
