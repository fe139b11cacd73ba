package com.bririria.amethyst.desktop.ui.note

import androidx.compose.runtime.DisposableEffectResult
import com.bririria.amethyst.commons.model.Note

/**
 * Teardown for a DisposableEffect: clears the flow of the [note]
 * captured when the effect was entered.
 */
class NoteFlowDisposable(
    private val note: Note,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        note.clearFlow()
    }
}
