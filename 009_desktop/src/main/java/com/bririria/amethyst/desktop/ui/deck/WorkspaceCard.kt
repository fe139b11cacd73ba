/*
 * Renders workspaces as outlined cards and connects a card to WorkspaceManager when it appears as
 * a search result. WorkspaceCard only reports clicks through its callbacks. workspaceItemContent
 * builds the switch and delete actions and reads the active index and workspace list from State,
 * so the card redraws when either changes. It also closes the drawer after a switch.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.icons.symbols.Icon
import com.bririria.amethyst.commons.icons.symbols.MaterialSymbols

/** One workspace in the workspace grid: a click switches to it; edit (when given) and delete (when allowed). */
@Composable
fun WorkspaceCard(
    workspace: Workspace,
    isActive: Boolean,
    onSwitch: () -> Unit,
    onEdit: (() -> Unit)?,
    onDelete: () -> Unit,
    canDelete: Boolean,
) {
    // Padding comes before clickable, so the 4 dp margin around the card is outside the click
    // area. The active card gets a 2 dp border in the primary color; the others get 1 dp.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth().padding(4.dp).clickable(onClick = onSwitch),
        border = BorderStroke(if (isActive) 2.dp else 1.dp, if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(workspace.name, style = MaterialTheme.typography.titleSmall)
                // This counts feed ids, including ids whose feeds no longer exist and which the
                // deck skips. A card can therefore show more columns than the deck draws.
                Text(
                    "${workspace.feedIds.size} columns" + if (isActive) " · active" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (onEdit != null) {
                IconButton(onClick = onEdit) { Icon(MaterialSymbols.Edit, contentDescription = "Edit") }
            }
            if (canDelete) {
                IconButton(onClick = onDelete) { Icon(MaterialSymbols.Delete, contentDescription = "Delete") }
            }
        }
    }
}

/**
 * A workspace as a unified search result: switching and deleting work on [idx], its place in
 * [allWorkspaces]; switching closes the drawer through [onDismiss]. Editing is done from the grid.
 */
@Composable
fun workspaceItemContent(
    ws: Workspace,
    idx: Int,
    workspaceManager: WorkspaceManager,
    onSwitchWorkspace: (Workspace) -> Unit,
    onDismiss: () -> Unit,
    activeIndex: State<Int>,
    allWorkspaces: State<List<Workspace>>,
) {
    // Keyed on idx, so a workspace that moves in the list gets an action for its new place.
    val switchAction = remember(workspaceManager, idx, onSwitchWorkspace) { WorkspaceSwitchAction(workspaceManager, idx, onSwitchWorkspace) }
    // The State object itself is handed over rather than its current value, so the action can read
    // the active index when it runs.
    val deleteAction = remember(idx, ws, onSwitchWorkspace) { WorkspaceDeleteAction(idx, workspaceManager, ws, onSwitchWorkspace, activeIndex) }
    // canDelete matches deleteWorkspace, which keeps the last workspace, so with a single
    // workspace no delete button appears.
    WorkspaceCard(
        workspace = ws,
        isActive = idx == activeIndex.value,
        onSwitch = {
            switchAction()
            onDismiss()
        },
        onEdit = null,
        onDelete = deleteAction,
        canDelete = allWorkspaces.value.size > 1,
    )
}
