package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders one workspace row in the unified search results list. The row is
 * raised when it is the drawer's selected entry; the row itself has no click
 * handler, its content carries the actions.
 */
internal class UnifiedSearchResultsWorkspaceItem(
    val items: List<Any>,
    val state: AppDrawerState,
    val allWorkspaces: State<List<Workspace>>,
    val workspaceManager: WorkspaceManager,
    val onSwitchWorkspace: (Workspace) -> Unit,
    val onDismiss: () -> Unit,
    val activeIndex: State<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ws = items[index] as Workspace
        val idx = index
        // Position in the full workspace list, not in the results; indexOf gives -1 when the
        // workspace is not there.
        val wsIdx = allWorkspaces.value.indexOf(ws)
        // Highlight compares the row's position in the results with the drawer selection, not
        // wsIdx.
        val isHighlighted = idx == state.selectedIndex

        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
            tonalElevation = if (isHighlighted) 8.dp else 0.dp,
        ) {
            // Actions get wsIdx because switching and the active check work on the full list's
            // positions.
            workspaceItemContent(
                ws = ws,
                idx = wsIdx,
                workspaceManager = workspaceManager,
                onSwitchWorkspace = onSwitchWorkspace,
                onDismiss = onDismiss,
                activeIndex = activeIndex,
                allWorkspaces = allWorkspaces,
            )
        }
    }
}
