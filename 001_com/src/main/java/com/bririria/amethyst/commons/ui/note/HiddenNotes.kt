/*
 * Decides whether a note shows, is hidden by the account's own mutes or is held back by reports,
 * and draws the placeholders for the last two cases. spamCheck reads the current values of the
 * account's hidden-users and follow-list flows and queries the local cache, so callers must run it
 * again when those change. BlankNote, HiddenNote and HiddenNoteByMe only draw placeholders. Their
 * "show anyway" buttons call back to the caller, which owns the decision to reveal the note.
 */
package com.bririria.amethyst.commons.ui.note

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.resources.Res
import com.bririria.amethyst.commons.resources.note_blank
import com.bririria.amethyst.commons.resources.note_hidden_by_me
import com.bririria.amethyst.commons.resources.note_hidden_reported
import com.bririria.amethyst.commons.resources.note_reported_by_follows
import com.bririria.amethyst.commons.resources.show_anyway
import com.bririria.amethyst.commons.ui.navigation.navs.INav
import com.bririria.amethyst.commons.ui.pluralStringRes
import com.bririria.amethyst.commons.ui.stringRes
import com.bririria.amethyst.commons.viewmodels.AccountViewModel
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip56Reports.ReportEvent
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.toImmutableSet

/** What the spam check decides for a note. */
sealed interface NoteVisibility {
    data object Shown : NoteVisibility

    /** The account mutes the note's author, a word or a hashtag of it. */
    data object HiddenByMe : NoteVisibility

    /** People the account follows reported the note or its author. */
    data class Reported(
        val reports: ImmutableSet<Note>,
    ) : NoteVisibility
}

/**
 * The spam check of a note: hidden by the account's mute list first, then held back while people
 * the account follows have reported the note or its author (NIP-56, from the cache); else shown.
 * The account's own notes always show.
 */
fun spamCheck(
    note: Note,
    account: Account,
): NoteVisibility {
    // A note whose event has not loaded yet cannot be checked, so it is shown.
    val event = note.event ?: return NoteVisibility.Shown
    // This runs before the mute-list test, so muting never hides the account's own notes.
    if (event.pubKey == account.pubKey) return NoteVisibility.Shown
    if (account.hiddenUsers.flow.value.isHidden(note)) return NoteVisibility.HiddenByMe
    val follows = account.kind3FollowList.flow.value.authors
    // With no follows there can be no qualifying reporters, so the cache query is skipped.
    if (follows.isEmpty()) return NoteVisibility.Shown
    // Gathers every report in the cache written by a followed author. Only reports whose tags name
    // this event's id in an e tag, or its author's pubkey in a p tag, are kept. A report against
    // the author therefore holds back every note of theirs, not only the one reported. Tags with
    // fewer than two entries never match.
    val reports =
        LocalCache
            .notesMatching(Filter(kinds = listOf(ReportEvent.KIND), authors = follows.toList()))
            .filter { report ->
                report.event?.tags?.any { it.size >= 2 && ((it[0] == "e" && it[1] == event.id) || (it[0] == "p" && it[1] == event.pubKey)) } == true
            }
    // The reports form a set of notes; the reporters themselves are counted later by distinct
    // pubkey.
    return if (reports.isEmpty()) NoteVisibility.Shown else NoteVisibility.Reported(reports.toImmutableSet())
}

/** A note that has nothing to show (not found, or deleted). */
@Composable
fun BlankNote(modifier: Modifier = Modifier) {
    Text(
        text = stringRes(Res.string.note_blank),
        modifier = modifier.fillMaxWidth().padding(16.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * A note held back by reports: how many people the account follows reported it, and, when the
 * note is [isAcceptable] otherwise, a button that shows it anyway.
 */
@Composable
fun HiddenNote(
    reports: ImmutableSet<Note>,
    isAcceptable: Boolean,
    accountViewModel: AccountViewModel,
    openHiddenNote: () -> Unit,
    nav: INav,
    isQuote: Boolean = false,
    quotesLeft: Int = 1,
) {
    // One person may have filed several matching reports, for the note and for its author, so
    // reporters are counted by distinct pubkey. Reports whose events have not loaded are skipped.
    val reporters = reports.mapNotNull { it.event?.pubKey }.distinct()
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = if (isQuote) 6.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringRes(Res.string.note_hidden_reported), style = MaterialTheme.typography.titleSmall)
        // With no loaded reporter there is no count to show, so only the title and the button
        // remain.
        if (reporters.isNotEmpty()) {
            Text(
                pluralStringRes(Res.plurals.note_reported_by_follows, reporters.size, reporters.size),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Reporter pictures appear only in a full card that still has quotes left to render,
            // never inside a quote.
            if (!isQuote && quotesLeft > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // At most five pictures are drawn; the count above still gives the full
                    // number.
                    reporters.take(5).forEach { UserPicture(it, 24.dp, accountViewModel = accountViewModel, nav = nav) }
                }
            }
        }
        if (isAcceptable) {
            OutlinedButton(onClick = openHiddenNote) { Text(stringRes(Res.string.show_anyway)) }
        }
    }
}

/** A note the account's own mute list hides, with a button that shows it anyway. */
@Composable
fun HiddenNoteByMe(showHiddenNote: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(stringRes(Res.string.note_hidden_by_me), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(onClick = showHiddenNote) { Text(stringRes(Res.string.show_anyway)) }
    }
}
