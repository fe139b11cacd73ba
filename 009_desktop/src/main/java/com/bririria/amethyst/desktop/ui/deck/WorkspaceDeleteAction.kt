package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.runtime.State

/**
 * Delete-this-workspace click handler. After deletion, if the deleted
 * workspace was active, reports the manager's new active workspace
 * through the switch callback.
 */
internal class WorkspaceDeleteAction(
    val idx: Int,
    val workspaceManager: WorkspaceManager,
    val ws: Workspace,
    val onSwitchWorkspace: (Workspace) -> Unit,
    val activeIndex: State<Int>,
) : () -> Unit {
    override fun invoke() {
        // Read before deleting, because deletion may change the active index.
        val wasActive = idx == activeIndex.value
        workspaceManager.deleteWorkspace(ws.id)
        // Reported only when the deleted workspace was active.
        if (wasActive) onSwitchWorkspace(workspaceManager.getActiveWorkspace())
    }
}
