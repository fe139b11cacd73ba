package com.bririria.amethyst.commons.drawing.ui

import com.bririria.amethyst.commons.drawing.DrawingEditorState

internal class `DrawingDockKt$DrawingDock$1$1$1$2$2$1$1`(
    private val state: DrawingEditorState,
) : Function0<Unit> {
    /**
     * Callback that asks the editor state to undo its last step.
     */
    override fun invoke() {
        this.state.undo()
    }
}
