package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import com.bririria.amethyst.commons.model.NoteState
import com.bririria.quartz.nip01Core.core.Event

/**
 * Maps an observed note state to its event, or null when the note has none yet.
 */
class `DrssRecordProvenanceScreenKt$DrssRecordProvenanceScreen$lambda$16$0$6$$inlined$observeNoteEvent$1` {
    /**
     * No kind filter here, so an event of any type reaches the caller unchanged.
     */
    suspend fun invoke(it: NoteState): Event? {
        return it.note.event
    }
}
