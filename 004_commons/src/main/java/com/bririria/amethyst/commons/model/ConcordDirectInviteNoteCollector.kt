/*
 * Adapts a downstream collector of invite notes so that it can receive lists of invite views,
 * converting each list before passing it on.
 */
package com.bririria.amethyst.commons.model

import com.bririria.amethyst.commons.model.chats.ConcordDirectInviteNote
import com.bririria.amethyst.commons.model.concord.ConcordDirectInviteView
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps each emitted [ConcordDirectInviteView] in a [ConcordDirectInviteNote], leaving out the
 * catch-up ones.
 */
class ConcordDirectInviteNoteCollector(
    private val downstream: FlowCollector<List<ConcordDirectInviteNote>>,
) : FlowCollector<List<ConcordDirectInviteView>> {
    override suspend fun emit(value: List<ConcordDirectInviteView>) {
        // Each incoming list produces one list downstream; if every view is catch-up, an empty
        // list is still emitted.
        downstream.emit(
            value
                .filter { !it.catchUp }
                .map { ConcordDirectInviteNote(it) },
        )
    }
}
