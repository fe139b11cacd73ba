/*
 * Renders one settings row of a lazy list as an accordion card, reading expansion from a shared
 * id-to-flag map. Expansion is forced while the query is non-blank, and toggling flips that
 * entry's flag in the map.
 */
package com.bririria.amethyst.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bririria.amethyst.desktop.ui.settings.SettingsAccordionCard
import com.bririria.amethyst.desktop.ui.settings.SettingsEntry

class SettingsItemContent(
    private val items: List<Any?>,
    private val expandedIds: SnapshotStateMap<String, Boolean>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each item at a rendered index must be a SettingsEntry; any other element, null included,
        // makes this cast throw.
        val entry = items[index] as SettingsEntry
        // While a search query is active every matching entry is shown expanded.
        val isExpanded = if (query.value.isBlank()) expandedIds[entry.meta.id] == true else true
        // Remembered per entry so the lambda keeps its identity across recompositions. A missing
        // id counts as collapsed, so the first toggle stores true.
        val onToggle = remember(entry) { { expandedIds[entry.meta.id] = expandedIds[entry.meta.id] != true } }
        SettingsAccordionCard(
            isExpanded = isExpanded,
            onToggle = onToggle,
            headerContent = { SettingsEntryHeader(entry) },
            bodyContent = { SettingsEntryBody(entry) },
            footerContent = { SettingsEntryFooter(entry) },
            extraContent = entry.content,
        )
    }
}
