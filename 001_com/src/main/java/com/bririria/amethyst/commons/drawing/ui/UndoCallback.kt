/*
 * Wraps undo on a DrawingEditorState as a no-argument function, so it can serve as a button's
 * onClick.
 */
package com.bririria.amethyst.commons.drawing.ui

import com.bririria.amethyst.commons.drawing.DrawingEditorState

internal class UndoCallback(
    private val state: DrawingEditorState,
) : Function0<Unit> {
    /**
     * Callback that asks the editor state to undo its last step.
     */
    override fun invoke() {
        this.state.undo()
    }
}
