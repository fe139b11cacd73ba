/*
 * Composable readers of a note that also start its loading. Each launches loadIfMissing once per
 * note and then follows the note's metadata flow. observeNote returns the whole NoteState, while
 * observeNoteEvent narrows it to the event cast to T, which is null while the event is missing or
 * of another type.
 */
package com.bririria.amethyst.commons.relayClient.event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.NoteState
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.core.Event

/** [note] as it changes; asks the account's relays for its event while the cache lacks it. */
@Composable
fun observeNote(
    note: Note,
    accountViewModel: AccountViewModel,
): State<NoteState> {
    LaunchedEffect(note) { accountViewModel.account.loadIfMissing(note) }
    return note.flow().metadata.stateFlow.collectAsState()
}

/** [note]'s event when it is a [T], as it changes; null until then. */
@Composable
inline fun <reified T : Event> observeNoteEvent(
    note: Note,
    accountViewModel: AccountViewModel,
): State<T?> {
    LaunchedEffect(note) { accountViewModel.account.loadIfMissing(note) }
    // Starts from the current event, so the first frame needs no emission; the producer restarts
    // when the note changes.
    return produceState(note.event as? T, note) {
        note.flow().metadata.stateFlow.collect { value = it.note.event as? T }
    }
}
