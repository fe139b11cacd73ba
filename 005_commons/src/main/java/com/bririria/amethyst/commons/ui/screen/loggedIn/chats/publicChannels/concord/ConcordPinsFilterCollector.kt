/*
 * Filters a flow of note sets against the pinned message ids held in a produceState scope, passing
 * a set downstream only when it may affect the pins. The pins are read from scope.value on every
 * emit, so each set is checked against the latest pins. scope.value must be null or a
 * ConcordChannelPins, because the cast is not a safe cast.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.ProduceStateScope
import com.bririria.amethyst.commons.actions.ConcordChannelPins
import com.bririria.amethyst.commons.model.Note
import com.bririria.quartz.concord.cord03Channels.ConcordChatEditEvent
import com.bririria.quartz.nip09Deletions.DeletionRequestEvent
import kotlinx.coroutines.flow.FlowCollector

class ConcordPinsFilterCollector(
    private val downstream: FlowCollector<Set<Note>>,
    private val scope: ProduceStateScope<*>,
) : FlowCollector<Set<Note>> {
    override suspend fun emit(value: Set<Note>) {
        // A null here lets every set through, whatever notes it holds.
        val rumorIds = (scope.value as ConcordChannelPins?)?.rumorIds
        // Pass the set on when no pins are known yet, or when a note deletes or edits a pinned message.
        val keep =
            rumorIds == null ||
                value.any { note ->
                    when (val e = note.event) {
                        is DeletionRequestEvent -> e.deletesAnyEventIn(rumorIds)
                        is ConcordChatEditEvent -> e.editedMessageId() in rumorIds
                        else -> false
                    }
                }
        // Sets that fail the check are dropped, and nothing is emitted in their place.
        if (keep) downstream.emit(value)
    }
}
