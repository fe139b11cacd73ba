/*
 * Holds the drafts list's per-draft pieces. ReplyTarget finds which note a draft's tags reply to,
 * NoteDraftCard draws a draft and leaves its three actions to the caller, and publishDraftNow
 * signs and sends a draft's text as a new note.
 */
package com.bririria.amethyst.desktop.ui.scheduledposts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bririria.amethyst.commons.account.AccountState
import com.bririria.amethyst.commons.ui.note.elements.TimeAgo
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.TagArray
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip10Notes.TextNoteEvent

/** The note a draft replies to (NIP-10): its `reply`-marked `e` tag, else its `root` one, else its last. */
data class ReplyTarget(
    val noteId: HexKey,
) {
    companion object {
        fun of(tags: TagArray): ReplyTarget? {
            // Only e tags with an id are considered; a marker is the fourth element, so [e, id,
            // relay] has none.
            val eTags = tags.filter { it.size >= 2 && it[0] == "e" }
            val marked = { marker: String -> eTags.firstOrNull { it.size >= 4 && it[3] == marker }?.get(1) }
            // With [e, A, , root] and [e, B, , reply] it gives B; with [e, A, , root] and [e, C]
            // it gives A; with [e, C] and [e, D] it gives D; with no e tag it gives null.
            return (marked("reply") ?: marked("root") ?: eTags.lastOrNull()?.get(1))?.let(::ReplyTarget)
        }
    }
}

/** A draft in the drafts list: its text, when it changed, whether it is on the relays, and Open, Publish now and Delete. */
@Composable
fun NoteDraftCard(
    draft: MergedDraft,
    onOpen: () -> Unit,
    onPublish: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TimeAgo(draft.updatedAt)
                // Where the draft lives is labelled from isPublished alone.
                Text(if (draft.isPublished) "On your relays" else "On this computer", style = MaterialTheme.typography.labelSmall)
            }
            Text(draft.content, maxLines = 6)
            Row {
                TextButton(onClick = onOpen) { Text("Open") }
                TextButton(onClick = onPublish) { Text("Publish now") }
                TextButton(onClick = onDelete) { Text("Delete") }
            }
        }
    }
}

/** Publishes [content] now as a text note (kind 1) of [account], on its outbox relays through [relayManager]. */
suspend fun publishDraftNow(
    content: String,
    account: AccountState.LoggedIn,
    relayManager: INostrClient,
) {
    // The note is built from the text alone and signed by the account.
    val note = account.account.sign(TextNoteEvent.build(content))
    // The signed note goes into the account's cache before publishing, so it is there whatever the
    // relays do with it.
    account.account.cache.justConsume(note, null, true)
    // The outbox relays are read once here, so later changes to that flow don't affect this send.
    relayManager.publish(note, account.account.outboxRelays.flow.value)
}
