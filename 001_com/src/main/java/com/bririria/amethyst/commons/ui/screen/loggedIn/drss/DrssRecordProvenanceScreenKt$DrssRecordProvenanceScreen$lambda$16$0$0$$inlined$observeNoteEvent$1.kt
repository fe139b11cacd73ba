package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import com.bririria.amethyst.commons.model.NoteState
import com.bririria.quartz.nip23LongContent.LongFormContentEvent

/**
 * Maps an observed note state to its event when that event is a long-form article, else null.
 */
class `DrssRecordProvenanceScreenKt$DrssRecordProvenanceScreen$lambda$16$0$0$$inlined$observeNoteEvent$1` {
    /**
     * The safe cast returns null both when the note has no event and when the event is another
     * kind.
     */
    suspend fun invoke(it: NoteState): LongFormContentEvent? {
        return it.note.event as? LongFormContentEvent
    }
}
