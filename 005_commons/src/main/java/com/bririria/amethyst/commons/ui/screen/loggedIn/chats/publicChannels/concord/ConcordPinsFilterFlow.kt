/*
 * Wraps an upstream flow of note sets so that each collection goes through the pin filter bound to
 * this produceState scope.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.ProduceStateScope
import com.bririria.amethyst.commons.model.Note
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConcordPinsFilterFlow(
    private val upstream: Flow<Set<Note>>,
    private val scope: ProduceStateScope<*>,
) : Flow<Set<Note>> {
    /**
     * Each collect call builds a new filtering collector around the caller's collector.
     */
    override suspend fun collect(collector: FlowCollector<Set<Note>>) = upstream.collect(ConcordPinsFilterCollector(collector, scope))
}
