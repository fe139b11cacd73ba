package com.bririria.amethyst.commons.ui.screen.loggedIn.drss

import com.bririria.amethyst.commons.model.NoteState
import com.bririria.quartz.nip01Core.core.Event

/** Returns the event of the observed note, or null when it has none. */
suspend fun drssFolderPickerNoteEvent(noteState: NoteState): Event? = noteState.note.event as? Event
