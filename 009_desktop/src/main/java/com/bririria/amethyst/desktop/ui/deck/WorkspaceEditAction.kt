/*
 * Opens the workspace editor for one workspace by storing it as the edit target and setting the
 * show flag.
 */
package com.bririria.amethyst.desktop.ui.deck

import androidx.compose.runtime.MutableState

/** Edit-the-workspace click handler — primes the editor dialog. */
internal class WorkspaceEditAction(
    val ws: Workspace,
    val editTarget: MutableState<Workspace?>,
    val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editTarget.value = ws
        showEditor.value = true
    }
}
