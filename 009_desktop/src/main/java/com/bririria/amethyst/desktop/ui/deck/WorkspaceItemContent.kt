/*
 * Renders one entry of a lazy workspace list by pairing the workspace at a given index with
 * switch, edit and delete callbacks. The constructor holds the list, manager and shared state, and
 * invoke reads them for each item before handing everything to WorkspaceCard.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class WorkspaceItemContent(
    private val items: List<Workspace>,
    private val workspaceManager: WorkspaceManager,
    private val onSwitchWorkspace: (Workspace) -> Unit,
    private val activeIndex: State<Int>,
    private val editTarget: MutableState<Workspace?>,
    private val showEditor: MutableState<Boolean>,
    private val workspaces: State<List<Workspace>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val ws = items[index]
        // Reading activeIndex.value here makes the card recompose when the active workspace
        // changes.
        val isActive = index == activeIndex.value
        // Callbacks are remembered so they are only rebuilt when their captured values change.
        val switchAction: () -> Unit =
            remember(workspaceManager, index, onSwitchWorkspace) {
                WorkspaceSwitchAction(workspaceManager, index, onSwitchWorkspace)
            }
        // Keyed only on ws, because editTarget and showEditor are fixed constructor fields.
        val editAction: () -> Unit =
            remember(ws) {
                WorkspaceEditAction(ws, editTarget, showEditor)
            }
        val deleteAction: () -> Unit =
            remember(index, activeIndex, workspaceManager, ws, onSwitchWorkspace) {
                WorkspaceDeleteAction(index, workspaceManager, ws, onSwitchWorkspace, activeIndex)
            }
        // Deletion is offered only while more than one workspace exists; a size of 1 gives
        // canDelete false.
        WorkspaceCard(
            workspace = ws,
            isActive = isActive,
            onSwitch = switchAction,
            onEdit = editAction,
            onDelete = deleteAction,
            canDelete = workspaces.value.size > 1,
        )
    }
}
