/*
 * Renders notes in desktop lists in two layers: NoteRenderContent draws a note's author, age and
 * text, and SpamCheckedNoteRender decides whether to draw it at all. The spam check counts the
 * report events in LocalCache that name this note as spam. When there are any, a warning line
 * stands in for the content until the user chooses to show it.
 */
package com.bririria.amethyst.desktop.ui.note

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.amethyst.commons.ui.note.elements.TimeAgo
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip23LongContent.LongFormContentEvent
import com.bririria.quartz.nip56Reports.ReportEvent
import com.bririria.quartz.nip56Reports.ReportType

/** The body of a note in a desktop list: its author (a click opens their profile), its time, and its text or article title. */
class NoteRenderContent(
    private val event: Event,
    private val localCache: LocalCache,
    private val onNavigateToProfile: (String) -> Unit,
) {
    /**
     * Called like a function by SpamCheckedNoteRender, so the content is only composed when the
     * note is not hidden.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The name comes from the cache's user for this pubkey, created there if not yet
                // known; a click passes the raw pubkey to onNavigateToProfile.
                Text(
                    localCache.getOrCreateUser(event.pubKey).toBestDisplayName(),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.clickable { onNavigateToProfile(event.pubKey) },
                )
                TimeAgo(event.createdAt)
            }
            // Long-form articles show their title; when title() gives null, or for any other kind,
            // the event's content is shown, cut to 12 lines.
            Text((event as? LongFormContentEvent)?.title() ?: event.content, maxLines = 12)
        }
    }
}

/** [contentContent], unless the cache holds spam reports of the note: then a line saying so, and "Show anyway". */
@Composable
fun SpamCheckedNoteRender(
    baseNote: Event,
    noteId: String,
    localCache: LocalCache,
    contentContent: NoteRenderContent,
) {
    // Keyed by noteId, so revealing one note doesn't carry over when this slot shows another.
    var showAnyway by remember(noteId) { mutableStateOf(false) }
    val spamReports =
        remember(noteId, baseNote.id) {
            // Reports are first narrowed to ReportEvent.KIND with an e tag for the note, then each
            // one counts once if any of its reported posts is this note with type SPAM. A report
            // naming the note only for another reason adds 0, and one naming it twice adds 1. The
            // count is taken again only when noteId or the event id change, not on every
            // recomposition.
            localCache.notesMatching(Filter(kinds = listOf(ReportEvent.KIND), tags = mapOf("e" to listOf(noteId))))
                .count { (it.event as? ReportEvent)?.reportedPost()?.any { (id, type) -> id == noteId && type == ReportType.SPAM } == true }
        }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        if (spamReports > 0 && !showAnyway) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Reported as spam ($spamReports)", Modifier.weight(1f))
                TextButton(onClick = { showAnyway = true }) { Text("Show anyway") }
            }
        } else {
            contentContent()
        }
    }
}
