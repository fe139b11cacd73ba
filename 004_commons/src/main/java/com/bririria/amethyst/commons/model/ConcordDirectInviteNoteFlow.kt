/*
 * Exposes a flow of invite views as a flow of invite notes; each collect subscribes to the source
 * anew and converts every emitted list through a fresh collector.
 */
package com.bririria.amethyst.commons.model

import com.bririria.amethyst.commons.model.chats.ConcordDirectInviteNote
import com.bririria.amethyst.commons.model.concord.ConcordDirectInviteView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConcordDirectInviteNoteFlow(
    private val flow: Flow<List<ConcordDirectInviteView>>,
) : Flow<List<ConcordDirectInviteNote>> {
    override suspend fun collect(collector: FlowCollector<List<ConcordDirectInviteNote>>) {
        flow.collect(ConcordDirectInviteNoteCollector(collector))
    }
}
