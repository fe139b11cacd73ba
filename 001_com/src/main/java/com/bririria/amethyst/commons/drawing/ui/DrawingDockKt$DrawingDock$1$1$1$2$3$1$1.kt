package com.bririria.amethyst.commons.drawing.ui

import com.bririria.amethyst.commons.drawing.DrawingEditorState

internal class `DrawingDockKt$DrawingDock$1$1$1$2$3$1$1`(
    private val state: DrawingEditorState,
) : Function0<Unit> {
    /**
     * Callback that asks the editor state to redo the undone step.
     */
    override fun invoke() {
        this.state.redo()
    }
}
