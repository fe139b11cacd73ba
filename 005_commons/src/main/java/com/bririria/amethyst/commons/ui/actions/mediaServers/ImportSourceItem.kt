/*
 * Renders one lazy-list row for an import source, giving ImportSourceRow toggle and remove
 * handlers tied to the view model.
 */
package com.bririria.amethyst.commons.ui.actions.mediaServers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ImportSourceItem(
    private val items: List<Any?>,
    private val vm: BlossomImportViewModel,
) {
    // `LazyItemScope` is unused; the parameter keeps the `itemContent`
    // signature that `items(...)` expects.
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry at index must be an ImportSource, or the cast throws.
        val source = items[index] as ImportSource
        // Remembered so recompositions reuse one handler until vm or source changes.
        val toggle =
            remember(vm, source) { BlossomImportToggleAction(vm, source) }
        val remove =
            remember(vm, source) { BlossomImportRemoveAction(vm, source) }
        ImportSourceRow(source, toggle, remove)
    }
}
