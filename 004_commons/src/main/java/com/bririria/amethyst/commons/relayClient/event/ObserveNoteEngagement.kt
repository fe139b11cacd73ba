/*
 * Follows one part of a note each: reactions, zaps or minichat replies, through the note's
 * matching flow. Each one also launches loadIfMissing once per note, so a missing event gets asked
 * for. Reactions and zaps start as null, while the reply count starts from the replies already
 * held.
 */
package com.bririria.amethyst.commons.relayClient.event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.NoteState
import com.bririria.amethyst.commons.viewmodels.AccountViewModel

/** [note] each time its reactions change ([Note.reactions]); null until the first emission. */
@Composable
fun observeNoteReactions(
    note: Note,
    accountViewModel: AccountViewModel,
): State<NoteState?> {
    LaunchedEffect(note) { accountViewModel.account.loadIfMissing(note) }
    // The producer is keyed on note, so a new note restarts collection and drops the old note's
    // value.
    return produceState<NoteState?>(null, note) {
        note.flow().reactions.stateFlow.collect { value = it }
    }
}

/** [note] each time its zap receipts change ([Note.zaps]); null until the first emission. */
@Composable
fun observeNoteZaps(
    note: Note,
    accountViewModel: AccountViewModel,
): State<NoteState?> {
    LaunchedEffect(note) { accountViewModel.account.loadIfMissing(note) }
    return produceState<NoteState?>(null, note) {
        note.flow().zaps.stateFlow.collect { value = it }
    }
}

/** The number of notes replying to [note] in its minichat ([Note.replies]), as it changes. */
@Composable
fun observeNoteMinichatReplyCount(
    note: Note,
    accountViewModel: AccountViewModel,
): State<Int> {
    LaunchedEffect(note) { accountViewModel.account.loadIfMissing(note) }
    // Seeded from the replies held now, so the count shows before the flow first emits.
    return produceState(note.replies.size, note) {
        note.flow().replies.stateFlow.collect { value = it.note.replies.size }
    }
}
