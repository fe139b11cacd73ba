/*
 * Holds what each settings entry is searched and keyed by, plus its optional controls; both types
 * are marked immutable for Compose.
 */
package com.bririria.amethyst.desktop.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable

/** What a settings entry shows and is found by: [id] keys its expanded state. */
@Immutable
data class SettingsEntryMeta(
    val id: String,
    val title: String,
    val description: String,
    /** A note under the controls, e.g. that a change takes effect after a restart. */
    val footnote: String? = null,
) {
    /** Whether a settings search for [query] finds this entry (title or description, ignoring case). */
    fun matches(query: String): Boolean {
        // The query is trimmed first, so a blank query such as "  " matches every entry, and "
        // Relay " finds a title that contains "relay".
        val q = query.trim()
        return q.isEmpty() || title.contains(q, ignoreCase = true) || description.contains(q, ignoreCase = true)
    }
}

/** One entry of the settings list: its [meta] and its controls ([content]), if any. */
@Immutable
class SettingsEntry(
    val meta: SettingsEntryMeta,
    val content: (@Composable () -> Unit)? = null,
)
