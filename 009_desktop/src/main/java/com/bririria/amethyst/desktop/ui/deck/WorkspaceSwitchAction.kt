/*
 * Switches the manager to the workspace at idx and forwards the result to the callback only when
 * the switch returns a non-null workspace.
 */
package com.bririria.amethyst.desktop.ui.deck

/** Switch-to-this-workspace click handler. */
internal class WorkspaceSwitchAction(
    val workspaceManager: WorkspaceManager,
    val idx: Int,
    val onSwitchWorkspace: (Workspace) -> Unit,
) : () -> Unit {
    override fun invoke() {
        workspaceManager.switchTo(idx)?.let { onSwitchWorkspace(it) }
    }
}
